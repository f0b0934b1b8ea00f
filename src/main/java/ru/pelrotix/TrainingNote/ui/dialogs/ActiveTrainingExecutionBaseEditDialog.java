/*
 * Shows a dialog for adding, inserting or editing one set of an exercise in the active training,
 * either for one exercise or for a superset of two. buildDialog checks the input arrays, picks the
 * subclass by their length and stores everything in the fragment arguments; the getters read those
 * arguments once and cache them in fields, index i meaning the same base exercise in every array.
 * onCreateDialog inflates the subclass layout, binds one ValuesViewHolder per base exercise and
 * fills in the labels, the title and the rest time. On OK, onWriteExecution writes one row per
 * holder through the content resolver, onUpdateExercise marks the exercise unfinished and may save
 * the rest time to the program, and a local broadcast reports the result. Only the rest time and
 * its edited flag go into saved state; everything else is read again from the arguments.
 */
package ru.pelrotix.TrainingNote.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.BroadcastsList;
import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.DB_UserTables;
import ru.pelrotix.TrainingNote.database.entities.ExecutionRequisites;
import ru.pelrotix.TrainingNote.database.entities.ExerciseDimensions;
import ru.pelrotix.TrainingNote.utils.DataBaseUtils;
import ru.pelrotix.TrainingNote.utils.TextUtils;

