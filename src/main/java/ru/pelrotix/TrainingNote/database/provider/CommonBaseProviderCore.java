package ru.pelrotix.TrainingNote.database.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.database.DB_UserTables;
import ru.pelrotix.TrainingNote.database.DB_UserTables.ProgramExercisesTable;
import ru.pelrotix.TrainingNote.database.DbExHelper;
import ru.pelrotix.TrainingNote.database.DbExHelper.ExTables;
import ru.pelrotix.TrainingNote.database.DbExHelper.UserTables;
import ru.pelrotix.TrainingNote.database.DbGraphTables;
import ru.pelrotix.TrainingNote.utils.AppFileUtils;

public class CommonBaseProviderCore implements ProviderCore{
    private final static String LOG_TAG = "T_Note_Db";

    /**
     * The matcher and both MIME maps are built when the class is initialized. That works even
     * though the match codes are declared further down, because static final int constants are
     * compile-time constants and are inlined.
     */
    private final static UriMatcher sUriMatcher = buildUriMatcher();
    private final static HashMap<String, String> sTableContentTypeMap = buildTableContentTypeMap();
    private final static HashMap<String, String> sItemContentTypeMap = buildItemContentTypeMap();

    /**
     * Paired codes separate a whole-table URI (…_TABLE) from a single-row URI ending in a numeric
     * id (…_ID). query, insert, delete, update and getType all switch on these values, so a new
     * table route needs a case in each method that should accept it.
     */
    private final static int COMMON_TABLE = 100;
    private final static int COMMON_ID = 101;

    private final static int USER_TABLE = 200;
    private final static int USER_ID = 201;
    private final static int USER_RELATED = 202;
    private final static int USER_RELATED_ID = 203;

    /**
     * Codes for the joined measurement views and for the single latest measure_log row. Only query
     * handles them, apart from the MIME types that getType gives to the two user_measurements
     * routes.
     */
    private final static int USER_MEASUREMENTS = 300;
    private final static int USER_MEASUREMENTS_DATE = 301;
    private final static int USER_MEASURE_LOG_LAST = 302;

    /**
     * Action URIs whose last segment carries an id. query handles next_exercise, and update
     * handles complete_executions and copy_executions.
     */
    private final static int USER_NEXT_EXECUTION = 501;
    private final static int USER_EXECUTIONS_COMPLETE = 502;
    private final static int USER_EXECUTIONS_COPY = 503;

    /**
     * Reordering routes carry three numeric segments: the row id, its current position and its new
     * position.
     */
    private final static int USER_PROGRAM_MOVE = 601;
    private final static int USER_PROGRAM_EXERCISE_MOVE = 602;
    private final static int USER_LABELS_FOR_SELECTION = 701;

    /**
     * Training lifecycle actions. Only update handles them, and each one returns before the common
     * change notification.
     */
    private final static int START_TRAINING = 1;
    private final static int START_EDIT_TRAINING = 2;
    private final static int FINISH_TRAINING = 3;
    private final static int FINISH_EDIT_TRAINING = 4;
    private final static int BREAK_TRAINING = 5;
    private final static int CLOSE_BASE = 7;

    /**
     * Graph routes. query answers each one with a raw SELECT, and the _INTERVAL variants collapse
     * the series into a single min/max row.
     */
    private final static int USER_GRAPH_EXERCISE = 1001;
    private final static int USER_GRAPH_EXERCISE_INTERVAL = 1002;

    private final static int USER_GRAPH_MEASURE = 1005;
    private final static int USER_GRAPH_MEASURE_INTERVAL = 1006;

    /**
     * "*" matches any one path segment and "#" matches only digits. So "related" never matches a
     * "/#" route, and for user routes the first segment is always taken as the user name.
     */
    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = T_NoteProvider.COMMON_CONTENT_AUTHORITY;

        // Handled only by update, where it closes the shared open helper instead of touching a
        // table.
        matcher.addURI(authority, "close_data_base", CLOSE_BASE);
        // Common tables:
        matcher.addURI(authority, "dict.dimensions", COMMON_TABLE);
        // Every dictionary table maps to the same two codes, so handlers recover the concrete
        // table from the path segment at ExTables.TABLE_PATH_POSITION rather than from the code.
        matcher.addURI(authority, "dict.dimensions/#", COMMON_ID);
        matcher.addURI(authority, "dict.measurements", COMMON_TABLE);
        matcher.addURI(authority, "dict.measurements/#", COMMON_ID);
        matcher.addURI(authority, "dict.exercise_muscle", COMMON_TABLE);
        matcher.addURI(authority, "dict.exercise_muscle/#", COMMON_ID);
        matcher.addURI(authority, "dict.exercise_level", COMMON_TABLE);
        matcher.addURI(authority, "dict.exercise_level/#", COMMON_ID);
        matcher.addURI(authority, "dict.exercise_shell", COMMON_TABLE);
        matcher.addURI(authority, "dict.exercise_shell/#", COMMON_ID);
        matcher.addURI(authority, "dict.exercise_type", COMMON_TABLE);
        matcher.addURI(authority, "dict.exercise_type/#", COMMON_ID);
        matcher.addURI(authority, "exercises_base", COMMON_TABLE);
        matcher.addURI(authority, "exercises_base/#", COMMON_ID);
        matcher.addURI(authority, "exercises_image_base", COMMON_TABLE);
        matcher.addURI(authority, "exercises_image_base/#", COMMON_ID);

        // User tables:
        matcher.addURI(authority, "*/measure_history", USER_TABLE);
        // A "related" route returns the table joined with its lookup tables. query builds the join
        // per table name and throws for any table that has no join defined.
        matcher.addURI(authority, "*/measure_history/related", USER_RELATED);
        matcher.addURI(authority, "*/measure_history/#", USER_ID);
        matcher.addURI(authority, "*/measure_log", USER_TABLE);
        matcher.addURI(authority, "*/measure_log/#", USER_ID);
        matcher.addURI(authority, "*/measure_image", USER_TABLE);
        matcher.addURI(authority, "*/measure_image/#", USER_ID);

        // Returns the single measure_log row with the latest measure_history_date not after the
        // numeric segment.
        matcher.addURI(authority, "*/measure_log_last/#", USER_MEASURE_LOG_LAST);

        matcher.addURI(authority, "*/programs", USER_TABLE);
        matcher.addURI(authority, "*/programs/#", USER_ID);

        matcher.addURI(authority, "*/program_exercises", USER_TABLE);
        matcher.addURI(authority, "*/program_exercises/related", USER_RELATED);
        matcher.addURI(authority, "*/program_exercises/#", USER_ID);

        // The three "#" segments are read as the row id and then ADDITION_VALUE_1 and
        // ADDITION_VALUE_2, which hold the current and new positions passed to
        // T_NoteProvider.sort.
        matcher.addURI(authority, "*/programs_move/#/#/#", USER_PROGRAM_MOVE);
        matcher.addURI(authority, "*/program_exercises_move/#/#/#", USER_PROGRAM_EXERCISE_MOVE);

        matcher.addURI(authority, "*/trainings", USER_TABLE);
        matcher.addURI(authority, "*/trainings/related", USER_RELATED);
        matcher.addURI(authority, "*/trainings/#", USER_ID);

        matcher.addURI(authority, "*/training_exercises", USER_TABLE);
        matcher.addURI(authority, "*/training_exercises/related", USER_RELATED);
        matcher.addURI(authority, "*/training_exercises/#", USER_ID);

        matcher.addURI(authority, "*/training_executions", USER_TABLE);
        matcher.addURI(authority, "*/training_executions/related", USER_RELATED);
        matcher.addURI(authority, "*/training_executions/#", USER_ID);

        matcher.addURI(authority, "*/labels", USER_TABLE);
        matcher.addURI(authority, "*/labels/#", USER_ID);

        // A query on this route also writes: it resets and then sets the label__temp_selection
        // flags before reading the labels.
        matcher.addURI(authority, "*/labels_for_selection", USER_LABELS_FOR_SELECTION);

        matcher.addURI(authority, "*/active_tr_executions", USER_TABLE);
        matcher.addURI(authority, "*/active_tr_executions/related", USER_RELATED);
        matcher.addURI(authority, "*/active_tr_executions/#", USER_ID);

        matcher.addURI(authority, "*/active_tr_exercises", USER_TABLE);
        matcher.addURI(authority, "*/active_tr_exercises/related", USER_RELATED);
        // The only related route with an id. The id restricts the joined active_tr_exercises view
        // to one row.
        matcher.addURI(authority, "*/active_tr_exercises/related/#", USER_RELATED_ID);
        matcher.addURI(authority, "*/active_tr_exercises/#", USER_ID);

        matcher.addURI(authority, "*/user_measurements", USER_MEASUREMENTS);
        // The trailing segment is a date bound. The view then shows, for each measurement, its
        // last value on or before that date.
        matcher.addURI(authority, "*/user_measurements/*", USER_MEASUREMENTS_DATE);

        // The trailing segment is an active-exercise id. next_exercise is read in query, and
        // complete_executions and copy_executions are written in update.
        matcher.addURI(authority, "*/next_exercise/*", USER_NEXT_EXECUTION);
        matcher.addURI(authority, "*/complete_executions/*", USER_EXECUTIONS_COMPLETE);
        matcher.addURI(authority, "*/copy_executions/*", USER_EXECUTIONS_COPY);

        matcher.addURI(authority, "*/start_training/*", START_TRAINING);
        matcher.addURI(authority, "*/start_edit_training/*", START_EDIT_TRAINING);
        // The three trailing segments are read as program id, date and time. Each is parsed with
        // Long.parseLong, so a non-numeric value throws NumberFormatException.
        matcher.addURI(authority, "*/finish_training/*/*/*", FINISH_TRAINING);
        matcher.addURI(authority, "*/finish_edit_training/*", FINISH_EDIT_TRAINING);
        matcher.addURI(authority, "*/break_training", BREAK_TRAINING);

        // Each graph route has two forms, with two or three trailing segments. The handler reads
        // the user, id, date step and value field from DbGraphTables path positions.
        matcher.addURI(authority, "*/GRAPH_EXERCISE_MAX/*/*", USER_GRAPH_EXERCISE);
        matcher.addURI(authority, "*/GRAPH_EXERCISE_MAX/*/*/*", USER_GRAPH_EXERCISE);
        matcher.addURI(authority, "*/GRAPH_EXERCISE_MAX_INTERVAL/*/*", USER_GRAPH_EXERCISE_INTERVAL);
        matcher.addURI(authority, "*/GRAPH_EXERCISE_MAX_INTERVAL/*/*/*", USER_GRAPH_EXERCISE_INTERVAL);

