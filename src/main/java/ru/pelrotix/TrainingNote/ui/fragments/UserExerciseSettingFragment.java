/*
 * Shows a settings page for one program exercise and edits the settings holder it gets through its
 * arguments: microperiod, insert mode, work and rest timeouts, the dynamic timeout flag and up to
 * two load dimensions. onAttach reads the default timeouts and the holder, then opens one
 * dimension cursor per base dimension. onCreateView fills the widgets from the holder and wires
 * the listeners, and sync() copies the widget values back into the holder. Times are picked in a
 * child TimePickerDialogImpl, which sends the value as a local broadcast on an action ending in
 * the holder id; the receiver registered in onCreateView and removed in onDestroyView stores it.
 * The cursors stay open from onAttach to onDetach, so they outlive view recreation.
 */
package ru.pelrotix.TrainingNote.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.DB_UserTables;
import ru.pelrotix.TrainingNote.database.DbExTables;
import ru.pelrotix.TrainingNote.database.entities.Dimension;
import ru.pelrotix.TrainingNote.ui.dialogs.TimePickerDialog;
import ru.pelrotix.TrainingNote.utils.DataBaseUtils;
import ru.pelrotix.TrainingNote.utils.TextUtils;

public class UserExerciseSettingFragment extends BaseFragment {

    /**
     * Argument keys: setItem stores the holder as a Parcelable under the first key, and onAttach
     * reads the two default timeouts as longs.
     */
    public static final String ARG_SETTINGS_HOLDER           = "SettingsHolder";
    public static final String ARG_DEF_EXECUTION_TIMEOUT     = "ARG_DEF_EXECUTION_TIMEOUT";
    public static final String ARG_DEF_EXERCISE_TIMEOUT      = "ARG_DEF_EXERCISE_TIMEOUT";
    public static final String ARG_ITEM_ID                   = "itemId";

    /**
     * Prefix of the local broadcast action. getTimeChangeAction appends the holder id, so each
     * page's receiver only gets its own dialog's results. The same string is also the bundle key
     * under which the action is passed to the dialog.
     */
    private static final String BROADCAST_ON_TIME_CHANGE     = "UserExerciseSettingFragment.BROADCAST_ON_TIME_CHANGE_";
    private static final String EXTRA_COMMAND                = "UserExerciseSettingFragment.EXTRA_COMMAND";
    private static final String EXTRA_TIME                   = "UserExerciseSettingFragment.EXTRA_TIME";

    /**
     * Tag prefix for the picker dialog; the holder id is appended when it is shown, so both time
     * fields of one page share a tag.
     */
    private static final String TIME_PICK_DIALOG_TAG         = TimePickerDialog.class.getName() + "_";

    /**
     * Values carried in EXTRA_COMMAND that tell the receiver which timeout a picked time belongs
     * to.
     */
    private static final int COMMAND_EXEC_TIME = 1;
    private static final int COMMAND_EXER_TIME = 2;

    /**
     * The holder is filled lazily by getItem from the arguments. The receiver writes picked times
     * into it directly, and sync() writes the other widget values into it.
     */
    private UserExerciseSettingPagerFragment.SettingsHolder mSettingsHolder;

    private CheckBox  mMicroperiodCheckBox;
    private EditText  mMicroperiodEdit;
    private Spinner   mInsertModeSpin;
    private EditText  mExecTimeEdit;
    private EditText  mExerTimeEdit;
    private CheckBox  mDynamicTimeoutCheckBox;
    private Spinner   mSpinDim1;
    private Spinner   mSpinDim2;
    private TextView  mTxtDim1;
    private TextView  mTxtDim2;
    private EditText  mEditDim1Mult;
    private EditText  mEditDim2Mult;
    private View      mLayourtDim1Mult;
    private View      mLayourtDim2Mult;
    private View      mLayourtDim2;

    /**
     * Dimension rows for each base dimension, owned from onAttach to onDetach. They also back the
     * spinner adapters, so they must stay open as long as a view exists.
     */
    private Cursor    dim1Cursor;
    private Cursor    dim2Cursor;

    /**
     * Defaults that are displayed whenever the holder stores a negative timeout.
     */
    private long mDefExecTimeout;
    private long mDefExerTimeout;

