/*
 * Lists the active user's programs through a CursorLoader, either the active ones or the archive
 * depending on isArchive(). Active programs have program_archive_date 0, are ordered by
 * program_sort, and drag moves are written back through a move URI; archived ones have a positive
 * date and are shown newest first. Tapping a row opens the program's exercises, while a click on a
 * child view with an id opens a popup whose actions go to base-class helpers or, for restore,
 * clear the archive date directly.
 */
package ru.pelrotix.TrainingNote.ui.fragments;

import android.app.Activity;
import android.content.ContentValues;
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
import ru.pelrotix.TrainingNote.ui.adapters.ContextualCursorAdapter;
import ru.pelrotix.TrainingNote.ui.adapters.ProgrammsArchiveListAdapter;
import ru.pelrotix.TrainingNote.ui.adapters.ProgramsListAdapter;

public class UserProgramsFragment extends BaseProgramFragment implements ListFragmentLoader.List {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // One flag decides the adapter, the loader's selection and order, the menus and the empty
        // text.
        final boolean isArchive = isArchive();
        ContextualCursorAdapter<?> adapter;

        if (isArchive) {
            adapter = new ProgrammsArchiveListAdapter(activity, null, 0);
        } else {
            adapter = new ProgramsListAdapter(activity, null, 0) {
                @Override
                public void onMoveItem(long id, int fromPosition, int toPosition) {
                    // Passes no values; the moved id and both positions are encoded in the move
                    // URI.
                    getActivity().getContentResolver().update(DB_UserTables.ProgramsTable.getUriMove(AppModel.getInstance(getActivity()).getActiveUser(),
                                    id, fromPosition, toPosition),
                            null, null, null);
                }
            };
        }

        // _id is projected because list item ids, passed as id to onListItemClick, come from that
        // column.
        final ListFragmentLoader loaderCallback = new ListFragmentLoader(
                new CursorLoader(
                        activity,
                        DB_UserTables.ProgramsTable.getUri(AppModel.getInstance(getActivity()).getActiveUser(), 0),
                        new String[]{"_id",
                                "program_name",
                                "program_desc",
								"program_archive_date"},
                        "program_archive_date" + (isArchive ? " > 0" : " = 0"),
                        null,
                        isArchive ? "program_archive_date DESC " :
                                "program_sort"
                ), this, adapter);

        // initLoader reuses an existing loader with the same id, so destroying first makes a
        // re-attach build a new loader with this attach's adapter and selection.
        getLoaderManager().destroyLoader(R.id.loader_programs);
        getLoaderManager().initLoader(R.id.loader_programs, null, loaderCallback);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only the active list offers adding a program through the plus button.
        if (!isArchive()) {
            setPlusButtonEnabled();
            setEmptyText(getString(R.string.activity_program_empty_message));
        } else {
            setEmptyText(getString(R.string.activity_program_archive_empty_message));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (!isArchive()) {
            inflater.inflate(R.menu.programs_options_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.act_archive:
                onMenuItemClick(SlidingMenuFragment.MenuItemId.ARCHIVE);
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected void onPlusClick(View view) {
        addProgram();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, final long id) {
        // View.NO_ID means the row itself was clicked and opens the program; a child view with an
        // id opens the action popup anchored to it.
        if (v.getId() == View.NO_ID) {
            showProgram(id);
        } else {
            PopupMenu menu = new PopupMenu(getActivity(), v);
            // Archive rows get a different action menu from active ones.
            menu.inflate(isArchive() ? R.menu.programms_archive_context_menu : R.menu.programms_context_menu);

            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    switch (item.getItemId()) {
                        case R.id.act_show:
                            showProgram(id);
                            break;

                        case R.id.act_edit:
                            editProgram(id);
                            break;

                        case R.id.act_history:
                            showTrainings(id);
                            break;

                        case R.id.act_copy:
                            copyProgram(id);
                            break;

                        case R.id.act_to_archive:
                            moveToArchive(id);
                            break;

						// Setting the archive date back to 0 puts the row under the active list's
						// "= 0" filter again.
						case R.id.act_restore:
							ContentValues values = new ContentValues();
							values.put("program_archive_date", 0);
							getActivity().getContentResolver().update(DB_UserTables.ProgramsTable.getUri(AppModel.getInstance(getActivity()).getActiveUser(), id),
									values, null, null);
							break;

                        case R.id.act_delete:
                            deleteProgram(id);
                            break;

                        case R.id.act_start:
                            startTraining(id);
                            break;
                    }
                    // Returns false whichever action ran.
                    return false;
                }
            });

            menu.show();
        }
    }

    private void showProgram(long id) {
        Bundle arguments = new Bundle();
        arguments.putLong(UserExercisesFragment.ARG_ITEM_ID, id);
        SimpleFragmentActivity.start(getActivity(), getString(R.string.activity_program_exercises), UserExercisesFragment.class, arguments);
    }

    @Override
    public void onDestroy() {
        // Pairs with the loader created in onAttach so it does not outlive the fragment.
        getLoaderManager().destroyLoader(R.id.loader_programs);
        super.onDestroy();
    }
}
