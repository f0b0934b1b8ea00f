/*
 * Edits one training program's name, description, microperiod, insert mode, two timeouts and
 * dynamic-timeout flag, and writes them through the content resolver. On first creation the form
 * is filled from the programs row named by the item-id argument; when that id is 0 only the
 * default insert mode is selected. After recreation just the two timeout values come back from the
 * saved bundle. Timeouts are picked in a TimePickerDialog that reports back through onTimePicked
 * with a request code naming the field. Saving either updates the row, or inserts a new one
 * (copying the source program's exercise rows when making a copy) and opens its exercise list,
 * then finishes the activity.
 */
package ru.pelrotix.TrainingNote.ui.fragments;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.DB_UserTables;
import ru.pelrotix.TrainingNote.ui.activities.SimpleFragmentActivity;
import ru.pelrotix.TrainingNote.ui.dialogs.TimePickerDialog;
import ru.pelrotix.TrainingNote.ui.fragments.UserExerciseSettingFragment.InsertModeItem;
import ru.pelrotix.TrainingNote.utils.TextUtils;
import ru.pelrotix.TrainingNote.utils.textvalidator.BaseTextValidator;
import ru.pelrotix.TrainingNote.utils.textvalidator.NoEmptyTextValidator;

public class UserProgramEditFragment extends BaseFragment implements TimePickerDialog.OnTimePickListener {
    /**
     * Id of the programs row to edit; 0 or a missing argument means a new program is being added.
     */
    public static final String ARG_ITEM_ID = "itemId";
    /**
     * With a nonzero item id, true makes saving insert a new program plus copies of its exercise
     * rows instead of updating the original.
     */
    public static final String ARG_MAKE_COPY = "make_copy";

    /**
     * Request codes handed to TimePickerDialog and echoed back to onTimePicked, so one callback
     * can tell the two timeout fields apart.
     */
    private static final int CODE_EXEC_TIME_PICK = 1;
    private static final int CODE_EXER_TIME_PICK = 2;

    /**
     * Bundle keys for the raw timeout values, which exist only in fields because the edit texts
     * hold just their formatted text.
     */
    public static final String EXTRA_EXER_TIMEOUT = "exer_timeout";
    public static final String EXTRA_EXEC_TIMEOUT = "exec_timeout";

    private EditText mEditName;
    private EditText mEditDesc;
    private CheckBox mMicroperiodCheckBox;
    private EditText mMicroperiodEdit;
    private Spinner mInsertModeSpin;
    private EditText mExerTimeEdit;
    private EditText mExecTimeEdit;
    private CheckBox mDynamicTimeoutCheckBox;

    private BaseTextValidator mNameValidator;

    /**
     * Raw timeout values as stored in exercise_timeout and execution_timeout; the edit texts only
     * show them via TextUtils.timeToString, so these fields seed the pickers and are what
     * onSaveClick writes.
     */
    private long mExerTimeoutValue;
    private long mExecTimeoutValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the OK action appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The active user name selects which user's tables the content URIs address.
        final String user = AppModel.getInstance(getActivity()).getActiveUser();
        View view = inflater.inflate(R.layout.fragment_programms_edit, container, false);

        mEditName = (EditText) view.findViewById(R.id.edName);
        mEditDesc = (EditText) view.findViewById(R.id.edDescription);
        mMicroperiodCheckBox = (CheckBox) view.findViewById(R.id.cbMicroperiod);
        mMicroperiodEdit = (EditText) view.findViewById(R.id.edMicroperiod);
        mInsertModeSpin = (Spinner) view.findViewById(R.id.spinInsertMode);
        mExerTimeEdit = (EditText) view.findViewById(R.id.edExerTime);
        mExecTimeEdit = (EditText) view.findViewById(R.id.edExecTime);
        mDynamicTimeoutCheckBox = (CheckBox) view.findViewById(R.id.cbDynamicTimeout);

        // The validator checks on focus loss and again in onSaveClick, where an empty name stops
        // the save.
        mNameValidator = new NoEmptyTextValidator(getString(R.string.text_validation_message_empty));
        mEditName.setOnFocusChangeListener(mNameValidator);

