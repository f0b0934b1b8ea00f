/*
 * Builds one exercise's history between mDateFrom and mDateTo as an Excel sheet by filling the
 * hooks the base task calls in order: fillSheetHeader writes a title row, then fillSheetBody
 * writes the table. The body is laid out in logical columns and rows. Titles go in logical row 0,
 * then each training exercise gets one block with its date, program, dimension names and one
 * column per execution. col and row map each logical position to a sheet cell, so the same code
 * fills a vertical table or its transposed horizontal form.
 */
package ru.pelrotix.TrainingNote.tasks.excel;

import android.content.Context;
import android.database.Cursor;

import java.util.Date;

import jxl.format.Alignment;
import jxl.format.Border;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.WritableCell;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WriteException;

import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.DB_UserTables;
import ru.pelrotix.TrainingNote.utils.DataBaseUtils;

public class ExcelAsyncReportExercise extends ExcelAsyncReportBase {
	private static final int VERTICAL_COL_WIDTH = 10;
	private static final int VERTICAL_COL_WIDTH_DATE = 12;
	private static final int VERTICAL_COL_WIDTH_PROGRAM = 20;
	private static final int VERTICAL_COL_WIDTH_DIM = 12;
	private static final int HORIZONTAL_COL_WIDTH = 13;

	/**
	 * Bounds of an inclusive training_date filter, in the units of training_date, which addDate
	 * reads as epoch milliseconds.
	 */
	protected final long mExerciseId;
	protected final long mDateFrom;
	protected final long mDateTo;

	// ---------------------------------------------------------------------
	// CONSTRUCTOR
	// ---------------------------------------------------------------------

	public ExcelAsyncReportExercise(
			Context context,
			String user,
			long exerciseId,
			long dateFrom,
			long dateTo,
			boolean isVertical
	) {
		super(context, user, isVertical);

		this.mExerciseId = exerciseId;
		this.mDateFrom = dateFrom;
		this.mDateTo = dateTo;
	}

	// ---------------------------------------------------------------------
	// ABSTRACT REALIZATION
	// ---------------------------------------------------------------------

	/**
	 * Returns start index of sheet body
	 */
	@Override
	protected int fillSheetHeader(
			WritableSheet sheet,
			int startIndex,
			int sheetIndex
	) throws WriteException {
		// Name
		WritableCell cell = new Label(
				0,
				startIndex,
				mContext.getResources().getString(R.string.repo_exercise_title)
		);
		// A new format built from the label's own, so the alignment change applies to this cell
		// only.
		WritableCellFormat format = new WritableCellFormat(cell.getCellFormat());
		format.setAlignment(Alignment.RIGHT);
		cell.setCellFormat(format);
		sheet.addCell(cell);

		cell = new Label(
				1,
				startIndex,
				DataBaseUtils.getExerciseName(mContext, mExerciseId)
		);
		format = new WritableCellFormat(cell.getCellFormat());
		format.setAlignment(Alignment.LEFT);
		cell.setCellFormat(format);
		sheet.addCell(cell);

		// The title always sits in columns 0 and 1 of row startIndex in either layout; the body
		// starts two rows lower, leaving one empty row.
		return startIndex + 2;
	}

