/*
 * Lists the exercises of one program, whose id comes from the arguments, and opens their
 * description pages, history, graph, settings and deletion. In normal mode a header loader first
 * reads the program row, fills in the name and description, and stores the microperiod, dynamic
 * timeout and archive state. Only then does it load the exercises, rebuilding the list adapter
 * when the archive state flips, and a missing row finishes the activity. With
 * ARG_IS_ACTIVE_TRAINING set there is no header, the exercises come from the active training table
 * at once, and a row click returns its position to the calling activity. Archived programs get a
 * non-draggable layout, no options menu and no start button.
 */
package ru.pelrotix.TrainingNote.ui.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.DB_UserTables;
import ru.pelrotix.TrainingNote.loaders.ListFragmentLoader;
import ru.pelrotix.TrainingNote.models.ExerciseGraphModel;
import ru.pelrotix.TrainingNote.ui.activities.SimpleFragmentActivity;
import ru.pelrotix.TrainingNote.ui.adapters.ProgramExercisesListAdapter;
import ru.pelrotix.TrainingNote.ui.dialogs.AddSupersetDialog;
import ru.pelrotix.TrainingNote.ui.dialogs.MessageDialog;
import ru.pelrotix.TrainingNote.ui.dialogs.YesNoDialog;

public class UserExercisesFragment extends BaseProgramFragment implements ListFragmentLoader.List {
    /**
     * Besides holding the program id in these arguments, the same key carries an exercise base id
     * in the arguments of the graph screen.
     */
    public static final String ARG_ITEM_ID = "itemId";
    /**
     * Result extra holding the list position clicked in active training mode.
     */
    public static final String EXTRA_SELECTED_PAGE = "SelectedPage";
    public static final String ARG_IS_ACTIVE_TRAINING = "isStartAsActiveTraining";

    private ProgramExercisesListAdapter mExercisesAdapter;
    /**
     * mMicroperiod, mDynamicTimeout and isArchive are set only by the header load. In active
     * training mode they keep 0 and false, so new exercises get those defaults and the list stays
     * draggable.
     */
    private int mMicroperiod;
    private boolean mDynamicTimeout;
    private boolean isArchive;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        final String user = AppModel.getInstance(getActivity()).getActiveUser();

        final ListView listView = (ListView) rootView.findViewById(android.R.id.list);
        // Normal mode: the header row and its loader exist only here.
        if (!isStartAsActiveTraining()) {
            View header = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_program_description, listView, false);
            final TextView nameText = (TextView) header.findViewById(R.id.text1);
            final TextView descText = (TextView) header.findViewById(R.id.text2);
            final View btnStart = header.findViewById(R.id.btnStart);

            // Keeps the last cursor so it can be closed when the loader resets.
            LoaderManager.LoaderCallbacks<Cursor> headerLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
                private Cursor mCursor;

                @Override
                public void onLoaderReset(Loader<Cursor> loader) {
                    if (mCursor != null) {
                        mCursor.close();
                    }
                }

