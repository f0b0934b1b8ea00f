/*
 * Feeds the image controller from a CursorLoader when used as LoaderCallbacks. onCreateLoader
 * hands back the loader given to the constructor. Each delivered cursor is stored and refresh()
 * rebuilds the content with one image view per row. Each row's id and file name are read from the
 * configured column names. onLoaderReset empties the content and closes the stored cursor.
 */
package ru.pelrotix.TrainingNote.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;

/**
 * Base class for showing images on view
 * How to use - override {@link #newImageHolder(Cursor)}
 *
 */
public abstract class CursorImagesViewController extends BaseImagesViewController<Cursor> implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Columns with image name and image id.
     */
    private String mFileNameColumn, mIdColumn;
    /**
     * Source with images.
     */
    private Cursor mCursor;
    /**
     * Loader that return cursor.
     */
    private CursorLoader mLoader;

    /**
     * Only the loader is checked; the column names are used as given, and a name missing from the
     * cursor makes getColumnIndex return -1.
     */
    public CursorImagesViewController(Context context, View rootView, int itemResourceId, CursorLoader loader, String fileNameColumn, String idColumn) {
        super(context, rootView, itemResourceId);
        if (loader == null) {
            throw new NullPointerException("Loader should be not null.");
        }
        mLoader = loader;
        mFileNameColumn = fileNameColumn;
        mIdColumn = idColumn;
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The same loader instance is returned whatever id or arguments are passed.
        return mLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The cursor is kept so later refresh() calls can rebuild the views without reloading.
        mCursor = cursor;
        refresh();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The views are cleared before the cursor they were built from is closed.
        clearView();
        if (mCursor != null) {
            mCursor.close();
        }
    }


    @Override
    public void refresh() {
        clearView();
        if (mCursor != null) {
            // An empty cursor makes moveToFirst return false, so the content stays empty.
            if (mCursor.moveToFirst()) {
                do {
                    View imageView = getImageView(mCursor);
                    mViewGroup.addView(imageView);
                } while (mCursor.moveToNext());
            }
        }
    }

    @Override
    protected BaseImagesViewController<Cursor>.ImageHolder newImageHolder(Cursor cursor) {
        // Indices are looked up again for every row, so each call works on any cursor with these
        // column names.
        int fileNameColumn = cursor.getColumnIndex(mFileNameColumn);
        int idColumn = cursor.getColumnIndex(mIdColumn);
        long id = cursor.getLong(idColumn);
        String name = cursor.getString(fileNameColumn);
        return new ImageHolder(id, name);
    }
}
