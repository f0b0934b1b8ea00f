package ru.pelrotix.TrainingNote.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ru.pelrotix.TrainingNote.database.DbExTables;
import ru.pelrotix.TrainingNote.ui.adapters.DimensionsListAdapter;

/**
 * Lists the dimensions (dict.dimensions). A click hands the row, whose id is the dimension id, to
 * the listener and closes the dialog. The listener is a plain field, so a recreated dialog has none.
 */
public class DimensionSelectDialog extends BaseDialogFragment {

	private AdapterView.OnItemClickListener mListener;
	private DimensionsListAdapter mAdapter;

	public void setOnItemSelectedListener(AdapterView.OnItemClickListener listener) {
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mAdapter = new DimensionsListAdapter(getActivity(), getActivity().getContentResolver().query(
				DbExTables.DimensionsTable.CONTENT_URI, null, null, null, null), 0);
		ListView listView = new ListView(getActivity());
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mListener != null) {
					mListener.onItemClick(parent, view, position, id);
				}
				dismiss();
			}
		});
		return new AlertDialog.Builder(getActivity()).setView(listView).create();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mAdapter.changeCursor(null);
	}
}
