package ru.pelrotix.TrainingNote.loaders;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import java.util.Arrays;

/**
 * Delivers several cursors at once. A single shared observer forces a reload when any delivered
 * cursor reports a change.
 */
@SuppressWarnings("UnusedDeclaration")
public abstract class CursorArrayLoader extends AsyncTaskLoader<CursorArrayLoader.CursorsArray> {

    /** Сформированные курсоры */
    private CursorsArray mCursorsArray;
    /** Обзервер изменения таблицы */
    private final ForceLoadContentObserver mObserver;

    /**
     * Конструктор
     * @param context Контекст приложения
     */
    public CursorArrayLoader(Context context) {
        super(context);
        mObserver = new ForceLoadContentObserver();
    }


    /** При старте нагрузчика... */
    @Override
    protected void onStartLoading() {
        // If we currently have a result available, deliver it, else force new load
        if(mCursorsArray != null) {
            deliverResult(mCursorsArray);
        }

        // Start the Loader if: The data has changed OR we have no data to deliver
        if(takeContentChanged() || mCursorsArray == null) {
            // Reloads after a change seen while stopped, or when nothing has been loaded yet.
            forceLoad();
        }
    }

    /**
     * Доставка результатов подписчикам
     * @param cursors Результаты запроса
     */
    @Override
    public void deliverResult(CursorsArray cursors) {
        // If the Loader was reset, close the Cursor and return
        if(isReset()) {
            // After reset, the cursors held from the last delivery are closed. The incoming array
            // is closed too, neither stored nor delivered.
            if (mCursorsArray != null) {
                if (mCursorsArray.cursors != null) {
                    for (Cursor cursor : mCursorsArray.cursors) {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
            if (cursors != null) {
                close(cursors.cursors);
            }
            return;
        }

        // Save the old Cursors and assign the new Cursor reference
        CursorsArray oldCursors = mCursorsArray;
        mCursorsArray = cursors;

        // If successful...
        if(mCursorsArray != null) {
            // New and previous cursors are paired by index.
            for (int i = 0; i < mCursorsArray.cursors.length; i++) {

                Cursor cursor = null;
                Cursor oldCursor = null;

                if (mCursorsArray != null) {
                    cursor = mCursorsArray.cursors[i];
                }

                if (oldCursors != null) {
                    oldCursor = oldCursors.cursors[i];
                }

                // Fill the Cursor window
                if (cursor != null) {
                    // getCount runs the query, so the window is filled before the client sees the
                    // cursor.
                    cursor.getCount();

                    // Register the observers
                    if (cursor != oldCursor) {
                        // Only a newly delivered cursor is registered. The same cursor delivered
                        // again keeps its existing registration.
                        cursor.registerContentObserver(mObserver);

                        if (oldCursor != null) {
                            // unregister content observer
                            oldCursor.unregisterContentObserver(mObserver);
                            // close old cursor
                            oldCursor.close();
                        }
                    }
                }
            }
        }

        // If the Loader is started then it deliver the results to it's client
        if(isStarted()) {
            // While stopped, the result is kept in mCursorsArray and handed out on the next start.
            super.deliverResult(cursors);
        }

        // Invalidate the old Cursors unless the same array was delivered again; a cursor the new
        // array still holds stays open
        if(oldCursors != null && (cursors == null || oldCursors.cursors != cursors.cursors)) {
            for (Cursor cursor : oldCursors.cursors) {
                if (cursor != null) {
                    if (!cursor.isClosed() && (cursors == null || !Arrays.asList(cursors.cursors).contains(cursor))) {
                        cursor.close();
                    }
                }
            }
        }
    }

    /** При сбросе нагрузчика закрываем курсоры последней доставки */
    @Override
    protected void onReset() {
        super.onReset();
        if (mCursorsArray != null) {
            close(mCursorsArray.cursors);
            mCursorsArray = null;
        }
    }

    /**
     * Закрывает курсоры массива
     * @param cursors Массив курсоров, в нём могут быть null
     */
    public static void close(Cursor[] cursors) {
        for (Cursor cursor : cursors) {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Массив, состоящий из курсора и времени получения данных
     */
    public static class CursorsArray {
        /**
         * dates[i] holds the time the data in cursors[i] was obtained.
         */
        public final Cursor[] cursors;
        public final long[] dates;

        /**
         * Конструктор
         * @param cursors Массив курсоров
         * @param dates Массив дат получения данных
         */
        public CursorsArray(Cursor[] cursors, long[] dates) {
            this.cursors = cursors;
            this.dates = dates;
        }
    }

}
