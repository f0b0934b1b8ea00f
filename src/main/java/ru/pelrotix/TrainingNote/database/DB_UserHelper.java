/*
 * Opens and migrates one SQLite database per user, stored as user_<name>.db. onCreate builds the
 * whole schema for the current version in one go, while onUpgrade replays numbered steps for each
 * version above the stored one up to the target; each step adds tables or columns and rewrites
 * data to match. The version 12 step also reads and updates the database of a second helper,
 * passed in as the parent, which holds dimensions and the base exercise table. Two static helpers,
 * which the upgrade steps reuse, rebuild training exercises from executions and move an exercise
 * id across all user tables.
 */
package ru.pelrotix.TrainingNote.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import ru.pelrotix.TrainingNote.database.entities.Dimension;

public class DB_UserHelper extends SQLiteOpenHelper {

    public static final String DATABASE_PREFIX = "user_";
    /**
     * Raising this makes onUpgrade run on existing files. A new step needs its own isUpdateFor
     * block and the same change in onCreate, because new databases go through onCreate only.
     */
    public static final int DATABASE_VERSION = 13;

    private Context context;
    /**
     * Source of the database holding dimensions and exercises_base; only the version 12 upgrade
     * step uses it.
     */
    private SQLiteOpenHelper mParentHelper;

    public DB_UserHelper(Context context, SQLiteOpenHelper parentHelper, String userName) {
        this(context, parentHelper, userName, DATABASE_VERSION);
    }

    /**
     * The version goes to SQLiteOpenHelper, which compares it with the version stored in the file
     * when the database is first opened and calls onCreate or onUpgrade to match.
     */
    public DB_UserHelper(Context context, SQLiteOpenHelper parentHelper, String userName, int version) {
        super(context, getDataBaseFileName(userName), null, version);
        this.context = context;
        mParentHelper = parentHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates every table as it stands after all upgrade steps, so none of the data fixes in
        // onUpgrade ever run on a new file.
        db.execSQL("CREATE TABLE measure_history ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "uuid TEXT,"
                + "measure_date INTEGER,"
                + "measure_note TEXT);");

        db.execSQL("CREATE TABLE measure_log ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "uuid TEXT,"
                + "measure_history_date INTEGER,"
                + "measure_id INTEGER,"
                + "measure_value REAL);");

        db.execSQL("CREATE TABLE measure_image ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "uuid TEXT,"
                + "measure_history_date INTEGER,"
                + "measure_image TEXT,"
                + "measure_value REAL);");

        db.execSQL("CREATE TABLE programs ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "uuid TEXT,"
                + "program_name TEXT,"
                + "program_desc TEXT,"
                + "program_microperiod INTEGER,"
                + "program_insert_mode INTEGER,"
                + "exercise_timeout INTEGER,"
                + "execution_timeout INTEGER,"
                + "program_exec_dynamic_timeout INTEGER,"
                + "program_archive_date INTEGER,"
                + "program_sort INTEGER);");

        db.execSQL("CREATE TABLE program_exercises ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "uuid TEXT,"
                + "program_exercise_id INTEGER,"
                + "program_id INTEGER,"
                + "program_exercise_dim_1 INTEGER,"
                + "program_exercise_dim_2 INTEGER,"
                + "program_exercise_microperiod INTEGER,"
                + "program_exercise_insert_mode INTEGER,"
                + "program_execution_timeout INTEGER,"
                + "program_exercise_timeout INTEGER,"
                + "program_execution_dynamic_timeout INTEGER,"
                + "program_exercise_sort INTEGER);");

        db.execSQL("CREATE TABLE trainings ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "uuid TEXT,"
                + "training_program_id INTEGER,"
                + "training_date INTEGER,"
                + "training_time INTEGER);");

        db.execSQL("CREATE TABLE training_exercises ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "uuid TEXT,"
                + "training_exercise_training_id INTEGER,"
                + "training_exercise_program_id INTEGER,"
                + "training_exercise_id INTEGER,"
                + "base_exercise_id INTEGER,"
                + "training_exercise_sort INTEGER,"
                + "training_exercise_timeout INTEGER,"
                + "training_exercise_insert_date INTEGER,"
                + "training_exercise_comment TEXT);");

        db.execSQL("CREATE TABLE training_executions ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "uuid TEXT,"
                + "training_id INTEGER,"
                + "training_program_id INTEGER,"
                + "training_exercise_id INTEGER,"
                + "base_exercise_id INTEGER,"
                + "training_real_base_exercise_id INTEGER,"
                + "value_1 REAL,"
                + "value_2 REAL,"
                + "execution_timeout INTEGER,"
                + "labels TEXT,"
                + "old_execution_id INTEGER,"
                + "training_exercise_is_warm_up INTEGER,"
                + "training_exercise_sort INTEGER)");

        db.execSQL("CREATE TABLE labels ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "uuid TEXT,"
                + "label_text TEXT,"
                + "label_usage INTEGER,"
                + "label__temp_selection INTEGER);");

        // Unlike the other tables, _id here is a plain INTEGER with no primary key, so it is not
        // assigned automatically and may repeat.
        db.execSQL("CREATE TABLE IF NOT EXISTS active_tr_exercises ("
                + "_id INTEGER,"
                + "uuid TEXT,"
                + "at_exercise_id INTEGER,"
                + "base_exercise_id INTEGER,"
                + "at_exercise_insert_date INTEGER,"
                + "at_exercise_timeout INTEGER,"
                + "at_exercise_comment_old TEXT,"
                + "at_exercise_comment_new TEXT,"
                + "exercise_completed INTEGER);");

        db.execSQL("CREATE TABLE IF NOT EXISTS active_tr_executions ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "uuid TEXT,"
                + "old_execution_id INTEGER,"
                + "exercise_id INTEGER,"
                + "base_exercise_id INTEGER,"
                + "real_base_exercise_id INTEGER,"
                + "program_id INTEGER,"
                + "value_1 INTEGER,"
                + "value_2 INTEGER,"
                + "execution_timeout INTEGER,"
                + "old_value_1 INTEGER,"
                + "old_value_2 INTEGER,"
                + "exercise_edited INTEGER,"
                + "exercise_is_warm_up INTEGER,"
                + "at_execution_sort INTEGER,"
                + "labels TEXT);");
    }