    /**
     * Gets the picked time from TimePickerDialogImpl and stores it under the command that the
     * dialog echoes back.
     */
    private BroadcastReceiver mTimeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that lack either extra, or that arrive before the holder is loaded, are
            // ignored.
            if (mSettingsHolder == null || intent == null
                    || !intent.hasExtra(EXTRA_COMMAND)
                    || !intent.hasExtra(EXTRA_TIME)) return;

            long time = intent.getLongExtra(EXTRA_TIME, 0);
            // An unknown command changes nothing. For a known one the holder is updated first, and
            // the text field only if it has been bound.
            switch (intent.getIntExtra(EXTRA_COMMAND, 0)) {
                case COMMAND_EXEC_TIME:
                    mSettingsHolder.setExecTimeout(time);
                    if (mExecTimeEdit != null) {
                        mExecTimeEdit.setText(getTimeoutText(time, mDefExecTimeout));
                    }
                    break;

                case COMMAND_EXER_TIME:
                    mSettingsHolder.setExerTimeout(time);
                    if (mExerTimeEdit != null) {
                        mExerTimeEdit.setText(getTimeoutText(time, mDefExerTimeout));
                    }
                    break;
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Получаем параметры
        Bundle args = getArguments();
        mDefExecTimeout = args.getLong(ARG_DEF_EXECUTION_TIMEOUT);
        mDefExerTimeout = args.getLong(ARG_DEF_EXERCISE_TIMEOUT);
        mSettingsHolder = getItem();

        // Список типов нагрузки
        dim1Cursor = getActivity().getContentResolver().query(
                DbExTables.DimensionsTable.CONTENT_URI,
                new String[]{
                        "_id",
                        "dim_name",
                        "dim_short_name",
                        "base_koef"
                },
                "_id=" + mSettingsHolder.getBaseDim1()
                        + " OR base_dim=" + mSettingsHolder.getBaseDim1(),
                null,
                "base_koef");

        // Each query selects the base dimension itself plus every dimension whose base_dim points
        // to it, ordered by base_koef. The id is concatenated into the selection as a number; for
        // example, base 3 gives "_id=3 OR base_dim=3".
        dim2Cursor = getActivity().getContentResolver().query(
                DbExTables.DimensionsTable.CONTENT_URI,
                new String[]{
                        "_id",
                        "dim_name",
                        "dim_short_name",
                        "base_koef"
                },
                "_id=" + mSettingsHolder.getBaseDim2()
                        + " OR base_dim=" + mSettingsHolder.getBaseDim2(),
                null,
                "base_koef");
    }

