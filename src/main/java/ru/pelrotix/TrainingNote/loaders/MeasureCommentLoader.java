/*
 * Shows a measure's note in a TextView, taken from the first row of a loaded cursor, and falls
 * back to the measure_comment_none string when there is no row or the note is null or empty.
 * onCreateLoader hands the LoaderManager the CursorLoader given at construction. onLoadFinished
 * keeps the latest cursor, and onLoaderReset resets the text and closes that cursor.
 */
package ru.pelrotix.TrainingNote.loaders;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.widget.TextView;

import ru.pelrotix.TrainingNote.R;

@SuppressWarnings("UnusedDeclaration")
public class MeasureCommentLoader implements LoaderManager.LoaderCallbacks<Cursor> {

    /** Курсор загрузчик */
    private CursorLoader mLoader;
    /** Поле для вывода примечания */
    private TextView mCommentText;
    /** Последний полученный курсор */
    private Cursor mCursor;


    /**
     * Основной конструктор
     */
    public MeasureCommentLoader(CursorLoader loader, TextView commentText) {
        // Only the loader is checked; a null commentText fails later, at the first setText.
        if (loader == null) {
            throw new NullPointerException("Loader must be not null.");
        }
        mLoader = loader;
        mCommentText = commentText;
    }



    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return mLoader;
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Kept so onLoaderReset can close the most recently delivered cursor.
        mCursor = cursor;

        // moveToFirst returns false on an empty cursor, so zero rows also show the placeholder.
        if (cursor != null && cursor.moveToFirst()) {
            // Получаем индекс поля примечания
            int noteIx = cursor.getColumnIndex("measure_note");
            // Извлекаем значение поля примечания
            String note = cursor.getString(noteIx);

            // Вставляем в поле примечания - примечание, либо указываем, что примечания нет
            if(note != null && !"".equals(note)) {
                mCommentText.setText(note);
            } else {
                mCommentText.setText(R.string.measure_comment_none);
            }
        } else {
            mCommentText.setText(R.string.measure_comment_none);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mCommentText.setText(R.string.measure_comment_none);
        if (mCursor != null) {
            mCursor.close();
        }
    }
}
