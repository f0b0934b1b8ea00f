package ru.pelrotix.TrainingNote.loaders;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ListAdapter;

/**
 * Feeds one CursorLoader into either a flat list or a tree list. The constructor used fixes the
 * mode: the other adapter field stays null.
 */
@SuppressWarnings("UnusedDeclaration")
public class ListFragmentLoader implements LoaderManager.LoaderCallbacks<Cursor> {

	/** Курсор нагрузчик */
	private CursorLoader mLoader;
	/** Адаптер для курсора */
	private CursorAdapter mCursorAdapter;
	/** Обертка для списка, в который производится запихивание List */
	private List mList;
	/** Адаптер для курсора */
	private CursorTreeAdapter mCursorTreeAdapter;
	/** Обертка для списка, в который производится запихивание TreeList */
	private TreeList mTreeList;


	/**
	 * Конструктор для List
	 * @param loader Курсор загрузчик
	 * @param list Список
	 * @param adapter Адаптер для списка
	 */
	public ListFragmentLoader(CursorLoader loader, List list, CursorAdapter adapter) {
		// The loader is checked first, then the adapter and the list.
		this(loader);

		if(adapter == null)
			throw new NullPointerException("Adapter shoul be not null.");

		if(list == null)
			throw new NullPointerException("List shoul be not null.");

		// Запоминаем ссылки
		mCursorAdapter = adapter;
		mList = list;
	}

	/**
	 * Конструктор для TreeList
	 * @param loader Курсор загрузчик
	 * @param list Дерево
	 * @param adapter Адаптер для дерева
	 */
	public ListFragmentLoader(CursorLoader loader, TreeList list, CursorTreeAdapter adapter) {
		this(loader);

		if(adapter == null)
			throw new NullPointerException("Adapter shoul be not null.");

		if(list == null)
			throw new NullPointerException("List shoul be not null.");

		// Запоминаем ссылки
		mCursorTreeAdapter = adapter;
		mTreeList = list;
	}

	/**
	 * Общий конструктор
	 * @param loader Курсор загрузчик
	 */
	private ListFragmentLoader(CursorLoader loader) {
		if (loader == null)
			throw new NullPointerException("Loader shoul be not null.");

		// Запоминаем ссылки
		mLoader = loader;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Always returns the loader given at construction. The id and args are ignored.
		return mLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// A null cursor detaches the adapter from its data and closes the cursor it held.
		swapCursor(null);
	}

	/** Замена курсора адаптеру */
	private synchronized void swapCursor(Cursor cursor) {
		Cursor oldCursor;
		// Замена курсора в адаптере
		if (mCursorAdapter != null) {
			// swapCursor hands back the previous cursor without closing it. It is closed below
			// unless it is the same object.
			oldCursor = mCursorAdapter.swapCursor(cursor);
		} else {
			// The old cursor is read before changeCursor replaces it.
			oldCursor = mCursorTreeAdapter.getCursor();
			mCursorTreeAdapter.changeCursor(cursor);
		}

		// Закрываем старый курсор
		if(oldCursor != null && oldCursor != cursor)
			oldCursor.close();

		// Вставка адаптера в список
		if(mTreeList != null) {
			// Если в список не вставлен адаптер - вставляем его
			if (mTreeList.getListAdapter() != mCursorTreeAdapter) {
				// The adapter is attached on the first delivery, so the list has no adapter until
				// data arrives. It is set only when different, to avoid resetting the list on
				// every load.
				mTreeList.setListAdapter(mCursorTreeAdapter);
			}
		} else {
			// Если в список не вставлен адаптер - вставляем его
			if (mList.getListAdapter() != mCursorAdapter) {
				mList.setListAdapter(mCursorAdapter);
			}
		}
	}


	/**
	 * Интерфейс для обертки List
	 */
	public static interface List {
		public void setListAdapter(ListAdapter adapter);
		public ListAdapter getListAdapter();
	}


	/**
	 * Интерфейс для обертки TreeList
	 */
	public static interface TreeList {
		public void setListAdapter(ExpandableListAdapter adapter);
		public ExpandableListAdapter getListAdapter();
	}
}