    /**
     * The cursors are closed here rather than in onDestroyView because onCreateView builds new
     * spinner adapters on the same cursors each time the view is recreated.
     */
    @Override
    public void onDetach() {
        // Закрываем курсоры
        dim1Cursor.close();
        dim2Cursor.close();

        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Загружаем разметку
        View v = inflater.inflate(R.layout.fragment_user_exercise_settings, container, false);

        // Получаем контролы
        mMicroperiodCheckBox = (CheckBox) v.findViewById(R.id.cbMicroperiod);
        mMicroperiodEdit = (EditText) v.findViewById(R.id.edMicroperiod);
        mInsertModeSpin = (Spinner) v.findViewById(R.id.spinInsertMode);
        mExecTimeEdit = (EditText) v.findViewById(R.id.edExecTime);
        mExerTimeEdit = (EditText) v.findViewById(R.id.edExerTime);
        mDynamicTimeoutCheckBox = (CheckBox) v.findViewById(R.id.cbDynamicTimeout);
        mSpinDim1 = (Spinner) v.findViewById(R.id.spinDim1);
        mSpinDim2 = (Spinner) v.findViewById(R.id.spinDim2);
        mTxtDim1 = (TextView) v.findViewById(R.id.txtDim1);
        mTxtDim2 = (TextView) v.findViewById(R.id.txtDim2);
        mEditDim1Mult = (EditText) v.findViewById(R.id.edDim1_mult);
        mEditDim2Mult = (EditText) v.findViewById(R.id.edDim2_mult);
        mLayourtDim1Mult = v.findViewById(R.id.layout_Dim1Mult);
        mLayourtDim2Mult = v.findViewById(R.id.layout_Dim2Mult);
        mLayourtDim2 = v.findViewById(R.id.layout_Dim2);

        // The labels show the short names of the two base dimensions.
        mTxtDim1.setText(Dimension.byId(getActivity(), mSettingsHolder.getBaseDim1()).shortName);
        mTxtDim2.setText(Dimension.byId(getActivity(), mSettingsHolder.getBaseDim2()).shortName);

        // Создаем список типов вставок
        InsertModeItem[] insertModeList = getInsertModeList(getActivity());
        ArrayAdapter<InsertModeItem> adapter = new ArrayAdapter<InsertModeItem>(
                getActivity(), android.R.layout.simple_spinner_item, insertModeList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mInsertModeSpin.setAdapter(adapter);

        if (mSettingsHolder != null) {
            // Заполняем поля данными
            mMicroperiodCheckBox.setChecked(mSettingsHolder.getMicroPeriod() > 0);
            mMicroperiodEdit.setText(Integer.toString(mSettingsHolder.getMicroPeriod()));
            mMicroperiodEdit.setVisibility(mMicroperiodCheckBox.isChecked() ? View.VISIBLE : View.INVISIBLE);
            // Selects the entry whose id equals the stored insert mode. If none matches, the
            // spinner stays at position 0.
            for (int i = 0; i < insertModeList.length; i++) {
                if (insertModeList[i].id == mSettingsHolder.getInsertMode()) {
                    mInsertModeSpin.setSelection(i);
                    break;
                }
            }
            // getTimeoutText turns a negative stored timeout into the default passed in the
            // arguments.
            mExecTimeEdit.setText(getTimeoutText(mSettingsHolder.getExecTimeout(), mDefExecTimeout));
            mExerTimeEdit.setText(getTimeoutText(mSettingsHolder.getExerTimeout(), mDefExerTimeout));
            mDynamicTimeoutCheckBox.setChecked(mSettingsHolder.isDynamicTimeout());
        }

        // Устанавливаем слушателей
        mMicroperiodCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mMicroperiodEdit.setVisibility(mMicroperiodCheckBox.isChecked() ? View.VISIBLE : View.INVISIBLE);
            }
        });
        // The bundle gives the dialog the broadcast action and the command, so it reports back
        // through LocalBroadcastManager instead of holding a reference to this fragment.
        mExecTimeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Bundle args = new Bundle();
                args.putString(BROADCAST_ON_TIME_CHANGE, getTimeChangeAction());
                args.putInt(EXTRA_COMMAND, COMMAND_EXEC_TIME);
                TimePickerDialogImpl dialog = new TimePickerDialogImpl();
                dialog.setArguments(args);
                dialog.setTime(mSettingsHolder.getExecTimeout());
                dialog.setDefTime(mDefExecTimeout);
                dialog.setTitle(getString(R.string.program_exercise_settings_exec_time_dialog_title));
                dialog.show(getChildFragmentManager(), TIME_PICK_DIALOG_TAG + mSettingsHolder.id, true);
            }
        });

        // Same as the work time picker, but tagged with COMMAND_EXER_TIME and seeded with the rest
        // timeout and its default.
        mExerTimeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Bundle args = new Bundle();
                args.putString(BROADCAST_ON_TIME_CHANGE, getTimeChangeAction());
                args.putInt(EXTRA_COMMAND, COMMAND_EXER_TIME);
                TimePickerDialogImpl dialog = new TimePickerDialogImpl();
                dialog.setArguments(args);
                dialog.setTime(mSettingsHolder.getExerTimeout());
                dialog.setDefTime(mDefExerTimeout);
                dialog.setTitle(getString(R.string.program_exercise_settings_exer_time_dialog_title));
                dialog.show(getChildFragmentManager(), TIME_PICK_DIALOG_TAG + mSettingsHolder.id, true);
            }
        });

        // SimpleCursorAdapter shows dim_name and uses each row's _id column as the item id. That
        // id is the value the listener's l and sync()'s getSelectedItemId compare with the base
        // dimension.
        SimpleCursorAdapter dimAdapter = new SimpleCursorAdapter(
                getActivity(),
                android.R.layout.simple_spinner_item,
                dim1Cursor,
                new String[]{ "dim_name" },
                new int[]{ android.R.id.text1 }, 0);
        dimAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinDim1.setAdapter(dimAdapter);
        mSpinDim1.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Picking the base dimension hides the multiplier. Any other row moves the cursor
                // to position i and shows its base_koef; for example, 1000.0 is displayed as
                // "1000.0".
                if (l == mSettingsHolder.getBaseDim1()) {
                    mLayourtDim1Mult.setVisibility(View.INVISIBLE);
                } else {
                    dim1Cursor.moveToPosition(i);
                    mEditDim1Mult.setText(Double.toString(dim1Cursor.getDouble(dim1Cursor.getColumnIndex("base_koef"))));
                    mLayourtDim1Mult.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Selects the row whose _id equals the stored dim1; if none matches, the first row (lowest
        // base_koef) stays selected. The do/while needs at least one row, which the base dimension
        // row supplies.
        dim1Cursor.moveToFirst();
        do {
            long id = dim1Cursor.getLong(dim1Cursor.getColumnIndex("_id"));
            if (mSettingsHolder.getDim1() == id) {
                mSpinDim1.setSelection(dim1Cursor.getPosition());
                break;
            }
        } while (dim1Cursor.moveToNext());

        // The second dimension section exists only when the holder has a second dimension.
        // Otherwise the layout is removed and mSpinDim2 keeps no adapter, which sync() checks for.
        if (mSettingsHolder.getDim2() != DbExTables.DimensionsTable.EMPTY_DIM_ID) {
            dimAdapter = new SimpleCursorAdapter(
                    getActivity(),
                    android.R.layout.simple_spinner_item,
                    dim2Cursor,
                    new String[]{"dim_name"},
                    new int[]{android.R.id.text1}, 0);
            dimAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinDim2.setAdapter(dimAdapter);
            mSpinDim2.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    if (l == mSettingsHolder.getBaseDim2()) {
                        mLayourtDim2Mult.setVisibility(View.INVISIBLE);
                    } else {
                        dim2Cursor.moveToPosition(i);
                        mEditDim2Mult.setText(Double.toString(dim2Cursor.getDouble(dim2Cursor.getColumnIndex("base_koef"))));
                        mLayourtDim2Mult.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            dim2Cursor.moveToFirst();
            do {
                long id = dim2Cursor.getLong(dim2Cursor.getColumnIndex("_id"));
                if (mSettingsHolder.getDim2() == id) {
                    mSpinDim2.setSelection(dim2Cursor.getPosition());
                    break;
                }
            } while (dim2Cursor.moveToNext());
        } else mLayourtDim2.setVisibility(View.GONE);

        // Настраиваем широковещательный приемник
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mTimeChangeReceiver, new IntentFilter(getTimeChangeAction()));

        // Если супер выводим его
        if (mSettingsHolder.isSuperset()) {
            // For a superset, a header with the names of both exercises, super1 and super2, is
            // inserted at index 0 of the content container.
            ViewGroup content = (ViewGroup) v.findViewById(R.id.content);
            View headerView = inflater.inflate(R.layout.view_superset_title, content, false);
            ((TextView) headerView.findViewById(R.id.text1)).setText(DataBaseUtils.getExerciseName(getActivity(), mSettingsHolder.super1));
            ((TextView) headerView.findViewById(R.id.text2)).setText(DataBaseUtils.getExerciseName(getActivity(), mSettingsHolder.super2));
            content.addView(headerView, 0);
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        // The receiver is removed so that no updates are delivered into a destroyed view.
        super.onDestroyView();

        // Удаляем широковещательный приемник
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mTimeChangeReceiver);
    }

    /**
     * Устанавливает параметры
     */
    public void setItem(UserExerciseSettingPagerFragment.SettingsHolder item) {
        // The holder is merged into any existing arguments, so the default timeout keys set
        // earlier are kept. The cached mSettingsHolder is not reset, so once getItem has cached a
        // holder, a later call here does not change what the fragment uses.
        Bundle args = getArguments();
        if (args == null) args = new Bundle();
        args.putParcelable(ARG_SETTINGS_HOLDER, item);
        setArguments(args);
    }

    /**
     * Возвращает параметры
     */
    public UserExerciseSettingPagerFragment.SettingsHolder getItem() {
        // The first call reads the Parcelable from the arguments, and later calls return the
        // cached object even if the arguments change.
        if (mSettingsHolder == null) {
            Bundle args = getArguments();
            if (args != null) {
                mSettingsHolder = args.getParcelable(ARG_SETTINGS_HOLDER);
            }
        }
        return mSettingsHolder;
    }

    /**
     * Возвращает действие, которое генерирует диалог в случае изменения времени
     */
    public String getTimeChangeAction() {
        // For example, holder id 7 gives "UserExerciseSettingFragment.BROADCAST_ON_TIME_CHANGE_7".
        return BROADCAST_ON_TIME_CHANGE + getItem().id;
    }

    /**
     * Переносит значения полей в параметры
     */
    public void sync() {
        // sync reads the widgets directly, so it needs a view created by onCreateView.
        UserExerciseSettingPagerFragment.SettingsHolder holder =  getItem();

        // Заполняем данные
        String period = mMicroperiodEdit.getText().toString();
        // Empty text or an unchecked box stores 0. Integer.parseInt throws NumberFormatException
        // for text that is not an integer.
        holder.setMicroPeriod(!"".equals(period) && mMicroperiodCheckBox.isChecked() ? Integer.parseInt(period) : 0);
        // Stores the id of the InsertModeItem the spinner currently shows.
        holder.setInsertMode(((InsertModeItem) mInsertModeSpin.getSelectedItem()).id);
        holder.setDynamicTimeout(mDynamicTimeoutCheckBox.isChecked());
        // Selecting the base dimension stores -1. Any other choice stores the selected dimension's
        // _id. A second spinner left without choices (no second dimension) counts as the base.
        if (holder.getBaseDim1() != mSpinDim1.getSelectedItemId()) {
            holder.setDim1(mSpinDim1.getSelectedItemId());
        } else holder.setDim1(-1L);
        if (mSpinDim2.getAdapter() != null && holder.getBaseDim2() != mSpinDim2.getSelectedItemId()) {
            holder.setDim2(mSpinDim2.getSelectedItemId());
        } else holder.setDim2(-1L);
    }

    /**
     * Возвращает список типов вставки
     */
    public static InsertModeItem[] getInsertModeList(Context context) {
        // The array order is the spinner order, and onCreateView falls back to position 0 when no
        // entry matches.
        return new InsertModeItem[]{
                new InsertModeItem(context, R.string.insert_mode_default, DB_UserTables.ProgramExercisesTable.INSERT_MODE_DEFAULT),
                new InsertModeItem(context, R.string.insert_mode_none, DB_UserTables.ProgramExercisesTable.INSERT_MODE_NONE),
                new InsertModeItem(context, R.string.insert_mode_program, DB_UserTables.ProgramExercisesTable.INSERT_MODE_PROGRAM),
                new InsertModeItem(context, R.string.insert_mode_program_last, DB_UserTables.ProgramExercisesTable.INSERT_MODE_PROGRAM_LAST),
                new InsertModeItem(context, R.string.insert_mode_all, DB_UserTables.ProgramExercisesTable.INSERT_MODE_ALL)
        };
    }

    /**
     * Возвращает строку, обозначающую время выполнения или отдыха
     * @param time сколько длится период времени
     * @param defTime текущий таймаут по умолчанию
     */
    private String getTimeoutText(long time, long defTime) {
        // A negative time means the default applies; for example, -1 with a default of 90000
        // formats 90000.
        if (time < 0) {
            return TextUtils.timeToString(defTime);
        } else {
            return TextUtils.timeToString(time);
        }
    }

    /**
     * Элемент списка типов вставки
     */
    public static class InsertModeItem {

        /**
         * The text is resolved once, at construction, from the given string resource.
         */
        private String text;
        public final int id;

        public InsertModeItem(Context context, int resId, int id) {
            this.text = context.getResources().getString(resId);
            this.id = id;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Sends the picked time as a local broadcast, using the action and the command that the click
     * listeners stored in its arguments. Without arguments, nothing is sent.
     */
    public static class TimePickerDialogImpl extends TimePickerDialog {

        @Override
        protected void onTimePicked(long timeMillis) {
            Bundle args = getArguments();
            if (args != null) {
                Intent intent = new Intent(args.getString(BROADCAST_ON_TIME_CHANGE));
                intent.putExtra(EXTRA_COMMAND, args.getInt(EXTRA_COMMAND));
                intent.putExtra(EXTRA_TIME, timeMillis);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        }
    }
}
