/*
 * Migrates a legacy shared exercise database into the current one. The constructor makes sure the
 * common and dictionary database files exist, copying them from app assets when they are absent,
 * and then attaches the dictionary file to its own connection. onUpgrade brings an old common file
 * up to schema version 7 one step at a time. importCommonBase is the entry point: it opens this
 * helper once so the upgrade runs, attaches the common file and the default user's file to a
 * DbExHelper connection, and moves the common exercises into that connection's exercises_base in
 * four ordered passes, rewriting user, superset and image references from old ids to new ones
 * before deleting the common file. mAttachedBases records which schemas this helper attached, so
 * each is attached at most once per instance.
 */
package ru.pelrotix.TrainingNote.database.old;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.Backups;
import ru.pelrotix.TrainingNote.database.DB_UserHelper;
import ru.pelrotix.TrainingNote.database.DbExHelper;

/**
 * Opens common.db at DATABASE_VERSION and can keep further database files ATTACHed to the same
 * connection under their own schema names, so queries can qualify tables as name.table.
 */
@Deprecated
public class OldDBCommonHelper_v92 extends SQLiteOpenHelper {
	/**
	 * Appended to base names to form file names, e.g. DATABASE_NAME gives common.db;
	 * attachDataBase appends it, while attachDataBaseNoExtension does not.
	 */
	public static final String DATABASE_EXTENSION = ".db";

	/**
	 * Also used as the schema alias when the file is attached to another connection, which is why
	 * the import queries can read common.exercises_base.
	 */
	public static final String DATABASE_NAME = "common";
	public static final String DICT_DATABASE_NAME = "dict";
    /**
     * The highest step onUpgrade handles is 7, so opening an older file at this version runs every
     * pending step.
     */
    public static final int DATABASE_VERSION = 7;
	
	/**
	 * Used for asset access, database paths and building the DB_UserHelper in attachUserDataBase.
	 */
	private Context context;
	/**
	 * Schema aliases attached through this instance. The attach methods check it to skip a
	 * repeated ATTACH, and a name is added only after its ATTACH succeeds.
	 */
	private HashSet<String> mAttachedBases;

    //Singleton

    private static OldDBCommonHelper_v92 sInstance;

    /**
     * Lazily creates one shared helper. The method is synchronized so two concurrent first calls
     * cannot build two helpers. Only the first caller's context is kept.
     */
    public static synchronized OldDBCommonHelper_v92 getInstance(Context context) {
        if (sInstance == null) sInstance = new OldDBCommonHelper_v92(context);
        return sInstance;
    }

    /**
     * Closes the shared connection and clears the reference, so the next getInstance builds a new
     * helper with an empty attachment set.
     */
    public static synchronized void closeInstance() {
        if (sInstance != null) {
            sInstance.close();
            sInstance = null;
        }
    }
	
	/**
	 * Opens at the current DATABASE_VERSION, so every pending onUpgrade step applies.
	 */
	public OldDBCommonHelper_v92(Context context) {
	    this(context, DATABASE_VERSION);
    }
	
	/**
	 * The version parameter lets a caller open common.db at another version, which decides which
	 * onUpgrade steps run. File copying comes before attaching, so the dictionary file exists by
	 * the time it is attached.
	 */
	public OldDBCommonHelper_v92(Context context, int database_version) {
		super(context, DATABASE_NAME + DATABASE_EXTENSION, null, database_version);
		this.context = context;
        mAttachedBases = new HashSet<String>();
        createCommonDataBaseIfNotExist();
        attachDataBase(DICT_DATABASE_NAME);
	}

