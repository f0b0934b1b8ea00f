// Stand-in for ru.pelrotix.legograph (the app maker's graph library, not served): only what the app calls.
package ru.pelrotix.legograph;

/**
 * One point of a graph: x is a date in epoch ms, y the value at that date.
 */
public class GraphPoint {
	private int mId;
	private long mX;
	private float mY;

	public void setId(int id) {
		mId = id;
	}

	public long getX() {
		return mX;
	}

	public void setX(long x) {
		mX = x;
	}

	public float getY() {
		return mY;
	}

	public void setY(float y) {
		mY = y;
	}
}
