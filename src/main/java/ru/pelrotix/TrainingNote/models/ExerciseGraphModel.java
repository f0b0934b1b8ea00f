/*
 * Graphs one exercise of the active user over a period, plotting the value chosen in shared
 * preferences. onRestoreInstanceState restores the item id, then looks up the exercise's dimension
 * ids and names. setupGraphView turns the saved value field and period into queries: the bounds
 * are fixed on the view, then the date/value rows go to a CursorGraphAdapter. The nested dialog
 * shows the dimension names, writes the chosen period and value field back and sends a local
 * broadcast. init must run before restore, and restore before the dialog is built.
 */
package ru.pelrotix.TrainingNote.models;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.DbExTables;
import ru.pelrotix.TrainingNote.database.DbGraphTables;
import ru.pelrotix.TrainingNote.ui.dialogs.BaseDialogFragment;
import ru.pelrotix.TrainingNote.ui.fragments.GraphFragmentNew;
import ru.pelrotix.TrainingNote.utils.DataBaseUtils;
import ru.pelrotix.legograph.adapter.CursorGraphAdapter;
import ru.pelrotix.legograph.view.LegoGraphView;

public class ExerciseGraphModel extends AbsItemGraphModel {

    /**
     * Preference keys shared by setupGraphView and the settings dialog; both fall back to the same
     * defaults, ONE_DAY and VALUE_FIELD_1.
     */
    private static final String PREF_PERIOD = "ExerciseGraphModel.PREF_PERIOD";
    private static final String PREF_VALUE_FIELD = "ExerciseGraphModel.PREF_VALUE_FIELD";

    /**
     * Values 0 and 1 equal the positions in the dimension spinner, so the dialog stores a
     * dimension position directly; VALUE_FIELD_SUM, 3, lies outside that range and marks the
     * summed type.
     */
    private static final int VALUE_FIELD_1 = 0;
    private static final int VALUE_FIELD_2 = 1;
    private static final int VALUE_FIELD_SUM = 3;

    /**
     * Dimension names for the settings spinner, one or two entries; null until
     * onRestoreInstanceState finds the exercise row.
     */
    private String[] mDimenList;
    /**
     * True when the exercise's second dimension id differs from EMPTY_DIM_ID; decides whether
     * value_2 can be plotted.
     */
    private boolean isHasSecondDim = false;