public abstract class ActiveTrainingExecutionBaseEditDialog
    extends BaseDialogFragment
    implements LabelsPickerDialog.OnLabelsPickListener,
                TimePickerDialog.OnTimePickListener
{
    /**
     * Argument keys written by buildDialog; the trailing comments give the value type stored under
     * each key.
     */
    public static final String ARG_INSERT_POSITION = "insertPosition";   // int
    public static final String ARG_EXERCISE_ID =  "exerciseId";          // long
    public static final String ARG_BASE_ID =  "baseId";                  // long
    public static final String ARG_REQISITES =  "requisites";            // ExecutionRequisites[]
    public static final String ARG_REAL_BASE_IDS =  "baseIds";           // long[]
    public static final String ARG_DIMENSIONS =  "ActiveTrainingExecutionEditDialog.ARG_DIMENSIONS"; // ExerciseDimensions[]

    // Значения по умолчанию
    public static final int POSITION_NONE = -1;

    /**
     * Keys for saved instance state, not for the arguments.
     */
    public static final String ARG_TIMEOUT = "timeout";
    public static final String ARG_IS_TIME_EDITED = "isTimeEdited";

    /**
     * Widgets for the value inputs of one base exercise; txtTitle is null in the single-exercise
     * layout.
     */
    protected static class ValuesViewHolder
    {
        final TextView txtTitle;
        final TextView txtDim1;
        final TextView txtDim2;
        final EditText txtValue1;
        final EditText txtValue2;
        final View rowDim2;

        public ValuesViewHolder(TextView txtTitle, TextView txtDim1, TextView txtDim2,
                                EditText txtValue1,EditText txtValue2, View rowDim2)
        {
            this.txtTitle = txtTitle;
            this.txtDim1 = txtDim1;
            this.txtDim2 = txtDim2;
            this.txtValue1 = txtValue1;
            this.txtValue2 = txtValue2;
            this.rowDim2 = rowDim2;
        }

        /*
         * Заполняет данными текущей тренировки форму введения повторений веса
         */
        public void bind(ExecutionRequisites requisites, ExerciseDimensions dimensions, boolean simpleNotation)
        {
            // Единицы измерения

            txtDim1.setText(simpleNotation ? dimensions.dim1.shortName : dimensions.dim1.name);
            // Short unit names are used when simpleNotation is true; the second row is shown only
            // if the exercise has a second dimension, otherwise it is hidden and txtValue2 is left
            // as it is.
            if(dimensions.isHasSecondDim())
            {
                txtDim2.setText(simpleNotation ? dimensions.dim2.shortName : dimensions.dim2.name);
                rowDim2.setVisibility(View.VISIBLE);
            }
            else
            {
                rowDim2.setVisibility(View.GONE);
            }

            // Значения

            if(requisites.isEdited)
            {
                // Edited requisites show value1/value2 and unedited ones show oldValue1/oldValue2;
                // values are kept in base units and go through fromBaseValue into the display unit
                // before formatting.
                txtValue1.setText(TextUtils.formatCount(dimensions.dim1.fromBaseValue(requisites.value1)));
                if(dimensions.isHasSecondDim())
                {
                    txtValue2.setText(TextUtils.formatCount(dimensions.dim2.fromBaseValue(requisites.value2)));
                }
            }
            else
            {
                txtValue1.setText(TextUtils.formatCount(dimensions.dim1.fromBaseValue(requisites.oldValue1)));
                if(dimensions.isHasSecondDim())
                {
                    txtValue2.setText(TextUtils.formatCount(dimensions.dim2.fromBaseValue(requisites.oldValue2)));
                }
            }
        }

        /**
         * Does nothing when the holder has no title view.
         */
        public void bindTitle(Context context, long baseExerciseId)
        {
            if(txtTitle != null)
            {
                txtTitle.setText(DataBaseUtils.getExerciseName(context, baseExerciseId));
            }
        }
    }

    /**
     * A negative value, -1 by default, means no explicit choice; getSelectedTimeout then falls
     * back to the user's default rest time.
     */
    private long mTimeout = -1; // Время отдыха
    private TextView mTxtTimeout;     // Отображение таймаута
    private TextView mTxtLabels;      // Отображение лейблов
    /**
     * Set only by onTimePicked; onUpdateExercise writes the rest time into the program exercise
     * only when this is true.
     */
    private boolean isTimeEdited;     // Была ли редактирована длительность отдыха?

    /**
     * Filled lazily from ARG_REQISITES by getExecutionRequisites.
     */
    private ExecutionRequisites[] mExecRequisites; // Подходы
    /**
     * For one exercise this is the same object as the first element; for a superset it is a new
     * object built from the first and last elements. Its id, isEdited, labels and isWarmUp decide
     * the labels text, the dialog title and the id in the broadcast.
     */
    private ExecutionRequisites mCommonRequisites; // Конечный продукт (для записи в БД)
    /**
     * Set in onCreateDialog; onWriteExecution loops over it, so it needs the dialog to have been
     * created.
     */
    private ValuesViewHolder[]  mViewHolders;      // Holders для подходов
    private ExerciseDimensions[] mExerDimensions;  // Размерности каждого базового упражнения
    private long[] mBaseIds; // ID базовых упражнений

    /**
     * Restores the rest time and its flag first, so that updateTime below shows the restored value
     * rather than the default.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        if(savedInstanceState != null)
        {
            mTimeout = savedInstanceState.getLong(ARG_TIMEOUT, -1);
            isTimeEdited = savedInstanceState.getBoolean(ARG_IS_TIME_EDITED, false);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The active user is read once here and used later by the labels button.
        final String user = AppModel.getInstance(getActivity()).getActiveUser();

        // Загрузка обьекта диалога

        View dlgView = inflateView(LayoutInflater.from(getActivity()));

        mTxtTimeout = (TextView) dlgView.findViewById(R.id.edTime);
        mTxtLabels =  (TextView) dlgView.findViewById(R.id.edLabels);
        View btnEditLabels = dlgView.findViewById(R.id.btnLabelEdit);

        // Подключаем обьект диалога к билдеру

        builder.setView(dlgView);

        // Nothing extra happens on cancel; the AlertDialog closes itself.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        // Order matters: the rows are written first, then the exercise is marked unfinished, and
        // only then are listeners told through the broadcast.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Добавляем подход

                onWriteExecution();

                // Помечаем упражнение программы как новое

                onUpdateExercise();

                // Отправляем броадкаст

                Intent intentToFragment = new Intent(BroadcastsList.ACTION_EXECUTION_COMPLETED);
                intentToFragment.putExtra(BroadcastsList.EXTRA_EXERCISE_ID, getExerciseId());                 // ID редактируемого упражнения
                intentToFragment.putExtra(BroadcastsList.EXTRA_EXECUTION_ID, getCommonRequisites().id);       // ID редактируемого подхода (при добавлении = 0)
                intentToFragment.putExtra(BroadcastsList.EXTRA_TIMEOUT, getSelectedTimeout());               // Установленный таймер отдыха в милисекундах
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intentToFragment);
            }
        });

        // The typed labels are passed to DataBaseUtils.addLabels before the picker opens and are
        // preselected in it; the picker runs on the child fragment manager, and the chosen labels
        // come back through onLabelsPick.
        btnEditLabels.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String strLabels = mTxtLabels.getText().toString();
                DataBaseUtils.addLabels(getActivity(), user, strLabels, false);

                LabelsPickerDialog dlg = new LabelsPickerDialog();
                dlg.setLabels(strLabels);
                dlg.show(getChildFragmentManager(), LabelsPickerDialog.class.getName(), true);
            }
        });

        // The picker starts from mTimeout, which may still be -1, and also gets the user's
        // default; the result comes back through onTimePicked.
        mTxtTimeout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                TimePickerDialog dlg = new TimePickerDialog();

                dlg.setTime(mTimeout);
                dlg.setDefTime(DataBaseUtils.getDefaultExecutionTimeout(getActivity(), AppModel.getInstance(getActivity()).getActiveUser()));
                dlg.setTitle(getString(R.string.program_exercise_settings_exec_time_dialog_title));
                dlg.show(getChildFragmentManager(), null, true);
            }
        });

        // Устанавливаем текст лейблов

        ExecutionRequisites execRequisites = getCommonRequisites();

        // Edited with a nonzero id shows the saved labels; edited with id 0 leaves the layout
        // text; not edited shows the warm-up label for a warm-up set and empty text otherwise.
        if(execRequisites.isEdited)
        {
            if(execRequisites.id != 0)
            {
                mTxtLabels.setText(execRequisites.labels);
            }
        }
        else
        {
            mTxtLabels.setText(execRequisites.isWarmUp?getString(R.string.warm_up_label):"");
        }

        // Устанавливаем заголовок диалога

        if(execRequisites.id != 0)
        {
            // Обновляем существующий подход
            builder.setTitle(R.string.active_training_dlg_edit_execution_title);
        }
        else
        {
            // A nonzero id gives the edit title; id 0 gives the add title with POSITION_NONE and
            // the insert title with any other position.
            if(getInsertPosition() == POSITION_NONE)
            {
                // Добавляем новый подход
                builder.setTitle(R.string.active_training_dlg_add_execution_title);
            }
            else
            {
                // Вставляем новый подход
                builder.setTitle(R.string.active_training_dlg_insert_execution_title);
            }
        }

        // Формируем диалог

        AlertDialog dlg = builder.create();

        // Устанавливаем время отдыха

        updateTime();

        // Заполняем формы для введения данных о тренировке

        mViewHolders = getViewHolders(dlgView);
        // simpleNotation is true only for a superset. Focus-down navigation is set only for
        // exercises without a second dimension: value1 moves to the next holder's value1, or to
        // the labels field from the last holder.
        for (int i = 0; i < mViewHolders.length; i++)
        {
            mViewHolders[i].bind(getExecutionRequisites(i), getExerciseDimensions(i), mViewHolders.length > 1);
            mViewHolders[i].bindTitle(getActivity(), getRealBaseId(i));

            // Установка "стрелочного" перехода между полями ввода

            if(!getExerciseDimensions(i).isHasSecondDim())
            {
                if(i < mViewHolders.length - 1)
                {
                    // К следующему упражнению
                    mViewHolders[i].txtValue1.setNextFocusDownId(mViewHolders[i + 1].txtValue1.getId());
                }
                else
                {
                    // К текстовому полю
                    mViewHolders[i].txtValue1.setNextFocusDownId(mTxtLabels.getId());
                }
            }
        }

        // Показываем клавиатуру (не показываем, если включена опция) и ставим фокус на нужное поле

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Unless the preference disables it, the first value field gets focus with its text
        // selected, so typing replaces it. The keyboard is requested in onShow, once the dialog is
        // shown, after checking that the fragment still has an activity.
        if(!prefs.getBoolean(getString(R.string.opt_key_training_dont_show_keyboard), false))
        {
            // Фокус
            mViewHolders[0].txtValue1.requestFocus();
            mViewHolders[0].txtValue1.selectAll();

            // Обработчик отобразженя
            dlg.setOnShowListener(new DialogInterface.OnShowListener()
            {
                @Override
                public void onShow(DialogInterface dialog)
                {
                    Activity activity = getActivity();
                    if(activity != null)
                    {
                        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if(imm != null)
                        {
                            imm.showSoftInput(mViewHolders[0].txtValue1, 0);
                        }
                    }
                }
            });
        }

        return dlg;
    }

    /**
     * Only the rest time and its flag are saved; the requisites, dimensions and ids are read again
     * from the arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putLong(ARG_TIMEOUT, mTimeout);
        outState.putBoolean(ARG_IS_TIME_EDITED, isTimeEdited);
    }

    @Override
    public void onLabelsPick(String labels)
    {
        // Отображаем выбранные лейблы
        if(mTxtLabels != null)
        {
            mTxtLabels.setText(labels);
        }
    }

    /**
     * Any picked time counts as an explicit choice, so it is later also written to the program
     * exercise.
     */
    @Override
    public void onTimePicked(long time, long dialogId, int code)
    {
        // Получаем новое время отдыха
        isTimeEdited = true;
        setTimeout(time);
    }

    /**
     * Before onCreateDialog has found the views, updateTime skips the display.
     */
    public void setTimeout(long timeout)
    {
        mTimeout = timeout;
        updateTime();
    }

    /**
     * Returns 0 when there are no arguments.
     */
    public long getExerciseId()
    {
        Bundle args = getArguments();
        return args != null?args.getLong(ARG_EXERCISE_ID):0;
    }

    /*
     * Возвращает информацию о подходе
     */
    public ExecutionRequisites getExecutionRequisites(int index)
    {
        // The first call copies the serialized array into a typed array, casting each element, and
        // caches it; an index past the end gives null.
        if(mExecRequisites == null)
        {
            Bundle args = getArguments();
            if(args != null)
            {
                Object[] tmp = (Object[]) args.getSerializable(ARG_REQISITES);

                mExecRequisites = new ExecutionRequisites[tmp.length];
                for (int i = 0; i < tmp.length; i++)
                {
                    mExecRequisites[i] = (ExecutionRequisites) tmp[i];
                }
            }
        }

        return mExecRequisites != null && index < mExecRequisites.length?mExecRequisites[index]:null;
    }

    /*
     * Возвращает обобщенную информацию о подходе
     */
    public ExecutionRequisites getCommonRequisites()
    {
        // The call to getExecutionRequisites(0) fills mExecRequisites; without requisites the
        // result stays null.
        if(mCommonRequisites == null)
        {
            getExecutionRequisites(0); // Таким образом, сконфигурируем все mExecRequisites
            if(mExecRequisites != null && mExecRequisites.length > 0)
            {
                if(mExecRequisites.length == 1)
                {
                    // Обычное упражнение
                    mCommonRequisites = mExecRequisites[0];
                }
                else
                {
                    // Суперсет
                    mCommonRequisites = new ExecutionRequisites(mExecRequisites[0], mExecRequisites[mExecRequisites.length-1]);
                }
            }
        }

        return mCommonRequisites;
    }

    /**
     * Reads and caches the per-exercise base ids; returns 0 when they are missing or the index is
     * out of range.
     */
    public long getRealBaseId(int index)
    {
        if(mBaseIds == null)
        {
            Bundle args = getArguments();
            if(args != null)
            {
                mBaseIds = args.getLongArray(ARG_REAL_BASE_IDS);
            }
        }

        return mBaseIds != null && index < mBaseIds.length?mBaseIds[index]:0;
    }

    /*
     * Возвращает базовый id для создаваемого упражнения
     */
    public long getBaseId()
    {
        // This single id goes into base_exercise_id on every row, while real_base_exercise_id
        // differs per row.
        Bundle args = getArguments();
        return args != null?args.getLong(ARG_BASE_ID):0;
    }

    /*
     *  Возвращает список размерностей упражнения
     */
    public ExerciseDimensions getExerciseDimensions(int index)
    {
        // Reads and caches the dimensions the same way as the requisites; an index past the end
        // gives null.
        if(mExerDimensions == null)
        {
            Bundle args = getArguments();
            if(args != null)
            {
                // Объекты ExerciseDimensions, в которые обьединены ед.измерений для базовых упражнений
                Object[] tmp = (Object[]) args.getSerializable(ARG_DIMENSIONS);

                mExerDimensions = new ExerciseDimensions[tmp.length];
                for (int i = 0; i < tmp.length; i++)
                {
                    mExerDimensions[i] = (ExerciseDimensions) tmp[i];
                }
            }
        }

        return mExerDimensions != null && index < mExerDimensions.length?mExerDimensions[index]:null;
    }

    /**
     * Returns POSITION_NONE only when there are no arguments at all.
     */
    public int getInsertPosition()
    {
        Bundle args = getArguments();
        return args != null?args.getInt(ARG_INSERT_POSITION):POSITION_NONE;
    }

    /**
     * Возвращает ContentValues с записанными:
     *  - Id активной программы
     *  - Id упражнения
     *  - Id базового упражнения
     *  - Лейблами
     *  - Признаком разминки
     *  - Признаком редактирования
     *
     *  Позволяет конкретному методу добавить необходимые значения
     */
    protected ContentValues buildContentValues()
    {
        // Called once per written row, so the labels go to DataBaseUtils.addLabels once for each
        // base exercise.
        String strLabels = mTxtLabels.getText().toString();
        DataBaseUtils.addLabels(getActivity(), AppModel.getInstance(getActivity()).getActiveUser(), strLabels, false);

        ContentValues cv = new ContentValues();
        cv.put("program_id", AppModel.getInstance(getActivity()).getActiveTrainingProgramId());
        cv.put("exercise_id", getExerciseId());
        cv.put("base_exercise_id", getBaseId());
        cv.put("labels", strLabels);
        cv.put("exercise_edited", true);
        // The warm-up flag follows the labels text, so removing the warm-up label from the field
        // clears the flag; a text containing that label gives 1.
        cv.put("exercise_is_warm_up", TextUtils.hasLabel(strLabels, getString(R.string.warm_up_label))?1:0);

        return cv;
    }

    /**
     * Записывает подход
     */
    protected void onWriteExecution()
    {
        final String user = AppModel.getInstance(getActivity()).getActiveUser();

        // For each holder i the text values are turned into base units by toBaseValue; value_2 is
        // written only when that exercise has a second dimension.
        for(int i = 0; i < mViewHolders.length; i++)
        {
            ExecutionRequisites info = getExecutionRequisites(i);
            ContentValues cv = buildContentValues();

            cv.put("real_base_exercise_id", getRealBaseId(i));

            // Значения

            cv.put("value_1", mExerDimensions[i].dim1.toBaseValue(mViewHolders[i].txtValue1.getText().toString()));
            if(getExerciseDimensions(i).isHasSecondDim())
            {
                cv.put("value_2", mExerDimensions[i].dim2.toBaseValue(mViewHolders[i].txtValue2.getText().toString()));
            }

            /* Время выполнения упражнения (последнего в суперсете) записываем только у последнего базового
             * упражнения суперсета
             */
            if(i == mViewHolders.length - 1)
            {
                cv.put("execution_timeout", getSelectedTimeout());
            }
            else
            {
                cv.put("execution_timeout", 0);
            }

            // Добавляем/обновлем

            if(info.id != 0)
            {
                // Обновление
                getActivity().getContentResolver().update(DB_UserTables.ATExecutionsTable.getUri(user, info.id), cv, null, null);
            }
            else
            {
                // Добавление
                int position = getInsertPosition();
                // For an insert, every row of a superset gets the same at_execution_sort value.
                if(position != POSITION_NONE)
                {
                    cv.put("at_execution_sort", position);
                }

                // New rows use the table URI with id 0; rows with a nonzero id are updated in
                // place above.
                getActivity().getContentResolver().insert(DB_UserTables.ATExecutionsTable.getUri(user, 0), cv);
            }
        }
    }

    /**
     * Sets exercise_completed to 0 on the active training exercise; when the rest time was picked,
     * it is also stored as program_execution_timeout on the program exercise with the same
     * exercise id.
     */
    protected void onUpdateExercise()
    {
        // Помечаем упражнение как незавершённое

        long exerId = getExerciseId();
        final String user = AppModel.getInstance(getActivity()).getActiveUser();

        ContentValues cv = new ContentValues();
        cv.put("_id", exerId);
        cv.put("exercise_completed", 0);

        getActivity().getContentResolver().update(DB_UserTables.ATExercisesTable.getUri(user, exerId), cv, null, null);

        if(isTimeEdited)
        {
            // Новый отдых записываем в программу
            ContentValues cv2 = new ContentValues();
            cv2.put("program_execution_timeout", getSelectedTimeout());
            getActivity().getContentResolver().update(DB_UserTables.ProgramExercisesTable.getUri(AppModel.getInstance(getActivity()).getActiveUser(), getExerciseId()), cv2, null, null);
        }
    }

    /**
     * Does nothing until onCreateDialog has found mTxtTimeout.
     */
    private void updateTime()
    {
        if(mTxtTimeout != null)
        {
            mTxtTimeout.setText(TextUtils.timeToString(getSelectedTimeout()));
        }
    }

    /*
     * Возвращает установленный таймаут. Для таймаута, равного -1 (по умолчанию), используется
     * глобальный таймаут по умолчанию.
     */
    private long getSelectedTimeout()
    {
        // Only negative values fall back to the default, so an explicit 0 is kept: mTimeout -1
        // gives the user's default, and 90000 gives 90000.
        return mTimeout < 0?DataBaseUtils.getDefaultExecutionTimeout(getActivity(), AppModel.getInstance(getActivity()).getActiveUser()):mTimeout;
    }

    /**
     * Takes one or two base exercises, with info and dims the same length as exerciseBaseIds;
     * anything else throws IllegalArgumentException. Length 1 builds the single-exercise dialog
     * and length 2 the superset dialog; pass POSITION_NONE as position to append.
     */
    public static ActiveTrainingExecutionBaseEditDialog buildDialog(int  position,
                                                                    long exerciseId,    // Id упражнения в тренировке
                                                                    long exerciseBaseId,// Id базового первого упражнения
                                                                    long[] exerciseBaseIds, // Id базовых упражнений в суперсете
                                                                    ExecutionRequisites[] info,
                                                                    ExerciseDimensions[] dims)
    {
        // Общая проверка
        if(exerciseBaseIds.length <= 0 || exerciseBaseIds.length >= 3 ||
                exerciseBaseIds.length != info.length ||
                exerciseBaseIds.length != dims.length)
        {
            throw new IllegalArgumentException("Invalid array size.");
        }

        // Тип диалога
        ActiveTrainingExecutionBaseEditDialog result;
        if(exerciseBaseIds.length == 1)
        {
            // Одно упражнение
            result = new ActiveTrainingExecutionEditDialog();
        }
        else
        {
            // Суперсет
            result = new ActiveTrainingExecutionSuperEditDialog();
        }

        // Заполняю аргументы
        Bundle args = new Bundle();
        args.putInt(ActiveTrainingExecutionBaseEditDialog.ARG_INSERT_POSITION, position);
        args.putLong(ActiveTrainingExecutionBaseEditDialog.ARG_EXERCISE_ID, exerciseId);
        args.putLong(ActiveTrainingExecutionBaseEditDialog.ARG_BASE_ID, exerciseBaseId);
        args.putLongArray(ActiveTrainingExecutionBaseEditDialog.ARG_REAL_BASE_IDS, exerciseBaseIds);
        args.putSerializable(ActiveTrainingExecutionBaseEditDialog.ARG_REQISITES, info);
        args.putSerializable(ActiveTrainingExecutionBaseEditDialog.ARG_DIMENSIONS, dims);

        result.setArguments(args);
        return result;
    }

    /**
     * The layout must contain edTime, edLabels and btnLabelEdit, and the number of holders must
     * match the argument arrays, because holder i is bound to requisites, dimensions and base id
     * i.
     */
    public abstract View inflateView(LayoutInflater inflater);
    public abstract ValuesViewHolder[] getViewHolders(View dlgView);
}
