// Stand-in for ru.pelrotix.legograph (the app maker's graph library, not served): only what the app calls.
package ru.pelrotix.legograph.adapter;

import android.database.Cursor;

import ru.pelrotix.legograph.GraphPoint;

/**
 * Gives a graph one point per cursor row. The adapter keeps reading the cursor, so the cursor must
 * stay open while the adapter is in use.
 */
public class CursorGraphAdapter {
	protected Cursor mCursor;
	protected int mDateColumnIndex;
	protected int mValueColumnIndex;

	public CursorGraphAdapter(Cursor cursor, String dateColumnName, String valueColumnName) {
		mCursor = cursor;
		mDateColumnIndex = cursor.getColumnIndexOrThrow(dateColumnName);
		mValueColumnIndex = cursor.getColumnIndexOrThrow(valueColumnName);
	}

	public int getCount() {
		return mCursor.isClosed() ? 0 : mCursor.getCount();
	}

	/**
	 * @return the point of row position, in convertPoint when that is not null
	 */
	public GraphPoint getPoint(int position, GraphPoint convertPoint) {
		mCursor.moveToPosition(position);
		return getCurrentPoint(convertPoint);
	}

	/**
	 * The point of the cursor's current row: x is the date column in ms, y the value column.
	 */
	public GraphPoint getCurrentPoint(GraphPoint convertPoint) {
		if (convertPoint == null) {
			convertPoint = new GraphPoint();
		}
		convertPoint.setId(mCursor.getPosition());
		convertPoint.setX(mCursor.getLong(mDateColumnIndex));
		convertPoint.setY(mCursor.getFloat(mValueColumnIndex));
		return convertPoint;
	}

	/**
	 * Closes the cursor; called by the view when this adapter is replaced.
	 */
	public void close() {
		mCursor.close();
	}
}