	@Override
	protected int fillSheetBody(
			WritableSheet sheet,
			int startIndex,
			int sheetIndex
	) throws WriteException {
		// Width
		if (isVertical) {
			sheet.setColumnView(0, VERTICAL_COL_WIDTH_DATE);
			sheet.setColumnView(1, VERTICAL_COL_WIDTH_PROGRAM);
			sheet.setColumnView(2, VERTICAL_COL_WIDTH_DIM);
		} else {
			// In the horizontal layout only the title column is sized here; the columns holding
			// training rows are sized as values are written.
			sheet.setColumnView(0, HORIZONTAL_COL_WIDTH);
		}

		// Date title
		WritableCell cell = addLabel(sheet, startIndex, sheetIndex, 0, 0, R.string.repo_date_title);
		// Logical row 0 holds the titles: date, program and dimension in logical columns 0 to 2,
		// with execution numbers following from column 3.
		borderCell(cell, Border.ALL);
		allignAllCenter(cell);
		// Name
		cell = addLabel(sheet, startIndex, sheetIndex, 1, 0, R.string.epo_exercise_program_title);
		borderCell(cell, Border.ALL);
		allignAllCenter(cell);
		// Dim value title
		cell = addLabel(sheet, startIndex, sheetIndex, 2, 0, R.string.epo_exercise_dim_title);
		borderCell(cell, Border.ALL);
		allignAllCenter(cell);

		// Execution table
		int maxExecutions = 0;
		Cursor c = getExerciseHistoryCursor();
		if (c != null) {
			int idColIndex = c.getColumnIndex("training_exercise_id");
			int trainingIdColIndex = c.getColumnIndex("training_exercise_training_id");
			int nameColIndex = c.getColumnIndex("program_name");
			int dateColIndex = c.getColumnIndex("training_date");

			if (c.moveToFirst()) {
				// Dimension names and the second-dimension choice come from the first row and
				// apply to every row; any dim_2_id other than 1 counts as a second dimension.
				String dim1_name = c.getString(c.getColumnIndex("dim_1_name"));
				String dim2_name = c.getString(c.getColumnIndex("dim_2_name"));
				boolean isHasSecondDim = c.getLong(c.getColumnIndex("dim_2_id")) != 1;
				int dimRowStep = (isHasSecondDim ? 2 : 1);
				do {
					// Each training exercise takes dimRowStep logical rows after the title row;
					// with two dimensions, cursor positions 0 and 1 start at rows 1 and 3.
					int row = c.getPosition() * dimRowStep + 1;
					// Merge cells
					if (isHasSecondDim) {
						// With two dimensions the date and program cells span both value rows of
						// the block.
						sheet.mergeCells(
								col(0, row),
								row(0, row, startIndex),
								col(0, row + 1),
								row(0, row + 1, startIndex)
						);
						sheet.mergeCells(
								col(1, row),
								row(1, row, startIndex),
								col(1, row + 1),
								row(1, row + 1, startIndex)
						);
					}
					// Date column
					cell = addDate(sheet, startIndex, sheetIndex, 0, row, c.getLong(dateColIndex));
					borderCell(cell, Border.ALL);
					allignAllCenter(cell);

					cell = addLabel(sheet, startIndex, sheetIndex, 1, row, c.getString(nameColIndex));
					borderCell(cell, Border.ALL);
					allignAllCenter(cell);

					cell = addLabel(sheet, startIndex, sheetIndex, 2, row, dim1_name);
					borderCell(cell, Border.ALL);
					allignAllCenter(cell);

					if (isHasSecondDim) {
						cell = addLabel(sheet, startIndex, sheetIndex, 2, row + 1, dim2_name);
						borderCell(cell, Border.ALL);
						allignAllCenter(cell);
					}

					// Iterations
					Cursor c2 = getExecutionsCursor(c.getLong(trainingIdColIndex), c.getLong(idColIndex));
					if (c2 != null) {
						int value1ColIndex = c2.getColumnIndex("value_1");
						int value2ColIndex = c2.getColumnIndex("value_2");
						if (c2.moveToFirst()) {
							do {
								// Execution numbers are 1-based and sit after the three fixed
								// columns, so execution 1 goes in logical column 3.
								int position = c2.getPosition() + 1;
								int col = position + 2;
								// An execution-number header is added only when a row is longer
								// than any before it: after a row of 3, a row of 5 adds headers 4
								// and 5.
								if (position > maxExecutions) {
									// Set width
									if (isVertical) {
										// Sizes each newly reached column; with maxExecutions 3
										// and position 4 it sets column 6.
										for (int i = maxExecutions; i < position; i++) {
											sheet.setColumnView(i + 3, VERTICAL_COL_WIDTH);
										}
									}
									maxExecutions = position;
									cell = addLabel(sheet, startIndex, sheetIndex, col, 0, Integer.toString(position));
									borderCell(cell, Border.ALL);
									allignAllCenter(cell);
								}
								if (!isVertical) {
									// Here the logical row is the sheet column; a single-dimension
									// block gets double width in its one column.
									sheet.setColumnView(row, isHasSecondDim ? HORIZONTAL_COL_WIDTH : HORIZONTAL_COL_WIDTH * 2);
								}
								// Dim1
								double dim1Value = roundValue(c2.getDouble(value1ColIndex));
								addNumber(sheet, startIndex, sheetIndex, col, row, dim1Value);
								if (isHasSecondDim) {
									if (!isVertical) {
										sheet.setColumnView(row + 1, HORIZONTAL_COL_WIDTH);
									}
									// Dim2
									double dim2Value = roundValue(c2.getDouble(value2ColIndex));
									addNumber(sheet, startIndex, sheetIndex, col, row + 1, dim2Value);
								}
							} while (c2.moveToNext());
						}
						// Draw border
						borderCells(
								sheet,
								col(3, row),
								row(3, row, startIndex),
								col(c2.getCount() + 2, row + (isHasSecondDim ? 1 : 0)),
								row(c2.getCount() + 2, row + (isHasSecondDim ? 1 : 0), startIndex)
						);
						// The outer border of this block's value cells, logical columns 3 to
						// getCount()+2, is drawn before closing; a training exercise with no
						// executions gets none.
						c2.close();
					}
				} while (c.moveToNext());
			}
			c.close();
		}

		// Returns the body's start row unchanged; the base task passes it on to createBaseFooter.
		return startIndex;
	}

