/*
 * Names the tables and columns of the first-generation database as string constants, which the
 * import reads through a static import, along with the warm-up label id and two date patterns.
 * stringToDate parses text with SimpleDateFormat in the default locale and time zone and returns
 * epoch milliseconds, or 0 when parsing fails.
 */
package ru.pelrotix.TrainingNote.database.old;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public final class OldDBTables_v1 {
    /**
     * Label _id used as the warm-up marker: the import deletes this label from the copied labels
     * and sets the warm-up flag on executions that carry it.
     */
    public static final int WARM_UP_ID = 2;

    // Таблицы
    public static final String T_TRAININGS = "Trainings";
    /**
     * Spellings such as Programms and ExerciseCategorysBase are the actual stored table names, so
     * the queries only match them as written.
     */
    public static final String T_PROGRAMMS = "Programms";
    public static final String T_EXERCISES = "Exercises";
    public static final String T_EXERCISES_BASE = "ExercisesBase";
    public static final String T_EXERCISE_CATEGORYS_BASE = "ExerciseCategorysBase";
    public static final String T_DIMENSIONS = "ExerciseDimensions";
    public static final String T_LOG = "Exercises_log";
    public static final String T_LABELS = "Labels";
    public static final String T_LABELS_BASE = "LabelsBase";
    public static final String T_MEASURES = "Measurements";
    public static final String T_MEASURES_NOTES = "Measurements_notes";
    public static final String T_MEASURES_LOG = "Measurements_log";
    public static final String T_MEASURES_IMAGE = "Measurements_images";

    // F_ID - общий для всех таблиц
    public static final String F_ID = "_id";

    // Тренировки
    public static final String F_PROGRAMM_ID = "PROGRAMM_ID";
    public static final String F_TIME = "TIME";
    public static final String F_TRAINIG_DATE = "TRAINIG_DATE";
    /**
     * The training timestamp column is named DATE, the same text as F_MEASURE_DATE, and it is a
     * different column from TRAINIG_DATE.
     */
    public static final String F_TRAINIG_DATE_TIME = "DATE";

    // Программы
    public static final String F_PROGRAMM_NAME = "PROGRAMM_NAME";
    public static final String F_IN_ARCHIVE = "IN_ARCHIVE";
    public static final String F_ARCHIVE_DATA = "ARCHIVE_DATA";
    public static final String F_MICRO_PERIOD = "MICRO_PERIOD";
    public static final String F_SORT_INDEX = "SORT_INDEX";
    public static final String F_SUPERSET = "SUPERSET";

    // Конкретное Упражнение
    public static final String F_EXERCISE_ID = "EXERCISE_ID";
    public static final String F_DESCRIPTION = "DESCRIPTION";
    public static final String F_EXERCISE_CATEGORY_ID = "CATEGORY_ID";
    public static final String F_EXERCISE_NAME = "EXERCISE_NAME";
    public static final String F_DIM_1 = "DIM_1_ID";
    public static final String F_DIM_2 = "DIM_2_ID";
    public static final String F_ALERT = "ALERT";
    public static final String F_EXERCISE_BASE_ID = "EXERCISE_BASE_ID";

    // Категоии упражнений
    public static final String F_EXERCISE_CATEGORY_NAME = "CATEGORY_NAME";

    // Тренировочный лог
    public static final String F_TRAINIG_ID = "TRAINIG_ID";
    public static final String F_COUNT_1 = "COUNT_1";
    public static final String F_COUNT_2 = "COUNT_2";
    public static final String F_OLD_EXECUTION_ID = "OLD_EXECUTION_ID";

    // Метки
    public static final String F_LABEL = "LABEL";
    /**
     * F_COUNT and F_MEASURE_COUNT both resolve to COUNT; the import uses the first for label usage
     * and the second for measurement values.
     */
    public static final String F_COUNT = "COUNT";
    public static final String F_LABEL_ID = "LABEL_ID";

    // Размерности
    public static final String F_DIM_NAME = "DIM_NAME";
    public static final String F_DIM_SHORT_NAME = "DIM_SHORT_NAME";

    // Измерения
    public static final String F_MEASURE_NAME = "NAME";
    public static final String F_MEASURE_COUNT = "COUNT";
    public static final String F_MEASURE_DATE_TIME = "DATE_TIME";
    public static final String F_MEASURE_DATE = "DATE";
    public static final String F_MEASURE_ID = "MEASURE_ID";
    public static final String F_MEASURE_DIM = "DIMMENSION";
    public static final String F_MEASURE_NOTE = "NOTE";

    public static final String F_MEASURE_NOTE_ID = "MEASURE_NOTE_ID";
    public static final String F_IMAGE = "IMAGE";

    public static final String DATE_FORMAT_TRAINING = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_FORMAT_MEASURE = "yyyy-MM-dd";

    public static long stringToDate(String pDate) {
        // Uses the training pattern, so only strings in the full yyyy-MM-dd HH:mm:ss shape parse,
        // and a date-only string yields 0.
        return stringToDate(pDate, DATE_FORMAT_TRAINING);
    }

    public static long stringToDate(String pDate, String pDateFormat) {
        // A new formatter is built on every call, using the default locale and time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat(pDateFormat);

        // 0 also serves as the error result, so a failed parse cannot be told apart from the epoch
        // instant itself.
        long result = 0;
        try {
            result = dateFormat.parse(pDate).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }
}
