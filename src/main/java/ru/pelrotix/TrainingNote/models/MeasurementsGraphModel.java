/*
 * Graphs one measurement of the active user, with no settings. setupGraphView first reads the
 * value bounds from the measure interval URI and fixes them on the view. It then loads the
 * date/value rows into an adapter that converts stored measure dates before plotting. It relies on
 * init having set the context and on the item id having been set or restored.
 */
package ru.pelrotix.TrainingNote.models;

import android.content.ContentResolver;
import android.database.Cursor;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.database.DB_UserTables;
import ru.pelrotix.TrainingNote.database.DbGraphTables;
import ru.pelrotix.TrainingNote.ui.dialogs.BaseDialogFragment;
import ru.pelrotix.legograph.GraphPoint;
import ru.pelrotix.legograph.adapter.CursorGraphAdapter;
import ru.pelrotix.legograph.view.LegoGraphView;

public class MeasurementsGraphModel extends AbsItemGraphModel {

    @Override
    public void setupGraphView(LegoGraphView pGraphView) {
        final AppModel appModel = AppModel.getInstance(mContext);
        final ContentResolver contentResolver = mContext.getContentResolver();

        // The bounds query runs first; without a row, nothing below runs and the view keeps its
        // current adapter.
        Cursor c = contentResolver.query(
                DbGraphTables.getMeasureIntervalUri(appModel.getActiveUser(), mItemId),
                new String[]{
                        "graph_max",
                        "graph_min"
                }, null, null, null);

        if (c != null) {
            if (c.moveToFirst()) {
                long max = c.getLong(c.getColumnIndex("graph_max"));
                long min = c.getLong(c.getColumnIndex("graph_min"));
                pGraphView.fixMaxMinValue(max, min);

                // Loads the points for the same user and item, with no period, keeping only rows
                // whose graph_date is above 1000.
                Cursor dataCursor = contentResolver.query(
                        DbGraphTables.getMeasureUri(appModel.getActiveUser(), mItemId),
                        new String[]{
                                "graph_date",
                                "graph_value"
                        },
                        "graph_date> 1000",
                        null,
                        null);

                if (dataCursor != null) {
                    if (dataCursor.moveToFirst()) {
                        // This cursor stays open for the adapter; only the bounds cursor is closed
                        // below.
                        CursorGraphAdapter adapter = new MeasureCursorGraphAdapter(
                                dataCursor,
                                "graph_date",
                                "graph_value");

                        pGraphView.setAdapter(adapter);
                    } else {
                        // No data: the points of a source shown before are dropped
                        pGraphView.setAdapter(null);
                        dataCursor.close();
                    }
                }
            }

            c.close();
        }
    }

    @Override
    public boolean isHasSettings() {
        return false;
    }

    @Override
    public BaseDialogFragment getSettingsDialogFragment() {
        return null;
    }

    /**
     * Works like CursorGraphAdapter, except that the stored date goes through
     * MeasureHistoryTable.measureDateToDate before it becomes the x value.
     */
    private class MeasureCursorGraphAdapter extends CursorGraphAdapter {
        public MeasureCursorGraphAdapter(Cursor pCursor, String pDateColumnName, String pValueColumnName) {
            super(pCursor, pDateColumnName, pValueColumnName);
        }

        @Override
        public GraphPoint getCurrentPoint(GraphPoint pConvertPoint) {
            // Reuses the point passed in when there is one, and otherwise creates a new one.
            if (pConvertPoint == null) {
                pConvertPoint = new GraphPoint();
            }

            // The point id is the cursor's row position.
            pConvertPoint.setId(mCursor.getPosition());
            pConvertPoint.setX(DB_UserTables.MeasureHistoryTable.measureDateToDate(mCursor.getLong(mDateColumnIndex)));
            pConvertPoint.setY(mCursor.getFloat(mValueColumnIndex));
            return pConvertPoint;
        }
    }
}
