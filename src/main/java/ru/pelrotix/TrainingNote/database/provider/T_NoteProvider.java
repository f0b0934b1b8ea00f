package ru.pelrotix.TrainingNote.database.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.HashMap;

/**
 * Данный класс представляет собой базовый контент провайдер для приложения Training Note.
 * Обращение к классам происходит через интерфейс ProviderCore и вся логика работы с таблицами
 * содержится в этом интерфейсе.
 */
public class T_NoteProvider extends ContentProvider {

	/** Content provider authority для общих данных */
	public static final String COMMON_CONTENT_AUTHORITY = "ru.sampleauthor.TrainingNote.provider.common";
	/** Content type, используемый при запросах к таблице Multyple items */
	public static final String EX_CONTENT_TYPE_PREFIX = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.sampleauthor.T_Note.provider.common.";
	/** Content type, используемый при запросе к единичному item'у */
	public static final String EX_CONTENT_ITEM_TYPE_PREFIX = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.sampleauthor.T_Note.provider.common.";
	/** Базовый Uri */
	public static final Uri EX_BASE_CONTENT_URI = Uri.parse("content://" + COMMON_CONTENT_AUTHORITY);
	/** Сегмент на связанные данные */
	public static final String PATH_RELATED = "related";

	/** Content provider authority для профилей */
	public static final String PROFILES_CONTENT_AUTHORITY = "ru.sampleauthor.TrainingNote.provider.profiles";
	/** Content type, используемый при запросах к таблице Multyple items */
	public static final String PROFILES_CONTENT_TYPE_PREFIX = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.sampleauthor.T_Note.provider.profiles.";
	/** Content type, используемый при запросе к единичному item'у */
	public static final String PROFILES_CONTENT_ITEM_TYPE_PREFIX = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.sampleauthor.T_Note.provider.profiles.";
	/** Базовый Uri */
	public static final Uri PROFILES_BASE_CONTENT_URI = Uri.parse("content://" + PROFILES_CONTENT_AUTHORITY);

	/** Ядра для работы с таблицами */
	private HashMap<String, ProviderCore> mCoresMap;

	//-----------------------------------------------------------------------
	// Life cycle methods
	//-----------------------------------------------------------------------

	/** Конструктор класса */
	public T_NoteProvider() {
		// Собираем ядра
		mCoresMap = createCoresMap();
	}

	/**
	 * No work here. Cores open their databases lazily, so a failure to open shows up on the first
	 * call rather than at startup.
	 */
	@Override
	public boolean onCreate() {
		// Databases are opened lazily by the cores on first access
		return true;
	}


	//-----------------------------------------------------------------------
	// Public Methods
	//-----------------------------------------------------------------------

	@Override
	public String getType(Uri uri) {
		// The URI authority selects the core. Only the two authorities registered in
		// createCoresMap have one. Any other authority gives a null lookup.
		return mCoresMap.get(uri.getAuthority()).getType(this, uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
	                    String sortOrder) {
		return mCoresMap.get(uri.getAuthority()).query(
			this, uri, projection, selection, selectionArgs, sortOrder
		);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return mCoresMap.get(uri.getAuthority()).insert(this, uri, values);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mCoresMap.get(uri.getAuthority()).delete(this, uri, selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mCoresMap.get(uri.getAuthority()).update(this, uri, values, selection, selectionArgs);
	}


	//-----------------------------------------------------------------------
	// Private Methods
	//-----------------------------------------------------------------------

	/**
	 * Создание карты ядер для работы с базой данных
	 * @return Карта ядер по authority
	 */
	private HashMap<String, ProviderCore> createCoresMap() {
		// Подготавливаем map для ядер
		HashMap<String, ProviderCore> coresMap = new HashMap<String, ProviderCore>(1);
		// Создаем ядро для работы с базой данных
		coresMap.put(COMMON_CONTENT_AUTHORITY, new CommonBaseProviderCore());
		// Each core serves exactly one authority, keyed by its authority string.
		coresMap.put(PROFILES_CONTENT_AUTHORITY, new ProfilesBaseProviderCore());
		return coresMap;
	}

	//-----------------------------------------------------------------------
	// Full Sorting
	//-----------------------------------------------------------------------

	/**
	 * Перенумеровывает столбец сортировки и перемещает запись ssid
	 * с позиции oldPosition на позицию newPosition, сдвигая остальные записи.
	 */
	public static void sort(SQLiteDatabase db, String tableName, String column_name,
	                        String ssid, String oldPosition, String newPosition, String selection) {
		// First pass renumbers the sort column as 0..n-1 in its current order, so gaps and
		// duplicates are gone before the move. Example: values 3, 7, 9 become 0, 1, 2.
		final Cursor cursor = db.query(
				tableName, new String[] {"_id"}, selection, null, null, null,
				column_name);
		if (cursor.moveToFirst()) {
			do {
				db.execSQL("UPDATE " + tableName + " SET "
						+ column_name + " = " + cursor.getPosition()
						+ " WHERE " + "_id"
						+ " = " + cursor.getLong(0), new String[0]);
			} while (cursor.moveToNext());
		}
		cursor.close();
		// The moved row is placed first. Both shift statements below exclude it by _id.
		db.execSQL("UPDATE " + tableName + " SET " + column_name + " = ?"
				+ " WHERE " + "_id" + " = ?", new String[] {newPosition, ssid});
		// Limits the shift to the same subset of rows that was renumbered. With a null selection
		// this is the whole table.
		String selectionTail = selection != null ? " AND (" + selection + ")" : "";
		// Moving up, old 4 to new 1: rows at 1..3 become 2..4. Moving down, old 1 to new 4: rows
		// at 2..4 become 1..3. Equal positions shift nothing. Both positions must parse as int.
		if (Integer.parseInt(oldPosition) > Integer.parseInt(newPosition)) {
			db.execSQL("UPDATE " + tableName + " SET "
					+ column_name + " = " + column_name + " + 1"
					+ " WHERE " + "_id" + " <> ? AND "
					+ column_name + " < ? AND "
					+ column_name + " >= ?" + selectionTail,
					new String[] {ssid, oldPosition, newPosition});
		} else {
			db.execSQL("UPDATE " + tableName + " SET "
					+ column_name + " = " + column_name + " - 1"
					+ " WHERE " + "_id" + " <> ? AND "
					+ column_name + " > ? AND "
					+ column_name + " <= ?" + selectionTail,
					new String[] {ssid, oldPosition, newPosition});
		}
	}
}
