/*
 * Copies a first-generation SQLite layout into a newer split layout. Old tables are read through
 * the TrainingProg schema. Exercise groups and exercises go into unprefixed tables of the helper's
 * database. Measurements, images, programs, program exercises, trainings, executions and labels go
 * into a user_<name>.db file attached under the user name as schema. copyOldDataBase runs every
 * step in a fixed order: each INSERT ... SELECT is followed by generateUid to fill empty uuid
 * columns, and measurement dates are rewritten into day numbers by dateToMeasureDate. Last, label
 * text and a warm-up flag are folded into each training execution; the nested helper only creates
 * the user file and its tables before the attach.
 */
package ru.pelrotix.TrainingNote.database.old;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Calendar;

import ru.pelrotix.TrainingNote.database.DbExHelper;

import static ru.pelrotix.TrainingNote.database.old.OldDBTables_v1.*;

public final class OldDBImportUtils_v1 {

    /**
     * Runs the whole migration on the calling thread and returns nothing. pUserName is spliced
     * unquoted into the ATTACH alias, every per-user table name and the user file name, so it has
     * to be a valid SQL identifier. No transaction wraps the steps, so a failure part-way leaves
     * every earlier table already written. If the attach fails, the method returns early with only
     * the two exercise tables filled.
     */
    public static void copyOldDataBase(Context pContext, String pUserName) {
        // Получение базы данных программ по старому пути
        new OldDBHelper_v1(pContext).getWritableDatabase().close();
        OldDBCommonHelper_v92 oldDbHelper = new OldDBCommonHelper_v92(pContext, 3);
        // Every later read of old data names its tables as TrainingProg.<table>, so this
        // attachment has to be in place before the first INSERT ... SELECT runs.
        oldDbHelper.attachDataBaseNoExtension("TrainingProg");
        SQLiteDatabase oldDB = oldDbHelper.getWritableDatabase();

        // Группы упражнений
        oldDB.execSQL("INSERT OR REPLACE INTO exercises_group_base ("
                + F_ID + ",exercise_group_name)"
                + " SELECT " + OldDBTables_v1.F_ID + "," + OldDBTables_v1.F_EXERCISE_CATEGORY_NAME
                + " FROM TrainingProg." + OldDBTables_v1.T_EXERCISE_CATEGORYS_BASE);
        // INSERT ... SELECT leaves uuid empty in the new rows, so each copy step is followed by
        // generateUid. Because of OR REPLACE, a target row that already has the same _id is
        // replaced rather than duplicated.
        generateUid(oldDB, "exercises_group_base");

        // Упражнения
        oldDB.execSQL("INSERT OR REPLACE INTO exercises_base ("
                + F_ID + ",exercise_name,"
                + "desc,dim_1_id,"
                + "dim_2_id,stared,"
                + "group_id)"
                + " SELECT "
                + F_ID + ","
                + F_EXERCISE_NAME + " AS exercise_name,"
                + F_DESCRIPTION + " AS desc,"
                + F_DIM_1 + " AS dim_1_id,"
                + F_DIM_2 + " AS dim_2_id,"
                + "0 AS stared,"
                + F_EXERCISE_CATEGORY_ID + " AS group_id"
                + " FROM TrainingProg." + OldDBTables_v1.T_EXERCISES_BASE);
        // DIM_1_ID, DIM_2_ID and CATEGORY_ID are copied unchanged, so group_id keeps pointing at
        // the group rows copied just before under their same _id; stared starts at 0 for every
        // exercise.
        generateUid(oldDB, "exercises_base");

        // Измерения
        First_DB_UserHelper firstUserDbHelper = new First_DB_UserHelper(pContext, pUserName);
        // Opening the helper once runs onCreate when the file does not exist yet, so the per-user
        // tables are there before ATTACH. The handle is closed at once because the file is then
        // reached only through the attached schema.
        firstUserDbHelper.getWritableDatabase().close();
        // Absolute path of user_<name>.db in the app's database folder; it is embedded in single
        // quotes in the ATTACH statement.
        String firstUserDbPath = pContext.getDatabasePath(First_DB_UserHelper.getDataBaseFileName(pUserName)).getPath();
        try {
            // Attaches the user file under the schema name pUserName, which is why every per-user
            // table below is written as <name>.<table>.
            oldDB.execSQL("ATTACH DATABASE '" + firstUserDbPath + "' AS " + pUserName);
        } catch (SQLException e) {
            // On failure both the SQLiteDatabase and its helper are closed, and nothing per-user
            // is copied.
            e.printStackTrace();
            oldDB.close();
            oldDbHelper.close();
            return;
        }

        // Measurement notes keep their old _id. measure_date first receives the raw DATE_TIME
        // value, and the loop that follows rewrites it into day form.
        oldDB.execSQL("INSERT OR REPLACE INTO " + pUserName + ".measure_history ("
                + F_ID + ",measure_date,"
                + "measure_note)"
                + " SELECT "
                + F_ID + ","
                + F_MEASURE_DATE_TIME + " AS measure_date,"
                + F_MEASURE_NOTE + " AS measure_note"
                + " FROM "
                + "TrainingProg." + OldDBTables_v1.T_MEASURES_NOTES);
        generateUid(oldDB, pUserName + ".measure_history");

        // Reads every measure_date and replaces each value with its dateToMeasureDate form. The
        // UPDATE matches by value, so all rows sharing one timestamp are converted by the first
        // cursor row that carries it.
        Cursor c = oldDB.query(pUserName + ".measure_history", new String[]{"measure_date"},
                null, null, null, null, null);
        if(c != null) {
            if (c.moveToFirst()) {
                do {
                    long oldDate = c.getLong(0);
                    // Example: Calendar fields YEAR 2021, MONTH 0, DAY_OF_MONTH 5 give 5 + 0 +
                    // 20210000 = 20210005.
                    long newDate = dateToMeasureDate(oldDate);
                    oldDB.execSQL("UPDATE " + pUserName + ".measure_history"
                            + " SET measure_date = " + newDate
                            + " WHERE measure_date = " + oldDate);
                } while (c.moveToNext());
            }
            c.close();
        }


        // Each measurement value is joined to its note through MEASURE_NOTE_ID, so the value row
        // carries the note's DATE_TIME instead of the note id. Because of the LEFT JOIN, a value
        // whose note is missing gets a null date.
        oldDB.execSQL("INSERT OR REPLACE INTO " + pUserName + ".measure_log ("
                + F_ID + ",measure_history_date,"
                + "measure_id,measure_value)"
                + " SELECT "
                + OldDBTables_v1.T_MEASURES_LOG + "." + F_ID + ","
                + OldDBTables_v1.T_MEASURES_NOTES + "." + F_MEASURE_DATE_TIME + " AS measure_history_date,"
                + OldDBTables_v1.T_MEASURES_LOG + "." + F_MEASURE_ID + " AS measure_id,"
                + OldDBTables_v1.T_MEASURES_LOG + "." + F_MEASURE_COUNT + " AS measure_value"
                + " FROM "
                + "TrainingProg." + OldDBTables_v1.T_MEASURES_LOG
                + " AS " + OldDBTables_v1.T_MEASURES_LOG
                + " LEFT JOIN "
                + "TrainingProg." + OldDBTables_v1.T_MEASURES_NOTES
                + " AS " + OldDBTables_v1.T_MEASURES_NOTES
                + " ON " + OldDBTables_v1.T_MEASURES_LOG + "." + OldDBTables_v1.F_MEASURE_NOTE_ID
                + " = " + OldDBTables_v1.T_MEASURES_NOTES + "." + F_ID);
        generateUid(oldDB, pUserName + ".measure_log");

        // Same value-matching date rewrite, applied to measure_history_date, so log rows end up
        // with the same day numbers as the history rows they belong to.
        c = oldDB.query(pUserName + ".measure_log", new String[]{"measure_history_date"},
                null, null, null, null, null);
        if(c != null) {
            if (c.moveToFirst()) {
                do {
                    long oldDate = c.getLong(0);
                    long newDate = dateToMeasureDate(oldDate);
                    oldDB.execSQL("UPDATE " + pUserName + ".measure_log"
                            + " SET measure_history_date = " + newDate
                            + " WHERE measure_history_date = " + oldDate);
                } while (c.moveToNext());
            }
            c.close();
        }

        // Дублируем записи измерений под новыми идентификаторами
        makeMeasureDuplicate(oldDB, pUserName, 6, 12);
        makeMeasureDuplicate(oldDB, pUserName, 7, 13);

        makeMeasureDuplicate(oldDB, pUserName, 10, 16);
        makeMeasureDuplicate(oldDB, pUserName, 11, 17);

        // Изображения измерений
        oldDB.execSQL("INSERT OR REPLACE"
                + " INTO " + pUserName + ".measure_image ("
                + "measure_history_date,"
                + "measure_image)"
                + " SELECT "
                + "historyTb" + "." + F_MEASURE_DATE_TIME + " AS measure_history_date,"
                + "imagesTb" + "." + F_IMAGE + " AS measure_image"
                + " FROM "
                + "TrainingProg." + OldDBTables_v1.T_MEASURES_IMAGE + " AS imagesTb"
                + " LEFT JOIN TrainingProg." + OldDBTables_v1.T_MEASURES_NOTES + " AS historyTb "
                + " ON " + "imagesTb" + "." + OldDBTables_v1.F_MEASURE_NOTE_ID + " = " + "historyTb" + "." + F_ID);
        generateUid(oldDB, pUserName + ".measure_image");

        // Converts the copied image dates to day numbers with the same value-matching loop.
        c = oldDB.query(pUserName + ".measure_image", new String[]{"measure_history_date"},
                null, null, null, null, null);
        if(c != null) {
            if (c.moveToFirst()) {
                do {
                    long oldDate = c.getLong(0);
                    long newDate = dateToMeasureDate(oldDate);
                    oldDB.execSQL("UPDATE " + pUserName + ".measure_image"
                            + " SET measure_history_date = " + newDate
                            + " WHERE measure_history_date = " + oldDate);
                } while (c.moveToNext());
            }
            c.close();
        }

        // Программы
        boolean isHasMicroperiodError = false;
        // The first attempt copies MICRO_PERIOD. If it throws, the fallback writes 0 instead, and
        // the flag keeps the program-exercise step from reading that column too. Both variants
        // store 1000 - SORT_INDEX, so SORT_INDEX 3 becomes 997 and the numeric order is reversed.
        // Both also set program_insert_mode to 1 and program_desc to an empty string.
        try {
            oldDB.execSQL("INSERT OR REPLACE INTO " + pUserName + ".programs ("
                    + F_ID + ",program_name,program_desc"
                    + ",program_insert_mode,program_microperiod"
                    + ",program_archive_date,program_sort)"
                    + " SELECT " + OldDBTables_v1.F_ID + ","
                    + OldDBTables_v1.F_PROGRAMM_NAME + " AS program_name," + "'' AS program_desc"
                    + "," + "1 AS program_insert_mode," + OldDBTables_v1.F_MICRO_PERIOD + " AS program_microperiod"
                    + "," + OldDBTables_v1.F_IN_ARCHIVE + " AS program_archive_date,"
                    + " 1000 - " + OldDBTables_v1.F_SORT_INDEX + " AS program_sort"
                    + " FROM TrainingProg." + OldDBTables_v1.T_PROGRAMMS);
        } catch (SQLException e) { // В старой базе может не быть поля MICRO_PERIOD
            e.printStackTrace();
            // Remembered so the program_exercises copy below also takes 0 instead of selecting
            // Programms.MICRO_PERIOD.
            isHasMicroperiodError = true;
            oldDB.execSQL("INSERT OR REPLACE INTO " + pUserName + ".programs ("
                    + F_ID + ",program_name,program_desc"
                    + ",program_insert_mode,program_microperiod"
                    + ",program_archive_date,program_sort)"
                    + " SELECT " + OldDBTables_v1.F_ID + ","
                    + OldDBTables_v1.F_PROGRAMM_NAME + " AS program_name," + "'' AS program_desc"
                    + "," + "1 AS program_insert_mode," + "0 AS program_microperiod"
                    + "," + OldDBTables_v1.F_IN_ARCHIVE + " AS program_archive_date,"
                    + " 1000 - " + OldDBTables_v1.F_SORT_INDEX + " AS program_sort"
                    + " FROM TrainingProg." + OldDBTables_v1.T_PROGRAMMS);
        }
        generateUid(oldDB, pUserName + ".programs");

        // Упражнения
        String selectExercisesQuery =
                "TrainingProg." + OldDBTables_v1.T_EXERCISES
                        + " AS " + OldDBTables_v1.T_EXERCISES
                        + " LEFT JOIN "
                        + "TrainingProg." + OldDBTables_v1.T_PROGRAMMS
                        + " AS " + OldDBTables_v1.T_PROGRAMMS
                        + " ON " + OldDBTables_v1.T_EXERCISES + "." + OldDBTables_v1.F_PROGRAMM_ID + " = " + OldDBTables_v1.T_PROGRAMMS + "." + F_ID
                        + " LEFT JOIN "
                        + "TrainingProg." + OldDBTables_v1.T_EXERCISES_BASE
                        + " AS " + OldDBTables_v1.T_EXERCISES_BASE
                        + " ON " + OldDBTables_v1.T_EXERCISES + "." + OldDBTables_v1.F_EXERCISE_ID + " = " + OldDBTables_v1.T_EXERCISES_BASE + "." + F_ID;

        // Both branches read the same three-table join: the program exercise, its program for the
        // microperiod, and its exercise base entry, whose ALERT becomes program_execution_timeout.
        // Only the source of the microperiod differs between them.
        if (!isHasMicroperiodError) {
            oldDB.execSQL("INSERT OR REPLACE"
                    + " INTO " + pUserName + ".program_exercises ("
                    + F_ID + ",program_exercise_id,"
                    + "program_id,program_execution_timeout,"
                    + "program_exercise_insert_mode,program_exercise_microperiod,"
                    + "program_exercise_sort)"
                    + " SELECT "
                    + OldDBTables_v1.T_EXERCISES + "." + F_ID + ","
                    + OldDBTables_v1.T_EXERCISES + "." + F_EXERCISE_ID + " AS program_exercise_id,"
                    + OldDBTables_v1.T_EXERCISES + "." + F_PROGRAMM_ID + " AS program_id,"
                    + OldDBTables_v1.T_EXERCISES_BASE + "." + F_ALERT + " AS program_execution_timeout,"
                    + "0 AS program_exercise_insert_mode,"
                    + OldDBTables_v1.T_PROGRAMMS + "." + F_MICRO_PERIOD + " AS program_exercise_microperiod,"
                    + " 1000 - " + OldDBTables_v1.T_EXERCISES + "." + F_SORT_INDEX + " AS program_exercise_sort"
                    + " FROM " + selectExercisesQuery);
        } else {
            oldDB.execSQL("INSERT OR REPLACE"
                    + " INTO " + pUserName + ".program_exercises ("
                    + F_ID + ",program_exercise_id,"
                    + "program_id,program_execution_timeout,"
                    + "program_exercise_insert_mode,program_exercise_microperiod,"
                    + "program_exercise_sort)"
                    + " SELECT "
                    + OldDBTables_v1.T_EXERCISES + "." + F_ID + ","
                    + OldDBTables_v1.T_EXERCISES + "." + F_EXERCISE_ID + " AS program_exercise_id,"
                    + OldDBTables_v1.T_EXERCISES + "." + F_PROGRAMM_ID + " AS program_id,"
                    + OldDBTables_v1.T_EXERCISES_BASE + "." + F_ALERT + " AS program_execution_timeout,"
                    + "0 AS program_exercise_insert_mode,"
                    + "0 AS program_exercise_microperiod,"
                    + " 1000 - " + OldDBTables_v1.T_EXERCISES + "." + F_SORT_INDEX + " AS program_exercise_sort"
                    + " FROM " + selectExercisesQuery);
        }
        generateUid(oldDB, pUserName + ".program_exercises");

        // Тренировки
        oldDB.execSQL("INSERT OR REPLACE"
                + " INTO " + pUserName + ".trainings ("
                + F_ID + ",training_program_id,"
                + "training_date,training_time)"
                + " SELECT "
                + F_ID + ","
                + OldDBTables_v1.F_PROGRAMM_ID + " AS training_program_id,"
                + OldDBTables_v1.F_TRAINIG_DATE_TIME + " AS training_date,"
                + OldDBTables_v1.F_TIME + " AS training_time"
                + " FROM TrainingProg." + OldDBTables_v1.T_TRAININGS);
        // Trainings copy DATE and TIME without any conversion step, unlike the measurement dates
        // above.
        generateUid(oldDB, pUserName + ".trainings");

        // Записи тренировок
        oldDB.execSQL("INSERT OR REPLACE"
                + " INTO " + pUserName + ".training_executions ("
                + F_ID + ",training_exercise_id,"
                + "base_exercise_id,"
                + "training_program_id,"
                + "training_id,"
                + "old_execution_id,"
                + "value_1,"
                + "value_2,"
                + "training_exercise_sort)"
                + " SELECT "
                + OldDBTables_v1.T_LOG + "." + F_ID + ","
                + OldDBTables_v1.T_LOG + "." + F_EXERCISE_ID + " AS training_exercise_id,"
                + OldDBTables_v1.T_LOG + "." + F_EXERCISE_BASE_ID + " AS base_exercise_id,"
                + OldDBTables_v1.T_LOG + "." + F_PROGRAMM_ID + " AS training_program_id,"
                + OldDBTables_v1.T_LOG + "." + F_TRAINIG_ID + " AS training_id,"
                + OldDBTables_v1.T_LOG + "." + F_OLD_EXECUTION_ID + " AS old_execution_id,"
                + OldDBTables_v1.T_LOG + "." + F_COUNT_1 + " AS value_1,"
                + OldDBTables_v1.T_LOG + "." + F_COUNT_2 + " AS value_2,"
                + " 1000 - " + OldDBTables_v1.T_EXERCISES + "." + F_SORT_INDEX + " AS training_exercise_sort"
                + " FROM TrainingProg." + OldDBTables_v1.T_LOG
                + " AS " + OldDBTables_v1.T_LOG
                + " LEFT JOIN TrainingProg." + OldDBTables_v1.T_EXERCISES
                + " AS " + OldDBTables_v1.T_EXERCISES
                + " ON " + OldDBTables_v1.T_LOG + "." + OldDBTables_v1.F_EXERCISE_ID
                + " = " + OldDBTables_v1.T_EXERCISES + "." + F_ID);
        // Execution rows keep the old log _id, which is the key the label pass below updates.
        // Their sort value is 1000 - SORT_INDEX of the linked program exercise, and a log row with
        // no matching exercise gets a null sort, because 1000 - NULL is NULL.
        generateUid(oldDB, pUserName + ".training_executions");

        // Метки
        oldDB.execSQL("INSERT OR REPLACE"
                + " INTO " + pUserName + ".labels ("
                + F_ID + ",label_text,label_usage)"
                + " SELECT "
                + F_ID + ","
                + OldDBTables_v1.F_LABEL + " AS label_text,"
                + OldDBTables_v1.T_LABELS_BASE + "." + F_COUNT + " AS label_usage"
                + " FROM TrainingProg." + OldDBTables_v1.T_LABELS_BASE);
        // The warm-up label is removed from the copied label list; warm-up is recorded instead as
        // the training_exercise_is_warm_up flag set below.
        oldDB.delete(pUserName + ".labels", "_id = " + WARM_UP_ID, null);
        generateUid(oldDB, pUserName + ".labels");

        // Задание меткам типа подхода (рабочий или разминочный)
        String labelsTable = "TrainingProg." + OldDBTables_v1.T_LABELS
                + " AS " + OldDBTables_v1.T_LABELS
                + " LEFT JOIN "
                + "TrainingProg." + OldDBTables_v1.T_LABELS_BASE
                + " AS " + OldDBTables_v1.T_LABELS_BASE
                + " ON " + OldDBTables_v1.T_LABELS + "." + OldDBTables_v1.F_LABEL_ID + " = " + OldDBTables_v1.T_LABELS_BASE + "." + OldDBTables_v1.F_ID;
        String[] labelsColumns = new String[]{OldDBTables_v1.T_LABELS + "." + OldDBTables_v1.F_EXERCISE_ID,
                OldDBTables_v1.T_LABELS_BASE + "." + OldDBTables_v1.F_LABEL,
                OldDBTables_v1.T_LABELS_BASE + "." + F_ID};
        // Sorting by EXERCISE_ID puts all labels of one execution next to each other, which the
        // grouping loop depends on. Within a group, ascending COUNT sets the order of the joined
        // text.
        String labelsSortOrder = OldDBTables_v1.T_LABELS + "." + OldDBTables_v1.F_EXERCISE_ID + "," + OldDBTables_v1.T_LABELS_BASE + "." + OldDBTables_v1.F_COUNT;

        c = oldDB.query(labelsTable, labelsColumns, null, null, null, null, labelsSortOrder);
        if (c != null) {
            int exerciseIdIndex = c.getColumnIndex(OldDBTables_v1.F_EXERCISE_ID);
            int labelTextIndex = c.getColumnIndex(OldDBTables_v1.F_LABEL);
            int labelIdIndex = c.getColumnIndex(OldDBTables_v1.F_ID);

            // Grouping state for the current execution: its id, whether any of its labels is the
            // warm-up label, and the comma-joined label text. The builder starts null so nothing
            // is written before the first group. Leading rows whose EXERCISE_ID equals the initial
            // 0 add no text.
            long currentExerciseId = 0;
            boolean isWarmUp = false;
            StringBuilder stringBuilder = null;

            if (c.moveToFirst()) {
                do {
                    long nextExerciseId = c.getLong(exerciseIdIndex);
                    // A change of id closes the finished group and resets the state. Example: rows
                    // (5,A), (5,B), (8,C) write "A, B" to execution 5 on reaching id 8, and "C" to
                    // execution 8 after the loop.
                    if (nextExerciseId != currentExerciseId) {
                        if (stringBuilder != null) {
                            // The table name has no schema prefix, so SQLite uses the first
                            // database in its search order that holds training_executions. The
                            // label text is bound as an argument, while the flag and id are
                            // concatenated numbers.
                            oldDB.execSQL("UPDATE training_executions SET "
                                            + "labels = ?"
                                            + ",training_exercise_is_warm_up = " + (isWarmUp ? 1 : 0)
                                            + " WHERE _id = " + currentExerciseId,
                                    new String[]{stringBuilder.toString()});
                        }
                        currentExerciseId = nextExerciseId;
                        stringBuilder = new StringBuilder();
                        isWarmUp = false;
                    }

                    // The warm-up label's own text is appended too, so it still appears in the
                    // labels string even though its row was deleted from labels.
                    String currentLabel = c.getString(labelTextIndex);

                    if (stringBuilder != null) {
                        if (stringBuilder.length() > 0) {
                            stringBuilder.append(", ");
                        }
                        stringBuilder.append(currentLabel);
                    }

                    // Once any label of the group is the warm-up label, the flag stays true until
                    // the group ends; the else branch only runs while the flag is already false.
                    if (!isWarmUp) {
                        long currentLabelId = c.getLong(labelIdIndex);
                        if (currentLabelId == WARM_UP_ID) {
                            isWarmUp = true;
                        } else {
                            isWarmUp = false;
                        }
                    }
                }
                while (c.moveToNext());
            }

            // Сохранение меток последнего подхода
            if (stringBuilder != null) {
                // The loop writes a group only when the next id appears, so the last group is
                // flushed here. When there are no rows, the builder is still null and nothing is
                // written.
                oldDB.execSQL("UPDATE training_executions SET "
                                + "labels = ?"
                                + ",training_exercise_is_warm_up = " + (isWarmUp ? 1 : 0)
                                + " WHERE _id = " + currentExerciseId,
                        new String[]{stringBuilder.toString()});
            }
            c.close();
        }

        // Closes the database and then its helper; the early return after a failed ATTACH does the
        // same.
        oldDB.close();
        oldDbHelper.close();
    }