        matcher.addURI(authority, "*/GRAPH_MEASURE/*", USER_GRAPH_MEASURE);
        matcher.addURI(authority, "*/GRAPH_MEASURE_INTERVAL/*", USER_GRAPH_MEASURE_INTERVAL);

        return matcher;
    }

    /**
     * Directory MIME types keyed by the bare table name. For user tables the key is the
     * second-level segment, not the full "user.table" path.
     */
    private static HashMap<String, String> buildTableContentTypeMap() {
        final HashMap<String, String> map = new HashMap<>();

        map.put("dict.dimensions", "vnd.android.cursor.dir/vnd.pelrotix.T_Note.provider.common.dict.dimensions");
        map.put("dict.measurements", "vnd.android.cursor.dir/vnd.pelrotix.T_Note.provider.common.dict.measurements");
        map.put("dict.exercise_muscle", "vnd.android.cursor.dir/vnd.pelrotix.T_Note.provider.common.dict.exercise_muscle");
        map.put("dict.exercise_level", "vnd.android.cursor.dir/vnd.pelrotix.T_Note.provider.common.dict.exercise_level");
        map.put("dict.exercise_shell", "vnd.android.cursor.dir/vnd.pelrotix.T_Note.provider.common.dict.exercise_shell");
        map.put("dict.exercise_type", "vnd.android.cursor.dir/vnd.pelrotix.T_Note.provider.common.dict.exercise_type");
        map.put("exercises_base", "vnd.android.cursor.dir/vnd.pelrotix.T_Note.provider.common.exercises_base");
        map.put("exercises_image_base", "vnd.android.cursor.dir/vnd.pelrotix.T_Note.provider.common.exercises_image_base");

        map.put("measure_history", "vnd.android.cursor.dir/vnd.pelrotix.T_Note.provider.common.measure_history");
        map.put("measure_log", "vnd.android.cursor.dir/vnd.pelrotix.T_Note.provider.common.measure_log");
        map.put("measure_image", "vnd.android.cursor.dir/vnd.pelrotix.T_Note.provider.common.measure_image");

        map.put("programs", "vnd.android.cursor.dir/vnd.pelrotix.T_Note.provider.common.programs");
        map.put("program_exercises", "vnd.android.cursor.dir/vnd.pelrotix.T_Note.provider.common.program_exercises");

        map.put("trainings", "vnd.android.cursor.dir/vnd.pelrotix.T_Note.provider.common.trainings");
        map.put("training_exercises", "vnd.android.cursor.dir/vnd.pelrotix.T_Note.provider.common.training_exercises");
        map.put("training_executions", "vnd.android.cursor.dir/vnd.pelrotix.T_Note.provider.common.training_executions");
        map.put("labels", "vnd.android.cursor.dir/vnd.pelrotix.T_Note.provider.common.labels");
        map.put("active_tr_executions", "vnd.android.cursor.dir/vnd.pelrotix.T_Note.provider.common.active_tr_executions");
        map.put("active_tr_exercises", "vnd.android.cursor.dir/vnd.pelrotix.T_Note.provider.common.active_tr_exercises");

        return map;
    }

    /**
     * Item MIME types with the same keys as the directory map. getType chooses this map for the
     * _ID match codes.
     */
    private static HashMap<String, String> buildItemContentTypeMap() {
        final HashMap<String, String> map = new HashMap<>();

        map.put("dict.dimensions", "vnd.android.cursor.item/vnd.pelrotix.T_Note.provider.common.dict.dimensions");
        map.put("dict.measurements", "vnd.android.cursor.item/vnd.pelrotix.T_Note.provider.common.dict.measurements");
        map.put("dict.exercise_muscle", "vnd.android.cursor.item/vnd.pelrotix.T_Note.provider.common.dict.exercise_muscle");
        map.put("dict.exercise_level", "vnd.android.cursor.item/vnd.pelrotix.T_Note.provider.common.dict.exercise_level");
        map.put("dict.exercise_shell", "vnd.android.cursor.item/vnd.pelrotix.T_Note.provider.common.dict.exercise_shell");
        map.put("dict.exercise_type", "vnd.android.cursor.item/vnd.pelrotix.T_Note.provider.common.dict.exercise_type");
        map.put("exercises_base", "vnd.android.cursor.item/vnd.pelrotix.T_Note.provider.common.exercises_base");
        map.put("exercises_image_base", "vnd.android.cursor.item/vnd.pelrotix.T_Note.provider.common.exercises_image_base");

        map.put("measure_history", "vnd.android.cursor.item/vnd.pelrotix.T_Note.provider.common.measure_history");
        map.put("measure_log", "vnd.android.cursor.item/vnd.pelrotix.T_Note.provider.common.measure_log");
        map.put("measure_image", "vnd.android.cursor.item/vnd.pelrotix.T_Note.provider.common.measure_image");

        map.put("programs", "vnd.android.cursor.item/vnd.pelrotix.T_Note.provider.common.programs");
        map.put("program_exercises", "vnd.android.cursor.item/vnd.pelrotix.T_Note.provider.common.program_exercises");

        map.put("trainings", "vnd.android.cursor.item/vnd.pelrotix.T_Note.provider.common.trainings");
        map.put("training_exercises", "vnd.android.cursor.item/vnd.pelrotix.T_Note.provider.common.training_exercises");
        map.put("training_executions", "vnd.android.cursor.item/vnd.pelrotix.T_Note.provider.common.training_executions");
        map.put("labels", "vnd.android.cursor.item/vnd.pelrotix.T_Note.provider.common.labels");
        map.put("active_tr_executions", "vnd.android.cursor.item/vnd.pelrotix.T_Note.provider.common.active_tr_executions");
        map.put("active_tr_exercises", "vnd.android.cursor.item/vnd.pelrotix.T_Note.provider.common.active_tr_exercises");

        return map;
    }

    /**
     * Builds the MIME type from the match code and the table segment. Any code without a case,
     * such as related, action or graph routes, leaves type null and ends in
     * UnsupportedOperationException.
     */
    @Override
    public String getType(ContentProvider contentProvider, Uri uri) {
        String type = null;

        final int match = sUriMatcher.match(uri);
        switch (match){
            case COMMON_TABLE:{
                // Dictionary tables are looked up by their own segment, for example
                // "dict.dimensions" gives the dir type of that dictionary.
                final String tableName = uri.getPathSegments().get(ExTables.TABLE_PATH_POSITION);
                type = sTableContentTypeMap.get(tableName);
                break;
            }
            case COMMON_ID:{
                final String tableName = uri.getPathSegments().get(ExTables.TABLE_PATH_POSITION);
                type = sItemContentTypeMap.get(tableName);
                break;
            }
            case USER_TABLE:{
                // User routes have the user name first, so the table name is read from
                // UserTables.TABLE_PATH_POSITION instead.
                final String tableName = uri.getPathSegments().get(UserTables.TABLE_PATH_POSITION);
                type = sTableContentTypeMap.get(tableName);
                break;
            }
            case USER_ID:{
                final String tableName = uri.getPathSegments().get(UserTables.TABLE_PATH_POSITION);
                type = sItemContentTypeMap.get(tableName);
                break;
            }
            // user_measurements is a computed view with no entry in the maps, so its types are
            // fixed here.
            case USER_MEASUREMENTS:{
                type = "vnd.android.cursor.dir/vnd.pelrotix.T_Note.provider.common.user_measurements";
                break;
            }
            case USER_MEASUREMENTS_DATE:{
                type = "vnd.android.cursor.item/vnd.pelrotix.T_Note.provider.common.user_measurements";
                break;
            }
        }

        // A table segment that has no map entry also lands here, because the map lookup returns
        // null.
        if (type == null) throw new UnsupportedOperationException("Unknown uri: " + uri);
        return type;
    }

    /**
     * Either fills the query builder and runs it at the end, or runs a direct query and stores its
     * cursor. The final block runs the builder only while cursor is still null, and then always
     * sets the notification URI. Several branches change uri so that the cursor observes the base
     * table it reads.
     */
    @Override
    public Cursor query(ContentProvider contentProvider, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        String tables;
        String userName = null;
        String relatedId = null;
        String groupBy = null;

        final SQLiteQueryBuilder querryBuilder = new SQLiteQueryBuilder();
        // A writable database is opened even for reads, because the labels branch updates rows and
        // the attach calls act on this connection.
        final SQLiteDatabase db = getOpenHelper(contentProvider.getContext()).getWritableDatabase();

        final int match = sUriMatcher.match(uri);
        switch (match) {
            // Falls through into COMMON_TABLE on purpose. The WHERE clause is added here, and the
            // table or join expression is set there.
            case COMMON_ID: {
                final String id = uri.getPathSegments().get(ExTables.SSID_PATH_POSITION);
                final String table = uri.getPathSegments().get(ExTables.TABLE_PATH_POSITION);
                querryBuilder.appendWhere(table + "._id=" + id);
                // Выполняемся дальше дабы выставить таблицу
            }
            case COMMON_TABLE: {
                final String table = uri.getPathSegments().get(ExTables.TABLE_PATH_POSITION);
                // Two dictionaries are exposed as joins so that the cursor also carries the
                // referenced names. LEFT JOIN keeps a row even when its foreign key has no match.
                if ("dict.measurements".equals(table)){
                    tables = "dict.measurements LEFT JOIN dict.dimensions ON dict.measurements.dim_id=dict.dimensions._id";
                } else  if ("exercises_base".equals(table)){
                    // dict.dimensions is joined twice under the aliases dimensions_1 and
                    // dimensions_2, because an exercise refers to two dimensions. Callers must
                    // qualify those columns with the aliases.
                    tables = "exercises_base LEFT JOIN dict.exercise_muscle ON exercises_base.exercise_muscle_id=dict.exercise_muscle._id" +
                            " LEFT JOIN dict.exercise_level ON exercises_base.exercise_level_id=dict.exercise_level._id" +
                            " LEFT JOIN dict.exercise_shell ON exercises_base.exercise_shell_id=dict.exercise_shell._id" +
                            " LEFT JOIN dict.exercise_type ON exercises_base.exercise_type_id=dict.exercise_type._id" +
                            " LEFT JOIN dict.dimensions AS dimensions_1 ON exercises_base.dim_1_id=dimensions_1._id" +
                            " LEFT JOIN dict.dimensions AS dimensions_2 ON exercises_base.dim_2_id=dimensions_2._id";
                } else {
                    // Any other dictionary is queried as a plain table.
                    tables = table;
                }
                querryBuilder.setTables(tables);
                break;
            }
            case USER_ID: {
                // Falls through into USER_TABLE on purpose, which sets the table for the row
                // filter added here.
                final String id = uri.getPathSegments().get(UserTables.SSID_PATH_POSITION);
                final String table = uri.getPathSegments().get(UserTables.TABLE_PATH_POSITION);
                querryBuilder.appendWhere(table + "._id=" + id);
                // Выполняемся дальше дабы выставить таблицу
            }
            case USER_TABLE:{
                tables = uri.getPathSegments().get(UserTables.TABLE_PATH_POSITION);
                userName = uri.getPathSegments().get(UserTables.USER_PATH_POSITION);
                // Querying the active exercises while that table is missing means no training can
                // be in progress. The training state is reset, and the caller then receives
                // IllegalStateException instead of a cursor.
                if ("active_tr_exercises".equals(tables) &&
                        !isTableExist(contentProvider, db, "active_tr_exercises", userName)){
                    // Если таблица недоступна, будем считать что тренировка все же прервалась
                    AppModel.getInstance(contentProvider.getContext()).breakTraining();
                    throw new IllegalStateException("Query for AT_EXERCISES when table isn't exists.");
                }
                // getUserTable yields "user.table AS table", so projections and selections can
                // name columns by the bare table name.
                querryBuilder.setTables(getUserTable(userName, tables));
                break;
            }
            // Reads the extra id and falls through into USER_RELATED, where relatedId is non-null
            // only for this route.
            case USER_RELATED_ID: {
                relatedId = uri.getPathSegments().get(UserTables.RELATED_SSID_PATH_POSITION);
                // Выполняемся дальше дабы выставить таблицу
            }
            case USER_RELATED:{
                tables = uri.getPathSegments().get(UserTables.TABLE_PATH_POSITION);
                userName = uri.getPathSegments().get(UserTables.USER_PATH_POSITION);
                // The filter is built from the bare segment before tables is overwritten with the
                // join expression below, for example "u1.active_tr_exercises._id=5".
                if (relatedId != null){
                    querryBuilder.appendWhere(userName + "." + tables + "._id=" + relatedId);
                }
                switch (tables){
                    // History rows are joined with their images and grouped by date, so each
                    // measurement date gives one row even when it has several images.
                    case "measure_history":{
                        tables = getUserTable(userName, "measure_history") +
                                " LEFT JOIN " + getUserTable(userName, "measure_image") +
                                " ON measure_history.measure_date=measure_image.measure_history_date";
                        groupBy = "measure_history.measure_date";
                        // The notification URI becomes the measure_history table URI, so the
                        // cursor refreshes on changes announced there. notifyAdditionalTables
                        // sends those after measure_log and measure_image writes.
                        uri = DB_UserTables.MeasureHistoryTable.getUri(userName, 0);
                        break;
                    }
                    case "program_exercises":{
                        tables = getUserTable(userName, "program_exercises") +
                                " LEFT JOIN exercises_base ON program_exercises.program_exercise_id=exercises_base._id" +
                                " LEFT JOIN dict.dimensions AS dimensions_1 ON exercises_base.dim_1_id=dimensions_1._id" +
                                " LEFT JOIN dict.dimensions AS dimensions_2 ON exercises_base.dim_2_id=dimensions_2._id";
                        break;
                    }
                    // The active-exercise join is checked again here, because the related route
                    // skips the USER_TABLE check.
                    case "active_tr_exercises": {
                        if (!isTableExist(contentProvider, db, "active_tr_exercises", userName)){
                            // Если таблица недоступна, будем считать что тренировка все же прервалась
                            AppModel.getInstance(contentProvider.getContext()).breakTraining();
                            throw new IllegalStateException("Query for AT_EXERCISES when table isn't exists.");
                        }
                        // An active exercise's _id is its program_exercises id, so it joins back
                        // to the program row and through it to the base exercise and its two
                        // dimension aliases.
                        tables = getUserTable(userName, "active_tr_exercises") +
                                " LEFT JOIN program_exercises ON program_exercises._id=active_tr_exercises._id" +
                                " LEFT JOIN exercises_base ON program_exercises.program_exercise_id=exercises_base._id" +
                                " LEFT JOIN dict.dimensions AS dimensions_1 ON exercises_base.dim_1_id=dimensions_1._id" +
                                " LEFT JOIN dict.dimensions AS dimensions_2 ON exercises_base.dim_2_id=dimensions_2._id";
                        break;
                    }
                    case "training_executions":{
                        // The self-join under training_executions_old attaches the execution each
                        // row was prefilled from, through old_execution_id. Its columns are null
                        // for rows that were not prefilled.
                        tables = getUserTable(userName, "training_executions") +
                                " LEFT JOIN exercises_base ON training_executions.base_exercise_id=exercises_base._id" +
                                " LEFT JOIN dict.dimensions AS dimensions_1 ON exercises_base.dim_1_id=dimensions_1._id" +
                                " LEFT JOIN dict.dimensions AS dimensions_2 ON exercises_base.dim_2_id=dimensions_2._id" +
                                " LEFT JOIN training_executions AS training_executions_old ON training_executions.old_execution_id=training_executions_old._id";

                        break;
                    }
                    case "trainings":{
                        tables = getUserTable(userName, "trainings") +
                                " LEFT JOIN " + getUserTable(userName, "programs") +
                                " ON trainings.training_program_id=programs._id";
                        break;
                    }
                    case "training_exercises":{
                        tables = getUserTable(userName, "training_exercises") +
                            " LEFT JOIN programs ON training_exercises.training_exercise_program_id = programs._id" +
                            " LEFT JOIN program_exercises ON training_exercises.training_exercise_id = program_exercises._id" +
                            " LEFT JOIN trainings ON training_exercises.training_exercise_training_id = trainings._id" +
                            " LEFT JOIN exercises_base ON training_exercises.base_exercise_id = exercises_base._id" +
                            " LEFT JOIN dict.dimensions AS dimensions_1 ON exercises_base.dim_1_id=dimensions_1._id" +
                            " LEFT JOIN dict.dimensions AS dimensions_2 ON exercises_base.dim_2_id=dimensions_2._id";
                        break;
                    }
                    // Only the tables listed above have a related view. Any other table segment
                    // under a related route is rejected here.
                    default:{
                        throw new IllegalArgumentException("Unknown URI " + uri);
                    }
                }
                querryBuilder.setTables(tables);
                break;
            }
            // Builds the measurement view for a date. The date segment is bound as the single "?"
            // inside the dates subquery.
            case USER_MEASUREMENTS_DATE:{
                final String id = uri.getPathSegments().get(UserTables.SSID_PATH_POSITION);
                userName = uri.getPathSegments().get(UserTables.USER_PATH_POSITION);
                // With inTime set, the subquery adds "measure_history_date <= ?", which is why
                // selectionArgs is replaced below.
                final String datesTable = getLastMeasureDatesTable(userName, true);

                // Each dictionary measurement is joined to its latest log date, then to the
                // history row and the log value on that date. A measurement with no log row keeps
                // a null last_date and null values.
                tables = "dict.measurements LEFT JOIN dict.dimensions ON dict.measurements.dim_id = dict.dimensions._id" +
                        " LEFT JOIN " + datesTable + " ON dates._id = dict.measurements._id" +
                        " LEFT JOIN " + getUserTable(userName, "measure_history") +
                        " ON dates.last_date = measure_history.measure_date" +
                        " LEFT JOIN " + getUserTable(userName, "measure_log") +
                        " ON dates.last_date = measure_log.measure_history_date AND dates._id = measure_log.measure_id";

                querryBuilder.setTables(tables);
                // Any caller-supplied selectionArgs are dropped. The date is the only argument the
                // subquery binds.
                selectionArgs = id != null ? new String[]{id} : null;

                // The notification URI becomes the measure_log table URI, so a new log entry
                // refreshes this view.
                uri = DB_UserTables.MeasureLogTable.getUri(userName, 0);
                break;
            }
            // Returns at most one row: the newest measure_log entry whose date is not after the id
            // segment. Any caller selection is ANDed on.
            case USER_MEASURE_LOG_LAST:{
                final String id = uri.getPathSegments().get(UserTables.SSID_PATH_POSITION);
                userName = uri.getPathSegments().get(UserTables.USER_PATH_POSITION);
                selection = "measure_history_date<=" + id +
                        (selection != null ? " AND " + selection : "");

                // This runs directly on the database, so cursor is set and the builder query at
                // the end is skipped.
                cursor = db.query(getUserTable(userName, "measure_log"),
                        projection, selection, selectionArgs, null, null, "measure_history_date DESC", "1");
                break;
            }
            // Same view as the dated route, but built with inTime false, so it shows each
            // measurement's latest value overall. The subquery then has no placeholder, which is
            // why selectionArgs is cleared.
            case USER_MEASUREMENTS:{
                userName = uri.getPathSegments().get(UserTables.USER_PATH_POSITION);
                final String datesTable = getLastMeasureDatesTable(userName, false);

                tables = "dict.measurements LEFT JOIN dict.dimensions ON dict.measurements.dim_id = dict.dimensions._id" +
                        " LEFT JOIN " + datesTable + " ON dates._id = dict.measurements._id" +
                        " LEFT JOIN " + getUserTable(userName, "measure_history") +
                        " ON dates.last_date = measure_history.measure_date" +
                        " LEFT JOIN " + getUserTable(userName, "measure_log") +
                        " ON dates.last_date = measure_log.measure_history_date AND dates._id = measure_log.measure_id";

                querryBuilder.setTables(tables);
                selectionArgs = null;
                uri = DB_UserTables.MeasureLogTable.getUri(userName, 0);
                break;
            }
            // Finds the execution the user should fill in next for one active exercise: the first
            // of the trailing unedited executions, or otherwise the last edited one.
            case USER_NEXT_EXECUTION:{
                userName = uri.getPathSegments().get(UserTables.USER_PATH_POSITION);
                getOpenHelper(contentProvider.getContext()).attachUserDataBase(userName);
                final String exerciseId = uri.getPathSegments().get(UserTables.SSID_PATH_POSITION);
                final String table = getUserTable(userName, "active_tr_executions");
                // The exercise id is ANDed onto any caller selection, and the combined selection
                // is reused by the fallback query below.
                selection = (selection != null ? selection + " AND ": "") + "exercise_id" + "=" + exerciseId;

                // Ordering by at_execution_sort makes cursor order match execution order, so
                // walking backward from the last row visits executions from last to first.
                Cursor c = db.query(table, new String[]{"_id", "exercise_edited"}, selection, selectionArgs, null, null, "at_execution_sort");
                if (c != null){
                    if (c.moveToLast()){
                        long execution_id = 0;
                        final int editedIndex = c.getColumnIndex("exercise_edited");
                        // Ищем первый из последних неотредактированных подходов
                        while (c.getInt(editedIndex) == 0){
                            // Walks back over the trailing run of unedited rows and keeps the
                            // earliest one. With sorts 0 edited, 1 unedited and 2 unedited, the
                            // walk stops at row 0 and picks the row with sort 1. If the last row
                            // is edited, execution_id stays 0.
                            execution_id = c.getLong(c.getColumnIndex("_id"));
                            if (!c.moveToPrevious()) break;
                        }
                        // Only a found id triggers the final query, which fetches the full
                        // projection for that single row.
                        if (execution_id != 0){
                            selection = "_id=" + execution_id;
                            cursor = db.query(table, projection, selection, null, null, null, null);
                        }
                    }
                    c.close();
                }

                // When no unedited execution trails the list, the latest edited execution is
                // returned, ordered by sort descending and limited to one row.
                if (cursor == null){
                    selection += " AND exercise_edited= 1";
                    cursor = db.query(table, projection, selection, selectionArgs, null, null, "at_execution_sort DESC ", "1");
                }
                break;
            }
            // Marks the labels named in selectionArgs for this query only, then returns all labels
            // with the marked ones sorted first.
            case USER_LABELS_FOR_SELECTION:{
                userName = uri.getPathSegments().get(UserTables.USER_PATH_POSITION);
                getOpenHelper(contentProvider.getContext()).attachUserDataBase(userName);
                // All flags are cleared first, so labels marked by an earlier call do not stay at
                // the top.
                db.execSQL("UPDATE " + userName + ".labels SET label__temp_selection = 0");
                // With null or empty selectionArgs no label is marked, and the order falls back to
                // label_usage alone.
                if (selectionArgs != null && selectionArgs.length > 0){
                    final StringBuilder sb = new StringBuilder("UPDATE ");
                    sb.append(userName).append(".");
                    sb.append("labels");
                    sb.append(" SET ").append("label__temp_selection").append(" = 1 WHERE ");
                    sb.append("label_text").append(" == ?");
                    // Adds one "OR label_text == ?" for every argument after the first. Three
                    // arguments give three placeholders, one for each execSQL bind value.
                    for (int i = 1; i < selectionArgs.length; i++){
                        sb.append(" OR ");
                        sb.append("label_text").append(" == ?");
                    }

                    db.execSQL(sb.toString(), selectionArgs);
                }

                // The arguments have been used by the UPDATE, so they are cleared and not bound
                // again to the caller's selection in the final query.
                selectionArgs = null;
                tables = "labels";
                querryBuilder.setTables(getUserTable(userName, tables));
                // The caller's sortOrder is overridden. Flagged labels come first, then labels by
                // descending usage.
                sortOrder = "label__temp_selection DESC, label_usage DESC ";
                break;
            }
            case USER_GRAPH_EXERCISE:
            case USER_GRAPH_EXERCISE_INTERVAL:{
                // Builds a time series of one field of an exercise's executions, with training
                // dates grouped into buckets of width step.
                userName = uri.getPathSegments().get(DbGraphTables.USER_PATH_POSITION);
                final String exerciseId = uri.getPathSegments().get(DbGraphTables.SSID_PATH_POSITION);
                final String step = uri.getPathSegments().get(DbGraphTables.DATE_STEP_PATH_POSITION);
                final String field = uri.getPathSegments().get(DbGraphTables.VALUE_FIELD_PATH_POSITION);

                getOpenHelper(contentProvider.getContext()).attachUserDataBase(userName);

                // Buckets dates as round(date / step) * step. If both operands are integers,
                // SQLite's division truncates: date 1050 with step 100 gives 10, then 1000, so
                // 1099 lands in the same bucket.
                final String trainings_date = "round(trainings.training_date / " + step + ")" + " * " + step;
                // The executions are LEFT JOINed to trainings for the date, and rows sharing a
                // bucket are grouped into one point. The field segment is inserted into the SELECT
                // list as given.
                String request = "SELECT " + field + " AS graph_value, " +
                        trainings_date + " AS graph_date " +
                        "FROM training_executions " +
                        "LEFT JOIN trainings " +
                        "ON training_executions.training_id=trainings._id " +
                        "WHERE training_executions.base_exercise_id" +
                            " = " + exerciseId + (selection != null ? " AND " + selection : "") + " " +
                        "GROUP BY " + trainings_date  + " " +
                        "ORDER BY " + trainings_date;
                // The code is matched again here because both graph codes share this case. The
                // interval variant wraps the series into a single max/min row.
                if (sUriMatcher.match(uri) == USER_GRAPH_EXERCISE_INTERVAL){
                    request = createIntervalRequest(request);
                }
                // Caller selectionArgs are bound to any placeholders in the caller selection that
                // was appended to the WHERE clause.
                cursor = db.rawQuery(request, selectionArgs);
                break;
            }
            case USER_GRAPH_MEASURE:
            case USER_GRAPH_MEASURE_INTERVAL:{
                // Builds the series of one measurement's logged values by date, without grouping,
                // so every log entry becomes a point.
                userName = uri.getPathSegments().get(DbGraphTables.USER_PATH_POSITION);
                final String measureId = uri.getPathSegments().get(DbGraphTables.SSID_PATH_POSITION);

                getOpenHelper(contentProvider.getContext()).attachUserDataBase(userName);

                String request = "SELECT measure_log.measure_value AS graph_value, measure_log.measure_history_date AS graph_date " +
                        "FROM " + getUserTable(userName, "measure_log") + " " +
                        "WHERE measure_log.measure_id" +
                        " = " + measureId + (selection != null ? " AND " + selection : "") + " " +
                        "ORDER BY measure_log.measure_history_date";
                // As for exercises, the interval route reduces the series to its extremes.
                if (sUriMatcher.match(uri) == USER_GRAPH_MEASURE_INTERVAL){
                    request = createIntervalRequest(request);
                }
                cursor = db.rawQuery(request, selectionArgs);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Only branches that set up the builder reach this query. Branches that queried directly
        // have already set cursor.
        if (cursor == null){
            if (userName != null){
                // The final builder query reads "user.table" names, so the user's schema is
                // attached first.
                getOpenHelper(contentProvider.getContext()).attachUserDataBase(userName);
            }
            // groupBy is set only by the measure_history related view. The other branches pass
            // null.
            cursor = querryBuilder.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder);
        }
        // The cursor is tied to the possibly replaced uri, so notifications for the base table
        // reach cursors over derived views.
        cursor.setNotificationUri(contentProvider.getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Returns a subquery aliased "dates" with one row per dictionary measurement and its latest
     * measure_history_date in the user's measure_log.
     */
    private String getLastMeasureDatesTable(String userName, boolean inTime){
        final StringBuilder sb = new StringBuilder();
        sb.append("(SELECT ");
        sb.append("dict.measurements").append(".").append("_id");
        sb.append(", max(").append("measure_log").append(".").append("measure_history_date");
        sb.append(") AS last_date");
        sb.append(" FROM ").append("dict.measurements");
        sb.append(" LEFT JOIN ").append(getUserTable(userName, "measure_log"));
        sb.append(" ON ").append("dict.measurements").append(".").append("_id");
        sb.append(" = ").append("measure_log").append(".").append("measure_id");
        // The bound sits in the LEFT JOIN's ON clause, not in a WHERE, so a measurement whose logs
        // are all later still yields a row with last_date null.
        if (inTime) sb.append(" AND ").append("measure_log").append(".").append("measure_history_date").append(" <= ?");
        sb.append(" GROUP BY ").append("dict.measurements").append(".").append("_id");
        // Callers join on "dates._id" and "dates.last_date", so both the alias and the column
        // names must stay as they are.
        sb.append(") AS dates");
        return sb.toString();
    }

    /**
     * Inserts into a dictionary or a user table, applying per-table rules first. It returns the
     * row URI, or throws SQLException when insertion returns a non-positive id.
     */
    @Override
    public Uri insert(ContentProvider contentProvider, Uri uri, ContentValues cv) {
        SQLiteDatabase db = getOpenHelper(contentProvider.getContext()).getWritableDatabase();
        String tableName;
        String userName = null;
        long _id;

        final int match = sUriMatcher.match(uri);
        switch (match) {
            case COMMON_TABLE: {
                tableName = uri.getPathSegments().get(ExTables.TABLE_PATH_POSITION);
                // Dictionary inserts go straight to the table without attaching any user schema.
                _id = db.insert(tableName, null, cv);
                break;
            }
            case USER_TABLE: {
                tableName = uri.getPathSegments().get(UserTables.TABLE_PATH_POSITION);
                userName = uri.getPathSegments().get(UserTables.USER_PATH_POSITION);
                // Every user-table insert attaches the user's schema first, because the statements
                // below use "user.table" names.
                getOpenHelper(contentProvider.getContext()).attachUserDataBase(userName);

                // CONFLICT_NONE gives a plain INSERT. Only active_tr_exercises switches to replace
                // mode.
                int insertMode = SQLiteDatabase.CONFLICT_NONE;
                switch (tableName){
                    case "measure_history":{
                        // Deletes the row for the same measure_date first, so a new history row
                        // replaces the old one and each date keeps a single row.
                        db.delete(userName + "." + tableName, "measure_date = " + cv.getAsString("measure_date"), null);
                        break;
                    }
                    case "measure_log":{
                        // Deletes any log for the same measurement and date first, so each
                        // (measure_id, measure_history_date) pair keeps one value.
                        db.delete(userName + "." + tableName, "measure_id = " + cv.getAsString("measure_id") +
                                    " AND " +
                                "measure_history_date = " + cv.getAsString("measure_history_date"), null);
                        break;
                    }
                    case "active_tr_executions":{
                        // at_execution_sort is the execution's 0-based position among rows with
                        // the same exercise_id and real_base_exercise_id. Both branches keep those
                        // positions contiguous.
                        final Integer sort = cv.getAsInteger("at_execution_sort");
                        final Integer at_exercise_id = cv.getAsInteger("exercise_id");
                        final Integer base_exercise_id = cv.getAsInteger("real_base_exercise_id");
                        if (sort == null){
                            // Вставка в конце (если сортировка не задана)
                            Cursor cursor1 = db.rawQuery("SELECT count(_id) AS sort_index FROM " + userName + ".active_tr_executions " +
                                    "WHERE exercise_id = " + at_exercise_id + " AND real_base_exercise_id = " + base_exercise_id, null);
                            // The count of existing siblings becomes the new sort. With sorts 0, 1
                            // and 2 present, the count is 3, which appends the new row at the end.
                            if (cursor1.moveToFirst()){
                                cv.put("at_execution_sort", cursor1.getInt(0));
                            }
                            cursor1.close();
                        } else {
                            // Сдвигаем все подходы вправо
                            final String request = "UPDATE " + userName + ".active_tr_executions" +
                                    " SET at_execution_sort = at_execution_sort + 1" +
                                    " WHERE at_execution_sort >= " + sort +
                                    " AND exercise_id = " + at_exercise_id +
                                    " AND real_base_exercise_id = " + base_exercise_id;
                            // Example: with sorts 0, 1 and 2 and sort = 1, the old rows 1 and 2
                            // move to 2 and 3, leaving position 1 free for the new row.
                            db.execSQL(request);
                        }
                        break;
                    }
                    case "programs":{
                        // Сдвигаем все программы вправо
                        final String request = "UPDATE " + userName + ".programs" +
                                " SET program_sort = program_sort + 1" +
                                " WHERE program_archive_date == 0";
                        // Every non-archived program moves down one place. The inserted program's
                        // own program_sort comes from cv as supplied.
                        db.execSQL(request);
                        break;
                    }
                    case "active_tr_exercises":{
                        // Если упражнение уже добавляли, заменяем его
                        insertMode = SQLiteDatabase.CONFLICT_REPLACE;
                        break;
                    }
                }
                // insertWithOnConflict returns -1 on failure, which the check below turns into
                // SQLException.
                _id = db.insertWithOnConflict(userName + "." + tableName, null, cv, insertMode);

                // During an active training, a new program exercise also appears in the active
                // list under the same _id. INSERT OR IGNORE leaves an existing active row
                // untouched.
                if ((tableName.equals("program_exercises")) &&
                        (isTableExist(contentProvider, db, "active_tr_exercises", userName))){
                    // Во время активной тренировки добавляем новое упражнение программы и в неё
                    final String session_id = DbExHelper.getRandomUID();
                    // The new row gets a fresh uid and starts not completed. base_exercise_id is
                    // taken from the inserted values.
                    String request = "INSERT OR IGNORE INTO " + userName + ".active_tr_exercises" +
                            " (_id,uuid,base_exercise_id,exercise_completed) " +
                            "VALUES (" + _id + ", ?," +  cv.get("program_exercise_id") + ", 0)";
                    db.execSQL(request, new String[]{session_id});
                }
                break;
            }
            default:{
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        // The change is announced on the table URI that was passed in, not on the returned row
        // URI. Dependent views are then notified with the new id.
        if (_id > 0) {
            final Uri res = ContentUris.withAppendedId(uri, _id);
            contentProvider.getContext().getContentResolver().notifyChange(uri, null);
            notifyAdditionalTables(contentProvider.getContext(), userName, tableName, _id);
            return res;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Deletes by table or by id, with side effects that keep image files, the active exercise list
     * and execution order consistent. It always notifies afterwards, even when no row was deleted.
     */
    @Override
    public int delete(ContentProvider contentProvider, Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getOpenHelper(contentProvider.getContext()).getWritableDatabase();
        String tableName;
        String userName = null;
        int rowsDeleted = 0;

        final int match = sUriMatcher.match(uri);
        switch (match) {
            case COMMON_TABLE: {
                tableName = uri.getPathSegments().get(ExTables.TABLE_PATH_POSITION);
                rowsDeleted = db.delete(tableName, selection, selectionArgs);
                break;
            }
            case COMMON_ID: {
                tableName = uri.getPathSegments().get(ExTables.TABLE_PATH_POSITION);
                // The id-based helper reads the row id from the last path segment.
                rowsDeleted = delete(db, tableName, uri, selection, selectionArgs);
                break;
            }
            case USER_TABLE: {
                tableName = uri.getPathSegments().get(UserTables.TABLE_PATH_POSITION);
                userName = uri.getPathSegments().get(UserTables.USER_PATH_POSITION);
                getOpenHelper(contentProvider.getContext()).attachUserDataBase(userName);

                // The image files are removed before the rows, because the stored file names can
                // only be read while the rows still exist. The same selection picks both the files
                // and the rows.
                if (tableName.equals("measure_image")) {
                    // Если удаляются изображения, стираем и их файлы
                    Cursor cursor = db.query(
                            userName + "." + tableName,
                            new String[]{"measure_image"},
                            selection, selectionArgs, null, null, null);
                    // Each stored image name is passed to AppFileUtils.deleteMeasureImages
                    // together with the user name.
                    if (cursor != null) {
                        final int imageIndex = cursor.getColumnIndex("measure_image");
                        if (cursor.moveToFirst()) {
                            do {
                                AppFileUtils.deleteMeasureImages(userName, cursor.getString(imageIndex));
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    }
                }
                rowsDeleted = db.delete(userName + "." + tableName, selection, selectionArgs);
                break;
            }
            case USER_ID: {
                tableName = uri.getPathSegments().get(UserTables.TABLE_PATH_POSITION);
                userName = uri.getPathSegments().get(UserTables.USER_PATH_POSITION);
                getOpenHelper(contentProvider.getContext()).attachUserDataBase(userName);
                // An active exercise shares its _id with its program exercise, so the same id
                // removes it from the running training.
                if ((tableName.equals("program_exercises")) &&
                        (isTableExist(contentProvider, db, "active_tr_exercises", userName))){
                    // Если удаляется упражнение, то необходимо стереть его и из списка упражнений активной тренировки
                    long session_id = Long.parseLong(uri.getLastPathSegment());
                    db.delete(userName + ".active_tr_exercises", "_id=" + session_id, null);
                }
                // The shift runs before the row is deleted, because its subquery finds the deleted
                // row's group and position by id. With sorts 0, 1, 2 and 3, deleting sort 1 turns
                // 2 and 3 into 1 and 2.
                if (tableName.equals("active_tr_executions")){
                    // Сдвигаем последующие подходы влево: порядок подхода остаётся его позицией в списке
                    db.execSQL("UPDATE " + userName + ".active_tr_executions SET at_execution_sort = at_execution_sort - 1" +
                            " WHERE EXISTS (SELECT _id FROM " + userName + ".active_tr_executions AS deleted WHERE deleted._id = ?" +
                            " AND deleted.exercise_id = active_tr_executions.exercise_id" +
                            " AND deleted.real_base_exercise_id = active_tr_executions.real_base_exercise_id" +
                            " AND deleted.at_execution_sort < active_tr_executions.at_execution_sort)", new String[]{uri.getLastPathSegment()});
                }
                // The schema-qualified name is passed so that the helper deletes from the user's
                // copy of the table.
                rowsDeleted = delete(db, userName + "." + tableName, uri, selection, selectionArgs);
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        // userName stays null for dictionary tables. notifyAdditionalTables has no dictionary
        // cases, so nothing extra is sent for them.
        contentProvider.getContext().getContentResolver().notifyChange(uri, null);
        notifyAdditionalTables(contentProvider.getContext(), userName, tableName, 0);
        return rowsDeleted;
    }

    /**
     * Deletes one row by the numeric id in the last path segment, ANDed with the caller's
     * selection when there is one.
     */
    private int delete(SQLiteDatabase db, String tableName, Uri uri, String selection, String[] selectionArgs) {
        final int rowsDeleted;
        long id = Long.parseLong(uri.getLastPathSegment());
        // With no selection the caller's arguments are dropped, since the "_id=" clause has no
        // placeholders to bind them to.
        if (TextUtils.isEmpty(selection)) {
            rowsDeleted = db.delete(tableName, "_id=" + id, null);
        } else {
            rowsDeleted = db.delete(tableName, selection + " and _id=" + id, selectionArgs);
        }
        return rowsDeleted;
    }

    /**
     * Handles plain row updates and every training action. The lifecycle actions return 1 directly
     * and skip the notification at the end. Other branches notify only when rowsUpdated is
     * positive.
     */
    @Override
    public int update(ContentProvider contentProvider, Uri uri, ContentValues cv, String selection, String[] selectionArgs) {
        int rowsUpdated = 0;
        String tableName = null;
        String userName = null;

        final int match = sUriMatcher.match(uri);
        // Closing the helper needs no database, so this check runs before getWritableDatabase
        // would open one.
        if (match == CLOSE_BASE){
            closeOpenHelper();
            rowsUpdated = 1;
        } else {
            final SQLiteDatabase db = getOpenHelper(contentProvider.getContext()).getWritableDatabase();
            switch (match) {
                // Starts a training from a program. It empties the active tables, copies the
                // program's exercises into them, optionally prefills executions from an earlier
                // training, renumbers them, and gives every execution a fresh uid.
                case START_TRAINING:{
                    userName = uri.getPathSegments().get(UserTables.USER_PATH_POSITION);
                    final String programId = uri.getPathSegments().get(UserTables.SSID_PATH_POSITION);
                    getOpenHelper(contentProvider.getContext()).attachUserDataBase(userName);
                    // Clearing first ensures rows from an earlier training cannot mix into the new
                    // one.
                    clearAtTables(contentProvider, db, userName);

                    // Each active exercise reuses its program exercise's _id and starts with an
                    // empty uuid and exercise_completed 0.
                    String request = "INSERT INTO " + userName + ".active_tr_exercises" +
                            " (_id,uuid,base_exercise_id,exercise_completed)" +
                            " SELECT _id,'' AS uuid,program_exercise_id AS base_exercise_id,0 AS exercise_completed" +
                            " FROM program_exercises" +
                            " WHERE program_id=" + programId;
                    db.execSQL(request);

                    // Режим 9 - не подставлять подходы прошлых тренировок
                    int programInsertMode = ProgramExercisesTable.INSERT_MODE_NONE;
                    // Reads the program-wide insert mode. An exercise whose own mode is
                    // INSERT_MODE_DEFAULT uses this value.
                    Cursor cursor1 = db.query(userName + ".programs",
                            new String[]{"program_insert_mode"},
                            "_id=" + programId,
                            null, null, null, null);
                    if (cursor1 != null){
                        if (cursor1.moveToFirst()){
                            programInsertMode = cursor1.getInt(cursor1.getColumnIndex("program_insert_mode"));
                        }
                        cursor1.close();
                    }
                    // A program left on the default mode means none, so an exercise that is also
                    // on the default inherits NONE and gets no executions prefilled.
                    if (programInsertMode == ProgramExercisesTable.INSERT_MODE_DEFAULT) programInsertMode = ProgramExercisesTable.INSERT_MODE_NONE;

                    // Each program exercise is visited with its own insert mode and its
                    // microperiod count, which selects how far back the source training lies.
                    cursor1 = db.query(userName + ".program_exercises",
                            null,
                            "program_id=" + programId,
                            null, null, null, null);
                    if (cursor1 != null){
                        if (cursor1.moveToFirst()){
                            final int idIndex = cursor1.getColumnIndex("_id");
                            final int baseExerciseIdIndex = cursor1.getColumnIndex("program_exercise_id");
                            final int insertModeIndex = cursor1.getColumnIndex("program_exercise_insert_mode");
                            final int microSyclesIndex = cursor1.getColumnIndex("program_exercise_microperiod");
                            do{
                                int insertMode = cursor1.getInt(insertModeIndex);
                                if (insertMode == ProgramExercisesTable.INSERT_MODE_DEFAULT) insertMode = programInsertMode;
                                // With mode NONE the exercise stays in the active list with no
                                // executions.
                                if (insertMode != ProgramExercisesTable.INSERT_MODE_NONE){
                                    final int microsycles = cursor1.getInt(microSyclesIndex);
                                    long trainingDate = 0;
                                    long loadedDBTrainingId = 0;
                                    long lastExerciseId = 0;
                                    final long exerciseId = cursor1.getLong(idIndex);

                                    if (insertMode == ProgramExercisesTable.INSERT_MODE_PROGRAM){
                                        // По тренировкам этой программы
                                        lastExerciseId = exerciseId;
                                        // Looks through this program's trainings from newest to
                                        // oldest. The program exercise's own id doubles as
                                        // lastExerciseId, because training executions record that
                                        // id.
                                        final Cursor cursor2 = db.rawQuery("SELECT DISTINCT _id,training_date FROM " +
                                                getUserTable(userName, "trainings") +
                                                " WHERE training_program_id=" + programId +
                                                " ORDER BY training_date DESC " +
                                                " LIMIT " + Integer.toString(microsycles + 1), null);
                                        if (cursor2 != null){
                                            // LIMIT microsycles+1 together with the count check
                                            // selects the training exactly microsycles back. With
                                            // 2, the three newest are read and the third is used.
                                            // With fewer than three nothing loads. With 0, the
                                            // newest training is used.
                                            if (cursor2.getCount() > microsycles){
                                                if (cursor2.moveToLast()){
                                                    trainingDate = cursor2.getLong(cursor2.getColumnIndex("training_date"));
                                                    loadedDBTrainingId = cursor2.getLong(cursor2.getColumnIndex("_id"));
                                                }
                                            }
                                            cursor2.close();
                                        }
                                    } else if ((insertMode == ProgramExercisesTable.INSERT_MODE_PROGRAM_LAST) || (insertMode == ProgramExercisesTable.INSERT_MODE_ALL)){
                                        // 2 - по этому упражнению программы, 3 - по базовому упражнению
                                        final long exerciseBaseId = cursor1.getLong(baseExerciseIdIndex);
                                        // Collects the distinct trainings that contain this
                                        // program exercise within this program, or for mode ALL
                                        // any training with the same base exercise, newest first.
                                        // The same count rule then picks one.
                                        final Cursor cursor2 = db.rawQuery("SELECT DISTINCT " +
                                                "training_executions.training_id, " +
                                                "training_executions.training_exercise_id, " +
                                                "trainings.training_date" +
                                                " FROM " + getUserTable(userName, "training_executions") +
                                                " LEFT JOIN " + getUserTable(userName, "trainings") +
                                                " ON training_executions.training_id = trainings._id" +
                                                " WHERE " + (insertMode == ProgramExercisesTable.INSERT_MODE_PROGRAM_LAST ?
                                                            "training_executions.training_exercise_id=" + exerciseId +
                                                            " AND training_executions.training_program_id=" + programId:
                                                            "training_executions.base_exercise_id=" + exerciseBaseId) +
                                                " GROUP BY trainings.training_date,training_executions.training_id" +
                                                " ORDER BY trainings.training_date DESC ,training_executions.training_id" +
                                                " LIMIT " + Integer.toString(microsycles + 1), null);
                                        if (cursor2 != null){
                                            if (cursor2.getCount() > microsycles){
                                                if (cursor2.moveToLast()){
                                                    trainingDate = cursor2.getLong(cursor2.getColumnIndex("training_date"));
                                                    loadedDBTrainingId = cursor2.getLong(cursor2.getColumnIndex("training_id"));
                                                    lastExerciseId = cursor2.getLong(cursor2.getColumnIndex("training_exercise_id"));
                                                }
                                            }
                                            cursor2.close();
                                        }
                                    }

                                    // Prefilling happens only when a source training was found.
                                    // lastExerciseId identifies which exercise entry inside that
                                    // training to copy.
                                    if ((loadedDBTrainingId != 0) && (exerciseId != 0)) {
                                        // Устанавливаем коментарий
                                        final Cursor cursor2 = db.query("training_exercises",
                                                new String[]{"training_exercise_comment"},
                                                "training_exercise_training_id = " + loadedDBTrainingId +
                                                        " AND training_exercise_id = " + lastExerciseId,
                                                null, null, null, null);
                                        if (cursor2 != null){
                                            if (cursor2.moveToFirst()){
                                                final String comment = cursor2.getString(cursor2.getColumnIndex("training_exercise_comment"));
                                                // The old comment and the source training's date are
                                                // stored on the active exercise, so the user sees
                                                // what was noted last time.
                                                db.execSQL("UPDATE OR REPLACE active_tr_exercises" +
                                                        " SET at_exercise_comment_old=?," +
                                                        "at_exercise_insert_date=" + trainingDate +
                                                        " WHERE _id=" + exerciseId, new String[]{comment});
                                            }
                                            cursor2.close();
                                        }
                                        // The source executions are copied with value_1 and
                                        // value_2 reset to 0, the previous values kept as
                                        // old_value_1 and old_value_2, and exercise_edited 0, so
                                        // each one counts as not yet entered.
                                        request = "INSERT INTO " + userName + ".active_tr_executions" +
                                                " (old_execution_id, exercise_id, base_exercise_id,real_base_exercise_id,program_id," +
                                                "value_1,value_2,old_value_1,old_value_2,execution_timeout," +
                                                "exercise_edited,exercise_is_warm_up,labels)" +
                                                " SELECT _id AS old_execution_id," +
                                                exerciseId + " AS exercise_id," +
                                                "base_exercise_id AS base_exercise_id," +
                                                "training_real_base_exercise_id AS real_base_exercise_id," +
                                                programId + " AS program_id," +
                                                " 0 AS value_1," +
                                                " 0 AS value_2," +
                                                "value_1 AS old_value_1," +
                                                "value_2 AS old_value_2," +
                                                "execution_timeout AS execution_timeout," +
                                                " 0 AS exercise_edited," +
                                                "training_exercise_is_warm_up AS exercise_is_warm_up," +
                                                "labels AS labels" +
                                                " FROM " + userName + ".training_executions" +
                                                " WHERE training_id = " + loadedDBTrainingId +
                                                " AND training_exercise_id = " + lastExerciseId;
                                        db.execSQL(request);

                                        // Установка порядка
                                        Cursor at_executions_cursor = db.query(userName + ".active_tr_executions",
                                                new String[]{"_id"}, "exercise_id = " + exerciseId, null, null, null, null);
                                        // Positions come from cursor order, and the query has no
                                        // ORDER BY. Every execution of this exercise gets a sort
                                        // from 0 to n-1.
                                        if (at_executions_cursor.moveToFirst()){
                                            do {
                                                final Long id = at_executions_cursor.getLong(0);
                                                final int pos = at_executions_cursor.getPosition();
                                                db.execSQL("UPDATE " + userName + ".active_tr_executions" +
                                                        " SET at_execution_sort = " + pos +
                                                        " WHERE _id = " + id);
                                            } while (at_executions_cursor.moveToNext());
                                        }
                                        at_executions_cursor.close();
                                    }
                                }
                            } while (cursor1.moveToNext());
                        }
                        cursor1.close();
                    }

                    // Каждому подходу присваиваем новый uuid
                    cursor1 = db.query(userName + ".active_tr_executions",
                            null,
                            null,
                            null, null, null, null);
                    // The prefill INSERT does not set uuid, so every active execution receives a
                    // new uid here, one UPDATE per row.
                    if (cursor1 != null){
                        final int idColumn = cursor1.getColumnIndex("_id");
                        if ((idColumn >= 0) && cursor1.moveToFirst()){
                            do {
                                db.execSQL("UPDATE " + userName + ".active_tr_executions SET " +
                                        "uuid = '" + DbExHelper.getRandomUID()+"'" +
                                        " WHERE _id = " + cursor1.getLong(idColumn));
                            } while (cursor1.moveToNext());
                        }
                        cursor1.close();
                    }

                    // Returns without notifyChange, so observers of the active tables are not
                    // notified by this method.
                    return 1;
                }
                // Loads a saved training back into the active tables for editing. It keeps the
                // saved row ids so that FINISH_EDIT_TRAINING can write the rows back under the
                // same ids.
                case START_EDIT_TRAINING:{
                    userName = uri.getPathSegments().get(UserTables.USER_PATH_POSITION);
                    final String trainingId = uri.getPathSegments().get(UserTables.SSID_PATH_POSITION);
                    getOpenHelper(contentProvider.getContext()).attachUserDataBase(userName);
                    clearAtTables(contentProvider, db, userName);

                    // Заполняем упражнения тренировки
                    String request = "INSERT INTO " + userName + ".active_tr_exercises" +
                            " (_id,uuid,at_exercise_id,base_exercise_id,at_exercise_timeout," +
                            "at_exercise_insert_date,at_exercise_comment_new,exercise_completed)" +
                            " SELECT training_exercise_id AS _id," +
                            "uuid," +
                            "_id AS at_exercise_id," +
                            "base_exercise_id AS base_exercise_id," +
                            "training_exercise_timeout AS at_exercise_timeout," +
                            "training_exercise_insert_date AS at_exercise_insert_date," +
                            "training_exercise_comment AS at_exercise_comment_new," +
                            "1 AS exercise_completed" +
                            " FROM training_exercises" +
                            " WHERE training_exercise_training_id" +
                            "=" + trainingId +
                            " GROUP BY training_exercise_id" +
                            " ORDER BY training_exercise_sort, training_exercise_id";
                    // An active exercise takes the program exercise id as its _id and keeps the
                    // training_exercises row id in at_exercise_id. GROUP BY collapses duplicate
                    // entries of one program exercise, and exercise_completed is 1.
                    db.execSQL(request);

                    // Заполняем подходы
                    request = "INSERT INTO " + userName + ".active_tr_executions" +
                            " (_id, old_execution_id, exercise_id, base_exercise_id,real_base_exercise_id,program_id," +
                            "value_1,value_2,old_value_1,old_value_2,execution_timeout," +
                            "exercise_edited,exercise_is_warm_up,labels)" +
                            " SELECT _id," +
                            "old_execution_id AS old_execution_id," +
                            "training_exercise_id AS exercise_id," +
                            "base_exercise_id AS base_exercise_id," +
                            "training_real_base_exercise_id AS real_base_exercise_id," +
                            "training_program_id AS program_id," +
                            "value_1 AS value_1," +
                            "value_2 AS value_2," +
                            "value_1 AS old_value_1," +
                            "value_2 AS old_value_2," +
                            "execution_timeout AS execution_timeout," +
                            " 1 AS exercise_edited," +
                            "training_exercise_is_warm_up AS exercise_is_warm_up," +
                            "labels AS labels" +
                            " FROM " + userName + ".training_executions" +
                            " WHERE training_id = " + trainingId;
                    // Executions keep their _id, carry their current values also as old values,
                    // and are marked edited, so completing an exercise later does not overwrite
                    // them.
                    db.execSQL(request);

                    // Каждому подходу присваиваем новый uuid
                    final Cursor cursor1 = db.query(userName + ".active_tr_executions",
                            null,
                            null,
                            null, null, null, null);
                    if (cursor1 != null){
                        final int idColumn = cursor1.getColumnIndex("_id");
                        if ((idColumn >= 0) && cursor1.moveToFirst()){
                            do {
                                db.execSQL("UPDATE " + userName + ".active_tr_executions SET " +
                                        "uuid = '" + DbExHelper.getRandomUID()+"'" +
                                        " WHERE _id = " + cursor1.getLong(idColumn));
                            } while (cursor1.moveToNext());
                        }
                        cursor1.close();
                    }

                    // Like START_TRAINING, this gives executions fresh uids and returns 1 without
                    // a change notification.
                    return 1;
                }
                // Saves the active training as a new trainings row, then moves the active data
                // under the new id. Nothing is copied if the insert fails.
                case FINISH_TRAINING:{
                    userName = uri.getPathSegments().get(UserTables.USER_PATH_POSITION);
                    final String programId = uri.getPathSegments().get(UserTables.SSID_PATH_POSITION);
                    final String date = uri.getPathSegments().get(UserTables.ADDITION_VALUE_1_PATH_POSITION);
                    final String time = uri.getPathSegments().get(UserTables.ADDITION_VALUE_2_PATH_POSITION);

                    getOpenHelper(contentProvider.getContext()).attachUserDataBase(userName);

                    final ContentValues todayTrainingCV = new ContentValues();
                    todayTrainingCV.put("uuid", DbExHelper.getRandomUID());
                    todayTrainingCV.put("training_program_id", Long.parseLong(programId));
                    todayTrainingCV.put("training_date", Long.parseLong(date));
                    todayTrainingCV.put("training_time", Long.parseLong(time));
                    // The new training gets a fresh uid, and its date and time come straight from
                    // the parsed path segments.
                    long training_id = db.insert(userName + ".trainings", null, todayTrainingCV);
                    if (training_id > 0){
                        // restore is false, so history rows get new ids and the active tables are
                        // emptied afterwards.
                        copyAtTables(contentProvider, db, userName, training_id, Long.parseLong(programId), false);
                    }

                    return 1;
                }
                case FINISH_EDIT_TRAINING:{
                    userName = uri.getPathSegments().get(UserTables.USER_PATH_POSITION);
                    final String trainingId = uri.getPathSegments().get(UserTables.SSID_PATH_POSITION);

                    getOpenHelper(contentProvider.getContext()).attachUserDataBase(userName);
                    long programId = 0;
                    // The training's program id is read before its rows are deleted. If the
                    // training is not found, programId stays 0 and is written into the restored
                    // rows.
                    final Cursor cursor1 = db.query(true, "trainings",
                            new String[]{"training_program_id"},
                            "_id=?", new String[]{trainingId}, null, null, null, null);
                    if (cursor1 != null){
                        if (cursor1.moveToFirst()){
                            programId = cursor1.getLong(cursor1.getColumnIndex("training_program_id"));
                        }
                        cursor1.close();
                    }

                    // Стираем существующие данные
                    db.execSQL("DELETE FROM training_executions WHERE training_id=?", new String[]{trainingId});
                    db.execSQL("DELETE FROM training_exercises WHERE training_exercise_training_id=?", new String[]{trainingId});
                    // restore is true, so the rows deleted just above are recreated under their
                    // original ids from the active tables.
                    copyAtTables(contentProvider, db, userName, Long.parseLong(trainingId), programId, true);

                    return 1;
                }
                // Drops the active training by emptying both active tables. Nothing is written to
                // the history.
                case BREAK_TRAINING:{
                    userName = uri.getPathSegments().get(UserTables.USER_PATH_POSITION);
                    getOpenHelper(contentProvider.getContext()).attachUserDataBase(userName);
                    clearAtTables(contentProvider, db, userName);

                    return 1;
                }
                case COMMON_TABLE: {
                    tableName = uri.getPathSegments().get(ExTables.TABLE_PATH_POSITION);
                    rowsUpdated = db.update(tableName, cv, selection, selectionArgs);
                    break;
                }
                case COMMON_ID: {
                    tableName = uri.getPathSegments().get(ExTables.TABLE_PATH_POSITION);
                    final String _id = uri.getPathSegments().get(ExTables.SSID_PATH_POSITION);
                    // The shared helper ANDs any caller selection onto "_id = id".
                    rowsUpdated = update(db, tableName, uri, cv, selection, selectionArgs, _id);
                    break;
                }
                case USER_TABLE: {
                    tableName = uri.getPathSegments().get(UserTables.TABLE_PATH_POSITION);
                    userName = uri.getPathSegments().get(UserTables.USER_PATH_POSITION);
                    getOpenHelper(contentProvider.getContext()).attachUserDataBase(userName);
                    // A table-wide update on the user's schema. The caller's selection decides
                    // which rows change.
                    rowsUpdated = db.update(userName + "." + tableName, cv, selection, selectionArgs);
                    break;
                }
                case USER_ID: {
                    tableName = uri.getPathSegments().get(UserTables.TABLE_PATH_POSITION);
                    userName = uri.getPathSegments().get(UserTables.USER_PATH_POSITION);
                    getOpenHelper(contentProvider.getContext()).attachUserDataBase(userName);
                    final String _id = uri.getPathSegments().get(UserTables.SSID_PATH_POSITION);
                    rowsUpdated = update(db, userName + "." + tableName, uri, cv, selection, selectionArgs, _id);
                    break;
                }
                case USER_PROGRAM_MOVE: {
                    userName = uri.getPathSegments().get(UserTables.USER_PATH_POSITION);
                    getOpenHelper(contentProvider.getContext()).attachUserDataBase(userName);
                    final String id = uri.getPathSegments().get(UserTables.SSID_PATH_POSITION);
                    final String curPosition = uri.getPathSegments().get(UserTables.ADDITION_VALUE_1_PATH_POSITION);
                    final String newPosition = uri.getPathSegments().get(UserTables.ADDITION_VALUE_2_PATH_POSITION);
                    tableName = "programs";
                    // The move is limited to non-archived programs through the final condition.
                    // The positions are passed to T_NoteProvider.sort exactly as they appear in
                    // the path.
                    T_NoteProvider.sort(db, userName + "." + tableName, "program_sort", id, curPosition, newPosition, "program_archive_date == 0");
                    rowsUpdated = 1;
                    // The programs table URI is notified explicitly. notifyAdditionalTables has no
                    // case for "programs".
                    contentProvider.getContext().getContentResolver().notifyChange(DB_UserTables.ProgramsTable.getUri(userName, 0), null);
                    break;
                }
                case USER_PROGRAM_EXERCISE_MOVE: {
                    userName = uri.getPathSegments().get(UserTables.USER_PATH_POSITION);
                    getOpenHelper(contentProvider.getContext()).attachUserDataBase(userName);
                    final String id = uri.getPathSegments().get(UserTables.SSID_PATH_POSITION);
                    final String curPosition = uri.getPathSegments().get(UserTables.ADDITION_VALUE_1_PATH_POSITION);
                    final String newPosition = uri.getPathSegments().get(UserTables.ADDITION_VALUE_2_PATH_POSITION);
                    tableName = "program_exercises";
                    String programSelection;
                    final Cursor cursor = db.rawQuery("SELECT program_id" +
                                    " FROM " + tableName +
                                    " WHERE _id = " + id,
                            new String[]{});
                    // Precondition: a program exercise with this id must exist, because the cursor
                    // is read right after moveToFirst without checking its result.
                    cursor.moveToFirst();
                    programSelection = "program_id == " + cursor.getLong(cursor.getColumnIndex("program_id"));
                    cursor.close();
                    // Reordering is limited to the exercises of the same program as the moved row,
                    // found through its program_id.
                    T_NoteProvider.sort(db, userName + "." + tableName, "program_exercise_sort", id, curPosition, newPosition, programSelection);
                    rowsUpdated = 1;
                    contentProvider.getContext().getContentResolver().notifyChange(DB_UserTables.ProgramExercisesTable.getUri(userName, 0), null);
                    break;
                }
                case USER_EXECUTIONS_COMPLETE:{
                    tableName = uri.getPathSegments().get(UserTables.TABLE_PATH_POSITION);
                    userName = uri.getPathSegments().get(UserTables.USER_PATH_POSITION);
                    getOpenHelper(contentProvider.getContext()).attachUserDataBase(userName);
                    // at_exercise_id is bound as the only argument. Executions already edited keep
                    // their values.
                    final String at_exercise_id = uri.getPathSegments().get(UserTables.SSID_PATH_POSITION);
                    // Неотредактированным подходам возвращаем прежние значения и отмечаем их отредактированными
                    db.execSQL("UPDATE " + userName + ".active_tr_executions SET " +
                            "value_1 = old_value_1, value_2 = old_value_2, exercise_edited = 1 , labels = '' " +
                            "WHERE exercise_edited = 0 AND exercise_id = ?", new String[]{at_exercise_id});
                    rowsUpdated = 1;
                    break;
                }
                case USER_EXECUTIONS_COPY:{
                    userName = uri.getPathSegments().get(UserTables.USER_PATH_POSITION);
                    getOpenHelper(contentProvider.getContext()).attachUserDataBase(userName);
                    final String exerciseId = uri.getPathSegments().get(UserTables.SSID_PATH_POSITION);

                    // Copies history executions chosen by the caller's selection into the active
                    // list for this exercise, with zeroed values and the earlier values kept as
                    // old ones. program_id comes from the app model's active training.
                    String request = "INSERT INTO " + userName + ".active_tr_executions" +
                            " (old_execution_id, exercise_id, base_exercise_id,real_base_exercise_id,program_id," +
                            "value_1,value_2,old_value_1,old_value_2,execution_timeout," +
                            "exercise_edited,exercise_is_warm_up,labels)" +
                            " SELECT _id AS old_execution_id," +
                            exerciseId + " AS exercise_id," +
                            "base_exercise_id AS base_exercise_id," +
                            "training_real_base_exercise_id AS real_base_exercise_id," +
                            AppModel.getInstance(contentProvider.getContext()).getActiveTrainingProgramId() + " AS program_id," +
                            " 0 AS value_1," +
                            " 0 AS value_2," +
                            "value_1 AS old_value_1," +
                            "value_2 AS old_value_2," +
                            "execution_timeout AS execution_timeout," +
                            " 0 AS exercise_edited," +
                            "training_exercise_is_warm_up AS exercise_is_warm_up," +
                            "labels AS labels" +
                            " FROM " + userName + ".training_executions" +
                            " WHERE " + selection;
                    // selection is placed into the WHERE clause as given. Any caller selectionArgs
                    // are not bound here.
                    db.execSQL(request);

                    // Установка порядка
                    Cursor at_executions_cursor = db.query(userName + ".active_tr_executions",
                            new String[]{"_id"}, "exercise_id = " + exerciseId, null, null, null, null);
                    // Renumbers this exercise's executions 0..n-1 in cursor order, so the copied
                    // rows get positions too.
                    if (at_executions_cursor.moveToFirst()){
                        do {
                            final Long id = at_executions_cursor.getLong(0);
                            final int pos = at_executions_cursor.getPosition();
                            db.execSQL("UPDATE " + userName + ".active_tr_executions" +
                                    " SET at_execution_sort = " + pos +
                                    " WHERE _id = " + id);
                        } while (at_executions_cursor.moveToNext());
                    }
                    at_executions_cursor.close();
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Unsupported URI: " + uri);
                }
            }

            // rowsUpdated stays 0 for USER_EXECUTIONS_COPY, so that branch sends no notification.
            // This also keeps notifyAdditionalTables from receiving its null tableName.
            if (rowsUpdated > 0) {
                contentProvider.getContext().getContentResolver().notifyChange(uri, null);
                notifyAdditionalTables(contentProvider.getContext(), userName, tableName, 0);
            }
        }
        return rowsUpdated;
    }

    /**
     * Builds "_id = id" and appends the caller selection, so caller arguments bind only to
     * placeholders in that selection. Example: id 7 with "a = ?" gives "_id = 7 AND a = ?".
     */
    private int update(SQLiteDatabase db, String tableName, Uri uri, ContentValues cv, String selection, String[] selectionArgs, String _id){
        String condition = "_id = " + _id;
        if (!TextUtils.isEmpty(selection)) {
            condition += " AND " + selection;
        }
        return db.update(tableName, cv, condition, selectionArgs);
    }

    /**
     * Every call goes through the helper returned by DbExHelper.getInstance. Synchronizing on this
     * object serializes this method against closeOpenHelper.
     */
    private synchronized DbExHelper getOpenHelper(Context context){
        return DbExHelper.getInstance(context);
    }

    /**
     * Called only for the close_data_base route. Later calls to getOpenHelper go through
     * getInstance again.
     */
    private synchronized void closeOpenHelper(){
        DbExHelper.closeInstance();
    }

    /**
     * Qualifies a table with the user's schema and aliases it back to its bare name. For example
     * ("u1", "labels") gives "u1.labels AS labels", which lets joins and columns use bare table
     * names.
     */
    private String getUserTable(String userName, String tableName){
        final String asPart = " AS ";
        return (userName + "." + tableName + asPart + tableName);
    }

    /**
     * Checks sqlite_master of the user's schema, or of the main schema when userName is null. It
     * returns true when at least one entry has that tbl_name.
     */
    private boolean isTableExist(ContentProvider contentProvider, SQLiteDatabase db, String tableName, String userName){
        boolean result = true;

        getOpenHelper(contentProvider.getContext()).attachUserDataBase(userName);
        final String request;
        if (userName == null){
            request = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
        } else {
            request = "select DISTINCT tbl_name from " + userName + ".sqlite_master where tbl_name = ?";
        }
        final Cursor cursor = db.rawQuery(request, new String[]{tableName});
        if (cursor != null){
            // DISTINCT makes the count 0 or 1 for a name. A null cursor counts as absent.
            result = cursor.getCount() > 0;
            cursor.close();
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Empties both active tables. Starting, editing, breaking and finishing a training all go
     * through here.
     */
    private void clearAtTables(ContentProvider contentProvider, SQLiteDatabase db, String userName){
        getOpenHelper(contentProvider.getContext()).attachUserDataBase(userName);
        db.execSQL("DELETE FROM " + userName + ".active_tr_exercises");
        db.execSQL("DELETE FROM " + userName + ".active_tr_executions");
    }

    /**
     * Moves the active training into the history tables under training_id and program_id, then
     * clears the active tables. With restore set, the stored row ids are reused instead of letting
     * SQLite assign new ones.
     */
    private void copyAtTables(ContentProvider contentProvider, SQLiteDatabase db, String userName, long training_id, long program_id, boolean restore){
        // Executions are inserted in at_execution_sort order, and each takes the sort of its
        // program exercise. If the program exercise no longer exists, the LEFT JOIN leaves that
        // sort null.
        String request = "INSERT INTO " + userName + ".training_executions" +
                " (" +
                (restore ? "_id," : "") +
                "uuid," +
                "training_id," +
                "training_program_id," +
                "training_exercise_id," +
                "base_exercise_id," +
                "training_real_base_exercise_id," +
                "value_1,value_2," +
                "execution_timeout," +
                "labels," +
                "old_execution_id," +
                "training_exercise_is_warm_up," +
                "training_exercise_sort" +
                ") " +
                "SELECT " +
                (restore ? "active_tr_executions._id," : "") +
                "active_tr_executions.uuid, " +
                training_id + " AS training_id, " +
                program_id + " AS training_program_id, " +
                "active_tr_executions.exercise_id AS training_exercise_id, " +
                "active_tr_executions.base_exercise_id AS base_exercise_id, " +
                "active_tr_executions.real_base_exercise_id AS training_real_base_exercise_id, " +
                "active_tr_executions.value_1 AS value_1, " +
                "active_tr_executions.value_2 AS value_2, " +
                "active_tr_executions.execution_timeout AS execution_timeout, " +
                "active_tr_executions.labels AS labels, " +
                "active_tr_executions.old_execution_id AS old_execution_id, " +
                "active_tr_executions.exercise_is_warm_up AS training_exercise_is_warm_up, " +
                "program_exercises.program_exercise_sort AS training_exercise_sort" +
                " FROM " + getUserTable(userName, "active_tr_executions") +
                " LEFT JOIN " + getUserTable(userName, "program_exercises") +
                " ON active_tr_executions.exercise_id=program_exercises._id" +
                " ORDER BY active_tr_executions.at_execution_sort";
        // Executions are copied before exercises. Both statements read the active tables, which
        // are cleared only at the end.
        db.execSQL(request);

        // With restore set, an exercise reuses at_exercise_id, the training_exercises id saved by
        // START_EDIT_TRAINING. Otherwise a new id is assigned.
        request = "INSERT INTO " + userName + ".training_exercises" +
                " (" +
                (restore ? "_id," : "") +
                "uuid," +
                "training_exercise_training_id," +
                "training_exercise_program_id," +
                "training_exercise_id," +
                "base_exercise_id," +
                "training_exercise_insert_date," +
                "training_exercise_timeout," +
                "training_exercise_comment," +
                "training_exercise_sort" +
                ") " +
                "SELECT " +
                (restore ? "active_tr_exercises.at_exercise_id," : "") +
                "active_tr_exercises.uuid, " +
                training_id + " AS training_exercise_training_id, " +
                program_id + " AS training_exercise_program_id, " +
                "active_tr_exercises._id AS training_exercise_id, " +
                "active_tr_exercises.base_exercise_id AS base_exercise_id, " +
                "active_tr_exercises.at_exercise_insert_date AS training_exercise_insert_date, " +
                "active_tr_exercises.at_exercise_timeout AS training_exercise_timeout, " +
                "active_tr_exercises.at_exercise_comment_new AS training_exercise_comment, " +
                "program_exercises.program_exercise_sort AS training_exercise_sort" +
                " FROM " + getUserTable(userName, "active_tr_exercises") +
                " LEFT JOIN " + getUserTable(userName, "program_exercises") +
                " ON active_tr_exercises._id=program_exercises._id" +
                " LEFT JOIN " + "(SELECT count(_id) as exec_count,exercise_id FROM " + getUserTable(userName, "active_tr_executions") + " GROUP BY exercise_id)" + " AS exec_count_select" +
                " ON active_tr_exercises._id=exec_count_select.exercise_id" +
                " WHERE exec_count_select.exec_count > 0";
        // The exec_count > 0 filter drops exercises without executions. An exercise missing from
        // the count subquery has a null count, which also fails the test.
        db.execSQL(request);
        // Clearing last ends the active training only after both copies have run.
        clearAtTables(contentProvider, db, userName);
    }

    /**
     * Sends extra notifications for views that read the changed table but are registered under
     * another URI. tableName must not be null, because a switch on a null String throws
     * NullPointerException.
     */
    private void notifyAdditionalTables(Context context, String userName, String tableName, long _id){
        switch (tableName){
            case "measure_image":{
                // Image and log changes alter the grouped history and measurement views, which are
                // registered on the measure_history URI.
                context.getContentResolver().notifyChange(DB_UserTables.MeasureHistoryTable.getUri(userName, _id), null);
                break;
            }
            case "measure_log":{
                context.getContentResolver().notifyChange(DB_UserTables.MeasureHistoryTable.getUri(userName, _id), null);
                break;
            }
            case "program_exercises":{
                // A program exercise change affects both the active-exercise view, which is joined
                // through the same _id, and the program-exercise related view.
                context.getContentResolver().notifyChange(DB_UserTables.ATExercisesTable.getRelatedUri(userName, _id), null);
                context.getContentResolver().notifyChange(DB_UserTables.ProgramExercisesTable.getRelatedUri(userName), null);
                break;
            }
            case "trainings":{
                context.getContentResolver().notifyChange(DB_UserTables.TrainingsTable.getRelatedUri(userName), null);
                break;
            }
            // The complete_executions action reaches this case with its route segment as
            // tableName, and the active execution URI is notified.
            case "complete_executions":{
                context.getContentResolver().notifyChange(DB_UserTables.ATExecutionsTable.getUri(userName, _id), null);
                break;
            }
            case "active_tr_exercises":{
                context.getContentResolver().notifyChange(DB_UserTables.ATExercisesTable.getRelatedUri(userName, 0), null);
                break;
            }
        }
    }

    /**
     * Wraps a series query as a subquery and returns one row holding its largest and smallest
     * graph_value. An empty series gives NULL for both.
     */
    private String createIntervalRequest(String request){
        return "SELECT MAX(graph_value) AS graph_max" +
                ", " + "MIN(graph_value) AS graph_min" +
                " FROM (" + request + ")";
    }
}