    @Override
    public void onRestoreInstanceState(Bundle pSavedInstanceState) {
        // Restores mItemId first, because the query below is built from it; mContext must already
        // be set by init.
        super.onRestoreInstanceState(pSavedInstanceState);

        Cursor cursor = mContext.getContentResolver()
                .query(DbExTables.ExercisesBaseTable.getUri(mItemId),
                        new String[]{
                                "dim_1_id",
                                "dim_2_id"}
                        , null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            isHasSecondDim = cursor.getLong(
                    cursor.getColumnIndex("dim_2_id"))
                    != DbExTables.DimensionsTable.EMPTY_DIM_ID;

            String dim1 = DataBaseUtils.getDimensionName(
                    mContext,
                    cursor.getLong(cursor.getColumnIndex("dim_1_id")));

            if(isHasSecondDim) {
                String dim2 = DataBaseUtils.getDimensionName(
                        mContext,
                        cursor.getLong(cursor.getColumnIndex("dim_2_id")));

                mDimenList =  new String[] {dim1, dim2};
            } else {
                mDimenList =  new String[] {dim1};
            }

        }

        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public void setupGraphView(LegoGraphView pGraphView) {
        final AppModel appModel = AppModel.getInstance(mContext);
        final ContentResolver contentResolver = mContext.getContentResolver();

        String valueField;
        // Maps the stored setting to the SQL aggregate passed in the graph URIs. For example, 1 on
        // an exercise with two dimensions gives max(value_2), while 1 on a one-dimension exercise
        // falls through to max(value_1).
        switch (appModel.getPrefs().getInt(PREF_VALUE_FIELD, VALUE_FIELD_1)) {
            case VALUE_FIELD_2:
                if (isHasSecondDim) {
                    valueField = "max(value_2)";
                    break;
                }
                // no second dimension: fall back to the first one
            case VALUE_FIELD_1:
                valueField = "max(value_1)";
                break;
            case VALUE_FIELD_SUM:
                valueField = "sum(value_1*value_2)";
                break;
            // Any other stored number is overwritten with VALUE_FIELD_1, so later reads, the
            // dialog's included, see a known value.
            default:
                // Fix unknown settings
                appModel.getPrefs().edit().putInt(PREF_VALUE_FIELD, VALUE_FIELD_1).commit();
                valueField = "max(value_1)";
                break;
        }

        // The period is stored as a multiple of ONE_DAY; the dialog writes either ONE_DAY or eight
        // times it.
        long period = appModel.getPrefs().getLong(PREF_PERIOD , DbGraphTables.ONE_DAY);

        // The first query returns the maximum and minimum of the chosen value over the period,
        // which are fixed on the view before any point is added.
        Cursor c = contentResolver.query(
                DbGraphTables.getExerciseIntervalUri(
                        appModel.getActiveUser(),
                        mItemId,
                        period,
                        valueField),
                new String[]{
                        "graph_max",
                        "graph_min"
                }, null, null, null);

        if(c != null) {
            // If the bounds query returns no row, the view is left untouched and keeps whatever
            // adapter it had.
            if(c.moveToFirst()) {
                long max = c.getLong(c.getColumnIndex("graph_max"));
                long min = c.getLong(c.getColumnIndex("graph_min"));
                pGraphView.fixMaxMinValue(max, min);

                // The points use the same user, item, period and value field, and only rows whose
                // graph_date is above 1000 are kept.
                Cursor dataCursor = contentResolver.query(
                        DbGraphTables.getExerciseUri(
                                appModel.getActiveUser()
                                , mItemId
                                , period
                                , valueField),
                        new String[]{
                                "graph_date",
                                "graph_value"
                        },
                        "graph_date> 1000",
                        null,
                        null);

                if (dataCursor != null) {
                    if(dataCursor.moveToFirst()) {
                        // The data cursor is not closed here; it stays open for the adapter to
                        // read.
                        CursorGraphAdapter adapter = new CursorGraphAdapter(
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
        return true;
    }

    /**
     * Hands mDimenList to the dialog through its arguments, so the dialog holds no reference to
     * this model.
     */
    @Override
    public BaseDialogFragment getSettingsDialogFragment() {
        Bundle b = new Bundle();
        b.putStringArray(SettingsDialogFragment.ARG_DIMEN_LIST, mDimenList);

        BaseDialogFragment f = new SettingsDialogFragment();
        f.setArguments(b);
        return f;
    }

    /**
     * Edits the two preferences this model reads; it knows only the dimension names passed in its
     * arguments.
     */
    public static class SettingsDialogFragment extends BaseDialogFragment {

        public static final String ARG_DIMEN_LIST = "dimenList";

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle pSavedInstanceState) {
            SharedPreferences pref = AppModel.getInstance(getActivity()).getPrefs();
            int field = pref.getInt(PREF_VALUE_FIELD , VALUE_FIELD_1);
            long period = pref.getLong(PREF_PERIOD , DbGraphTables.ONE_DAY);

            View dialog = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_graph_settings_exercise, null, false);

            final Spinner spinPeriod = (Spinner) dialog.findViewById(R.id.spinPeriod);
            final Spinner spinType = (Spinner) dialog.findViewById(R.id.spinType);
            final Spinner spinDimen = (Spinner) dialog.findViewById(R.id.spinDimen);
            final View layoutDimen = dialog.findViewById(R.id.layoutDimen);

            String[] dimenList = getArguments().getStringArray(ARG_DIMEN_LIST);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    getActivity(),
                    android.R.layout.simple_spinner_item,
                    dimenList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinDimen.setAdapter(adapter);

            // Type position 0 is the max of one dimension, so the dimension picker is shown;
            // position 1 is the summed product and hides it.
            spinType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> pAdapterView, View pView, int pPosition, long pId) {
                    if (pPosition == 0) {
                        layoutDimen.setVisibility(View.VISIBLE);
                    } else {
                        layoutDimen.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> pAdapterView) {
                    pAdapterView.setSelection(0);
                }
            });

            // Init dialog
            if (period == DbGraphTables.ONE_DAY) {
                // ONE_DAY selects position 0; every other stored period shows as position 1.
                spinPeriod.setSelection(0);
            } else {
                spinPeriod.setSelection(1);
            }

            // default covers both single-dimension fields. A stored 1 with a one-entry list is
            // reset to 0 before selecting, so the spinner is not set past its only item.
            switch (field) {
                default:
                    spinType.setSelection(0);
                    if(dimenList.length == 1) {
                        field = 0;
                    }
                    spinDimen.setSelection(field);
                    break;
                case VALUE_FIELD_SUM:
                    spinType.setSelection(1);
                    break;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(dialog);
            builder.setTitle(R.string.graph_menu_settings);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface pDialogInterface, int pI) {
                    SharedPreferences.Editor editor = AppModel.getInstance(getActivity()).getPrefs().edit();

                    // Position 0 saves ONE_DAY and position 1 saves ONE_DAY * 8, matching the
                    // check used when the dialog opens.
                    editor.putLong(PREF_PERIOD,
                            spinPeriod.getSelectedItemPosition() == 0 ? DbGraphTables.ONE_DAY : DbGraphTables.ONE_DAY * 8);

                    // The summed type saves 3; otherwise the dimension position, 0 or 1, is saved
                    // directly as VALUE_FIELD_1 or VALUE_FIELD_2.
                    editor.putInt(PREF_VALUE_FIELD,
                            spinType.getSelectedItemPosition() == 1
                                    ? VALUE_FIELD_SUM : spinDimen.getSelectedItemPosition());

                    // commit writes synchronously, so the new values are in place before the
                    // broadcast below is handled.
                    editor.commit();

                    // The model redraws nothing itself; receivers of ACTION_ON_SETTINGS_CHANGE
                    // decide what to do.
                    LocalBroadcastManager.getInstance(getActivity())
                            .sendBroadcast(new Intent(GraphFragmentNew.ACTION_ON_SETTINGS_CHANGE));
                }
            });

            return builder.create();
        }
    }
}
