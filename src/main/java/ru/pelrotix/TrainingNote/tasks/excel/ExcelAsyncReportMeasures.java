/*
 * Exports a user's measurement history for a date range to an Excel sheet, with dates on one axis
 * and the chosen measures on the other. The constructor converts the range to measure-date values
 * and builds one selection for the chosen measure ids. fillSheetBody walks the history dates,
 * newest first, queries each date's values and places them through col and row, which swap axes
 * when isVertical is set. Measure names are written only from the first date's query, so every
 * later date must return the same measures in the same order.
 */
package ru.pelrotix.TrainingNote.tasks.excel;

import android.content.Context;
import android.database.Cursor;

import java.util.Date;
import java.util.HashSet;

import jxl.format.Border;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.WritableCell;
import jxl.write.WritableSheet;
import jxl.write.WriteException;

import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.DB_UserTables;

public class ExcelAsyncReportMeasures extends ExcelAsyncReportBase {
	/**
	 * Used for the corner column, for every date column in horizontal mode and for every measure
	 * column in vertical mode.
	 */
	private static final int COLUMN_WIDTH = 15;
	
	protected final HashSet<Long> mMeasures;
	protected final long mDateFrom;
	protected final long mDateTo;
	private String mMeasuresSelection;
	
	public ExcelAsyncReportMeasures(
			Context context,
			String user,
			HashSet<Long> measures,
			long dateFrom,
			long dateTo,
			boolean isVertical) {
		super(context, user, isVertical);
		mMeasures = measures;
		// Both bounds are converted with dateToMeasureDate so getHistoryCursor can compare them
		// directly with stored measure_date values; measureDateToDate converts rows back for
		// display.
		mDateFrom = DB_UserTables.MeasureHistoryTable.dateToMeasureDate(dateFrom);
		mDateTo = DB_UserTables.MeasureHistoryTable.dateToMeasureDate(dateTo);
		
		// One equality per id, joined by OR. For example, ids 3 and 7 give
		// "dict.measurements._id=3 OR dict.measurements._id=7". The term order follows HashSet
		// iteration.
		StringBuilder builder = new StringBuilder();
		for(Long id : mMeasures) {
			if(builder.length() > 0) {
				builder.append(" OR ");
			}
			
			builder.
				append("dict.measurements").	append(".").
				append("_id").	append("=").
				append(id.toString());
		}
		mMeasuresSelection = builder.toString();
	}

	@Override
	protected int fillSheetHeader(WritableSheet sheet, int row, int sheetIndex) throws WriteException {
		sheet.addCell(new Label(0, row, mContext.getResources().getString(R.string.repo_measure_title), mHeaderFormat));
		// Leaves one empty row between the title and the table.
		return row + 2;
	}