	// ---------------------------------------------------------------------
	// HELPERS
	// ---------------------------------------------------------------------

	private Cursor getExerciseHistoryCursor() {
		// Training exercises of mExerciseId within the inclusive date range, newest training first
		// and then by training_exercise_sort; the dimension names are aliased for fillSheetBody.
		return mContext.getContentResolver().query(
				DB_UserTables.TrainingExercisesTable.getRelatedUri(mUser),
				new String[]{
						"training_exercises.training_exercise_id",
						"training_exercises.training_exercise_training_id",
						"trainings.training_date",
						"programs.program_name",
						"dimensions_1.dim_name AS dim_1_name",
						"dimensions_2.dim_name AS dim_2_name",
						"dim_2_id"
				},
				"training_exercises.base_exercise_id=" + mExerciseId +
						" AND training_date>=" + mDateFrom +
						" AND training_date<=" + mDateTo,
				null,
				"trainings.training_date DESC, training_exercises.training_exercise_sort"
		);
	}

	/**
	 * Executions of one training exercise in one training; fillSheetBody reads only value_1 and
	 * value_2.
	 */
	private Cursor getExecutionsCursor(long trainingId, long exerciseId) {
		return mContext.getContentResolver().query(
				DB_UserTables.TrainingExecutionsTable.getRelatedUri(mUser),
				new String[]{
						"training_executions._id",
						"training_executions.old_execution_id",
						"training_executions.value_1",
						"training_executions_old.value_1 AS old_value_1",
						"training_executions.value_2",
						"training_executions_old.value_2 AS old_value_2",
						"training_executions.labels",
						"training_executions.execution_timeout"
				},
				"training_executions.training_id=" + trainingId +
						" AND training_executions.training_exercise_id=" + exerciseId,
				null,
				null
		);
	}

	private WritableCell addLabel(
			WritableSheet sheet,
			int startIndex,
			int sheetIndex,
			int col, int row, int strId
	) throws WriteException {
		return addLabel(sheet, startIndex, sheetIndex, col, row, mContext.getResources().getString(strId));
	}

	private WritableCell addLabel(
			WritableSheet sheet,
			int startIndex,
			int sheetIndex,
			int col, int row, String string
	) throws WriteException {
		// Label
		WritableCell label = new Label(col(col, row), row(col, row, startIndex), string);
		// Cell positions pass through col and row, so callers give logical coordinates in both
		// layouts.
		sheet.addCell(label);
		return label;
	}

	private WritableCell addNumber(
			WritableSheet sheet,
			int startIndex,
			int sheetIndex,
			int col, int row, double value
	) throws WriteException {
		// Every value cell shares mNumberCellFormat.
		WritableCell number = new jxl.write.Number(
				col(col, row),
				row(col, row, startIndex),
				value,
				mNumberCellFormat
		);
		sheet.addCell(number);
		return number;
	}

	private WritableCell addDate(
			WritableSheet sheet,
			int startIndex,
			int sheetIndex,
			int col, int row, long date
	) throws WriteException {
		// The stored value becomes a Date and is shown with mDateCellFormat.
		WritableCell dateCell = new DateTime(
				col(col, row),
				row(col, row, startIndex),
				new Date(date),
				mDateCellFormat
		);
		sheet.addCell(dateCell);
		return dateCell;
	}

	/**
	 * The logical column is the sheet column in the vertical layout; otherwise the logical row is.
	 */
	private int col(int col, int row) {
		return isVertical ? col : row;
	}

	/**
	 * Sheet row from logical coordinates, offset by startIndex; in the horizontal layout, logical
	 * column 3 and row 1 with startIndex 2 land in sheet column 1, row 5.
	 */
	private int row(int col, int row, int startIndex) {
		return isVertical ? row + startIndex : col + startIndex;
	}
}
