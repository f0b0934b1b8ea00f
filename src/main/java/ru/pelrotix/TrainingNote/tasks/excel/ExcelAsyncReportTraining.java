/*
 * Writes one training session to an Excel sheet: a header block with program, date and time, then
 * a grid of exercises against execution numbers. fillSheetBody reads the training's exercises in
 * sort order. It passes a plain exercise to fillExercise, and passes each of a superset's two
 * components to fillSuperExercise, which writes the name and then calls fillExercise. Each
 * exercise takes one line per dimension, and the next free line and the running execution maximum
 * are threaded through the calls in FillResult. col and row map (line, slot) pairs to cells,
 * swapping axes when isVertical is set.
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
import ru.pelrotix.TrainingNote.database.DbExTables;

public class ExcelAsyncReportTraining extends ExcelAsyncReportBase {
	private static final int VERTICAL_COL_WIDTH = 15;
	private static final int VERTICAL_COL_WIDTH_0 = 20;
	private static final int ROW_HEIGHT_VERTICAL = 400;
	private static final int HORIZONTAL_COL_WIDTH = 10;
	private static final int HORIZONTAL_COL_WIDTH_EXERC = 20;
	private static final int HORIZONTAL_COL_WIDTH_DIM = 11;
	/**
	 * 20 * 13 = 260. fillExercise doubles this for a one-dimension exercise, so its single row is
	 * as tall as a two-dimension exercise's two rows.
	 */
	private static final int ROW_HEIGHT_HORIZONTAL = HORIZONTAL_COL_WIDTH_EXERC * 13;
	
	/**
	 * Identifies the training row; every query in this class filters on it.
	 */
	protected final long mTrainingId;
	
	public ExcelAsyncReportTraining(
			Context context,
			String user,
			long id,
			boolean isVertical) {
		super(context, user, isVertical);
		
		mTrainingId = id;
	}

	@Override
	protected int fillSheetHeader(WritableSheet sheet, int r, int sheetIndex) throws WriteException {
		// Labels go in column 0, rows r to r + 2, aligned right; the matching values go in column
		// 1, aligned left.
		WritableCell headerProgramCell = new Label(0, r, mContext.getResources().getString(R.string.repo_training_program_title));
		// Alignment is set on a new format built from the cell's current format, not on the format
		// object the cell came with.
		WritableCellFormat format = new WritableCellFormat(headerProgramCell.getCellFormat());
		format.setAlignment(Alignment.RIGHT);
		headerProgramCell.setCellFormat(format);
		sheet.addCell(headerProgramCell);
		
		WritableCell headerDateCell = new Label(0, r + 1, mContext.getResources().getString(R.string.repo_training_date_title));
		format = new WritableCellFormat(headerDateCell.getCellFormat());
		format.setAlignment(Alignment.RIGHT);
		headerDateCell.setCellFormat(format);
		sheet.addCell(headerDateCell);
		
		WritableCell headerTimeCell = new Label(0, r + 2, mContext.getResources().getString(R.string.repo_training_time_title));
		format = new WritableCellFormat(headerTimeCell.getCellFormat());
		format.setAlignment(Alignment.RIGHT);
		headerTimeCell.setCellFormat(format);
		sheet.addCell(headerTimeCell);
		
		// Only the first result row is used. If no training matches, the labels stand without
		// values.
		Cursor cursor = mContext.getContentResolver().query(
				DB_UserTables.TrainingsTable.getRelatedUri(mUser),
				new String[] {
						"program_name",
						"training_date",
						"training_time"},
				"trainings._id" + "=" + mTrainingId,
				null,
				null);
		
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				WritableCell cell = new Label(1, r, cursor.getString(cursor.getColumnIndex("program_name")));
				format = new WritableCellFormat(cell.getCellFormat());
				format.setAlignment(Alignment.LEFT);
				cell.setCellFormat(format);
				sheet.addCell(cell);
				
				cell = new DateTime(1, r + 1, new Date(cursor.getLong(cursor.getColumnIndex("training_date"))), mDateCellFormat);
				format = new WritableCellFormat(cell.getCellFormat());
				format.setAlignment(Alignment.LEFT);
				cell.setCellFormat(format);
				sheet.addCell(cell);
				
				cell = new DateTime(1, r + 2, new Date(cursor.getLong(cursor.getColumnIndex("training_time"))), mTimeCellFormat);
				format = new WritableCellFormat(cell.getCellFormat());
				format.setAlignment(Alignment.LEFT);
				cell.setCellFormat(format);
				sheet.addCell(cell);
			}
			cursor.close();
		}
		
		// Skips the three header rows plus one empty row before the table.
		return r + 4;
	}

	@Override
	protected int fillSheetBody(WritableSheet sheet, int r, int sheetIndex) throws WriteException {
		// Queried once for the whole sheet, so every exercise reserves the extra slot when any
		// superset exists, not only the supersets themselves.
		boolean isHasSuperset = isHasSuperset();
		
		if(isVertical) {
			sheet.setColumnView(0, VERTICAL_COL_WIDTH_0);
			// In vertical mode the name row is made taller: row r for exercise names, or row r + 1
			// (the component-name slot) when the sheet has supersets.
			sheet.setRowView(r + (isHasSuperset ? 1 : 0), ROW_HEIGHT_VERTICAL);
			
		} else {
			// In horizontal mode the widened column holds names (column 0, or column 1 with
			// supersets), and the next column holds dimension names.
			sheet.setColumnView(isHasSuperset ? 1 : 0, HORIZONTAL_COL_WIDTH_EXERC);
			sheet.setColumnView(isHasSuperset ? 2 : 1, HORIZONTAL_COL_WIDTH_DIM);
			sheet.setRowView(r, ROW_HEIGHT_HORIZONTAL);
		}
		
		sheet.mergeCells(
				0, r,
				col(0, isHasSuperset ? 1 : 0), row(0, isHasSuperset ? 1 : 0, r));
		
		WritableCell cell = borderCell(new Label(
				0, 
				r, 
				isVertical ?
					mContext.getResources().getString(R.string.repo_training_execution_title) + "/" +
					mContext.getResources().getString(R.string.repo_training_exercise_title) :
					mContext.getResources().getString(R.string.repo_training_exercise_title) + "/" +
					mContext.getResources().getString(R.string.repo_training_execution_title)), Border.ALL);
		allignAllCenter(cell);
		sheet.addCell(cell);
		
		int maxExecutions = 0;
		int totalLines = 1;
		Cursor exercisesCur = getTrainingExercisesCursor();
		if(exercisesCur != null) {
			int idIndex = exercisesCur.getColumnIndex("training_exercise_id");
			int realBaseIndex = exercisesCur.getColumnIndex("base_exercise_id");
			int exerciseNameIndex = exercisesCur.getColumnIndex("exercise_name");
			int dim_1_NameIndex = exercisesCur.getColumnIndex("dim_1_name");
			int dim_2_NameIndex = exercisesCur.getColumnIndex("dim_2_name");
			int dim_2_Index = exercisesCur.getColumnIndex("dim_2_id");
			int super_1_index = exercisesCur.getColumnIndex("exercise_base_super_1");
			int super_2_index = exercisesCur.getColumnIndex("exercise_base_super_2");
			long exerciseId;
			
			if(exercisesCur.moveToFirst()) {
				do {
					exerciseId = exercisesCur.getLong(idIndex);
					
					// A non-zero exercise_base_super_1 marks a superset; its two component base
					// ids are exercise_base_super_1 and exercise_base_super_2.
					if(exercisesCur.getLong(super_1_index) != 0) {
						int offset = 0;
						
						// Первое тело сета
						long id = exercisesCur.getLong(super_1_index);
						Cursor supCursor = getExercisesCursor(id);
						FillResult rslt = fillSuperExercise(sheet, r, totalLines, maxExecutions, exerciseId, id, supCursor);
						// A null result, from a null or empty cursor, leaves totalLines and offset
						// unchanged, so that component takes no lines.
						if(rslt != null) {
							offset = rslt.totalLines - totalLines;
							totalLines = rslt.totalLines;
							maxExecutions = rslt.maxExecutions;
						}
						
						// Второе тело сета
						id = exercisesCur.getLong(super_2_index);
						supCursor = getExercisesCursor(id);
						rslt = fillSuperExercise(sheet, r, totalLines, maxExecutions, exerciseId, id, supCursor);
						if(rslt != null) {
							offset += rslt.totalLines - totalLines;
							totalLines = rslt.totalLines;
							maxExecutions = rslt.maxExecutions;
						}
						
						// Обозначение суперсета
						cell = borderCell(new Label(
								col(totalLines - offset, -1), row(totalLines - offset, -1, r), 
								mContext.getString(R.string.superset_label)), Border.ALL);
						allignAllCenter(cell);
						sheet.addCell(cell);
						// Merges slot -1 from the first component's line to the last line,
						// totalLines - 1, so one superset label covers both components.
						mergeCells(sheet, r, totalLines - offset, -1, totalLines - 1, -1);
						
					} else {
						// dim_2_id equal to 1 is treated as having no second dimension, which
						// gives the exercise one line instead of two.
						boolean hasSecondDim = exercisesCur.getLong(dim_2_Index) != 1;
						
						// The name goes in slot -1. It is merged across the exercise's lines and,
						// when the sheet has supersets, also across slot 0, where superset
						// components hold their names.
						cell = borderCell(new Label(
								col(totalLines, -1), 
								row(totalLines, -1, r), 
								exercisesCur.getString(exerciseNameIndex)), Border.ALL);
						allignAllCenter(cell);
						sheet.addCell(cell);
						
						// Объединение ячеек с названием упражнения
						mergeCells(
								sheet,
								r, 
								totalLines, -1, 
								totalLines + (hasSecondDim ? 1 : 0), (isHasSuperset ? 1 : 0) - 1);
						
						// Plain exercises pass the sheet-wide superset flag, so their dimension
						// and value slots shift by the same amount as superset components.
						FillResult rslt = fillExercise(
								sheet, 
								r, 
								totalLines, maxExecutions, 
								exerciseId,
								exercisesCur.getLong(realBaseIndex),
								exercisesCur.getString(dim_1_NameIndex),
								hasSecondDim ? exercisesCur.getString(dim_2_NameIndex) : null,
								isHasSuperset);
						totalLines = rslt.totalLines;
						maxExecutions = rslt.maxExecutions;
					}
					
				} while(exercisesCur.moveToNext());
			}
			
			exercisesCur.close();
		}
		
		return r;
	}

	@Override
	protected String getRepoFileNamePrefix() {
		return "training_";
	}
	
	/**
	 * Writes one superset component: its name in slot 0, merged over its one or two lines, then
	 * its dimensions and executions through fillExercise with the superset shift. realBaseId is
	 * the component's base exercise id, which also selects its executions. Returns null when the
	 * cursor is null or empty.
	 */
	private FillResult fillSuperExercise(
			WritableSheet sheet,
			int r,
			int totalLines, 
			int maxExecutions, 
			long exerciseId, 
			long realBaseId,
			Cursor supCursor) throws WriteException {
		FillResult rslt = null;
		
		if(supCursor != null) {
			if(supCursor.moveToFirst()) {
				boolean hasSecondDim = supCursor.getLong(supCursor.getColumnIndex(
						"dim_2_id")) != 1;  
				
				WritableCell cell = borderCell(new Label(
						col(totalLines, 0), 
						row(totalLines, 0, r), 
						supCursor.getString(supCursor.getColumnIndex(
								"exercise_name"))), Border.ALL);
				allignAllCenter(cell);
				sheet.addCell(cell); 
				
				// Объединение ячеек с названием упражнения
				mergeCells(
						sheet, 
						r, 
						totalLines, 0, 
						totalLines + (hasSecondDim ? 1 : 0), 0);
				
				rslt = fillExercise(
						sheet, 
						r, 
						totalLines, 
						maxExecutions, 
						exerciseId, 
						realBaseId,
						supCursor.getString(supCursor.getColumnIndex("dim_1_name")),
						hasSecondDim ? 
								supCursor.getString(supCursor.getColumnIndex("dim_2_name")) :
								null,
						true);
			}
			supCursor.close();
		}
		
		return rslt;
	}
	
	/**
	 * Writes an exercise's dimension names and execution values starting at line totalLines,
	 * adding execution-number headers past maxExecutions. Returns the next free line and the
	 * updated maximum. A null dim_2_name gives one line; otherwise value_2 goes to line totalLines
	 * + 1.
	 */
	private FillResult fillExercise(
			WritableSheet sheet,
			int r,
			int totalLines,
			int maxExecutions,
			long id,
			long realBaseId,
			String dim_1_name,
			String dim_2_name,
			boolean isHasSuper) throws WriteException {
		
		WritableCell cell;
		boolean hasSecondDim = dim_2_name != null;
		
		// Vertical mode sizes the exercise's columns and horizontal mode its rows, so one- and
		// two-dimension exercises take the same total space.
		if(isVertical) {
			if(hasSecondDim) {
				sheet.setColumnView(col(totalLines, 0), VERTICAL_COL_WIDTH);
				sheet.setColumnView(col(totalLines + 1, 0), VERTICAL_COL_WIDTH);
				
			} else {
				sheet.setColumnView(col(totalLines, 0), VERTICAL_COL_WIDTH * 2);
			}
		} else {
			int sheetRow = row(totalLines, -1, r);
			if(hasSecondDim) {
				sheet.setRowView(sheetRow, ROW_HEIGHT_HORIZONTAL);
				sheet.setRowView(sheetRow + 1, ROW_HEIGHT_HORIZONTAL);
			} else {
				sheet.setRowView(sheetRow, ROW_HEIGHT_HORIZONTAL * 2);
			}
		}
		
		// Размерность 1
		cell = borderCell(new Label(
				col(totalLines, isHasSuper ? 1 : 0), 
				row(totalLines, isHasSuper ? 1 : 0, r), 
				dim_1_name), Border.ALL);
		if(isVertical || hasSecondDim) {
			allignCenter(cell);
		} else {
			allignAllCenter(cell);
		}
		sheet.addCell(cell);
		
		// Размерность 2
		if(hasSecondDim) {
			cell = borderCell(new Label(
					col(totalLines + 1, isHasSuper ? 1 : 0), 
					row(totalLines + 1, isHasSuper ? 1 : 0, r), 
					dim_2_name), Border.ALL);
			allignCenter(cell);
			sheet.addCell(cell);
		}
		
		Cursor executionsCur = getExecutionsCursor(id, realBaseId);
		
		if(executionsCur != null) {
			int value_1_index = executionsCur.getColumnIndex("value_1");
			int value_2_index = executionsCur.getColumnIndex("value_2");
			
			if(executionsCur.moveToFirst()) {
				double value;
				int execNum;
				
				do {
					// Executions are numbered from 1 by cursor position, in whatever order the
					// query returns them.
					execNum = executionsCur.getPosition() + 1;
					
					// Если количество повторений увелилечилось, то создаем заголовок
					if(execNum > maxExecutions) {
						// Example: a first exercise with 3 executions writes headers 1 to 3; a
						// later exercise with 5 adds only headers 4 and 5.
						maxExecutions = execNum;
						
						cell = borderCell(new Label(
								col(0, (isHasSuper ? 1 : 0) + execNum), 
								row(0, (isHasSuper ? 1 : 0) + execNum, r), 
								Integer.toString(execNum)), Border.ALL);
						allignCenter(cell);
						sheet.addCell(cell);
						
						if(!isVertical) {
							sheet.setColumnView(col(0, (isHasSuper ? 1 : 0) + execNum), HORIZONTAL_COL_WIDTH);
						}
					}
					
					// Ячейка с одним значением
					value = roundValue(executionsCur.getDouble(value_1_index));
					cell = new jxl.write.Number(
							col(totalLines, (isHasSuper ? 1 : 0) + execNum), 
							row(totalLines, (isHasSuper ? 1 : 0) + execNum, r), 
							value, 
							mNumberCellFormat);
					sheet.addCell(cell);
					
					if(hasSecondDim) {
						value = roundValue(executionsCur.getDouble(value_2_index));
						cell = new jxl.write.Number(
								col(totalLines + 1, (isHasSuper ? 1 : 0) + execNum), 
								row(totalLines + 1, (isHasSuper ? 1 : 0) + execNum, r), 
								value, 
								mNumberCellFormat);
						sheet.addCell(cell);
					}
					
					
				} while(executionsCur.moveToNext());
			}
			
			// Borders the value block from the first execution slot (1, or 2 with the superset
			// shift) to slot count (or count + 1), across the exercise's one or two lines.
			borderCells(
					sheet, 
					col(totalLines, isHasSuper ? 2 : 1), 
					row(totalLines, isHasSuper ? 2 : 1, r), 
					col(totalLines + (hasSecondDim ? 1 : 0), (isHasSuper ? 1 : 0) + executionsCur.getCount()), 
					row(totalLines + (hasSecondDim ? 1 : 0), (isHasSuper ? 1 : 0) + executionsCur.getCount(), r));
			
			executionsCur.close();
		}
		
		FillResult rslt = new FillResult();
		rslt.totalLines = totalLines + 1 + (hasSecondDim ? 1 : 0);
		rslt.maxExecutions = maxExecutions;
		return rslt;
	}
	
	/**
	 * Converts a (line, slot) rectangle through col and row and merges it; a single cell is left
	 * alone.
	 */
	private void mergeCells(WritableSheet sheet, int r, int colStart, int rowStart, int colEnd, int rowEnd) throws WriteException {
		if(colStart != colEnd || rowStart != rowEnd) {
			sheet.mergeCells(
					col(colStart, rowStart), row(colStart, rowStart, r), 
					col(colEnd, rowEnd), row(colEnd, rowEnd, r));
		}
	}
	
	/**
	 * In vertical mode each line is a column; in horizontal mode slot s is column s + 1, so slot
	 * -1 (names) is column 0.
	 */
	private int col(int line, int slot) {
		return isVertical ? line : slot + 1;
	}
	
	/**
	 * In vertical mode slot s is row offset + s + 1, so slot -1 is row offset; in horizontal mode
	 * line l is row offset + l.
	 */
	private int row(int line, int slot, int offset) {
		return isVertical ? slot + offset + 1 : line + offset;
	}
	
	/**
	 * Returns this training's exercises in training_exercise_sort order, with names, both
	 * dimension names, dim_2_id and the superset component ids.
	 */
	private Cursor getTrainingExercisesCursor() {
		return mContext.getContentResolver().query(
				DB_UserTables.TrainingExercisesTable.getRelatedUri(mUser),
				new String[] {
						"training_exercises.training_exercise_id",
						"training_exercises.base_exercise_id",
						"exercises_base.exercise_name",
						"dimensions_1.dim_name AS dim_1_name",
						"dimensions_2.dim_name AS dim_2_name",
						"dim_2_id",
						"exercise_base_super_1",
						"exercise_base_super_2"},
				"training_exercises.training_exercise_training_id" + 
					"=" + mTrainingId,
				null,
				"training_exercises.training_exercise_sort");
	}
	
	/**
	 * Returns the name and dimensions of a single base exercise; used for superset components.
	 */
	private Cursor getExercisesCursor(long id) {
		return mContext.getContentResolver().query(
				DbExTables.ExercisesBaseTable.getUri(id),
				new String[] {
						"exercises_base.exercise_name",
						"dimensions_1.dim_name AS dim_1_name",
						"dimensions_2.dim_name AS dim_2_name",
						"dim_2_id"},
				null,
				null,
				null);
	}
	
	/**
	 * True when at least one exercise of this training has a non-zero exercise_base_super_1.
	 */
	private boolean isHasSuperset() {
		boolean result = false;
		Cursor cursor = mContext.getContentResolver().query(
				DB_UserTables.TrainingExercisesTable.getRelatedUri(mUser),
				new String[] {"training_exercises.training_exercise_id"},
				"training_exercises.training_exercise_training_id" + "=" + mTrainingId + " AND " +
				"exercise_base_super_1" + " != 0",
				null, 
				null);
		
		if(cursor != null) {
			cursor.moveToFirst();
			result = cursor.getCount() > 0;
			cursor.close(); 
		}
		
		return result;
	}
	
	/**
	 * Filters by training, training exercise and base exercise, so the two components of a
	 * superset, which share one training exercise id, get separate rows. No sort order is given.
	 */
	private Cursor getExecutionsCursor(long id, long realBaseId) {
		return mContext.getContentResolver().query(
				DB_UserTables.TrainingExecutionsTable.getRelatedUri(mUser),
				new String[] {
						"training_executions._id",
						"training_executions.value_1",
						"training_executions.value_2",
						"training_executions.labels"},
				"training_executions.training_id" + "=" + mTrainingId + " AND " +
				"training_executions.training_exercise_id" + "=" + id + " AND " +
				"training_executions.training_real_base_exercise_id" + "=" + realBaseId,
				null,
				null);
	}
	
	/**
	 * Carries the next free line and the running execution maximum back to the caller.
	 */
	private class FillResult {
		public int totalLines;
		public int maxExecutions;
	}
}
