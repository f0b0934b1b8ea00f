/*
 * Shows the exercises recorded in one training as a pinned-section list. A background loader
 * queries training-exercise rows joined with base-exercise and program-exercise columns for the
 * training id, in training_exercise_sort order. CursorsPack.fromGroup turns that cursor into the
 * pack whose group cursor, child cursors, names and dimensions newAdapter hands to
 * TrainingDetailsListAdapter.
 */
package ru.pelrotix.TrainingNote.ui.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.database.DB_UserTables;
import ru.pelrotix.TrainingNote.ui.adapters.TrainingDetailsListAdapter;
import ru.pelrotix.TrainingNote.ui.view.PinnedSectionListView;

public class UserTrainingDetailsFragment extends ListFragmentPinned {
    @Override
    public PinnedSectionListView.PinnedSectionListAdapter newAdapter(Context context, CursorsPack cursorsPack) {
        return new TrainingDetailsListAdapter(context,
                cursorsPack.mGroupsCursor, cursorsPack.mChildCursors, cursorsPack.mChildNames, cursorsPack.mChildDimensions);
    }

    @Override
    public Loader<CursorsPack> onCreateLoader(int id, Bundle args) {
        // The training id comes from getItemId() and the user from the active user at the time the
        // loader is created.
        return new CursorsAsyncTaskLoader(getActivity(), AppModel.getInstance(getActivity()).getActiveUser(), getItemId());
    }

    public static class CursorsAsyncTaskLoader extends AsyncTaskLoader<CursorsPack> {
        /**
         * Both values are fixed at construction, so a later change of user or training needs a new
         * loader.
         */
        private String mUserName;
        private long mTrainingId;

        public CursorsAsyncTaskLoader(Context context, String user, long trainingId) {
            super(context);
            mUserName = user;
            mTrainingId = trainingId;
        }

        @Override
        public CursorsPack loadInBackground() {
            final ContentResolver contentResolver = getContext().getContentResolver();
            // The id is aliased to _id to serve as the row id, and the training id is concatenated
            // into the selection to limit rows to this training.
            final Cursor parentCursor = contentResolver.query(DB_UserTables.TrainingExercisesTable.getRelatedUri(mUserName),
                    new String[]{
                            "training_exercises.training_exercise_id AS _id",
                            "training_exercises.training_exercise_training_id",
                            "training_exercises.training_exercise_comment",
                            "training_exercises.training_exercise_insert_date",
                            "training_exercises.training_exercise_timeout",
                            "training_exercises.base_exercise_id",
                            "exercises_base.exercise_name",
                            "exercise_base_super_1",
                            "exercise_base_super_2",
                            "dim_1_id",
                            "program_exercises.program_exercise_dim_1",
                            "dim_2_id",
                            "program_exercises.program_exercise_dim_2"},
                    "training_exercises.training_exercise_training_id=" + mTrainingId,
                    null,
                    "training_exercises.training_exercise_sort");

            return CursorsPack.fromGroup(getContext(), mUserName, parentCursor);
        }

        @Override
        public void onCanceled(CursorsPack data) {
            if (data != null) {
                // A canceled result reaches no caller, so its cursors are closed here.
                data.close();
            }
        }

        @Override
        protected void onStartLoading() {
            // Starts a load only when takeContentChanged reports a pending change; no earlier
            // result is cached here for redelivery.
            if (takeContentChanged()) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            // Stopping cancels any load in progress.
            cancelLoad();
        }
    }
}