    /**
     * Copies every measure_log row whose measure_id equals pMeasureId as a new row with
     * pNewMeasureId, keeping its date and value. _id is assigned by AUTOINCREMENT and uuid stays
     * null. A plain INSERT has no key to collide on, so a second call adds the copies again.
     */
    private static void makeMeasureDuplicate(SQLiteDatabase pDataBase, String pUserName, int pMeasureId, int pNewMeasureId) {
        pDataBase.execSQL("INSERT INTO " + pUserName + ".measure_log"
                + " (measure_id"
                + ",measure_history_date"
                + ",measure_value) "
                + "SELECT " + pNewMeasureId + " AS measure_id"
                + "," + pUserName + ".measure_log.measure_history_date"
                + "," + pUserName + ".measure_log.measure_value"
                + " FROM " + pUserName + ".measure_log"
                + " WHERE " + pUserName + ".measure_log.measure_id"
                + " = " + pMeasureId);
    }

    /**
     * Gives every row of pTableName whose uuid is null or empty a value from
     * DbExHelper.getRandomUID, with one UPDATE per row keyed by _id. Rows that already have a uuid
     * are skipped, so a repeated call only fills new rows. The table name may carry a schema
     * prefix, as in <user>.programs.
     */
    private static void generateUid(SQLiteDatabase pDataBase, String pTableName) {
        Cursor c = pDataBase.query(pTableName, new String[]{F_ID},
                "uuid= '' OR uuid IS NULL", null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    long rowId = c.getLong(0);
                    // The row id is concatenated into the statement, and the uuid is bound as an
                    // argument.
                    pDataBase.execSQL("UPDATE " + pTableName + " SET uuid=?"
                            + " WHERE " + F_ID + "=" + rowId, new String[]{DbExHelper.getRandomUID()});
                } while (c.moveToNext());
            }
            c.close();
        }
    }

    /**
     * Turns epoch milliseconds into year*10000 + month*100 + day, using the device's default time
     * zone. Calendar.MONTH counts from 0, so fields YEAR 2021, MONTH 11, DAY_OF_MONTH 31 give 31 +
     * 1100 + 20210000 = 20211131.
     */
    private static long dateToMeasureDate(long pDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(pDate);

        long result = calendar.get(Calendar.DAY_OF_MONTH);
        result += calendar.get(Calendar.MONTH) * 100;
        result += calendar.get(Calendar.YEAR) * 10000;

        return result;
    }

    /**
     * Minimal SQLiteOpenHelper whose job here is to create user_<name>.db with the per-user tables
     * before that file is attached.
     */
    private static class First_DB_UserHelper extends SQLiteOpenHelper {
        public static final String DATABASE_PREFIX = "user_";
        public static final String DATABASE_EXTENSION = ".db";
        private static final int DATABASE_VERSION = 1;

        Context context;

        public First_DB_UserHelper(Context context, String pUserName) {
            this(context, pUserName, DATABASE_VERSION);
        }

        public First_DB_UserHelper(Context context, String pUserName, int pVersion) {
            // The file name is derived from the user name, so user "test" maps to user_test.db. A
            // null factory selects the default cursor factory.
            super(context, getDataBaseFileName(pUserName), null, pVersion);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the file is first created. Every column the import writes is declared
            // here. Some columns are never written by it: measure_image.measure_value,
            // programs.exercise_timeout, program_exercises.program_exercise_timeout and
            // labels.label__temp_selection.
            db.execSQL("CREATE TABLE measure_history ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "uuid TEXT,"
                    + "measure_date INTEGER,"
                    + "measure_note TEXT"
                    + ");");
            db.execSQL("CREATE TABLE measure_log ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "uuid TEXT,"
                    + "measure_history_date INTEGER,"
                    + "measure_id INTEGER,"
                    + "measure_value REAL"
                    + ");");
            db.execSQL("CREATE TABLE measure_image ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "uuid TEXT,"
                    + "measure_history_date INTEGER,"
                    + "measure_image TEXT,"
                    + "measure_value REAL"
                    + ");");
            db.execSQL("CREATE TABLE programs ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "uuid TEXT,"
                    + "program_name TEXT,"
                    + "program_desc TEXT,"
                    + "program_microperiod INTEGER,"
                    + "program_insert_mode INTEGER,"
                    + "exercise_timeout INTEGER,"
                    + "program_archive_date INTEGER,"
                    + "program_sort INTEGER"
                    + ");");
            db.execSQL("CREATE TABLE program_exercises ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "uuid TEXT,"
                    + "program_exercise_id INTEGER,"
                    + "program_id INTEGER,"
                    + "program_exercise_microperiod INTEGER,"
                    + "program_exercise_insert_mode INTEGER,"
                    + "program_execution_timeout INTEGER,"
                    + "program_exercise_timeout INTEGER,"
                    + "program_exercise_sort INTEGER"
                    + ");");
            db.execSQL("CREATE TABLE trainings ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "uuid TEXT,"
                    + "training_program_id INTEGER,"
                    + "training_date INTEGER,"
                    + "training_time INTEGER"
                    + ");");
            // labels and training_exercise_is_warm_up are filled later by the label pass, not by
            // the initial copy.
            db.execSQL("CREATE TABLE training_executions ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "uuid TEXT,"
                    + "training_id INTEGER,"
                    + "training_program_id INTEGER,"
                    + "training_exercise_id INTEGER,"
                    + "base_exercise_id INTEGER,"
                    + "value_1 REAL,"
                    + "value_2 REAL,"
                    + "labels TEXT,"
                    + "old_execution_id INTEGER,"
                    + "training_exercise_is_warm_up INTEGER,"
                    + "training_exercise_sort INTEGER"
                    + ")");
            db.execSQL("CREATE TABLE labels ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "uuid TEXT,"
                    + "label_text TEXT,"
                    + "label_usage INTEGER,"
                    + "label__temp_selection INTEGER"
                    + ");");
        }

        /**
         * Does nothing, so an existing user file keeps whatever tables it already has.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        /**
         * copyOldDataBase also calls this to build the path it attaches, so the helper and the
         * ATTACH name the same file.
         */
        public static String getDataBaseFileName(String pUserName) {
            return DATABASE_PREFIX + pUserName + DATABASE_EXTENSION;
        }
    }
}
