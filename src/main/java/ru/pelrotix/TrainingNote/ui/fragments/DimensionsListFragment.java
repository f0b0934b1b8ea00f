package ru.pelrotix.TrainingNote.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.DbExTables;
import ru.pelrotix.TrainingNote.loaders.ListFragmentLoader;
import ru.pelrotix.TrainingNote.ui.adapters.DimensionsListAdapter;
import ru.pelrotix.TrainingNote.ui.dialogs.DimensionEditDialog;

/**
 * This fragment shows list of dimensions.
 * Also it allows user to edit this dimensions.
 */
public class DimensionsListFragment extends ListFragment
        implements ListFragmentLoader.List {

    /**
     * Fragment life cycle method. Called to do initial creation.
     *
     * @param savedInstanceState Previously saved instance state, or null
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Called when the fragment is first attached to an activity.
     *
     * @param activity activity in which created this fragment
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Initialize loader to dimensions list
        DimensionsListAdapter adapter = new DimensionsListAdapter(activity, null, 0);
        ListFragmentLoader loaderCallback = new ListFragmentLoader(
                new CursorLoader(activity,
                        DbExTables.DimensionsTable.CONTENT_URI, null, null, null, null),
                DimensionsListFragment.this, adapter);
        // Destroyed first so initLoader creates a new loader bound to this activity and adapter,
        // instead of reusing an existing loader with the same id.
        getLoaderManager().destroyLoader(R.id.loader_dimmensions);
        getLoaderManager().initLoader(R.id.loader_dimmensions, null, loaderCallback);
    }

    /**
     * Creating menu
     *
     * @param menu     The options menu in which you place your items.
     * @param inflater A MenuInflater instance
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.base_list_options_menu, menu);
    }

    /**
     * Called when user select an items in options menu
     *
     * @param item The menu item that was selected.
     * @return True if operation completed
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.act_add:
                DimensionEditDialog dialog = new DimensionEditDialog();
                // No item id is set, so the dialog adds a new dimension. A list click passes the
                // row id to edit an existing one.
                dialog.show(getFragmentManager(), DimensionEditDialog.class.getName());
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * User click on item
     *
     * @param listView list view clicked
     * @param view     view in ListView clicked
     * @param position position of item clicked
     * @param id       id of item clicked
     */
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        DimensionEditDialog dialog = new DimensionEditDialog();
        dialog.setItemId(id);
        // The id is the row id supplied by the cursor adapter.
        dialog.show(getFragmentManager(), DimensionEditDialog.class.getName(), true);
    }

    /**
     * Called when the fragment is no longer in use. This is called
     * after onStop() and before onDetach().
     */
    @Override
    public void onDestroy() {
        // The loader is destroyed before super, so it does not outlive this fragment.
        getLoaderManager().destroyLoader(R.id.loader_dimmensions);
        super.onDestroy();
    }
}