	/**
	 * Creates no tables. createCommonDataBaseIfNotExist opens the database only to create the
	 * file, and the content comes from the asset copy that follows.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	/**
	 * Each step runs only when its version lies in (old, new], so one upgrade from 4 to 7 applies
	 * steps 5, 6 and 7 in that order. Each group of statements sits in its own try block. A column
	 * that already exists or a table that is already gone is only logged, and the upgrade
	 * continues.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersionNumber, int newVersionNumber) {
        if (isUpdateFor(5, oldVersionNumber, newVersionNumber)) {
            try {
                db.execSQL("ALTER TABLE exercises_base ADD COLUMN exercise_base_super_1 INTEGER");
                db.execSQL("ALTER TABLE exercises_base ADD COLUMN exercise_base_super_2 INTEGER");
                db.execSQL("ALTER TABLE exercises_base ADD COLUMN exercise_base_super_3 INTEGER");
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
        // The two drops are in separate try blocks, so a missing first table does not skip the
        // second drop.
        if (isUpdateFor(6, oldVersionNumber, newVersionNumber)) {
            try {
                db.execSQL("DROP TABLE dimensions");
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
            try {
                db.execSQL("DROP TABLE measurements");
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
        // Adds the import column and sets it to 0 on every existing row. Then it assigns fixed
        // uuids to the bundled exercises, matching each row by exact name and a pair of dimension
        // ids.
        if(isUpdateFor(7,oldVersionNumber,newVersionNumber)){
            try {
                db.execSQL("ALTER TABLE exercises_base ADD COLUMN import INTEGER");
                db.execSQL("UPDATE exercises_base SET import = 0");
            } catch (SQLiteException e){e.printStackTrace();}
            setExerciseUuid(db,"P-0001","Жим лежа",2,3);
            setExerciseUuid(db,"P-0002","Жим лежа на наклонной скамье",2,3);
            setExerciseUuid(db,"P-0003","Жим гантелей лежа",2,3);
            setExerciseUuid(db,"P-0004","Жим гантелей лежа на наклонной скамье",2,3);
            setExerciseUuid(db,"P-0005","Разведение рук с гантелями",2,3);
            setExerciseUuid(db,"P-0006","Разведение рук с гантелями лежа на наклонной скамье",2,3);
            setExerciseUuid(db,"P-0007","Упражнение пуловер",2,3);
            setExerciseUuid(db,"P-0008","Упражнение бабочка",2,3);
            // When no row matches the first dimension pair, setExerciseUuid returns false and the
            // same name is tried with a second pair. For example, if no row has this name with
            // dims 2 and 3, the row with dims 4 and 3 receives P-0009.
            if(!setExerciseUuid(db,"P-0009","Упражнение кроссоверы",2,3)){
                setExerciseUuid(db,"P-0009","Упражнение кроссоверы",4,3);
            }
            setExerciseUuid(db,"P-0010","Приседания со штангой",2,3);
            setExerciseUuid(db,"P-0011","Приседание в ГАКК машине",2,3);
            setExerciseUuid(db,"P-0012","Полуприсед",2,3);
            setExerciseUuid(db,"P-0013","Жим ногами в тренажере",2,3);
            if(!setExerciseUuid(db,"P-0014","Разгибание ног в тренажере",2,3)){
                setExerciseUuid(db,"P-0014","Разгибание ног в тренажере",4,3);
            }
            if(!setExerciseUuid(db,"P-0015","Сгибание ног в тренажере",2,3)){
                setExerciseUuid(db,"P-0015","Сгибание ног в тренажере",4,3);
            }
            setExerciseUuid(db,"P-0016","Выпады со штангой",2,3);
            setExerciseUuid(db,"P-0017","Выпады с гантелями",2,3);
            setExerciseUuid(db,"P-0018","Подъем на носках стоя",3,1);
            setExerciseUuid(db,"P-0019","Подъемы на носках в упоре",3,1);
            setExerciseUuid(db,"P-0020","Подъем на носках сидя",2,3);
            setExerciseUuid(db,"P-0021","Подтягивания",3,1);
            setExerciseUuid(db,"P-0022","Тяга штанги в наклоне",2,3);
            if(!setExerciseUuid(db,"P-0023","Тяга блока сидя",2,3)){
                setExerciseUuid(db,"P-0023","Тяга блока сидя",4,3);
            }
            if(!setExerciseUuid(db,"P-0024","Тяга за голову в тренажере",2,3)){
                setExerciseUuid(db,"P-0024","Тяга за голову в тренажере",4,3);
            }
            setExerciseUuid(db,"P-0025","Тяга гантели в наклоне",2,3);
            setExerciseUuid(db,"P-0026","Шраги",2,3);
            setExerciseUuid(db,"P-0027","Гиперэкстензии",3,1);
            setExerciseUuid(db,"P-0029","Становая тяга",2,3);
            setExerciseUuid(db,"P-0030","Жим штанги стоя",2,3);
            setExerciseUuid(db,"P-0031","Жим штанги из за головы",2,3);
            setExerciseUuid(db,"P-0032","Жим гантелей сидя",2,3);
            setExerciseUuid(db,"P-0033","Тяга к подбородку",2,3);
            setExerciseUuid(db,"P-0034","Разведение рук с гантелями стоя",2,3);
            setExerciseUuid(db,"P-0035","Разведение рук с гантелями в наклоне",2,3);
            setExerciseUuid(db,"P-0036","Разведение гантелей в стороны лежа",2,3);
            setExerciseUuid(db,"P-0037","Подъем гантелей перед собой",2,3);
            if(!setExerciseUuid(db,"P-0038","Разведение рук в тренажере",2,3)){
                setExerciseUuid(db,"P-0038","Разведение рук в тренажере",4,3);
            }
            setExerciseUuid(db,"P-0039","Подъем штанги на бицепс",2,3);
            setExerciseUuid(db,"P-0040","Подъем гантелей на бицепс стоя",2,3);
            setExerciseUuid(db,"P-0041","Подъем гантели сидя с упором в бедро",2,3);
            setExerciseUuid(db,"P-0042","Попеременное сгибание рук с гантелями стоя",2,3);
            setExerciseUuid(db,"P-0043","Подъем гантелей на бицепс на наклонной скамье",2,3);
            setExerciseUuid(db,"P-0044","Сгибание рук в скамье Скотта",2,3);
            setExerciseUuid(db,"P-0045","Сгибание рук обратным хватом",2,3);
            setExerciseUuid(db,"P-0046","Сгибание рук в запястьях",2,3);
            setExerciseUuid(db,"P-0047","Сгибание рук в запястьях обратным хватом",2,3);
            setExerciseUuid(db,"P-0048","Упражнение молоток",2,3);
            setExerciseUuid(db,"P-0049","Жим лежа узким хватом",2,3);
            setExerciseUuid(db,"P-0050","Французский жим",2,3);
            setExerciseUuid(db,"P-0051","Вертикальный жим в блоке",2,3);
            setExerciseUuid(db,"P-0052","Отжимания на брусьях",2,3);
            setExerciseUuid(db,"P-0053","Разгибание рук с гантелей стоя",2,3);
            setExerciseUuid(db,"P-0054","Разгибание рук с гантелей в наклоне",2,3);
            setExerciseUuid(db,"P-0055","Разгибание рук со штангой стоя",2,3);
            if(!setExerciseUuid(db,"P-0056","Вертикальный жим в тренажере обратным хватом",2,3)){
                setExerciseUuid(db,"P-0056","Вертикальный жим в тренажере обратным хватом",4,3);
            }
            setExerciseUuid(db,"P-0057","Отжимания спиной к скамье",3,1);
            setExerciseUuid(db,"P-0058","Подъем туловища на наклонной скамье",3,1);
            setExerciseUuid(db,"P-0059","Подъем туловища в римском стуле",3,1);
            setExerciseUuid(db,"P-0060","Подъем коленей на наклонной скамье",3,1);
            setExerciseUuid(db,"P-0061","Подъем ног в висе",3,1);
            setExerciseUuid(db,"P-0062","Скручивания",3,1);
            if(!setExerciseUuid(db,"P-0063","Скручивания на блоке",2,3)){
                setExerciseUuid(db,"P-0063","Скручивания на блоке",4,3);
            }
            setExerciseUuid(db,"P-0064","Боковые скручивания",3,1);
            setExerciseUuid(db,"P-0065","Наклоны в стороны с гантелями",2,3);
            // The same fallback applies here, from the pair 6 and 8 to the pair 5 and 8.
            if(!setExerciseUuid(db,"P-0066","Бег",6,8)){
                setExerciseUuid(db,"P-0066","Бег",5,8);
            }
            if(!setExerciseUuid(db,"P-0067","Езда на велосипеде",6,8)){
                setExerciseUuid(db,"P-0067","Езда на велосипеде",5,8);
            }
            if(!setExerciseUuid(db,"P-0068","Велотренажер",6,8)){
                setExerciseUuid(db,"P-0068","Велотренажер",5,8);
            }
            if(!setExerciseUuid(db,"P-0069","Эллиптический тренажер",6,8)){
                setExerciseUuid(db,"P-0069","Эллиптический тренажер",5,8);
            }
            if(!setExerciseUuid(db,"P-0070","Ходьба",6,8)){
                setExerciseUuid(db,"P-0070","Ходьба",5,8);
            }
            setExerciseUuid(db,"P-0071","Плавание \"Брасс\"",6,8);
            setExerciseUuid(db,"P-0072","Плавание \"Баттерфляй\"",6,8);
            setExerciseUuid(db,"P-0073","Плавание \"Кроль\"",6,8);
            setExerciseUuid(db,"P-0074","Плавание на спине",6,8);
            // Row 28 is removed, and any superset slot still pointing at 28 is moved to 33. A null
            // base leaves the table name unqualified, so this acts on the connection being
            // upgraded.
            db.execSQL("DELETE FROM exercises_base WHERE _id = 28");
            replaceSuperExerciseId(db, null, 28,
                    33);
        }
    }

    /**
     * Opening and closing a DB_UserHelper at version 12 first creates or upgrades the user's own
     * file, so the following ATTACH sees that schema. The user name becomes the schema alias
     * unquoted, so it must be a valid SQL identifier. The method is synchronized so two callers
     * cannot both pass the check and attach twice.
     */
    public synchronized void attachUserDataBase(String userName){
        if(!isBaseAttached(userName)) {
            DB_UserHelper userHelper = new DB_UserHelper(context, this, userName, 12);
            SQLiteDatabase tmp = userHelper.getWritableDatabase();
            tmp.close();
            userHelper.close();
            String dbPath = context.getDatabasePath(DB_UserHelper.getDataBaseFileName(userName)).getPath();
            try {
                getWritableDatabase().execSQL("ATTACH DATABASE '"
                        + dbPath
                        + "' AS " + userName);
                // The name is recorded only after ATTACH succeeds. On failure the error is logged,
                // the set stays unchanged, and a later call tries again.
                mAttachedBases.add(userName);
                Log.e("DbExHelper", "DATABASE " + userName + " attached. No errors.");
            } catch (SQLException e) {
                Log.e("DbExHelper", Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Attaches baseName plus .db from the app's database folder under the alias baseName; for
     * example, dict is attached as dict.db and its tables read as dict.table. Unlike
     * attachUserDataBase, this method does not create or upgrade the file first.
     */
    public void attachDataBase(String baseName){
        if(!isBaseAttached(baseName)){
            String dbPath = context.getDatabasePath(baseName+DATABASE_EXTENSION).getPath();
            try {
                getWritableDatabase().execSQL("ATTACH DATABASE '"
                        + dbPath
                        + "' AS " + baseName);
                mAttachedBases.add(baseName);
            } catch (SQLException e) {
                Log.e("DbExHelper", Log.getStackTraceString(e));
                // The name is never added on this path, so the removal only ensures the set does
                // not report it as attached.
                mAttachedBases.remove(baseName);
            }
        }
    }

    /**
     * Behaves like attachDataBase for a name that already includes its file extension. The alias
     * is that same string, so it must still be a valid unquoted SQL identifier.
     */
    public void attachDataBaseNoExtension(String baseName){
        if(!isBaseAttached(baseName)){
            String dbPath = context.getDatabasePath(baseName).getPath();
            try {
                getWritableDatabase().execSQL("ATTACH DATABASE '"
                        + dbPath
                        + "' AS " + baseName);
                mAttachedBases.add(baseName);
            } catch (SQLException e) {
                Log.e("DbExHelper", Log.getStackTraceString(e));
                mAttachedBases.remove(baseName);
            }
        }
    }

    /**
     * Reflects only the attachments made through this instance's methods.
     */
    public boolean isBaseAttached(String baseName) {
        return mAttachedBases.contains(baseName);
    }

    /**
     * Repoints every superset slot holding oldId to newId across the three slot columns of
     * exercises_base in schema base, or in the unqualified table when base is null. For example,
     * base "common" updates common.exercises_base. The ids are concatenated as numbers, so only
     * the schema name enters the SQL as text.
     */
    public static void replaceSuperExerciseId(
            SQLiteDatabase db,
            String base,
            long oldId,
            long newId
    ){
        String baseString = "";
        if(base!=null){
            baseString = base + ".";
        }
        db.execSQL(
                "UPDATE "+baseString
                        + "exercises_base"
                        +" SET exercise_base_super_1="+ newId
                        +" where exercise_base_super_1=="+oldId
        );
        db.execSQL(
                "UPDATE "+baseString
                        + "exercises_base"
                        +" SET exercise_base_super_2="+ newId
                        +" where exercise_base_super_2=="+oldId
        );
        db.execSQL(
                "UPDATE "+baseString
                        + "exercises_base"
                        +" SET exercise_base_super_3="+ newId
                        +" where exercise_base_super_3=="+oldId
        );
    }

    /**
     * Copies a common exercise's image rows to its new id. Each row in common.exercises_image_base
     * with exercise_id equal to oldId becomes an insert into the unqualified exercises_image_base,
     * with the same file_name, the new exercise id and a fresh uuid from DbExHelper.getRandomUID.
     * The common rows stay as they are until the whole common file is deleted.
     */
    private static void copyExerciseImages(SQLiteDatabase db, long oldId, long newId) {
        Cursor c=db.rawQuery(
                "SELECT * FROM common.exercises_image_base WHERE exercise_id = "
                        + oldId
                ,
                null
        );
        if(c!=null){
            if(c.moveToFirst()){
                do {
                    ContentValues cv = new ContentValues();
                    cv.put("uuid", DbExHelper.getRandomUID());
                    cv.put("exercise_id", newId);
                    cv.put("file_name", c.getString(c.getColumnIndex("file_name")));
                    db.insert("exercises_image_base",null,cv);
                } while (c.moveToNext());
            }
            c.close();
        }
    }

    /**
     * Does nothing unless a common file exists at the Backups path. Each of the four passes reads
     * what remains in common.exercises_base and then deletes the rows it handled, so the order
     * matters: supersets, exact matches, uuid matches with other dimensions, and then the rest.
     */
    public static void importCommonBase(Context context, DbExHelper exHelper) {
        File commonBase = new File(Backups.getCommonBaseFilePath(context));
        if (commonBase.exists()) {
            // Only this user's attached data is remapped to the new ids.
            String currentUser = "def_user";
            // Building and opening this helper runs onUpgrade on the common file, which adds the
            // superset and import columns and the uuids that the later passes join on. The
            // connection is closed before exHelper attaches the same data.
            OldDBCommonHelper_v92 helper_v92 = new OldDBCommonHelper_v92(context);
            SQLiteDatabase tmp = helper_v92.getWritableDatabase();
            tmp.close();
            // Both files are attached to exHelper's connection, so a single statement can read
            // common tables and write main's exercises_base and the user's schema.
            exHelper.attachDataBase(DATABASE_NAME);
            exHelper.attachUserDataBase(currentUser);
            SQLiteDatabase db = exHelper.getWritableDatabase();
            // New rows get ids above every common id, so an id given below never equals a common
            // id that a later row still moves, and moved references are not moved again.
            db.execSQL("UPDATE main.sqlite_sequence SET seq = (SELECT MAX(_id) FROM " + DATABASE_NAME + ".exercises_base)"
                    + " WHERE name = 'exercises_base' AND seq < (SELECT MAX(_id) FROM " + DATABASE_NAME + ".exercises_base)");
            /**
             * Суперсеты
             */
            Cursor c = db.rawQuery(""
                    + "SELECT * FROM "+DATABASE_NAME + ".exercises_base"
                    +" as com"
                    +" WHERE" +
                    " com.exercise_base_super_1 != 0" +
                    " AND com.exercise_base_super_1 NOTNULL"
                    ,null);
            // Pass one turns each superset row into a new main row that holds only its three slot
            // ids, which still name common ids. The later passes repoint those slots as each
            // referenced exercise receives its new id. User records that used the superset's
            // common id are moved to the new row.
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        ContentValues updateValues = new ContentValues();
                        updateValues.put("exercise_base_super_1",
                                c.getLong(c.getColumnIndex("exercise_base_super_1")));
                        updateValues.put("exercise_base_super_2",
                                c.getLong(c.getColumnIndex("exercise_base_super_2")));
                        updateValues.put("exercise_base_super_3",
                                c.getLong(c.getColumnIndex("exercise_base_super_3")));
                        long newId = db.insert("exercises_base", null, updateValues);
                        DB_UserHelper.replaceExerciseId(db, currentUser,
                                c.getLong(c.getColumnIndex("_id")),
                                newId);
                    } while (c.moveToNext());
                }
                Log.d("OLD_IMPORT", "Superset :" + c.getCount());
                c.close();
            }
            // Superset rows are removed from common so that no later pass copies them again.
            Log.d("OLD_IMPORT",
                    "Delete rows:" + db.delete(DATABASE_NAME + ".exercises_base",
                            " " + DATABASE_NAME+".exercises_base.exercise_base_super_1 != 0 " +
                                    "AND " + DATABASE_NAME+".exercises_base.exercise_base_super_1 NOTNULL", null));
            /**
             * Те которые не отличаются кроме того что звезда)
             */
            c = db.rawQuery(""
                    +"     SELECT " +
                    "         exercises_base._id, " +
                    "         com.stared " +
                    "         FROM " +
                    "             "+DATABASE_NAME + ".exercises_base as com " +
                    " LEFT JOIN exercises_base ON " +
                    "                 com.uuid == exercises_base.uuid " +
                    "         WHERE " +
                    "             com.dim_1_id == exercises_base.dim_1_id " +
                    "             AND com.dim_2_id == exercises_base.dim_2_id " +
                    "             AND exercises_base._id NOTNULL " +
                    "", null);
            // Pass two handles common rows whose uuid and both dimension ids equal those of a main
            // row; these rows are not copied. The LEFT JOIN combined with exercises_base._id
            // NOTNULL keeps only matched rows, so it behaves as an inner join. A star on the
            // common row is set on the matching main row, and a main row that is already starred
            // stays starred.
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        if (c.getInt(c.getColumnIndex("stared")) == 1) {
                            ContentValues updateValues = new ContentValues();
                            updateValues.put("stared", 1);
                            db.update("exercises_base", updateValues,
                                    "_id = " +
                                            c.getLong(c.getColumnIndex("_id"))
                                    , null);
                        }
                        Log.d("OLD_IMPORT", "No change ID = " + c.getLong(c.getColumnIndex("_id")));
                    } while (c.moveToNext());
                }
                Log.d("OLD_IMPORT", "No changes :" + c.getCount());
                c.close();
            }
            // The same match condition selects the common ids to delete, so pass three sees only
            // uuid matches whose dimensions differ.
            Log.d("OLD_IMPORT",
                    "Delete rows:" + db.delete(DATABASE_NAME + ".exercises_base",
                            DATABASE_NAME+".exercises_base._id in (" +
                                    "     SELECT " +
                                    "         com._id" +
                                    "         FROM " +
                                    "             common.exercises_base as com " +
                                    " LEFT JOIN exercises_base ON " +
                                    "                 com.uuid == exercises_base.uuid " +
                                    "         WHERE " +
                                    "             com.dim_1_id == exercises_base.dim_1_id " +
                                    "             AND com.dim_2_id == exercises_base.dim_2_id " +
                                    "             AND exercises_base._id NOTNULL " +
                                    ")", null));
            /**
             * Те, у которых совпадает uuid, но отличаются размерности: добавить копию с новым ID
             */
            c = db.rawQuery("" +
                    "SELECT " +
                    "             com._id, " +
                    "             com.exercise_name, " +
                    "             com.dim_1_id, " +
                    "             com.dim_2_id, " +
                    "             com.desc, " +
                    "             com.stared " +
                    "         FROM " +
                    "             common.exercises_base as com " +
                    " LEFT JOIN exercises_base ON " +
                    "                 com.uuid == exercises_base.uuid " +
                    "         WHERE " +
                    "             exercises_base._id NOTNULL"
                    , null);
            // Pass three handles a uuid that main already has with other dimensions. It adds a
            // separate row without the uuid, with the name suffixed by a duplicate marker, blank
            // text fields and zero muscle, level, shell and type ids. For example, if common id 12
            // is inserted as main id 140, user records, superset slots and images all move from 12
            // to 140.
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        ContentValues updateValues = new ContentValues();
                        updateValues.put("exercise_name",
                                c.getString(c.getColumnIndex("exercise_name")) + "(Дубликат)");
                        updateValues.put("dim_1_id",
                                c.getLong(c.getColumnIndex("dim_1_id")));
                        updateValues.put("dim_2_id",
                                c.getLong(c.getColumnIndex("dim_2_id")));
                        updateValues.put("desc",
                                c.getString(c.getColumnIndex("desc")));
                        updateValues.put("instruction", "");
                        updateValues.put("advice", "");
                        updateValues.put("business_card", "");
                        updateValues.put("business_card", "");
                        updateValues.put("exercise_muscle_id", 0);
                        updateValues.put("exercise_level_id", 0);
                        updateValues.put("exercise_shell_id", 0);
                        updateValues.put("exercise_type_id", 0);
                        updateValues.put("stared",
                                c.getInt(c.getColumnIndex("stared")));
                        long oldId = c.getLong(c.getColumnIndex("_id"));
                        long newId = db.insert("exercises_base", null, updateValues);
                        DB_UserHelper.replaceExerciseId(db, currentUser, oldId, newId);
                        // Repoints slots in main's exercises_base, including those of the superset
                        // rows inserted in pass one.
                        replaceSuperExerciseId(db,oldId,newId);
                        copyExerciseImages(db,oldId,newId);
                        Log.d("OLD_IMPORT", "Changed ID from " + c.getLong(c.getColumnIndex("_id")) + " to " + newId);
                    } while (c.moveToNext());
                }
                Log.d("OLD_IMPORT", "Changed :" + c.getCount());
                c.close();
            }
            // After this delete, common holds only rows whose uuid matches no main row, including
            // rows with a null uuid, which never match.
            Log.d("OLD_IMPORT",
                    "Delete rows:" + db.delete(DATABASE_NAME + ".exercises_base",
                            DATABASE_NAME+".exercises_base._id in (" +
                                    "     SELECT " +
                                    "         com._id " +
                                    "         FROM " +
                                    "             common.exercises_base as com " +
                                    " LEFT JOIN exercises_base ON " +
                                    "                 com.uuid == exercises_base.uuid " +
                                    "         WHERE " +
                                    "             exercises_base._id NOTNULL " +
                                    ")", null));
            /**
             * Остальные + генерируем новый ID
             */
            c = db.rawQuery("SELECT " +
                    "             com._id, " +
                    "             com.uuid, " +
                    "             com.exercise_name, " +
                    "             com.dim_1_id, " +
                    "             com.dim_2_id, " +
                    "             com.desc, " +
                    "             com.stared " +
                    "         FROM " +
                    "             "+DATABASE_NAME + ".exercises_base as com "
                    , null);
            // Pass four inserts every remaining common row with its uuid kept, the same blank
            // fields and zero ids, and the same remapping of user records, superset slots and
            // images.
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        ContentValues updateValues = new ContentValues();
                        updateValues.put("exercise_name",
                                c.getString(c.getColumnIndex("exercise_name")));
                        updateValues.put("uuid",
                                c.getString(c.getColumnIndex("uuid")));
                        updateValues.put("dim_1_id",
                                c.getLong(c.getColumnIndex("dim_1_id")));
                        updateValues.put("dim_2_id",
                                c.getLong(c.getColumnIndex("dim_2_id")));
                        updateValues.put("desc",
                                c.getString(c.getColumnIndex("desc")));
                        updateValues.put("instruction", "");
                        updateValues.put("advice", "");
                        updateValues.put("business_card", "");
                        updateValues.put("exercise_muscle_id", 0);
                        updateValues.put("exercise_level_id", 0);
                        updateValues.put("exercise_shell_id", 0);
                        updateValues.put("exercise_type_id", 0);
                        updateValues.put("stared",
                                c.getInt(c.getColumnIndex("stared")));
                        long oldId = c.getLong(c.getColumnIndex("_id"));
                        long newId = db.insert("exercises_base", null, updateValues);
                        DB_UserHelper.replaceExerciseId(db, currentUser, oldId, newId);
                        replaceSuperExerciseId(db,oldId,newId);
                        copyExerciseImages(db,oldId,newId);
                        Log.d("OLD_IMPORT", "New ID from " + c.getLong(c.getColumnIndex("_id")) + " to " + newId);
                    } while (c.moveToNext());
                }
                Log.d("OLD_IMPORT", "New :" + c.getCount());
                c.close();
            }
            // The file is deleted only after all four passes, so if an exception stops the import
            // earlier, the file stays and the next call finds it and runs the import again.
            commonBase.delete();
        }
    }

    /**
     * This is the unqualified form used during import; it issues the same SQL as the public
     * overload with a null base. SQLite resolves the bare table name to main first, so the slots
     * written in pass one are the ones updated.
     */
    private static void replaceSuperExerciseId(SQLiteDatabase db, long oldId, long newId) {
        db.execSQL(
                "UPDATE exercises_base"
                +" SET exercise_base_super_1="+ newId
                +" where exercise_base_super_1=="+oldId
        );
        db.execSQL(
                "UPDATE exercises_base"
                        +" SET exercise_base_super_2="+ newId
                        +" where exercise_base_super_2=="+oldId
        );
        db.execSQL(
                "UPDATE exercises_base"
                        +" SET exercise_base_super_3="+ newId
                        +" where exercise_base_super_3=="+oldId
        );
    }

    /**
     * Sets the uuid on rows that have exactly this name and both dimension ids. It returns true
     * when at least one row changed, which is what the fallback pairs in onUpgrade test. The name
     * is bound as an argument, so names containing double quotes need no escaping.
     */
    private boolean setExerciseUuid(SQLiteDatabase db, String uuid, String exerciseName, long dim1, long dim2){
        boolean result;
        ContentValues values=new ContentValues();
        values.put("uuid", uuid);
        result = db.update("exercises_base",values,
                "dim_1_id"
                        +" = "+dim1
                        +" AND dim_2_id = "+dim2
                        +" AND exercise_name=?"
                ,new String[]{exerciseName})>0;
        if(!result){
            Log.d("OLD_IMPORT", "Failed to replace :" + exerciseName);
        }
        return result;
    }

    /**
     * True when version lies in (old, new]. For example, old 6 and new 7 runs only step 7, while
     * old 4 and new 7 runs steps 5, 6 and 7. A version equal to old counts as already applied and
     * is skipped.
     */
    private boolean isUpdateFor(int version, int oldVersionNumber, int newVersionNumber) {
        return oldVersionNumber < version && version <= newVersionNumber;
    }
	
	/**
	 * Copies the bundled files when they are missing. For the common file, a readable database is
	 * opened and closed before copying, which makes the helper create its file through the empty
	 * onCreate. The dictionary file is copied without that step.
	 */
	private void createCommonDataBaseIfNotExist(){
		if(!isCommonDataBaseExist()){
	    	SQLiteDatabase db_Read = getReadableDatabase();
	    	db_Read.close();
	    	try {
				copyCommonDataBase();
			} catch (IOException e) {
				// The IOException becomes an Error, so a failed copy aborts construction instead
				// of leaving a half-built helper. The empty or half-copied file is removed, so the
				// next call copies again.
				new File(Backups.getCommonBaseFilePath(context)).delete();
				throw new Error("Error copying database");
			}
		}
		if(!isDictDataBaseExist()){
			try {
				copyDictDataBase();
			} catch (IOException e) {
				new File(Backups.getDictBaseFilePath(context)).delete();
				throw new Error("Error copying database");
			}
		}
	}
	
	/**
	 * Only the path's existence is checked, so an empty or damaged file counts as present and is
	 * not copied again.
	 */
	private boolean isCommonDataBaseExist(){
		return new File(Backups.getCommonBaseFilePath(context)).exists();
	}

	private boolean isDictDataBaseExist(){
		String path = Backups.getDictBaseFilePath(context);
		File file = new File(path);
		return file.exists();
	}

	/**
	 * The common asset comes from the fixed old folder. The dictionary asset in copyDictDataBase
	 * comes from a folder named by a localised string resource, so each locale can ship its own
	 * dictionary.
	 */
	private void copyCommonDataBase() throws IOException {
		copyDataBase(context.getAssets().open("old/"+DATABASE_NAME+DATABASE_EXTENSION),
                Backups.getCommonBaseFilePath(context));
        Log.d("OLD_IMPORT", "Common base created");
	}

	private void copyDictDataBase() throws  IOException{
		copyDataBase(context.getAssets().open(
				context.getString(R.string.localised_asset_folder)+"/"+DICT_DATABASE_NAME+DATABASE_EXTENSION),
				Backups.getDictBaseFilePath(context));
	}
	
	/**
	 * Streams the data in 1024-byte chunks until read returns -1 at the end of input.
	 * FileOutputStream creates or truncates the target, so a rerun overwrites the file rather than
	 * appending to it. Both streams are closed here, so each caller passes a freshly opened input.
	 */
	private void copyDataBase(InputStream myInput, String outFileName) throws IOException {
    	OutputStream myOutput = new FileOutputStream(outFileName);
    	
    	byte[] buffer = new byte[1024];
    	int length;
    	while ((length = myInput.read(buffer))>0){
    		myOutput.write(buffer, 0, length);
    	}

    	myOutput.flush();
    	myOutput.close();
    	myInput.close();
    }
}
