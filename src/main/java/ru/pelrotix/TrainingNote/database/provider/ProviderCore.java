package ru.pelrotix.TrainingNote.database.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Operations one core performs for a single authority. T_NoteProvider passes itself in, so the
 * core can reach the context and content resolver for opening databases and notifying listeners.
 * Each implementation decides which URIs it accepts and throws for the rest. It reports the result
 * through the return value, as a ContentProvider would.
 */
public interface ProviderCore {

    /**
     * Получение типа контента
     * @param provider Ссылка на родительский контент провайдер
     * @param uri Испрользуемый Uri
     * @return Тип MIME
     */
    public String getType(ContentProvider provider, Uri uri);

    /**
     * Запрос данных у БД
     * @param contentProvider Ссылка на родительский контент провайдер
     * @param uri Использумый Uri
     * @param projection Список извлекаемых столбцов
     * @param selection Выражение отбора для SQLite, если null - во внимание не принимается
     * @param selectionArgs Параметры выражения отбора для SQLite
     * @param sortOrder Порядок сортировки для SQLite
     * @return Cursor на извлекаемые данные
     */
    public Cursor query(ContentProvider contentProvider,
                        Uri uri,
                        String[] projection,
                        String selection,
                        String[] selectionArgs,
                        String sortOrder);


    /**
     * Вставка новых записей.
     * @param contentProvider Ссылка на объект контент провайдера.
     * @param uri Uri таблицы.
     * @param values Значения вставленной записи.
     * @return Uri новой записи.
     */
    public Uri insert(ContentProvider contentProvider, Uri uri, ContentValues values);


    /**
     * Удаление данных
     * @param contentProvider Ссылка на объект контент провайдера
     * @param uri Uri таблицы, с которой производится удаление
     * @param selection Выражение отбора для SQLite, если null - во внимание не принимается
     * @param selectionArgs Параметры выражения отбора для SQLite
     * @return Количество удаленных строк
     */
    public int delete(ContentProvider contentProvider,
                      Uri uri,
                      String selection,
                      String[] selectionArgs);


    /**
     * Обновление данных
     * @param contentProvider Ссылка на объект контент провайдера
     * @param uri Uri таблицы, в которой производится обновление
     * @param contentValues Обновленные данные
     * @param selection Выражение отбора для SQLite, если null - во внимание не принимается
     * @param selectionArgs Параметры выражения отбора для SQLite
     * @return Количество обновленных записей
     */
    public int update(ContentProvider contentProvider,
                      Uri uri,
                      ContentValues contentValues,
                      String selection,
                      String[] selectionArgs);

}
