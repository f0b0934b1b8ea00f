/*
 * Builds, in onAttach, a CursorLoader over the active user's trainings table, filtered by program
 * when the argument is present and sorted by date descending. It hands the loader, this fragment
 * and the TrainingsListAdapter to ListFragmentLoader under R.id.loader_trainings. onListItemClick
 * either opens the details screen through showTraining or shows a popup. The popup's items reuse
 * showTraining or open the program's exercises through SimpleFragmentActivity. onDestroy destroys
 * the loader again, so each attach starts from a new query.
 */
package ru.pelrotix.TrainingNote.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.DB_UserTables;
import ru.pelrotix.TrainingNote.loaders.ListFragmentLoader;
import ru.pelrotix.TrainingNote.ui.activities.SimpleFragmentActivity;
import ru.pelrotix.TrainingNote.ui.adapters.TrainingsListAdapter;

/**
 * Lists the active user's finished trainings, newest first: those of one program when "ProgramId"
 * is given, otherwise all. A row opens the training's details; its menu button also offers the
 * training's program.
 */
public class UserTrainingsFragment extends ListFragment implements ListFragmentLoader.List {
    public static final String ARG_PROGRAM_ID = "ProgramId";

    /**
     * Created in onAttach with no cursor and handed to ListFragmentLoader; the popup reads a row's
     * program id from it by list position.
     */
    private TrainingsListAdapter mAdapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Bundle args = getArguments();
        mAdapter = new TrainingsListAdapter(activity, null, 0);
        // With "ProgramId" = 7 the selection is training_program_id=7. Without arguments, or
        // without that key, it is null and every training of the user is returned. The value is a
        // long joined into the SQL text, so no selection args are passed.
        ListFragmentLoader loaderCallback = new ListFragmentLoader(
                new CursorLoader(
                        activity,
                        DB_UserTables.TrainingsTable.getRelatedUri(AppModel.getInstance(activity).getActiveUser()),
                        new String[]{"trainings._id",
                                "program_name",
                                "program_desc",
                                "training_date",
                                "training_time",
                                "training_program_id"},
                        args != null && args.containsKey(ARG_PROGRAM_ID) ? "training_program_id=" + args.getLong(ARG_PROGRAM_ID) : null,
                        null,
                        "training_date DESC"
                ), this, mAdapter);

        // initLoader reuses a loader already registered under the same id, so the old one is
        // destroyed first. Otherwise a query built for earlier arguments or an earlier user would
        // keep feeding the list.
        getLoaderManager().destroyLoader(R.id.loader_trainings);
        getLoaderManager().initLoader(R.id.loader_trainings, null, loaderCallback);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(getString(R.string.activity_trainings_empty_message));
    }

    @Override
    public void onListItemClick(ListView l, View v, final int position, final long id) {
        // The row itself opens the training; its menu button (a view with an id) shows the popup.
        if (v.getId() == View.NO_ID) {
            showTraining(id);
        } else {
            // The popup is anchored to the clicked menu button. position and id are final so the
            // listener can still use them after this method has returned.
            PopupMenu menu = new PopupMenu(getActivity(), v);
            menu.inflate(R.menu.trainings_context_menu);
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.act_show_training:
                            showTraining(id);
                            break;

                        case R.id.act_show_program:
                            Bundle args = new Bundle();
                            // The program id is read from the adapter's row at the clicked
                            // position, not derived from the training's id.
                            args.putLong(UserExercisesFragment.ARG_ITEM_ID, mAdapter.getProgramId(position));
                            SimpleFragmentActivity.start(getActivity(), getString(R.string.activity_program_exercises),
                                    UserExercisesFragment.class, args);
                            break;
                    }
                    return false;
                }
            });
            menu.show();
        }
    }

    /**
     * Opens UserTrainingDetailsFragment in a SimpleFragmentActivity with the training's row id;
     * both a plain row click and the act_show_training item come here.
     */
    private void showTraining(long id) {
        Bundle args = new Bundle();
        args.putLong(UserTrainingDetailsFragment.ARG_ITEM_ID, id);
        SimpleFragmentActivity.start(getActivity(), getString(R.string.activity_training_details),
                UserTrainingDetailsFragment.class, args);
    }

    @Override
    public void onDestroy() {
        // Releases the loader under the shared id, so a later onAttach has none to reuse.
        getLoaderManager().destroyLoader(R.id.loader_trainings);
        super.onDestroy();
    }
}
