/*
 * Holds one execution's values, labels, flags, sort position and timeout as an immutable
 * serializable record, filled from the current row of a cursor, from fixed defaults, or from two
 * earlier records.
 */
package ru.pelrotix.TrainingNote.database.entities;

import android.database.Cursor;

import java.io.Serializable;

public class ExecutionRequisites implements Serializable {
	private static final long serialVersionUID = 289754811037546260L;

	public final long 		id;				// Execution ID
	public final float 		value1;			// Value 1
	public final float		value2;			// Value 2
	public final float		oldValue1;		// Old value 1
	public final float		oldValue2; 		// Old value 2
	public final String 	labels;			// Labels
	public final boolean	isEdited;		// else exercise is delete
	public final boolean 	isWarmUp; 		// Warmup exercise or not
	public final int 		sortIndex; 		// Sort position
	public final long 		timeout; 		// User timeout setup for this execution

	public ExecutionRequisites(long id, Cursor c) {
		this.id = id;
		// The cursor must already sit on the wanted row; the id is passed separately and not read
		// from it.
		if (c != null) {
			this.value1 	= c.getFloat(c.getColumnIndex("value_1"));
			this.value2 	= c.getFloat(c.getColumnIndex("value_2"));
			this.oldValue1 	= c.getFloat(c.getColumnIndex("old_value_1"));
			this.oldValue2 	= c.getFloat(c.getColumnIndex("old_value_2"));
			this.labels 	= c.getString(c.getColumnIndex("labels"));
			// Flags are stored as integers and only exactly 1 counts as true, so 0 or 2 both give
			// false.
			this.isEdited	= c.getLong(c.getColumnIndex("exercise_edited")) == 1;
			this.isWarmUp	= c.getLong(c.getColumnIndex("exercise_is_warm_up")) == 1;
			this.sortIndex	= c.getInt(c.getColumnIndex("at_execution_sort"));
			this.timeout	= c.getLong(c.getColumnIndex("execution_timeout"));
		}
		else {
			this.value1 	= 0F;
			this.value2 	= 0F;
			this.oldValue1 	= 0F;
			this.oldValue2 	= 0F;
			this.labels 	= "";
			this.isEdited	= true;
			this.isWarmUp	= false;
			this.sortIndex 	= 0;
			this.timeout	= 0;
		}
	}

	/**
	 * All four values come out as zero; id, labels, flags and sort position come from oldReq and
	 * timeout from newReq, each with the null-cursor defaults when missing, so a null oldReq and a
	 * timeout of 60 give id 0, isEdited true and timeout 60.
	 */
	public ExecutionRequisites(ExecutionRequisites oldReq, ExecutionRequisites newReq) {
		this.value1 = 0;
		this.value2 	= 0F;
		this.oldValue1 	= 0F;
		this.oldValue2 	= 0F;
		if (oldReq != null) {
			this.id = oldReq.id;
			this.labels 	= oldReq.labels;
			this.isEdited	= oldReq.isEdited;
			this.isWarmUp	= oldReq.isWarmUp;
			this.sortIndex	= oldReq.sortIndex;
		}
		else {
			this.id 		= 0;
			this.labels 	= "";
			this.isEdited	= true;
			this.isWarmUp	= false;
			this.sortIndex 	= 0;
		}
		if (newReq != null) {
            this.timeout    = newReq.timeout;
        }
		else {
            this.timeout    = 0;
        }
	}
}
