/*
 * Resolves the two dimensions of an exercise through Dimension.byId, preferring a program-level
 * dimension id and falling back to the base exercise's id when the program one is absent or not
 * positive. Given only a base exercise id, it first loads that exercise's two dimension ids into a
 * one-row in-memory cursor and hands that to the cursor constructor.
 */
package ru.pelrotix.TrainingNote.database.entities;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.io.Serializable;

import ru.pelrotix.TrainingNote.database.DbExTables;

public class ExerciseDimensions implements Serializable {
    public final Dimension  dim1;
    public final Dimension  dim2;

    public ExerciseDimensions(Context context, long exerciseBaseId) {
        this(context, getExerciseCursor(context, exerciseBaseId));
    }

    public ExerciseDimensions(Context context, Cursor c) {
        long d;
        // Program exercise dimension first, base exercise dimension as fallback
        d = getSafeLong(c, "program_exercise_dim_1");
        // A missing column reads as 0, so a cursor without program columns, or with
        // program_exercise_dim_1 of 0, falls through to dim_1_id; for example 0 and 3 give
        // dimension 3.
        if (d <= 0) d = getSafeLong(c, "dim_1_id");
        dim1 = Dimension.byId(context, d);
        d = getSafeLong(c, "program_exercise_dim_2");
        if (d <= 0) d = getSafeLong(c, "dim_2_id");
        dim2 = Dimension.byId(context, d);
    }

    public boolean isHasSecondDim() {
        // The second dimension counts as present only when its id differs from the EMPTY_DIM_ID
        // constant.
        return dim2.id != DbExTables.DimensionsTable.EMPTY_DIM_ID;
    }

    // *****************
    // Private methods
    // *****************

    private long getSafeLong(Cursor c, String fieldName) {
        long d;
        int idx = c.getColumnIndex(fieldName);
        if (idx >= 0) {
            d = c.getLong(idx);
        }
        else {
            d = 0L;
        }
        return d;
    }
    private String getSafeString(Cursor c, String fieldName, String defValue) {
        String d;
        int idx = c.getColumnIndex(fieldName);
        if (idx >= 0) {
            d = c.getString(idx);
        }
        else {
            d = defValue;
        }
        return d;
    }

    private static Cursor getExerciseCursor(Context context, long exerciseBaseId) {
        Cursor c = context.getContentResolver().query(
                DbExTables.ExercisesBaseTable.getUri(exerciseBaseId),
                new String[]{ "dim_1_id", "dim_2_id" }, null, null, null);
        // The row is copied into a cursor that holds no database resources, so the query cursor
        // is closed here.
        MatrixCursor row = new MatrixCursor(c.getColumnNames());
        // getLong(0) and getLong(1) follow the projection order, dim_1_id then dim_2_id.
        if (c.moveToFirst()) row.addRow(new Object[]{ c.getLong(0), c.getLong(1) });
        c.close();
        row.moveToFirst();
        return row;
    }
}
