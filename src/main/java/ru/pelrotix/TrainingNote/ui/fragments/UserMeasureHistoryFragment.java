/*
 * Shows the active user's measurement sessions as a list with one row per measure date, loaded
 * newest first with each date's note and image count. Tapping a row, or choosing show from its
 * popup menu, opens the measurements list for that date in a separate activity. The options menu's
 * add action lets the user pick a date and time and opens that date the same way. The popup's
 * delete action asks for confirmation and then removes the history row together with the image and
 * log rows for that date.
 */
package ru.pelrotix.TrainingNote.ui.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.DB_UserTables;
import ru.pelrotix.TrainingNote.loaders.ListFragmentLoader;
import ru.pelrotix.TrainingNote.ui.activities.SimpleFragmentActivity;
import ru.pelrotix.TrainingNote.ui.adapters.MeasureHistoryListAdapter;
import ru.pelrotix.TrainingNote.ui.dialogs.TimePickerDialog;
import ru.pelrotix.TrainingNote.ui.dialogs.YesNoDialog;
import ru.pelrotix.TrainingNote.utils.TextUtils;

public class UserMeasureHistoryFragment extends ListFragment implements ListFragmentLoader.List {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked and the add action would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Starts with no cursor; it is handed to the loader callback below together with the
        // query.
        MeasureHistoryListAdapter adapter = new MeasureHistoryListAdapter(activity, null, 0);
        // The projection aliases measure_date as _id, so the row id that ListView hands to
        // onListItemClick is the measure date itself, and count(measure_image._id) gives the
        // number of images for each date.
        ListFragmentLoader loaderCallback = new ListFragmentLoader(new CursorLoader(activity,
                DB_UserTables.MeasureHistoryTable.getRelatedUri(AppModel.getInstance(getActivity()).getActiveUser()),
                new String[] {"measure_date AS _id", "measure_date", "measure_note",
                        "count(measure_image._id) AS _count"},
                null,
                null,
                "measure_date DESC"),
                this,
                adapter);
        // initLoader reuses a live loader with this id instead of building a new one; onDestroy
        // removes it.
        getLoaderManager().initLoader(R.id.loader_measure_history, null, loaderCallback);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shown by the ListFragment when the cursor has no rows.
        setEmptyText(getString(R.string.activity_measurements_empty_message));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.base_list_options_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.act_add: {
                // Must go through the child fragment manager, because the dialog's onAttach
                // rejects any parent other than this fragment.
                AddMeasureDialog dialog = new AddMeasureDialog();
                dialog.setTitle(getString(R.string.measure_history_add_title));
                dialog.show(getChildFragmentManager(),
                        AddMeasureDialog.class.getName(),
                        true);
                break;
            }

            default:
                // Unhandled items fall through to super and return its result; the add action
                // reports true.
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onListItemClick(ListView l, final View v, final int position, final long id) {
        // A tap on the row itself arrives with no view id and opens the date directly; a view
        // carrying any other id gets a popup menu anchored to it.
        switch (v.getId()) {
            case View.NO_ID:
                // Here id is the measure date, because of the _id alias in the query.
                showMeasureForDate(id);
                break;

            default:
                PopupMenu popupMenu = new PopupMenu(getActivity(), v);
                popupMenu.inflate(R.menu.measure_history_context_menu);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.act_delete: {
                                YesNoDialog dialog = new DeleteMeasureHistoryDialog();
                                // The item id stored in the dialog is the measure date whose
                                // records will be deleted.
                                dialog.setItemId(id);
                                dialog.setTexts(null, getString(R.string.measure_history_delete_message));
                                dialog.show(getChildFragmentManager(), "DeleteMeasureHistory", true);
                                break;
                            }

                            case R.id.act_show:
                                showMeasureForDate(id);
                                break;

                            default:
                                break;
                        }
                        return false;
                    }
                });
                popupMenu.show();
                break;
        }
    }

    @Override
    public void onDestroy() {
        getLoaderManager().destroyLoader(R.id.loader_measure_history);
        super.onDestroy();
    }

    /**
     * Does nothing once the fragment is detached and getActivity returns null; otherwise the date
     * travels in ARG_DATE and its formatted form becomes the activity title. The pager subclass
     * overrides this to switch pages for today's date.
     */
    protected void showMeasureForDate(long date) {
        Activity activity = getActivity();
        if (activity != null) {
            Bundle args = new Bundle();
            args.putLong(UserMeasurementsListFragment.ARG_DATE, date);
            SimpleFragmentActivity.start(activity,
                    TextUtils.measureDateToString(activity, date, false),
                    UserMeasurementsListFragment.class,
                    args);
        }
    }

    /**
     * Date and time picker that only opens the chosen date; it inserts nothing itself.
     */
    public static class AddMeasureDialog extends TimePickerDialog {

        public AddMeasureDialog() {
            setLayout(R.layout.dialog_date_time_picker);
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // The cast in onTimePicked depends on this check.
            if (!(getParentFragment() instanceof UserMeasureHistoryFragment)) {
                throw new IllegalArgumentException("AddMeasureDialog created only for UserMeasureHistoryFragment");
            }
        }

        /**
         * The picked timestamp goes through dateToMeasureDate, the same conversion the pager uses
         * when comparing with today.
         */
        @Override
        protected void onTimePicked(long timestamp) {
            ((UserMeasureHistoryFragment)getParentFragment()).showMeasureForDate(DB_UserTables.MeasureHistoryTable.dateToMeasureDate(timestamp));
        }
    }

    /**
     * Acts only on the positive button; any other button does nothing.
     */
    public static class DeleteMeasureHistoryDialog extends YesNoDialog {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    String user = AppModel.getInstance(getActivity()).getActiveUser();

                    // Three separate deletes with no surrounding transaction: the history row is
                    // matched on measure_date, then image and log rows on measure_history_date,
                    // all using the dialog's item id.
                    getActivity().getContentResolver().delete(
                            DB_UserTables.MeasureHistoryTable.getUri(user, 0),
                            "measure_date = " + getItemId(),
                            null);

                    getActivity().getContentResolver().delete(
                            DB_UserTables.MeasureImageTable.getUri(user, 0),
                            "measure_history_date = " + getItemId(),
                            null);

                    getActivity().getContentResolver().delete(
                            DB_UserTables.MeasureLogTable.getUri(user, 0),
                            "measure_history_date = " + getItemId(),
                            null);
                    break;
            }
        }
    }
}
