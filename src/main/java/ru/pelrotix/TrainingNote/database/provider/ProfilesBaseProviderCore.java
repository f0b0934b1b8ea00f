/*
 * Serves the profiles authority of the app's content provider. A static UriMatcher sorts each URI
 * into a whole table, a single row by numeric id, or a move request that carries a row id and two
 * positions. Query, insert, delete and update read the table name from the URI path and run SQL
 * through one lazily opened DbProfilesHelper. They then notify the content resolver so that
 * observing cursors reload. MIME types come from two static maps keyed by table name, and moving a
 * row hands the renumbering of the sort column to T_NoteProvider.sort.
 */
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

import java.util.HashMap;

import ru.pelrotix.TrainingNote.database.DbExHelper;
import ru.pelrotix.TrainingNote.database.DbProfilesHelper;
import ru.pelrotix.TrainingNote.database.DbProfilesTables;

/**
 * T_NoteProvider builds one instance in its constructor and routes every call for the profiles
 * authority to it, passing itself in so this class can reach the Context.
 */
public class ProfilesBaseProviderCore implements ProviderCore {

    /** Uri type constants */
    private final static int PROFILES_TABLE = 100;
    private final static int PROFILES_ID = 101;
    /**
     * Only update accepts this code; getType, query, insert and delete all throw for a move URI.
     */
    private final static int PROFILE_MOVE = 102;
    /** Uri matcher and content type maps */
    private final static UriMatcher sUriMatcher;
    /**
     * Both maps are keyed by the table name taken from the URI path; the values are the directory
     * and single-row MIME types.
     */
    private final static HashMap<String, String> sTableContentTypeMap;
    private final static HashMap<String, String> sItemContentTypeMap;
    /** Database helper */
    private DbProfilesHelper mOpenHelper;

    //-----------------------------------------------------------------------
    // Init
    //-----------------------------------------------------------------------

    static {
        // Built once at class load and never modified afterwards, so every call on every instance
        // shares the same matcher and maps.
        sUriMatcher = buildUriMatcher();
        sTableContentTypeMap = buildTableContentTypeMap();
        sItemContentTypeMap = buildItemContentTypeMap();
    }

    //-----------------------------------------------------------------------
    // Public Methods
    //-----------------------------------------------------------------------