    /**
     * SQLiteOpenHelper runs this inside one transaction, so an exception in any step rolls back
     * this database's changes and the stored version stays the old one. Steps run in ascending
     * order and build on one another; for example, the version 10 step reads the columns that the
     * version 8 step adds.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Обновление базы до 3 версии
        if (isUpdateFor(3, oldVersion, newVersion)) {
            // Version 3 creates the active training tables with only some of their columns; the
            // version 5, 6 and 8 steps add the rest, and together they match onCreate. IF NOT
            // EXISTS keeps this step from failing when a table is already there.
            db.execSQL("CREATE TABLE IF NOT EXISTS active_tr_exercises ("
                    + "_id INTEGER,"
                    + "uuid TEXT,"
                    + "base_exercise_id INTEGER,"
                    + "exercise_completed INTEGER);");

            db.execSQL("CREATE TABLE IF NOT EXISTS active_tr_executions ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "uuid TEXT,"
                    + "old_execution_id INTEGER,"
                    + "exercise_id INTEGER,"
                    + "base_exercise_id INTEGER,"
                    + "program_id INTEGER,"
                    + "value_1 INTEGER,"
                    + "value_2 INTEGER,"
                    + "old_value_1 INTEGER,"
                    + "old_value_2 INTEGER,"
                    + "exercise_edited INTEGER,"
                    + "exercise_is_warm_up INTEGER,"
                    + "at_execution_sort INTEGER,"
                    + "labels TEXT);");
        }

        // Обновление базы с 3 до 4 версии
        if (isUpdateFor(4, oldVersion, newVersion)) {
            // Режим добавления 0 заменяется на 9
            db.execSQL("UPDATE programs SET program_insert_mode = 9 " + "WHERE program_insert_mode = 0");
        }

        // Обновление базы с 4 до 5 версии
        if (isUpdateFor(5, oldVersion, newVersion)) {
            // Динамический таймаут для упражнений программы и для программы
            db.execSQL("ALTER TABLE program_exercises ADD COLUMN program_execution_dynamic_timeout INTEGER");
            db.execSQL("ALTER TABLE programs ADD COLUMN program_exec_dynamic_timeout INTEGER");

            // Таймаут в результатах подхода
            db.execSQL("ALTER TABLE training_executions ADD COLUMN execution_timeout INTEGER");
            // Only this ALTER is wrapped. If it throws, for example because the column already
            // exists, the stack trace is printed and the upgrade goes on; a failure in any other
            // ALTER aborts the upgrade.
            try {
                db.execSQL("ALTER TABLE active_tr_executions ADD COLUMN execution_timeout INTEGER");
            } catch (SQLiteException e) {
                e.printStackTrace();
            }

            // Заполнить запись о таймауте в выполнении подхода
            Cursor cursor = db.query("program_exercises", new String[]{"_id", "program_execution_timeout"},
                    null, null, null, null, null);

            // Copies each program exercise's execution timeout into past executions whose
            // training_exercise_id equals that program exercise's _id. Example: row _id 7 with
            // timeout 90 sets execution_timeout to 90 on every execution with training_exercise_id
            // 7. One UPDATE runs per program exercise row.
            if (cursor != null) {
                int idIndex = cursor.getColumnIndex("_id");
                int timeoutIndex = cursor.getColumnIndex("program_execution_timeout");
                if (cursor.moveToFirst()) {
                    do {
                        long id = cursor.getLong(idIndex);
                        long timeout = cursor.getLong(timeoutIndex);

                        db.execSQL("UPDATE training_executions"
                                + " SET execution_timeout"
                                + " = " + timeout + " WHERE training_exercise_id"
                                + " = " + id);
                    } while (cursor.moveToNext());

                }
                cursor.close();
            }
        }

        // Обновление базы с 5 до 6 версии
        if (isUpdateFor(6, oldVersion, newVersion)) {
            // Активные упражнения
            db.execSQL("ALTER TABLE active_tr_exercises ADD COLUMN at_exercise_id INTEGER");
            // These columns join a table that version 3 created, so existing rows hold NULL in
            // them. After this, training_exercises is created and filled from the executions
            // already stored.
            db.execSQL("ALTER TABLE active_tr_exercises ADD COLUMN at_exercise_timeout INTEGER");
            db.execSQL("ALTER TABLE active_tr_exercises ADD COLUMN at_exercise_insert_date INTEGER");
            db.execSQL("ALTER TABLE active_tr_exercises ADD COLUMN at_exercise_comment_old TEXT");
            db.execSQL("ALTER TABLE active_tr_exercises ADD COLUMN at_exercise_comment_new TEXT");

            // Тренировочные упражнения
            db.execSQL("CREATE TABLE training_exercises ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "uuid TEXT,"
                    + "training_exercise_training_id INTEGER,"
                    + "training_exercise_program_id INTEGER,"
                    + "training_exercise_id INTEGER,"
                    + "base_exercise_id INTEGER,"
                    + "training_exercise_sort INTEGER,"
                    + "training_exercise_timeout INTEGER,"
                    + "training_exercise_insert_date INTEGER,"
                    + "training_exercise_comment TEXT);");

            // Заполнить данные по упражнениям
            fillTrainingExercisesFromExecutions(db);
        }

        // Обновление базы с 6 до 7 версии
        if (isUpdateFor(7, oldVersion, newVersion)) {
            // Existing programs get NULL here; no value is copied in.
            db.execSQL("ALTER TABLE programs ADD COLUMN execution_timeout INTEGER");
        }

        // Обновление с 7 до 8 версии
        if (isUpdateFor(8, oldVersion, newVersion)) {
            // Adds the real base exercise id and seeds it from base_exercise_id, so the two start
            // out equal in both execution tables; later steps and replaceExerciseId treat them as
            // separate columns.
            db.execSQL("ALTER TABLE training_executions ADD COLUMN training_real_base_exercise_id INTEGER");
            db.execSQL("ALTER TABLE active_tr_executions ADD COLUMN real_base_exercise_id INTEGER");

            db.execSQL("UPDATE training_executions SET training_real_base_exercise_id"
                    + " = base_exercise_id");

            db.execSQL("UPDATE active_tr_executions SET real_base_exercise_id"
                    + " = base_exercise_id");
        }

        // Обновление с 8 до 10 версии
        if (isUpdateFor(10, oldVersion, newVersion)) {
            // Where base_exercise_id is 0, it takes the real id that the version 8 step filled in,
            // in both execution tables; rows whose real id is also 0 stay at 0.
            db.execSQL("UPDATE training_executions"
                    + " SET base_exercise_id"
                    + " = training_real_base_exercise_id"
                    + " WHERE base_exercise_id==0");

            db.execSQL("UPDATE active_tr_executions"
                    + " SET base_exercise_id"
                    + " = real_base_exercise_id"
                    + " WHERE base_exercise_id==0");
        }

        // Обновление с 10 до 11 версии
        if (isUpdateFor(11, oldVersion, newVersion)) {
            // Repeats the fix for training_executions only, so a database already at version 10
            // gets it too. On a database that passed through step 10 in the same run, it matches
            // only rows that are 0 in both columns and changes nothing.
            db.execSQL("UPDATE training_executions"
                    + " SET base_exercise_id"
                    + " = training_real_base_exercise_id"
                    + " WHERE base_exercise_id==0");
        }

        // Обновление базы с 11 до 12 версии
        if (isUpdateFor(12, oldVersion, newVersion)) {
            // Созданим поле для выбранной размерности в упражнении программы
            db.execSQL("ALTER TABLE program_exercises ADD COLUMN program_exercise_dim_1 INTEGER");
            db.execSQL("ALTER TABLE program_exercises ADD COLUMN program_exercise_dim_2 INTEGER");
            // Every existing program exercise gets -1 in both new dimension columns, instead of
            // the NULL that ADD COLUMN leaves.
            db.execSQL("UPDATE program_exercises"
                    + " SET program_exercise_dim_1=-1, "
                    + "program_exercise_dim_2=-1");

            // Производные единицы измерения приводим к родительским
            SQLiteDatabase baseDb = mParentHelper.getWritableDatabase();
            // The old common base: attached as "common" while DbExHelper imports it, the main
            // database of OldDBCommonHelper_v92 (NewVersion92Activity)
            String exercisesTable = mParentHelper instanceof DbExHelper ? "common.exercises_base" : "exercises_base";
            // Walks dimension ids 1 to 11 in the parent database. A dimension with a parent and a
            // factor other than 1 is folded into its parent: stored values of exercises that use
            // it are multiplied by the factor, then those exercises switch to the parent id.
            // Example: dimension 4 with parent 2 and factor 0.5 turns value_1 20 into 10, and
            // dim_1_id 4 becomes 2. Scaling must come first, because the queries find exercises by
            // the old id.
            for (int i = 1; i <= 11; i++) {
                Dimension dim = Dimension.byId(baseDb, i);
                if (dim.parent != null && dim.koef != 1.0F) {
                    Cursor cursor;

                    // первая размерность
                    cursor = baseDb.rawQuery("SELECT _id FROM " + exercisesTable
                            + " WHERE dim_1_id==" + dim.id, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                long exerciseId = cursor.getLong(cursor.getColumnIndex("_id"));

                                // Executions are matched on the real base exercise id filled in by
                                // the version 8 step, not on base_exercise_id.
                                db.execSQL("UPDATE training_executions"
                                        + " SET value_1"
                                        + " = value_1*" + dim.koef
                                        + " WHERE training_real_base_exercise_id =" + exerciseId);

                                db.execSQL("UPDATE active_tr_executions"
                                        + " SET value_1"
                                        + " = value_1 *" + dim.koef
                                        + " WHERE real_base_exercise_id =" + exerciseId);

                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    }

                    // вторая размерность
                    cursor = baseDb.rawQuery("SELECT _id FROM " + exercisesTable
                            + " WHERE dim_2_id ==" + dim.id, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                long exerciseId = cursor.getLong(cursor.getColumnIndex("_id"));

                                // Same as for the first dimension, but for value_2; an exercise
                                // that uses the dimension in both columns gets both values scaled.
                                db.execSQL("UPDATE training_executions"
                                        + " SET value_2"
                                        + " = value_2 *" + dim.koef
                                        + " WHERE training_real_base_exercise_id =" + exerciseId);

                                db.execSQL("UPDATE active_tr_executions"
                                        + " SET value_2"
                                        + " = value_2 *" + dim.koef
                                        + " WHERE real_base_exercise_id =" + exerciseId);

                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    }

                    // А теперь меняем единицы измерения в самих упражнениях
                    baseDb.execSQL("UPDATE " + exercisesTable
                            + " SET dim_1_id =" + dim.parent.id
                            + " WHERE dim_1_id =" + dim.id);

                    // Both rewrites change the parent's exercise table, not this user file;
                    // afterwards no exercise there refers to the derived dimension.
                    baseDb.execSQL("UPDATE " + exercisesTable
                            + " SET dim_2_id =" + dim.parent.id
                            + " WHERE dim_2_id =" + dim.id);
                }
            }
        }

        // Обновление с 12 до 13 версии
        if (isUpdateFor(13, oldVersion, newVersion)) {
            // Moves every reference to exercise id 28 onto id 33 in this user database; null means
            // the main schema, with no prefix.
            replaceExerciseId(db, null, 28, 33);
        }
    }


    /**
     * Example: user name main gives user_main.db; Backups builds the user database path from this
     * same name.
     */
    public static String getDataBaseFileName(String userName) {
        return DATABASE_PREFIX + userName + ".db";
    }