	@Override
	protected int fillSheetBody(WritableSheet sheet, int dr, int sheetIndex) throws WriteException {
		// The corner cell is at column 0, row dr in both layouts; its text names the row axis
		// first, then the column axis.
		sheet.addCell(borderCell(new Label(
				col(0, 0), 
				row(0, 0, dr), 
				isVertical ? 
					mContext.getResources().getString(R.string.repo_date_title) + "/" +
					mContext.getResources().getString(R.string.repo_measure_measure_title) :
					mContext.getResources().getString(R.string.repo_measure_measure_title) + "/" +
					mContext.getResources().getString(R.string.repo_date_title)), Border.ALL));
		sheet.setColumnView(col(0, 0), COLUMN_WIDTH);
		
		// r is the date index. Index 0 is the header line that holds the corner and the measure
		// names, so dates start at 1.
		int r = 1;
		Cursor c = getHistoryCursor();
		if(c != null) {
			boolean isHeaderCreated = false;
			int dateColIndex = c.getColumnIndex("measure_date");
			
			if(c.moveToFirst()) {
				do {
					long rawDate = c.getLong(dateColIndex);
					Date date = new Date(DB_UserTables.MeasureHistoryTable.measureDateToDate(rawDate));
					WritableCell dateCell = borderCell(
							new DateTime(col(0, r), row(0, r, dr), date, mDateCellFormat), Border.ALL);
					sheet.addCell(dateCell);
					
					if(!isVertical) {
						sheet.setColumnView(dateCell.getColumn(), COLUMN_WIDTH);
					}
					
					Cursor mc = getMeasuresCursor(rawDate);
					if(mc != null) {
						// dc is the measure index. It starts at 1 because index 0 is the date
						// column or date row.
						int dc = 1;
						int nameIndex = mc.getColumnIndex("measure_name");
						int dimNameIndex = mc.getColumnIndex("dim_short_name");
						int valueIndex = mc.getColumnIndex("measure_value");
						
						if(mc.moveToFirst()) {
							do {
								// Measure names are written only while the first date is filled.
								// Every date returns each chosen measure, with a value or not, in
								// measure_sort order, so its values land under the same names.
								if(!isHeaderCreated) {
									sheet.addCell(borderCell(new Label(
											col(dc, r - 1), 
											row(dc, r - 1, dr), 
											mc.getString(nameIndex) + "(" + 
											mc.getString(dimNameIndex) + ")"), 
											Border.ALL));
									
									if(isVertical) {
										sheet.setColumnView(col(dc, r), COLUMN_WIDTH);
									}
								}
								
								double value = roundValue(mc.getDouble(valueIndex));
								WritableCell cell = new jxl.write.Number(
										col(dc, r), 
										row(dc, r, dr), 
										value, 
										mNumberCellFormat);
								
								// The last measure and the last date get the outer border on their
								// side, which closes the table's right and bottom edges. Which
								// side each gets swaps with the orientation.
								if(mc.isLast()) {
									if(isVertical) {
										borderCell(cell, Border.RIGHT);
									} else {
										borderCell(cell, Border.BOTTOM);
									}
								}
								
								if(c.isLast()) {
									if(isVertical) {
										borderCell(cell, Border.BOTTOM);
									} else {
										borderCell(cell, Border.RIGHT);
									}
								}
								
								sheet.addCell(cell);
								
								dc++;
							} while(mc.moveToNext());
						}
						
						mc.close();
					}
					
					// This is set after the first date even if that date's measure cursor was
					// null, so names are attempted only once.
					isHeaderCreated = true;
					r++;
				} while(c.moveToNext());
			}
			
			c.close();
		}
		
		// r ends as one plus the number of dates; horizontal rows hold one measure each instead.
		return dr + (isVertical ? r : mMeasures.size() + 1);
	}

	@Override
	protected String getRepoFileNamePrefix() {
		return "meas_";
	}
	
	protected Cursor getHistoryCursor() {
		// Uses an inclusive range on the converted measure_date values, sorted descending, so the
		// newest date is the first data line.
		return mContext.getContentResolver().query(
				DB_UserTables.MeasureHistoryTable.getUri(mUser, 0L),
				new String[] {"measure_date"},
				"measure_date" + ">=" + mDateFrom + " AND " +
				"measure_date" + "<=" + mDateTo,
				null, 
				"measure_date" + " DESC");
	}
	
	protected Cursor getMeasuresCursor(long date) {
		// The URI is built per date and filtered by the constructor's OR selection. Ordering by
		// measure_sort keeps each value under the name written from the first date.
		return mContext.getContentResolver().query(
				DB_UserTables.UserMeasurementsTable.getUri(mUser, date),
				new String[] {
					"dict.measurements.measure_name",
					"dict.dimensions.dim_short_name",
					"measure_log.measure_value"},
				mMeasuresSelection,
				null,
				"dict.measurements.measure_sort");
	}
	
	/**
	 * Gives the sheet column for a (measure, date) pair: vertical mode puts measures in columns,
	 * horizontal mode puts dates in columns.
	 */
	private int col(int measureIndex, int dateIndex) {
		return isVertical ? measureIndex : dateIndex;
	}
	
	/**
	 * Gives the sheet row, shifted by offset: rows are dates in vertical mode and measures in
	 * horizontal mode.
	 */
	private int row(int measureIndex, int dateIndex, int offset) {
		return isVertical ? dateIndex + offset : measureIndex + offset;
	}
}
