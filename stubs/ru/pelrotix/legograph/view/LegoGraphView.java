// Stand-in for ru.pelrotix.legograph (the app maker's graph library, not served): only what the app calls.
package ru.pelrotix.legograph.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import ru.pelrotix.legograph.GraphPoint;
import ru.pelrotix.legograph.adapter.CursorGraphAdapter;

/**
 * Line graph of the adapter's points: a polyline with a dot at each point, dates along the
 * bottom, values up the side. The value axis spans the range given to fixMaxMinValue; the date
 * axis spans the first to the last date of the points. It reads no XML attributes.
 */
public class LegoGraphView extends View {
	private static final int LINE_COLOR = 0xff2e7d32;
	private static final int AXIS_COLOR = 0xff757575;
	private static final int LABEL_COLOR = 0xff424242;

	private CursorGraphAdapter mAdapter;
	private float mMaxValue = 1;
	private float mMinValue;

	private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mPath = new Path();
	private final float mPointRadius;
	private final float mGap;

	public LegoGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mPointRadius = 4 * density;
		mGap = 4 * density;
		mLinePaint.setColor(LINE_COLOR);
		mLinePaint.setStyle(Paint.Style.STROKE);
		mLinePaint.setStrokeWidth(2 * density);
		mPointPaint.setColor(LINE_COLOR);
		mAxisPaint.setColor(AXIS_COLOR);
		mAxisPaint.setStrokeWidth(density);
		mLabelPaint.setColor(LABEL_COLOR);
		mLabelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
	}

	/**
	 * Fixes the value axis to min..max.
	 */
	public void fixMaxMinValue(float max, float min) {
		mMaxValue = max;
		mMinValue = min;
		invalidate();
	}

	/**
	 * Shows the points of adapter; the adapter it replaces is closed.
	 */
	public void setAdapter(CursorGraphAdapter adapter) {
		if (mAdapter != null && mAdapter != adapter) {
			mAdapter.close();
		}
		mAdapter = adapter;
		invalidate();
	}

	public CursorGraphAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = mAdapter != null ? mAdapter.getCount() : 0;
		if (count == 0) {
			return;
		}
		long[] xs = new long[count];
		float[] ys = new float[count];
		GraphPoint point = null;
		long minX = Long.MAX_VALUE;
		long maxX = Long.MIN_VALUE;
		for (int i = 0; i < count; i++) {
			point = mAdapter.getPoint(i, point);
			xs[i] = point.getX();
			ys[i] = point.getY();
			minX = Math.min(minX, xs[i]);
			maxX = Math.max(maxX, xs[i]);
		}

		// A single value or date is drawn in the middle of its axis.
		float minY = mMinValue;
		float spanY = mMaxValue - mMinValue;
		if (spanY <= 0) {
			minY = mMinValue - 1;
			spanY = 2;
		}
		float spanX = maxX - minX;

		String topLabel = formatValue(mMaxValue);
		String bottomLabel = formatValue(mMinValue);
		float textHeight = mLabelPaint.getTextSize();
		float left = getPaddingLeft() + Math.max(mLabelPaint.measureText(topLabel), mLabelPaint.measureText(bottomLabel)) + mGap;
		float right = getWidth() - getPaddingRight() - mPointRadius;
		float top = getPaddingTop() + textHeight;
		float bottom = getHeight() - getPaddingBottom() - textHeight - 2 * mGap;
		if (right <= left || bottom <= top) {
			return;
		}

		canvas.drawLine(left, top, left, bottom, mAxisPaint);
		canvas.drawLine(left, bottom, right, bottom, mAxisPaint);
		float labelX = getPaddingLeft();
		canvas.drawText(topLabel, labelX, top + textHeight / 2, mLabelPaint);
		canvas.drawText(bottomLabel, labelX, bottom, mLabelPaint);
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getContext());
		float dateY = bottom + mGap + textHeight;
		mLabelPaint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(dateFormat.format(new Date(minX)), left, dateY, mLabelPaint);
		if (maxX != minX) {
			mLabelPaint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(dateFormat.format(new Date(maxX)), right, dateY, mLabelPaint);
			mLabelPaint.setTextAlign(Paint.Align.LEFT);
		}

		float[] px = new float[count];
		float[] py = new float[count];
		mPath.reset();
		for (int i = 0; i < count; i++) {
			px[i] = spanX > 0 ? left + (right - left) * (xs[i] - minX) / spanX : (left + right) / 2;
			py[i] = bottom - (bottom - top) * (ys[i] - minY) / spanY;
			if (i == 0) {
				mPath.moveTo(px[i], py[i]);
			} else {
				mPath.lineTo(px[i], py[i]);
			}
		}
		canvas.drawPath(mPath, mLinePaint);
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(px[i], py[i], mPointRadius, mPointPaint);
		}
	}

	private static String formatValue(float value) {
		return value == (long) value ? Long.toString((long) value) : String.format(Locale.getDefault(), "%.1f", value);
	}
}
