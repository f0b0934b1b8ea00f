package ru.pelrotix.TrainingNote.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import ru.pelrotix.TrainingNote.TNoteApplication;

/**
 * The tree twin of the support ListFragment: the subclass's view holds an ExpandableListView with
 * id android:id/list, and the adapter may be set before or after the view exists.
 */
public class ExpandableListFragment extends Fragment {

    private ExpandableListView mList;
    private ExpandableListAdapter mAdapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mList = (ExpandableListView) view.findViewById(android.R.id.list);
        if (mAdapter != null) {
            mList.setAdapter(mAdapter);
        }
    }

    @Override
    public void onDestroyView() {
        mList = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TNoteApplication.watchLeaks(getActivity(), this);
    }

    public ExpandableListView getListView() {
        return mList;
    }

    public void setListAdapter(ExpandableListAdapter adapter) {
        mAdapter = adapter;
        if (mList != null) {
            mList.setAdapter(adapter);
        }
    }

    public ExpandableListAdapter getListAdapter() {
        return mAdapter;
    }
}