    // Заполнение упражнений тренировок на основании выполненных подходов
    public static void fillTrainingExercisesFromExecutions(SQLiteDatabase db) {
        // Clears the table first, so running this again replaces the rows rather than adding
        // duplicates.
        db.execSQL("DELETE FROM training_exercises");
        // Inserts one row for each distinct training, program, program exercise and base exercise
        // in training_executions, with the lowest sort in the group. Timeout and date come from
        // the execution named by old_execution_id (alias exec2), its training and its program
        // exercise; when no such execution exists, the LEFT JOINs leave both NULL. The timeout is
        // not aggregated, so SQLite takes it from one row of the group. The comment starts empty.
        db.execSQL("INSERT INTO training_exercises ("
                + "training_exercise_training_id,"
                + "training_exercise_program_id ,"
                + "training_exercise_id ,"
                + "base_exercise_id ,"
                + "training_exercise_sort ,"
                + "training_exercise_timeout ,"
                + "training_exercise_insert_date ,"
                + "training_exercise_comment)" + " "
                + "SELECT training_executions.training_id AS training_exercise_training_id, "
                + "training_executions.training_program_id AS training_exercise_program_id, "
                + "training_executions.training_exercise_id AS training_exercise_id, "
                + "training_executions.base_exercise_id AS base_exercise_id, "
                + "min(training_executions.training_exercise_sort) AS training_exercise_sort, "
                + "program_exercises.program_exercise_timeout AS training_exercise_timeout, "
                + "max(trainings.training_date) AS training_exercise_insert_date, "
                + "'' AS training_exercise_comment "
                + "FROM training_executions "
                + "LEFT JOIN training_executions AS exec2"
                + " ON training_executions.old_execution_id= exec2._id "
                + "LEFT JOIN trainings ON exec2.training_id=trainings._id "
                + "LEFT JOIN program_exercises ON exec2.training_exercise_id=program_exercises._id "
                + "GROUP BY training_executions.training_exercise_id, "
                + "training_executions.training_id, "
                + "training_executions.training_program_id, "
                + "training_executions.base_exercise_id");
    }

