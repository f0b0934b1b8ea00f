/*
 * Keeps one process-wide SQLite helper for the bundled exercises.db and attaches more database
 * files to its connection under schema names, so a single connection can query exercises, the
 * dictionary and each user's data together. On first use the constructor copies the exercise and
 * dictionary files from a localised assets folder when they are absent, then attaches dict.db as
 * schema "dict". getInstance then runs OldDBCommonHelper_v92.importCommonBase once against the new
 * instance. attachUserDataBase has a user helper create its own file, then attaches that file
 * under the user's name. mAttachedBases records what is attached so no name is attached twice, and
 * closeInstance closes the connection and drops the singleton.
 */
package ru.pelrotix.TrainingNote.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.UUID;

import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.old.OldDBCommonHelper_v92;

public class DbExHelper extends SQLiteOpenHelper {

    //=========================================================================
    // inner

    public interface ExTables {
        /**
         * Tables stored in exercises.db itself, which is the connection's main schema, so these
         * names need no schema prefix.
         */
        public static final String EXERCISES_BASE = "exercises_base";
        public static final String EXERCISES_IMAGE_BASE = "exercises_image_base";

        /**
         * Positions of path segments in exercise-table URIs: the table name comes first, then the
         * row id.
         */
        public static final int TABLE_PATH_POSITION = 0;
        public static final int SSID_PATH_POSITION = 1;

        public interface Virtual {
            public static final String DIMENSIONS_1 = "dimensions_1";
            public static final String DIMENSIONS_2 = "dimensions_2";
        }
    }

    public interface DictTables {
        /**
         * Each name carries the "dict." prefix, which is the schema name the constructor attaches
         * dict.db under, so these strings work directly as qualified table names in SQL.
         */
        public static final String EXERCISE_MUSCLE = "dict.exercise_muscle";
        public static final String EXERCISE_TYPE = "dict.exercise_type";
        public static final String EXERCISE_SHELL = "dict.exercise_shell";
        public static final String EXERCISE_LEVEL = "dict.exercise_level";
        public static final String MEASUREMENTS = "dict.measurements";
        public static final String DIMENSIONS = "dict.dimensions";
    }

    public interface UserTables {
        public static final String MEASURE_LOG = "measure_log";
        public static final String MEASURE_HISTORY = "measure_history";
        public static final String MEASURE_IMAGE = "measure_image";
        public static final String PROGRAMS = "programs";
        public static final String PROGRAM_EXERCISES = "program_exercises";
        public static final String AT_EXERCISES = "active_tr_exercises";
        public static final String AT_EXECUTIONS = "active_tr_executions";
        public static final String TRAININGS = "trainings";
        public static final String TRAINING_EXERCISES = "training_exercises";
        public static final String TRAINING_EXECUTIONS = "training_executions";
        public static final String LABELS = "labels";

        /**
         * Positions of path segments in per-user URIs, whose first segment is the user (attached
         * schema) name. RELATED_SSID and ADDITION_VALUE_1 share index 3, so a given URI shape uses
         * that segment for only one of the two meanings.
         */
        public static final int USER_PATH_POSITION = 0;
        public static final int TABLE_PATH_POSITION = 1;
        public static final int SSID_PATH_POSITION = 2;
        public static final int RELATED_SSID_PATH_POSITION = 3;
        public static final int ADDITION_VALUE_1_PATH_POSITION = 3;
        public static final int ADDITION_VALUE_2_PATH_POSITION = 4;

        public interface Virtual {
            public static final String TRAINING_EXECUTIONS_OLD = "training_executions_old";
            public static final String USER_MEASUREMENTS = "user_measurements";
        }

    }

    //=========================================================================
    // static

    public static final String DATABASE_NAME = "exercises";
    public static final String DICT_DATABASE_NAME = "dict";
    public static final String DATABASE_EXTENSION = ".db";

    /**
     * Column that holds a random UUID string; generateUid fills it wherever it is empty.
     */
    public static final String UID_FIELD = "uuid";

    /**
     * Passed to SQLiteOpenHelper, which calls onUpgrade when the opened file stores a lower
     * version.
     */
    public static final int DATABASE_VERSION = 3;
    private static DbExHelper sInstance;

