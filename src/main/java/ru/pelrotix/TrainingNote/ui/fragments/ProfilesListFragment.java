/*
 * Shows the profile rows from the content provider in a draggable list ordered by profile_sort,
 * and writes drag reordering back through the provider. A CursorLoader feeds the adapter through
 * ListFragmentLoader. Both are rebuilt on each attach, and the loader kept under
 * R.id.loader_programs is destroyed again in onDestroy.
 */
package ru.pelrotix.TrainingNote.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.view.View;

import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.DbProfilesTables;
import ru.pelrotix.TrainingNote.loaders.ListFragmentLoader;
import ru.pelrotix.TrainingNote.ui.adapters.ContextualCursorAdapter;
import ru.pelrotix.TrainingNote.ui.adapters.ProfilesListAdapter;

public class ProfilesListFragment extends ListFragmentDraggable implements ListFragmentLoader.List {

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Объект адаптера (extend из-за перехвата onMoveItem())
        ContextualCursorAdapter<?> adapter = new ProfilesListAdapter(activity, null, 0) {
            @Override
            public void onMoveItem(long id, int fromPosition, int toPosition) {
                // The move is sent as an update on a URI that carries the row id and both
                // positions, so no values, selection or arguments are passed.
                getActivity().getContentResolver().update(
                        DbProfilesTables.ProfilesTable.getUriMove(id, fromPosition, toPosition), null, null, null);
            }
        };

        // Объект загрузчика
        ListFragmentLoader loaderCallback = new ListFragmentLoader(
                new CursorLoader(
                        activity,
                        DbProfilesTables.ProfilesTable.getUri(0L),
                        new String[]{"_id", "profile_name", "profile_code_name"},
                        null, // WHERE
                        null, // ARGS
                        "profile_sort"),
                this,
                adapter
        );

        // Уничтожаем старый лоадер и запускаем новый
        getLoaderManager().destroyLoader(R.id.loader_programs);
        // Destroying first makes initLoader call onCreateLoader on this new callback, instead of
        // keeping a loader left from an earlier attach.
        getLoaderManager().initLoader(R.id.loader_programs, null, loaderCallback);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setPlusButtonEnabled();
    }

    @Override
    public void onDestroy() {
        // Releases the loader and its cursor before the fragment itself is torn down.
        getLoaderManager().destroyLoader(R.id.loader_programs);
        super.onDestroy();
    }
}