    /**
     * Puts dbName and a dot before every table so an attached schema can be rewritten; for
     * example, dbName u updates u.program_exercises, and null targets the main schema. The ids are
     * written into the SQL as numbers. Seven columns in five tables change: program_exercises by
     * program_exercise_id, the rest by their base exercise id columns.
     */
    public static void replaceExerciseId(SQLiteDatabase db, String dbName, long oldId, long newId) {
        // Упражнения в программах
        db.execSQL("UPDATE " + (dbName != null ? dbName + "." : "") + "program_exercises"
                + " SET program_exercise_id=" + newId
                + " where program_exercise_id==" + oldId);

        // Тренировки
        db.execSQL("UPDATE " + (dbName != null ? dbName + "." : "") + "training_exercises"
                + " SET base_exercise_id=" + newId
                + " where base_exercise_id==" + oldId);

        db.execSQL("UPDATE " + (dbName != null ? dbName + "." : "") + "training_executions"
                + " SET base_exercise_id=" + newId
                + " where base_exercise_id==" + oldId);

        db.execSQL("UPDATE " + (dbName != null ? dbName + "." : "") + "training_executions"
                + " SET training_real_base_exercise_id=" + newId
                + " where training_real_base_exercise_id==" + oldId);

        // Активная тренировка
        db.execSQL("UPDATE " + (dbName != null ? dbName + "." : "") + "active_tr_executions"
                + " SET base_exercise_id=" + newId
                + " where base_exercise_id==" + oldId);

        db.execSQL("UPDATE " + (dbName != null ? dbName + "." : "") + "active_tr_executions"
                + " SET real_base_exercise_id=" + newId
                + " where real_base_exercise_id==" + oldId);

        db.execSQL("UPDATE " + (dbName != null ? dbName + "." : "") + "active_tr_exercises"
                + " SET base_exercise_id=" + newId
                + " where base_exercise_id==" + oldId);
    }

    /**
     * True when version lies in the range (oldVersion, newVersion]. Example: upgrading 5 to 13
     * runs steps 6, 7, 8, 10, 11, 12 and 13 and skips 3, 4 and 5.
     */
    private boolean isUpdateFor(int version, int oldVersion, int newVersion) {
        return oldVersion < version && version <= newVersion;
    }
}