        view.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClick();
            }
        });

        // Fill insert mode spinner
        final InsertModeItem[] insertModeList = getInsertModeList(getActivity());
        // The adapter holds InsertModeItem objects themselves because onSaveClick casts
        // getSelectedItem back to InsertModeItem to read its id.
        ArrayAdapter<InsertModeItem> spinAdapter = new ArrayAdapter<InsertModeItem>(getActivity(), android.R.layout.simple_spinner_item, insertModeList);
        spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mInsertModeSpin.setAdapter(spinAdapter);

        mMicroperiodCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // INVISIBLE rather than GONE keeps the field's space in the layout when
                // microperiod is off.
                mMicroperiodEdit.setVisibility(mMicroperiodCheckBox.isChecked() ? View.VISIBLE : View.INVISIBLE);
            }
        });

        mExerTimeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker starts at the current raw value; the result returns through
                // onTimePicked with CODE_EXER_TIME_PICK.
                TimePickerDialog dialog = new TimePickerDialog();
                dialog.setTime(mExerTimeoutValue);
                dialog.setCode(CODE_EXER_TIME_PICK);
                dialog.setTitle(getString(R.string.programs_edit_exercise_timeout_dialog_title));
                dialog.show(getChildFragmentManager(), null, true);
            }
        });

        mExecTimeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the exercise timeout, but reports with CODE_EXEC_TIME_PICK.
                TimePickerDialog dialog = new TimePickerDialog();
                dialog.setTime(mExecTimeoutValue);
                dialog.setCode(CODE_EXEC_TIME_PICK);
                dialog.setTitle(getString(R.string.program_exercise_settings_exec_time_dialog_title));
                dialog.show(getChildFragmentManager(), null, true);
            }
        });

        // Fill UI
        if (savedInstanceState == null) {
            // Data is loaded only on first creation; after recreation the else branch restores the
            // timeouts instead.
            final long itemId = getItemId();

            // Adding: search the list by id for INSERT_MODE_PROGRAM_LAST rather than relying on
            // its array position.
            if (itemId == 0) {
                // Add - set default insert mode
                for (int i = 0; i < insertModeList.length; i++) {
                    if (insertModeList[i].id == DB_UserTables.ProgramExercisesTable.INSERT_MODE_PROGRAM_LAST) {
                        mInsertModeSpin.setSelection(i);
                        break;
                    }
                }
            } else {
                // Reads the single program row for this user and id.
                Cursor cursor = getActivity().getContentResolver().query(DB_UserTables.ProgramsTable.getUri(user, itemId),
                        new String[]{"program_name",
                                "program_desc",
                                "program_microperiod",
                                "program_insert_mode",
                                "exercise_timeout",
                                "execution_timeout",
                                "program_exec_dynamic_timeout"},
                                null, null, null);

                if (cursor != null) {
                    // With no matching row the form keeps its empty defaults and the timeouts stay
                    // 0.
                    if (cursor.moveToFirst()) {
                        mEditName.setText(cursor.getString(cursor.getColumnIndex("program_name")));
                        mEditDesc.setText(cursor.getString(cursor.getColumnIndex("program_desc")));

                        // A stored microperiod of 0 means off: 4 checks the box and shows "4",
                        // while 0 leaves it unchecked with a hidden "0".
                        int microperiod = cursor.getInt(cursor.getColumnIndex("program_microperiod"));
                        mMicroperiodCheckBox.setChecked(microperiod > 0);
                        mMicroperiodEdit.setText(Integer.toString(microperiod));
                        // Set directly because setChecked(false) on an unchecked box fires no
                        // listener, so visibility would otherwise not be updated.
                        mMicroperiodEdit.setVisibility(mMicroperiodCheckBox.isChecked() ? View.VISIBLE : View.INVISIBLE);

                        // The stored mode is matched by id; a value not in the list leaves the
                        // spinner at its first item.
                        final int insertMode = cursor.getInt(cursor.getColumnIndex("program_insert_mode"));
                        for (int i = 0; i < insertModeList.length; i++) {
                            if (insertModeList[i].id == insertMode) {
                                mInsertModeSpin.setSelection(i);
                                break;
                            }
                        }

                        mExerTimeoutValue = cursor.getLong(cursor.getColumnIndex("exercise_timeout"));
                        mExecTimeoutValue = cursor.getLong(cursor.getColumnIndex("execution_timeout"));

                        mExerTimeEdit.setText(TextUtils.timeToString(mExerTimeoutValue));
                        mExecTimeEdit.setText(TextUtils.timeToString(mExecTimeoutValue));
                        // Any value above 0 counts as enabled.
                        mDynamicTimeoutCheckBox.setChecked(cursor.getInt(cursor.getColumnIndex("program_exec_dynamic_timeout")) > 0);
                    }
                    cursor.close();
                }
            }
        } else {
            // Recreated: only the raw timeouts need restoring; their edit texts are re-rendered
            // from them.
            mExerTimeoutValue = savedInstanceState.getLong(EXTRA_EXER_TIMEOUT);
            mExecTimeoutValue = savedInstanceState.getLong(EXTRA_EXEC_TIMEOUT);

            mExerTimeEdit.setText(TextUtils.timeToString(mExerTimeoutValue));
            mExecTimeEdit.setText(TextUtils.timeToString(mExecTimeoutValue));
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Reuses the exercise-settings menu, whose act_ok item triggers the same save as the
        // button.
        inflater.inflate(R.menu.user_exercise_settings_options_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.act_ok:
                onSaveClick();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the raw timeouts across recreation; onCreateView reads them back under the same
        // keys.
        outState.putLong(EXTRA_EXER_TIMEOUT, mExerTimeoutValue);
        outState.putLong(EXTRA_EXEC_TIMEOUT, mExecTimeoutValue);
        super.onSaveInstanceState(outState);
    }

    public long getItemId() {
        Bundle args = getArguments();
        // Bundle.getLong yields 0 for a missing key, so both a missing bundle and a missing key
        // mean "add".
        return args != null ? args.getLong(ARG_ITEM_ID) : 0;
    }

    public boolean isMakesCopy() {
        Bundle args = getArguments();
        // False when there are no arguments or the key is absent.
        return args != null ? args.getBoolean(ARG_MAKE_COPY) : false;
    }

    /**
     * Four insert modes in fixed display order, each pairing a label string with the id stored in
     * the database; onCreateView searches this array by id, not by position.
     */
    public static InsertModeItem[] getInsertModeList(Context context) {
        InsertModeItem[] list = new InsertModeItem[4];
        list[0] = new InsertModeItem(context, R.string.insert_mode_none, DB_UserTables.ProgramExercisesTable.INSERT_MODE_NONE);
        list[1] = new InsertModeItem(context, R.string.insert_mode_program, DB_UserTables.ProgramExercisesTable.INSERT_MODE_PROGRAM);
        list[2] = new InsertModeItem(context, R.string.insert_mode_program_last, DB_UserTables.ProgramExercisesTable.INSERT_MODE_PROGRAM_LAST);
        list[3] = new InsertModeItem(context, R.string.insert_mode_all, DB_UserTables.ProgramExercisesTable.INSERT_MODE_ALL);
        return list;
    }

    @Override
    public void onTimePicked(long timeMs, long id, int code) {
        // Codes other than the two defined ones are ignored.
        switch (code) {
            case CODE_EXER_TIME_PICK:
                mExerTimeoutValue = timeMs;
                mExerTimeEdit.setText(TextUtils.timeToString(mExerTimeoutValue));
                break;

            case CODE_EXEC_TIME_PICK:
                mExecTimeoutValue = timeMs;
                mExecTimeEdit.setText(TextUtils.timeToString(mExecTimeoutValue));
                break;
        }
    }

    private void onSaveClick() {
        // On failed validation nothing is written and the activity stays open.
        if (mNameValidator.validate(mEditName)) {
            final String user = AppModel.getInstance(getActivity()).getActiveUser();
            final ContentValues values = new ContentValues();

            values.put("program_name", mEditName.getText().toString());
            values.put("program_desc", mEditDesc.getText().toString());
            values.put("program_insert_mode", ((InsertModeItem) mInsertModeSpin.getSelectedItem()).id);
            // Stored as a boolean through ContentValues; loading reads it back as an int and
            // treats above 0 as checked.
            values.put("program_exec_dynamic_timeout", mDynamicTimeoutCheckBox.isChecked());

            // Unchecked saves 0; checked with unparsable text such as an empty field also saves 0,
            // because the parse exception is swallowed, so that program reloads as microperiod
            // off.
            if (mMicroperiodCheckBox.isChecked()) {
                int microperiod = 0;
                try {
                    microperiod = Integer.parseInt(mMicroperiodEdit.getText().toString());
                } catch (Exception e) {
                }

                values.put("program_microperiod", microperiod);
            } else {
                values.put("program_microperiod", 0);
            }

            values.put("exercise_timeout", mExerTimeoutValue);
            values.put("execution_timeout", mExecTimeoutValue);

            long itemId = getItemId();

            // New and copied programs get archive date 0, which the programs list's "= 0" filter
            // shows as active, and sort 0.
            if (itemId == 0 || isMakesCopy()) {
                values.put("program_archive_date", 0);
                values.put("program_sort", 0);
                final Uri insertUri = getActivity().getContentResolver().insert(DB_UserTables.ProgramsTable.getUri(user, 0), values);

                // When copying, itemId still holds the source program id here, so its exercise
                // rows are duplicated under the new program.
                if (itemId != 0) {
                    // Fetches every program_exercises row belonging to the source program.
                    final Cursor cursor = getActivity().getContentResolver().query(DB_UserTables.ProgramExercisesTable.getUri(user, 0),
                            new String[]{"program_execution_timeout",
                                    "program_exercise_id",
                                    "program_exercise_insert_mode",
                                    "program_exercise_microperiod",
                                    "program_execution_dynamic_timeout",
                                    "program_exercise_sort",
                                    "program_exercise_timeout",
                                    "program_exercise_dim_1",
                                    "program_exercise_dim_2"},
                            "program_id = " + itemId,
                            null, null);

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            // The new program id is the last segment of the insert URI, parsed
                            // once for all copied rows.
                            final long programId = ContentUris.parseId(insertUri);

                            final int execTimeoutIndex = cursor.getColumnIndex("program_execution_timeout");
                            final int exerciseIdIndex = cursor.getColumnIndex("program_exercise_id");
                            final int insertModeIndex = cursor.getColumnIndex("program_exercise_insert_mode");
                            final int microcycleIndex = cursor.getColumnIndex("program_exercise_microperiod");
                            final int sortIndex = cursor.getColumnIndex("program_exercise_sort");
                            final int dynTimeoutIndex = cursor.getColumnIndex("program_execution_dynamic_timeout");

                            // Each source row becomes a new row whose program_id points at the
                            // copy; all other columns, including sort order, are copied as longs.
                            do {
                                final ContentValues programExercisesValues = new ContentValues();

                                programExercisesValues.put("program_id", programId);
                                programExercisesValues.put("program_execution_timeout", cursor.getLong(execTimeoutIndex));
                                programExercisesValues.put("program_exercise_id", cursor.getLong(exerciseIdIndex));
                                programExercisesValues.put("program_exercise_insert_mode", cursor.getLong(insertModeIndex));
                                programExercisesValues.put("program_exercise_microperiod", cursor.getLong(microcycleIndex));
                                programExercisesValues.put("program_execution_dynamic_timeout", cursor.getLong(dynTimeoutIndex));
                                programExercisesValues.put("program_exercise_sort", cursor.getLong(sortIndex));
                                programExercisesValues.put("program_exercise_timeout", cursor.getLong(cursor.getColumnIndex("program_exercise_timeout")));
                                programExercisesValues.put("program_exercise_dim_1", cursor.getLong(cursor.getColumnIndex("program_exercise_dim_1")));
                                programExercisesValues.put("program_exercise_dim_2", cursor.getLong(cursor.getColumnIndex("program_exercise_dim_2")));

                                getActivity().getContentResolver().insert(DB_UserTables.ProgramExercisesTable.getUri(user, 0), programExercisesValues);
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    }
                }

                // itemId now switches to the inserted program so showProgram opens the new program
                // rather than the source.
                itemId = ContentUris.parseId(insertUri);
                showProgram(itemId);
            } else {
                // Editing in place: only the programs row changes; its exercise rows are not
                // touched.
                getActivity().getContentResolver().update(DB_UserTables.ProgramsTable.getUri(user, itemId), values, null, null);
            }
            // Runs after both branches; on insert the exercise list has already been started, so
            // it takes this screen's place.
            getActivity().finish();
        }
    }

    private void showProgram(long id) {
        // Passes this class's ARG_ITEM_ID key to UserExercisesFragment as the program to show.
        Bundle arguments = new Bundle();
        arguments.putLong(ARG_ITEM_ID, id);
        SimpleFragmentActivity.start(getActivity(), getString(R.string.activity_program_exercises), UserExercisesFragment.class, arguments);
    }
}