                @Override
                public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                    return new CursorLoader(getActivity(), DB_UserTables.ProgramsTable.getUri(user, getItemId()),
                            new String[]{
                                    "program_name",
                                    "program_desc",
                                    "program_microperiod",
                                    "program_insert_mode",
                                    "exercise_timeout",
                                    "program_exec_dynamic_timeout",
                                    "program_archive_date"},
                            null, null, null);
                }

                @Override
                public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                    mCursor = data;
                    // No row for this program id means the program is gone.
                    if (mCursor.moveToFirst()) {
                        nameText.setText(mCursor.getString(mCursor.getColumnIndex("program_name")));
                        String descString = mCursor.getString(mCursor.getColumnIndex("program_desc"));
                        if (descString != null && !"".equals(descString)) {
                            descText.setText(descString);
                            descText.setVisibility(View.VISIBLE);
                        } else {
                            descText.setVisibility(View.GONE);
                        }

                        // Kept so the new value can be compared with it, to tell whether the
                        // adapter and menu must be rebuilt.
                        boolean oldIsArchive = isArchive;
                        mMicroperiod = mCursor.getInt(mCursor.getColumnIndex("program_microperiod"));
                        // Both are stored as numbers: any positive dynamic timeout flag counts as
                        // on, and any positive archive date marks the program as archived.
                        mDynamicTimeout = mCursor.getInt(mCursor.getColumnIndex("program_exec_dynamic_timeout")) > 0;
                        isArchive = mCursor.getLong(mCursor.getColumnIndex("program_archive_date")) > 0;

                        // В архиве нельзя редактировать и добавлять тренировки
                        if (!isArchive) {
                            setPlusButtonEnabled();
                            btnStart.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startTraining(getItemId());
                                }
                            });
                        } else {
                            btnStart.setVisibility(View.GONE);
                        }

                        // Adapter layout and options menu depend on the archive state, so rebuild
                        // them when that changes
                        loadExercises(oldIsArchive != isArchive);
                        if (oldIsArchive != isArchive) {
                            getActivity().supportInvalidateOptionsMenu();
                        }
                    } else {
                        // Тренировку удалили
                        getActivity().finish();
                    }
                }
            };
            // Destroying first makes initLoader build a loader with these callbacks, which hold
            // the text views of this new header, instead of reusing one bound to an older view.
            getLoaderManager().destroyLoader(R.id.loader_programs);
            getLoaderManager().initLoader(R.id.loader_programs, null, headerLoader);

            // The header is not selectable and takes list position 0, so row positions are shifted
            // by the header count.
            listView.addHeaderView(header, null, false);
        } else {
            // Without a header load isArchive is still false here, so the draggable layout is used
            // and adding is enabled at once.
            loadExercises(false);
            setPlusButtonEnabled();
        }

        return rootView;
    }

    @Override
    protected int getFloatingMenuResId() {
        return R.menu.program_exercises_action_menu;
    }

    /**
     * Chooses the table by mode and keeps the current adapter unless there is none or
     * forceNewAdapter is set. It then restarts the exercises loader through ListFragmentLoader,
     * which gets the loader, this fragment and the adapter.
     */
    private void loadExercises(boolean forceNewAdapter) {
        final String user = AppModel.getInstance(getActivity()).getActiveUser();
        String[] fields;
        Uri uri;

        // Active training mode reads the active training table for the user and 0L, and also asks
        // for exercise_completed.
        if (isStartAsActiveTraining()) {
            fields = new String[]{
                    "program_exercises._id",
                    "program_exercise_id",
                    "exercise_name",
                    "exercise_base_super_1",
                    "exercise_base_super_2",
                    "exercise_completed"};
            uri = DB_UserTables.ATExercisesTable.getRelatedUri(user, 0L);
        } else {
            fields = new String[]{
                    "program_exercises._id",
                    "program_exercise_id",
                    "exercise_name",
                    "exercise_base_super_1",
                    "exercise_base_super_2"};
            uri = DB_UserTables.ProgramExercisesTable.getRelatedUri(user);
        }

        if (mExercisesAdapter == null || forceNewAdapter) {
            // В архиве все упражнения будут стандартными - без возможности перемещения
            int layoutId = isArchive ? R.layout.list_item_prg_exercise_simple : R.layout.list_item_prg_exercise_dragable;
            // The adapter starts without a cursor, which the loader supplies. onMoveItem saves a
            // drag by sending an update through the content resolver to a move uri built from the
            // item id and the from and to positions, with no values or selection.
            mExercisesAdapter = new ProgramExercisesListAdapter(getActivity(), null, layoutId, uri, 0) {
                @Override
                public void onMoveItem(long itemId, int from, int to) {
                    UserExercisesFragment.this.getActivity().getContentResolver().update(
                            DB_UserTables.ProgramExercisesTable.getUriMove(user, itemId, from, to),
                            null, null, null);
                }
            };
        }

        // Uses the same program filter and sort order as the description pager, so list row n and
        // page n show the same exercise once the header offset is removed.
        CursorLoader cursorLoader = new CursorLoader(getActivity(), uri, fields,
                "program_id=" + getItemId(), null,
                "program_exercise_sort");
        ListFragmentLoader loaderCallbacks = new ListFragmentLoader(cursorLoader, this, mExercisesAdapter);

        // Destroyed before init so the new callbacks and adapter replace those of an earlier call.
        // loadExercises runs again on every header reload.
        getLoaderManager().destroyLoader(R.id.loader_program_exercises);
        getLoaderManager().initLoader(R.id.loader_program_exercises, null, loaderCallbacks);
    }

    @Override
    protected void onPlusClick(View v) {
        // act_add_super starts a superset, and every other id adds plain exercises.
        switch (v.getId()) {
            case R.id.act_add_super:
                addSuperSet();
                break;
            default:
                addExercises();
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is hidden for archived programs and in active training mode. The header load
        // invalidates the menu when the archive state changes.
        if (!isArchive && !isStartAsActiveTraining()) {
            inflater.inflate(R.menu.programm_exercises_options_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only act_add returns true directly. The other handled items break and still return the
        // superclass result.
        switch (item.getItemId()) {
            case R.id.act_history:
                showTrainings(getItemId());
                break;
            case R.id.act_add:
                addExercises();
                return true;
            case R.id.act_edit:
                editProgram(getItemId());
                break;
            case R.id.act_delete:
                deleteProgram(getItemId());
                break;
            case R.id.act_start:
                startTraining(getItemId()); {
                break;
            }
            case R.id.act_to_archive:
                moveToArchive(getItemId()); {

                break;
            }

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // A row view without an id is a plain row click, while a view with an id opens the popup
        // menu anchored to it.
        if (view.getId() == View.NO_ID) {
            if (isStartAsActiveTraining()) {
                Activity activity = getActivity();
                Intent intent = new Intent();
                // There is no header in this mode, so the position is the row index.
                intent.putExtra(EXTRA_SELECTED_PAGE, position);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            } else {
                // Example: with one header, list position 3 becomes page 2, the third exercise
                // row.
                showExerciseDescription(position - getListView().getHeaderViewsCount(), id);
            }
        } else {
            // The popup handlers below use this position as given, both for adapter lookups and
            // for the screens they open.
            boolean isSuperSet = mExercisesAdapter.isSuper(position);
            PopupMenu menu = new PopupMenu(getActivity(), view);
            if (isArchive) {
                menu.inflate(R.menu.programm_exercises_context_menu_archive);
            } else {
                menu.inflate(R.menu.programm_exercises_context_menu);
            }

            if (isSuperSet) {
                // A superset has no single base exercise to chart.
                setMenuVisibilityIfExists(menu.getMenu(), R.id.act_graph, false);
            }

            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.act_history:
                            showExerciseHistory(position, id);
                            break;
                        case R.id.act_graph:
                            Bundle args = new Bundle();
                            args.putSerializable(GraphFragmentNew.EXTRA_MODEL, ExerciseGraphModel.class);
                            args.putLong(ARG_ITEM_ID, mExercisesAdapter.getExerciseBaseId(position));
                            SimpleFragmentActivity.start(getActivity(),
                                    getString(R.string.activity_graph) + " " +
                                            mExercisesAdapter.getExerciseName(position),
                                    GraphFragmentNew.class, args);
                            break;
                        case R.id.act_delete:
                            // Deletion is allowed when more rows remain or the program is not in
                            // an active training. Removing the only exercise of the program being
                            // trained shows a message instead.
                            if (mExercisesAdapter.getCount() > 1 || !isActiveTraining()) {
                                YesNoDialog dialog = new DeleteProgramExerciseDialog();
                                dialog.setItemId(id);
                                dialog.setTexts(null,
                                        getString(R.string.program_exercises_delete_message));
                                dialog.show(getChildFragmentManager(),
                                        "DeleteProgramExercises", true);
                            } else {
                                MessageDialog dialog = new MessageDialog();
                                dialog.setMessage(getString(R.string.program_exercises_delete_last_denied_message));
                                dialog.show(getChildFragmentManager(),
                                        "program_exercises_delete_last_denied_message", true);
                            }
                            break;
                        case R.id.act_show:
                            showExerciseDescription(position, id);
                            break;
                        case R.id.act_settings:
                            showExerciseSettings(position, id);
                            break;
                    }
                    // Returns false for every item, handled or not.
                    return false;
                }
            });
            menu.show();
        }
    }

    @Override
    public void onDestroy() {
        // Ties the exercises loader to the fragment's lifetime.
        getLoaderManager().destroyLoader(R.id.loader_program_exercises);
        super.onDestroy();
    }

    /**
     * Keeps other arguments, such as the active training flag, and overwrites only the program id.
     */
    public void setItemId(long itemId) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putLong(ARG_ITEM_ID, itemId);
        setArguments(args);
    }

    /**
     * Returns 0 when no arguments were set.
     */
    public long getItemId() {
        Bundle args = getArguments();
        return args != null ? args.getLong(ARG_ITEM_ID) : 0;
    }

    @Override
    protected boolean startTraining(long itemId) {
        return super.startTraining(itemId);
    }

    /**
     * Opens the exercise base picker for this program, passing the microperiod and dynamic timeout
     * read from the program row as defaults.
     */
    private void addExercises() {
        Bundle args = new Bundle();
        args.putLong(ExercisesBaseFragment.ARG_PROGRAM_ID, getItemId());
        args.putInt(ExercisesBaseFragment.ARG_DEF_MICROPERIOD, mMicroperiod);
        args.putBoolean(ExercisesBaseFragment.ARG_DEF_DYNAMIC_TIMEOUT, mDynamicTimeout);

        SimpleFragmentActivity.start(getActivity(), getString(R.string.activity_exercise_base),
                ExercisesBaseFragment.class, args);
    }

    private void addSuperSet() {
        // Shows the add-superset dialog, set up with the program id and the same defaults.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                AddSupersetDialog dialog = new AddSupersetDialog();
                dialog.setup(getItemId(), mMicroperiod, mDynamicTimeout);
                dialog.show(getFragmentManager(), null, true);
            }
        };

        // Counts the superset rows currently in the adapter.
        int superSetCount = 0;
        for (int i = 0; i < mExercisesAdapter.getCount(); i++) {
            if (mExercisesAdapter.isSuper(i)) {
                superSetCount++;
            }
        }

        // Если нет суперсетов, то добавить его можно и в бесплатной версии
        if (superSetCount > 0) {
            // When a superset already exists, the dialog runs through runIfProAvailable with the
            // superset message resource.
            AppModel.runIfProAvailable(getActivity(), getFragmentManager(), runnable,
                    R.string.dlg_available_only_for_pro_message_super);
        } else {
            runnable.run();
        }
    }

    /**
     * Passes the program id and the row position, not the row id, to the settings pager.
     */
    private void showExerciseSettings(int position, long id) {
        Bundle args = new Bundle();
        args.putInt(UserExerciseSettingPagerFragment.ARG_ITEM_POSITION, position);
        args.putLong(UserExerciseSettingPagerFragment.ARG_ITEM_ID, getItemId());
        SimpleFragmentActivity.start(getActivity(), getString(R.string.activity_program_exercises_settings),
                UserExerciseSettingPagerFragment.class, args);
    }

    /**
     * The pager queries all exercises of the program and opens page position, so position must be
     * a header-free row index.
     */
    private void showExerciseDescription(int position, long id) {
        Bundle args = new Bundle();
        args.putInt(UserExerciseShowPagerFragment.ARG_ITEM_POSITION, position);
        args.putLong(UserExerciseShowPagerFragment.ARG_ITEM_ID, getItemId());
        SimpleFragmentActivity.start(getActivity(), getString(R.string.activity_program_exercises_desc),
                UserExerciseShowPagerFragment.class, args);
    }

    /**
     * History is keyed by the exercise base id of the row, and the screen title is the exercise
     * name.
     */
    private void showExerciseHistory(int position, long id) {
        Bundle args = new Bundle();
        // Передаем id упражнения в базе упражнений
        args.putLong(ExerciseHistoryFragment.ARG_ITEM_ID, mExercisesAdapter.getExerciseBaseId(position));
        SimpleFragmentActivity.start(getActivity(),
                mExercisesAdapter.getExerciseName(position),
                ExerciseHistoryFragment.class, args);
    }

    /**
     * Returns false when no arguments were set.
     */
    private boolean isStartAsActiveTraining() {
        Bundle args = getArguments();
        return args != null && args.getBoolean(ARG_IS_ACTIVE_TRAINING);
    }

    /**
     * && binds tighter than ||, so this is true in active training mode, or when a training is
     * running and its program id equals this one.
     */
    private boolean isActiveTraining() {
        AppModel model = AppModel.getInstance(getActivity());
        return isStartAsActiveTraining() || model.isTrainingStarted()
                && model.getActiveTrainingProgramId() == getItemId();
    }

    /**
     * Menus without that item are left unchanged.
     */
    private static void setMenuVisibilityIfExists(Menu menu, int itemId, boolean visible) {
        MenuItem item = menu.findItem(itemId);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    /**
     * On the positive button, removes the program exercise row whose id was set on the dialog,
     * then removes the executions with that exercise_id from the active training executions for
     * 0L. Other buttons change nothing.
     */
    public static class DeleteProgramExerciseDialog extends YesNoDialog {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                String user = AppModel.getInstance(getActivity()).getActiveUser();
                getActivity().getContentResolver().delete(DB_UserTables.ProgramExercisesTable.getUri(user, getItemId()),
                        null, null);
                getActivity().getContentResolver().delete(DB_UserTables.ATExecutionsTable.getUri(user, 0L),
                        "exercise_id=" + getItemId(), null);
            }
        }
    }
}