    @Override
    public String getType(ContentProvider contentProvider, Uri uri) {
        String type = null;

        switch (sUriMatcher.match(uri)) {

            case PROFILES_TABLE:
                // The type depends on the path segment, not just the match code: a table URI
                // ending in profiles yields PROFILES_CONTENT_TYPE_PREFIX + "profiles", and
                // profiles/7 yields the item prefix + "profiles". Any other single-segment name
                // still matches "*" but is missing from the maps.
                String list = uri.getPathSegments().get(DbProfilesTables.TABLE_PATH_POSITION);
                type = sTableContentTypeMap.get(list);
                break;

            case PROFILES_ID:
                String item = uri.getPathSegments().get(DbProfilesTables.TABLE_PATH_POSITION);
                type = sItemContentTypeMap.get(item);
                break;
        }

        // Check that we known uri
        if(type == null) {
            // Reached for unmatched URIs, for move URIs (no case above handles them) and for table
            // names absent from the maps.
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        return type;
    }

    @Override
    public Cursor query(ContentProvider contentProvider, Uri uri, String[] projection,
                        String selection, String[] selectionArgs, String sortOrder) {

        String ssid = null;
        String groupBy = null;

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // The first operation of any kind creates the helper from the provider's context.
        SQLiteDatabase db = getOpenHelper(contentProvider.getContext()).getReadableDatabase();

        switch (sUriMatcher.match(uri)) {
            case PROFILES_ID:
                // The id segment is kept as text; the matcher's "#" pattern only accepts a numeric
                // segment here, and it is appended directly into the WHERE clause below.
                ssid = uri.getPathSegments().get(DbProfilesTables.SSID_PATH_POSITION);
                break;
            case PROFILES_TABLE:
                // No restrict
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Получаем имя таблицы
        String table = uri.getPathSegments().get(DbProfilesTables.TABLE_PATH_POSITION);

        // SQLiteQueryBuilder joins this clause with the caller's selection by AND, so profiles/7
        // with selection "x=1" returns row 7 only if it also satisfies x=1.
        if(ssid != null) {
            // id is given then add it to the where clause
            qb.appendWhere(table + "._id=" + ssid);
        }

        // Устанавливаем имя таблицы
        qb.setTables(table);

        // Проходим запрос
        Cursor c = qb.query(
            db, projection, selection, selectionArgs, groupBy, null, sortOrder
        );

        // Make sure that potential listeners are getting notified
        c.setNotificationUri(contentProvider.getContext().getContentResolver(), uri);

        return c;
    }

    @Override
    public Uri insert(ContentProvider contentProvider, Uri uri, ContentValues values) {

        // Добавляем uuid
        if (!values.containsKey("uuid")) {
            // A random id is added only when the caller supplied none, and it is written into the
            // caller's own ContentValues object.
            values.put("uuid", DbExHelper.getRandomUID());
        }

        SQLiteDatabase db = getOpenHelper(contentProvider.getContext()).getWritableDatabase();

        // Only the table URI accepts inserts; a row URI such as profiles/7 falls to the default
        // branch.
        switch (sUriMatcher.match(uri)) {
            case PROFILES_TABLE:
                // Получаем имя таблицы
                String table = uri.getPathSegments().get(DbProfilesTables.TABLE_PATH_POSITION);

                long rowId = db.insert(
                    table, null, values
                );

                // SQLiteDatabase.insert returns -1 on failure, so only a positive id succeeds. For
                // example, row id 12 on the profiles table URI returns profiles/12, while
                // listeners are notified on the table URI.
                if (rowId > 0) {
                    Uri resUri = ContentUris.withAppendedId(uri,rowId);
                    // Make sure that potential listeners are getting notified
                    contentProvider.getContext().getContentResolver().notifyChange(uri, null);
                    return resUri;
                }

                throw new SQLException("Failed to insert row into " + uri);

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int delete(ContentProvider contentProvider, Uri uri, String selection,
                      String[] selectionArgs) {
        int rowsAffected = 0;
        SQLiteDatabase db = getOpenHelper(contentProvider.getContext()).getWritableDatabase();

        switch (sUriMatcher.match(uri)) {
            // Only the table URI is accepted, and the selection alone decides which rows go; with
            // a null selection SQLiteDatabase.delete removes every row of the table.
            case PROFILES_TABLE:
                // Получаем имя таблицы
                String table = uri.getPathSegments().get(DbProfilesTables.TABLE_PATH_POSITION);

                // Производим удаление
                rowsAffected = db.delete(
                    table, selection, selectionArgs
                );

                // Make sure that potential listeners are getting notified
                contentProvider.getContext().getContentResolver().notifyChange(uri, null);
                // Listeners are notified even when zero rows were deleted.
                return rowsAffected;
        }

        // Row and move URIs end here.
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public int update(ContentProvider contentProvider, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getOpenHelper(contentProvider.getContext()).getWritableDatabase();

        switch (sUriMatcher.match(uri)) {
            case PROFILES_TABLE: {
                // Получаем имя таблицы
                String table = uri.getPathSegments().get(DbProfilesTables.TABLE_PATH_POSITION);

                // Производим обновление
                int updateCount = db.update(
                        table, values, selection, selectionArgs
                );

                // Unlike delete, listeners are notified only when at least one row changed.
                if (updateCount > 0) {
                    // Make sure that potential listeners are getting notified
                    contentProvider.getContext().getContentResolver().notifyChange(uri, null);

                }

                return updateCount;
            }

            // A move URI has the shape profiles_move/<id>/<old>/<new>; for example
            // profiles_move/7/3/1 moves row 7 from position 3 to position 1.
            case PROFILE_MOVE: {
                // Получаем ssid
                String ssid = uri.getPathSegments().get(DbProfilesTables.SSID_PATH_POSITION);
                String oldPosition = uri
                        .getPathSegments()
                        .get(DbProfilesTables.ADDITION_VALUE_1_PATH_POSITION);
                String newPosition = uri
                        .getPathSegments()
                        .get(DbProfilesTables.ADDITION_VALUE_2_PATH_POSITION);
                // For profiles_move/7/3/1, sort first renumbers every row's profile_sort to 0..n-1
                // in the current order and sets row 7 to 1. Because 3 > 1, it then adds one to the
                // other rows with 1 <= profile_sort < 3, so the rows at 1 and 2 move to 2 and 3. A
                // null selection applies this to the whole table.
                T_NoteProvider.sort(db, "profiles",
                        "profile_sort", ssid,
                        oldPosition, newPosition, null);
                // Make sure that potential listeners are getting notified
                contentProvider
                        .getContext()
                        .getContentResolver()
                        .notifyChange(DbProfilesTables.ProfilesTable.getUri(0L), null);
            }

            // A move reports 1 however many rows were shifted. Its notification goes to the URI
            // from ProfilesTable.getUri(0L), not to the move URI.
            return 1;
        }
        // Если пришел неизвестный uri
        throw new IllegalArgumentException("Unsupported URI: " + uri);
    }

    //-----------------------------------------------------------------------
    // Private Methods
    //-----------------------------------------------------------------------

    /**
     * Ленивое создание helper'а базы данных
     * @param context Application context
     * @return Helper для БД
     */
    private DbProfilesHelper getOpenHelper(Context context) {
        // One helper per core instance, shared by all operations and built from the Context given
        // on the first call.
        if(mOpenHelper == null)
            mOpenHelper = new DbProfilesHelper(context);
        return mOpenHelper;
    }

    /**
     * Метод построения UriMatcher
     * @return UriMatcher
     */
    private static UriMatcher buildUriMatcher() {
        // Create and initialize URI matcher
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Uri перемещения профиля: ssid, старая и новая позиция
        matcher.addURI(
                T_NoteProvider.PROFILES_CONTENT_AUTHORITY,
                "profiles_move/#/#/#",
                PROFILE_MOVE
        );
        // To get all items of a table we use pattern *
        matcher.addURI(
                T_NoteProvider.PROFILES_CONTENT_AUTHORITY,
                "*",
                PROFILES_TABLE
        );
        // To get an item by id we use pattern */#
        matcher.addURI(
                T_NoteProvider.PROFILES_CONTENT_AUTHORITY,
                "*/#",
                PROFILES_ID
        );

        return matcher;
    }

    /**
     * Сборка карты содержимого. Используется для определения типа содержимого таблицы
     *
     * @return Карта содержимого
     */
    private static HashMap<String, String> buildTableContentTypeMap() {
        HashMap<String, String> m = new HashMap<String, String>();
        // Only "profiles" is registered, so getType rejects any other table name even though "*"
        // lets it through the matcher.
        m.put(
            "profiles",
            T_NoteProvider.PROFILES_CONTENT_TYPE_PREFIX + "profiles"
        );
        return m;
    }

    /**
     * Сборка карты содержимого. Используется для определения типа отдельных значений в таблице.
     *
     * @return Карта содержимого
     */
    private static HashMap<String, String> buildItemContentTypeMap() {
        HashMap<String, String> m = new HashMap<String, String>();
        // Uses the same key as the table map, with the single-row prefix.
        m.put(
            "profiles",
            T_NoteProvider.PROFILES_CONTENT_ITEM_TYPE_PREFIX + "profiles"
        );
        return m;
    }
}