    /**
     * Synchronized, so two threads cannot both construct the helper and run the import twice. The
     * import runs only on the call that creates the instance, after the constructor has copied and
     * attached the files.
     */
    public static synchronized DbExHelper getInstance(Context context) {

        if (null == sInstance) {
            sInstance = new DbExHelper(context);
            OldDBCommonHelper_v92.importCommonBase(context, sInstance);
        }
        return sInstance;
    }

    /**
     * Closing the connection also ends its ATTACH links in SQLite. Setting sInstance to null makes
     * the next getInstance build a new helper, which checks the files and attaches dict again.
     */
    public static synchronized void closeInstance() {

        if (null != sInstance) {
            sInstance.dettachAllDataBases();
            sInstance.close();
            sInstance = null;
        }
    }

    /**
     * Returns a random (version 4) UUID in its 36-character string form.
     */
    public static String getRandomUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Gives each row of the table whose uuid is '' or NULL its own fresh UUID, using one UPDATE
     * per row matched by _id. Rows that already have a uuid are left alone, so calling it again
     * changes nothing for them. The table must have both _id and uuid columns.
     */
    public static void generateUid(SQLiteDatabase db, String table) {

        String where = UID_FIELD + "= '' OR " + UID_FIELD + " IS NULL";
        Cursor cursor = db.query(table, new String[]{BaseColumns._ID}, where, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // The id is written into the SQL as a number read from the cursor, while the
                    // UUID goes in as a bound argument.
                    String sqlWhere = "UPDATE " + table + " SET " + UID_FIELD + "=? WHERE " + BaseColumns._ID + "=" + cursor.getLong(0);
                    db.execSQL(sqlWhere, new String[]{getRandomUID()});
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    //=========================================================================
    // var

    private Context context;

    /**
     * Set only after a full copy of exercises.db from assets during this construction.
     */
    private boolean mBaseJustCreated = false;
    /**
     * Schema names currently attached to this helper's connection. Checking this set keeps ATTACH
     * from running again for a name that is already attached, which SQLite rejects.
     */
    private HashSet<String> mAttachedBases;

    //=========================================================================
    // constructor

    private DbExHelper(Context context) {

        this(context, DATABASE_VERSION);
    }

    private DbExHelper(Context context, int version) {

        super(context, DATABASE_NAME + DATABASE_EXTENSION, null, version);

        this.context = context;
        mAttachedBases = new HashSet<String>();

        // The copy runs before the attach, because ATTACH on a missing file creates an empty
        // database at that path, and dict.db would then count as present.
        createExDataBaseIfNotExist();
        attachDataBase(DICT_DATABASE_NAME);
    }

    //=========================================================================
    // open

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        if (!mBaseJustCreated && (oldVersion < 0)) {
        }
    }

    //=========================================================================
    // user bases

    public synchronized void attachUserDataBase(String userName) {

        // The check and the ATTACH run under the instance lock, so two threads asking for the same
        // user cannot both attach it.
        if (!isBaseAttached(userName)) {

            // Opening through DB_UserHelper makes that helper create or update the user's file.
            // Its own connection is closed straight away, because later access goes through the
            // attached schema.
            DB_UserHelper userHelper = new DB_UserHelper(context, this, userName);
            SQLiteDatabase sqLiteDatabase = userHelper.getWritableDatabase();
            sqLiteDatabase.close();
            userHelper.close();

            String userBaseFullFileName = context.getDatabasePath(DB_UserHelper.getDataBaseFileName(userName)).getPath();

            try {
                // The user name becomes the schema name, so that user's tables are addressed as,
                // for example, def_user.trainings; the path and the name are placed in the SQL
                // text directly.
                getWritableDatabase().execSQL("ATTACH DATABASE '" + userBaseFullFileName + "' AS " + userName);
                // Recorded only after ATTACH succeeds; on SQLException the error is logged and the
                // name stays unrecorded, so a later call tries again.
                mAttachedBases.add(userName);

                Log.e("DbExHelper", "DATABASE " + userName + " attached. No errors.");

            } catch (SQLException e) {
                Log.e("DbExHelper", Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Attaches <baseName>.db from the app's database directory under the schema baseName, for
     * example dict.db as dict. The constructor calls it before getInstance stores the instance.
     */
    public void attachDataBase(String baseName) {

        if (!isBaseAttached(baseName)) {

            String userBaseFullFileName = context.getDatabasePath(baseName + DATABASE_EXTENSION).getPath();

            try {
                getWritableDatabase().execSQL("ATTACH DATABASE '" + userBaseFullFileName + "' AS " + baseName);
                mAttachedBases.add(baseName);
            } catch (SQLException e) {
                Log.e("DbExHelper", Log.getStackTraceString(e));
                mAttachedBases.remove(baseName);
            }
        }
    }

    /**
     * Only empties the record of attached names and runs no DETACH; closeInstance pairs it with
     * close(), which is what ends the attachments.
     */
    public void dettachAllDataBases() {
        mAttachedBases.clear();
    }

    public boolean isBaseAttached(String baseName) {
        return mAttachedBases.contains(baseName);
    }

    //=========================================================================
    // create base

    private void createExDataBaseIfNotExist() {

        // Calling getReadableDatabase first makes SQLiteOpenHelper create the database directory
        // and an empty exercises.db, so copyDataBase has a folder to write into. The connection is
        // closed before the file is overwritten. A failed copy throws Error, which ends
        // construction.
        if (!isExDataBaseExist()) {

            SQLiteDatabase sqLiteDatabase = getReadableDatabase();
            sqLiteDatabase.close();

            try {
                copyExDataBase();
                mBaseJustCreated = true;
            } catch (IOException e) {
                // The empty or half-copied file is removed, so the next start copies again.
                new File(Backups.getExBaseFilePath(context)).delete();
                throw new Error("Error copying database");
            }
        }

        // The dictionary is copied from assets only when there is none, so user-made dimensions
        // and measurement types stay.
        if (!isDictDataBaseExist()) {
            try {
                copyDictDataBase();
            } catch (IOException e) {
                new File(Backups.getDictBaseFilePath(context)).delete();
                throw new Error("Error copying database");
            }
        }
    }

    /**
     * Existence is tested by opening the file read-only. A missing or unreadable file raises
     * SQLiteException, which is printed and gives false.
     */
    private boolean isExDataBaseExist() {

        SQLiteDatabase checkDB = null;
        try {
            checkDB = SQLiteDatabase.openDatabase(Backups.getExBaseFilePath(context), null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        if (checkDB != null) {
            checkDB.close();
        }
        return (checkDB == null) ? false : true;
    }

    /**
     * Unlike the exercise check, this only looks for a file at the path and never opens it.
     */
    private boolean isDictDataBaseExist() {

        String dictBaseFilePath = Backups.getDictBaseFilePath(context);
        File dictBase = new File(dictBaseFilePath);
        return dictBase.exists();
    }

    //=========================================================================
    // copy datebase from assets

    private void copyExDataBase() throws IOException {

        // The asset path is <localised folder>/exercises.db, and the folder name comes from a
        // string resource, so the bundled copy follows the resources chosen for the device's
        // locale.
        InputStream myInput = context.getAssets().open(
                context.getString(R.string.localised_asset_folder) + "/" + DATABASE_NAME + DATABASE_EXTENSION);
        copyDataBase(myInput, Backups.getExBaseFilePath(context));
    }

    private void copyDictDataBase() throws IOException {

        InputStream myInput = context.getAssets().open(
                context.getString(R.string.localised_asset_folder) + "/" + DICT_DATABASE_NAME + DATABASE_EXTENSION);
        copyDataBase(myInput, Backups.getDictBaseFilePath(context));
    }

    /**
     * Overwrites the target in 1024-byte chunks and stops when read() returns 0 or -1. Both
     * streams are closed once the copy completes or fails.
     */
    private void copyDataBase(InputStream myInput, String databaseOutFileName) throws IOException {

        // FileOutputStream truncates an existing file, so the copy replaces the file rather than
        // appending to it.
        OutputStream myOutput = new FileOutputStream(databaseOutFileName);

        try {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
        } finally {
            myOutput.close();
            myInput.close();
        }
    }

}
