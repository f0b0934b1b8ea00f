/*
 * Lists every recorded performance of one base exercise, newest training first, in a
 * pinned-section list driven by ListFragmentPinned. The loader queries training-exercise rows
 * together with columns from their training, program and program-exercise records, and
 * CursorsPack.fromGroup builds the child cursors from that group cursor. newAdapter wraps the pack
 * in an ExerciseHistoryListAdapter stored in mAdapter. A row's context button opens a popup whose
 * actions read that row back from the adapter's group cursor to open its program, open its
 * training or start a copy dialog.
 */
package ru.pelrotix.TrainingNote.ui.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.DB_UserTables;
import ru.pelrotix.TrainingNote.ui.activities.SimpleFragmentActivity;
import ru.pelrotix.TrainingNote.ui.adapters.ExerciseHistoryListAdapter;
import ru.pelrotix.TrainingNote.ui.dialogs.ExerciseHistoryCopyDialog;
import ru.pelrotix.TrainingNote.ui.view.PinnedSectionListView;

public class ExerciseHistoryFragment extends ListFragmentPinned {
    /**
     * Read by isCopyOptionEnabled and by the copy action, which passes it on as the copy dialog's
     * item id.
     */
    public static final String ARG_EXERCISE_ID = "ExerciseHistoryFragment.ARG_EXERCISE_ID";
    public static final String ARG_DISABLE_COPY = "ExerciseHistoryFragment.ARG_DISABLE_COPY";
    /**
     * Assigned in newAdapter; the popup actions read its group cursor to get the clicked row's
     * columns.
     */
    private ExerciseHistoryListAdapter mAdapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setEmptyText(getString(R.string.activity_exercise_history_empty_message));
    }

    @Override
    public PinnedSectionListView.PinnedSectionListAdapter newAdapter(Context context, CursorsPack cursorsPack) {
        mAdapter = new ExerciseHistoryListAdapter(
                context,
                cursorsPack.mGroupsCursor,
                cursorsPack.mChildCursors,
                cursorsPack.mChildNames,
                cursorsPack.mChildDimensions);
        return mAdapter;
    }

    @Override
    public Loader<CursorsPack> onCreateLoader(int id, Bundle args) {
        // The loader's exercise id comes from the base class's getItemId(), while the copy action
        // reads ARG_EXERCISE_ID from the arguments directly.
        return new CursorsAsyncTaskLoader(
                getActivity(),
                AppModel.getInstance(getActivity()).getActiveUser(),
                getItemId());
    }

    @Override
    public void onListItemClick(ListView listView, View v, final int position, final long id) {
        // Clicks on the row's context button open the popup. Any other click goes to the base
        // class handling.
        if (v.getId() == R.id.btnContextMenu) {
            PopupMenu menu = new PopupMenu(getActivity(), v);
            menu.inflate(R.menu.exercise_history_context_menu);
            // The copy entry is hidden unless the arguments allow it.
            menu.getMenu().findItem(R.id.act_copy).setVisible(isCopyOptionEnabled());
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.act_show_program:
                            // The list position is used as the group cursor row. If moveToPosition
                            // fails, nothing opens and the handler returns false.
                            Cursor cursor = mAdapter.getGroupsCursor();
                            if (cursor != null && cursor.moveToPosition(position)) {
                                long programId = cursor.getLong(cursor.getColumnIndex("training_exercise_program_id"));
                                // A program id of 0 or less means the row has no program, so
                                // nothing opens.
                                if (programId > 0) {
                                    Bundle args = new Bundle();
                                    args.putLong(UserExercisesFragment.ARG_ITEM_ID, programId);
                                    SimpleFragmentActivity.start(getActivity(),
                                            getString(R.string.activity_program_exercises),
                                            UserExercisesFragment.class,
                                            args);
                                    return true;
                                }
                            }
                            break;
                        case R.id.act_show_training:
                            cursor = mAdapter.getGroupsCursor();
                            if (cursor != null && cursor.moveToPosition(position)) {
                                long trainingId = cursor.getLong(cursor.getColumnIndex("training_exercise_training_id"));
                                if (trainingId > 0) {
                                    Bundle args = new Bundle();
                                    args.putLong(UserTrainingDetailsFragment.ARG_ITEM_ID, trainingId);
                                    SimpleFragmentActivity.start(getActivity(),
                                            getString(R.string.activity_training_details),
                                            UserTrainingDetailsFragment.class,
                                            args);
                                    return true;
                                }
                            }
                            break;
                        case R.id.act_copy:
                            // The runnable may run later than the click, so the cursor is fetched
                            // and positioned again inside it from the captured position.
                            AppModel.runIfProAvailable(getActivity(), getChildFragmentManager(), new Runnable() {
                                @Override
                                public void run() {
                                    Cursor cursor = mAdapter.getGroupsCursor();
                                    if (cursor != null && cursor.moveToPosition(position)) {
                                        long trainingId = cursor.getLong(cursor.getColumnIndex("training_exercise_training_id"));
                                        long trainingDate = cursor.getLong(cursor.getColumnIndex("training_date"));
                                        String comment = cursor.getString(cursor.getColumnIndex("training_exercise_comment"));
                                        Bundle args = new Bundle();
                                        // The fragment's exercise id goes in as ARG_ITEM_ID, while
                                        // the clicked row's list id goes in as ARG_EXERCISE_ID.
                                        args.putLong(ExerciseHistoryCopyDialog.ARG_ITEM_ID, getArguments().getLong(ARG_EXERCISE_ID));
                                        args.putLong(ExerciseHistoryCopyDialog.ARG_TRAINING_ID, trainingId);
                                        args.putLong(ExerciseHistoryCopyDialog.ARG_TRAINING_DATE, trainingDate);
                                        args.putLong(ExerciseHistoryCopyDialog.ARG_EXERCISE_ID, id);
                                        args.putString(ExerciseHistoryCopyDialog.ARG_EXERCISE_COMMENT, comment);
                                        ExerciseHistoryCopyDialog dialog = new ExerciseHistoryCopyDialog();
                                        dialog.setArguments(args);
                                        dialog.show(getChildFragmentManager(), ExerciseHistoryCopyDialog.class.getName(), true);
                                    }
                                }
                            });
                            break;

                    }
                    // Every path that does not navigate ends here, including the copy action after
                    // it hands off its runnable.
                    return false;
                }
            });
            menu.show();
        } else {
            super.onListItemClick(listView, v, position, id);
        }
    }

    private boolean isCopyOptionEnabled() {
        Bundle args = getArguments();
        // Copying needs arguments, a positive exercise id and no ARG_DISABLE_COPY flag. Missing
        // arguments hide it.
        return args != null &&
                args.getLong(ARG_EXERCISE_ID, 0) > 0 &&
                !args.getBoolean(ARG_DISABLE_COPY, false);
    }

    /**
     * Runs the history query off the main thread for the given user and exercise and returns the
     * cursors bundled in a CursorsPack.
     */
    public static class CursorsAsyncTaskLoader extends AsyncTaskLoader<CursorsPack> {
        private String mUserName;
        private long mExerciseId;

        public CursorsAsyncTaskLoader(Context context, String user, long exerciseId) {
            super(context);
            mUserName = user;
            mExerciseId = exerciseId;
        }

        @Override
        public CursorsPack loadInBackground() {
            ContentResolver contentResolver = getContext().getContentResolver();
            // Selects every training-exercise row of the exercise. Rows are ordered by training
            // date, newest first, and then by their sort value within a training.
            Cursor groupsCursor = contentResolver.query(
                    DB_UserTables.TrainingExercisesTable.getRelatedUri(mUserName),
                    new String[]{
                            "training_exercises.training_exercise_id AS _id",
                            "training_exercises.training_exercise_training_id",
                            "training_exercises.training_exercise_program_id",
                            "training_exercises.training_exercise_comment",
                            "training_exercises.training_exercise_insert_date",
                            "training_exercises.training_exercise_timeout",
                            "training_exercises.base_exercise_id",
                            "trainings.training_date",
                            "programs.program_name",
                            "program_exercises.program_exercise_dim_1",
                            "program_exercises.program_exercise_dim_2",
                            "exercise_base_super_1",
                            "exercise_base_super_2",
                            "dim_1_id",
                            "dim_2_id"
                    },
                    "training_exercises.base_exercise_id=" + mExerciseId,
                    null, "trainings.training_date DESC, training_exercises.training_exercise_sort");
            // fromGroup builds the child data from this group cursor for the same user.
            return CursorsPack.fromGroup(getContext(), mUserName, groupsCursor);
        }

        @Override
        public void onCanceled(CursorsPack data) {
            // A cancelled result never reaches the fragment, so its cursors are closed here.
            if (data != null) {
                data.close();
            }
        }

        @Override
        protected void onStartLoading() {
            // Reloads only when a content change has been flagged since the last take.
            if (takeContentChanged()) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            // Stopping abandons any load in progress. A load cancelled this way is delivered to
            // onCanceled, which closes its cursors.
            cancelLoad();
        }
    }
}
