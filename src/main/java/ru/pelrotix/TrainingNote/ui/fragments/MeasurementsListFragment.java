/*
 * Lists measurements loaded by a CursorLoader over the measurements table and offers an
 * options-menu action that opens a dialog for adding one. On attach the loader is wrapped in a
 * ListFragmentLoader together with a MeasurementsListAdapter and started; onDestroy destroys it.
 * Clicking a row finishes the host activity with RESULT_OK and the row id under EXTRA_MEASURE_ID,
 * which is how a caller that started this screen for a result receives the chosen measurement.
 */
package ru.pelrotix.TrainingNote.ui.fragments;

import android.app.Activity;
import android.content.Intent;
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
import ru.pelrotix.TrainingNote.ui.adapters.MeasurementsListAdapter;
import ru.pelrotix.TrainingNote.ui.dialogs.MeasurementEditDialog;

/**
 * Фрагмент с отображением списка замеров, с возможностью редактировать, удалять,
 * добавлять новые замеры
 */
public class MeasurementsListFragment extends ListFragment implements ListFragmentLoader.List {

	/**
	 * Result extra holding the clicked row's id, read by whoever started this screen for a result.
	 */
	public static final String EXTRA_MEASURE_ID = "measure";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		return;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Created without a cursor; the loader callback receives it together with this fragment.
		MeasurementsListAdapter listAdapter = new MeasurementsListAdapter(activity, null, 0);

		ListFragmentLoader loadersDataCallback = new ListFragmentLoader(
				new CursorLoader(activity,
						DbExTables.MeasurementsTable.CONTENT_URI,
						new String[] {
								"dict.measurements._id",
								"measure_name",
								"dim_name",
								"dim_short_name"
						}, null, null, null),
				this, listAdapter);

		// Destroying first discards any loader left from an earlier attach, so initLoader creates
		// a fresh one bound to this callback instead of reusing the old one.
		getLoaderManager().destroyLoader(R.id.loader_measurements);
		getLoaderManager().initLoader(R.id.loader_measurements, null, loadersDataCallback);

		return;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.base_list_options_menu, menu);
		return;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.act_add:
				MeasurementEditDialog dialog = new MeasurementEditDialog();
				dialog.show(getFragmentManager(), MeasurementEditDialog.class.getName(), true);
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Activity activity = getActivity();
		if (activity != null) {
			Intent intent = new Intent();
			// The row id the adapter reports for the clicked position is returned as the chosen
			// measurement.
			intent.putExtra(EXTRA_MEASURE_ID, id);
			activity.setResult(Activity.RESULT_OK, intent);
			activity.finish();
		}
	}

	@Override
	public void onDestroy() {
		getLoaderManager().destroyLoader(R.id.loader_measurements);
		super.onDestroy();
	}
}
