/*
 * Runs an active training session. Exercise rows are loaded through a CursorLoader into a pager
 * with one page per exercise. A sliding rest timer is shown below the pager, and its play, pause
 * and stop state is mirrored into AppModel. Local broadcasts for a completed execution or a
 * completed exercise restart that timer with a timeout, move the pager to an exercise that is not
 * yet completed, and offer to finish the training when none is left. mAppModel is set in onAttach
 * before the other callbacks use it. Receivers and the loader are set up in onCreateView and torn
 * down in onDestroy, while onResume and onPause switch AppModel's timer mode and hold or release a
 * wake lock.
 */
package ru.pelrotix.TrainingNote.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.BroadcastsList;
import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.DB_UserTables;
import ru.pelrotix.TrainingNote.ui.activities.SimpleFragmentActivity;
import ru.pelrotix.TrainingNote.ui.adapters.ActiveTrainingPagerAdapter;
import ru.pelrotix.TrainingNote.ui.dialogs.ExecutionTimePickerDialog;
import ru.pelrotix.TrainingNote.ui.dialogs.ExerciseCompletionDialog;
import ru.pelrotix.TrainingNote.ui.dialogs.TimePickerDialog;
import ru.pelrotix.TrainingNote.ui.dialogs.YesNoDialog;
import ru.pelrotix.TrainingNote.ui.view.slidingview.SlidingTimer;
import ru.pelrotix.TrainingNote.utils.DataBaseUtils;

public class ActiveTrainingFragment  extends BaseFragment
{
    /**
     * Bundle key under which onSaveInstanceState stores the current pager position; onCreate reads
     * it back into mSavedPagePosition.
     */
    private static final String ARG_CURRENT_PAGE = "CurrentPage";
    protected ViewPager mViewPager;
    protected PagerTabStrip mPagerTitle;
    protected ActiveTrainingPagerAdapter mAdapter;

    /**
     * Acts only once the timer view exists. The timer is stopped in both the view and AppModel
     * before any restart, so no earlier countdown survives. A timeout of 0, or a missing extra,
     * leaves it stopped; a negative timeout is replaced by the active user's default execution
     * timeout, so -1 plays the default.
     */
    protected BroadcastReceiver mExecutionCompleteReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (mTimer != null)
            {
                mTimer.stop();
                mAppModel.stopTimer();

                long timeout = intent.getLongExtra(BroadcastsList.EXTRA_TIMEOUT, 0);
                if (timeout != 0)
                {
                    if (timeout < 0)
                        timeout = DataBaseUtils.getDefaultExecutionTimeout(context, AppModel.getInstance(getActivity()).getActiveUser());
                    mTimer.play(timeout);
                    mAppModel.startTimer(timeout);
                }
            }
        }
    };

    /**
     * Picks the rest timeout, restarts the timer with it, then moves to the next incomplete
     * exercise; if none remains, it asks whether to finish the training.
     */
    protected BroadcastReceiver mExerciseCompleteReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            long timeout;
            // When the extra is present its value is used as sent, even 0, which leaves the timer
            // stopped.
            if (intent.hasExtra(BroadcastsList.EXTRA_TIMEOUT)) {
                timeout = intent.getLongExtra(BroadcastsList.EXTRA_TIMEOUT, 0);
            } else {
                // Read before moveToNoCompletedExercise changes the page, so it uses the timeout
                // of the page shown when the broadcast arrived, with the user's default exercise
                // timeout in place of a negative value.
                timeout = getExerciseTimeout(true);
            }

            if (mTimer != null)
            {
                mTimer.stop();
                mAppModel.stopTimer();

                if (timeout != 0)
                {
                    mTimer.play(timeout);
                    mAppModel.startTimer(timeout);
                }
            }

            // False only when DataBaseUtils reports no incomplete exercise id, which is taken as
            // the whole training being done.
            if (!moveToNoCompletedExercise(true)) {
                final String tag = "CompleteTraining";
                //check that the fragment is in resumed state
                if (isResumed() && getChildFragmentManager().findFragmentByTag(tag) == null) {
                    YesNoDialog dialog = new CompleteActiveTrainingDialog();
                    dialog.setTexts(getString(R.string.active_training_dlg_complete_title),
                    getString(R.string.active_training_dlg_complete_message));
                    dialog.show(getChildFragmentManager(), tag, true);
                }
            }
        }
    };

    /**
     * Time picker for the rest after a whole exercise. It is public and static so the fragment
     * manager can re-create it without an enclosing fragment.
     */
    public static class ExerciseTimePickerDialog extends TimePickerDialog {
        @Override
        protected void onTimePicked(long time) {
            // Stores the picked time in program_exercise_timeout of the row given by the dialog's
            // item id, under the active user.
            ContentValues cv = new ContentValues();
            cv.put("program_exercise_timeout", time);

            getActivity().getContentResolver().update(
                    DB_UserTables.ProgramExercisesTable.getUri(AppModel.getInstance(getActivity()).getActiveUser(), getItemId()),
                    cv,
                    null, null);
        }
    }

    private AppModel mAppModel;
    private SlidingTimer mTimer;
    private PowerManager.WakeLock mWakeLock;

    /**
     * Mode 0 unless the pro features are available; in that case the VIEW_MODE preference is used.
     * The act_switch menu item toggles that same preference.
     */
    protected int getViewMode() {
        return mAppModel.isProAvailable() ? mAppModel.getPrefs().getInt("VIEW_MODE", 0) : 0;
    }

    @Override
    public void onAttach(Activity a) {
        // Assigned first because onCreateView, the receivers and onResume use mAppModel without
        // null checks.
        mAppModel = AppModel.getInstance(a);
        super.onAttach(a);
    }

    /**
     * -1 means no page is pending. A value of 0 or more is applied and then cleared by the next
     * finished load.
     */
    private int mSavedPagePosition = -1;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            mSavedPagePosition = savedInstanceState.getInt(ARG_CURRENT_PAGE, -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View rootView = inflater.inflate(R.layout.fragment_active_training, container, false);
        mViewPager  = (ViewPager)rootView.findViewById(R.id.pager);
        mPagerTitle = (PagerTabStrip)rootView.findViewById(R.id.pagerTitle);
        // The adapter starts with a null cursor. onLoadFinished relies on that null to detect the
        // first load.
        mAdapter    = new ActiveTrainingPagerAdapter(getActivity(), getChildFragmentManager(), null, getViewMode());
        mViewPager.setAdapter(mAdapter);

        /* Load exercises */
        ExercisesCursorLoader loaderCallback = new ExercisesCursorLoader(new CursorLoader(getActivity(),
                DB_UserTables.ATExercisesTable.getRelatedUri(AppModel.getInstance(getActivity()).getActiveUser(), 0),
                new String[] {
                        "active_tr_exercises._id",
                        "exercise_completed",
                        "at_exercise_comment_new",
                        "program_execution_timeout",
                        "program_exercise_timeout",
                        "program_execution_dynamic_timeout",
                        "exercises_base.exercise_name",
                        "program_exercise_id",
                        "exercise_base_super_1",
                        "exercise_base_super_2"
                },
                null,
                null,
                "program_exercise_sort"),
                mAdapter) {
            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data)
            {
                // Checked before super swaps in the new cursor, after which the adapter would no
                // longer report null.
                boolean isFirstLoading = mAdapter.getCursor(0) == null;

                super.onLoadFinished(loader, data);
                // A saved or requested page, 0 included, is shown; without one the first load
                // jumps to an incomplete exercise. A saved page past the end is clamped to the
                // last page. It is reset to -1 so later reloads do not jump back to it.
                if (mSavedPagePosition >= 0) {
                    if (mAdapter.getCount() > mSavedPagePosition) {
                        mViewPager.setCurrentItem(mSavedPagePosition, false);
                    } else {
                        mViewPager.setCurrentItem(mAdapter.getCount() - 1, false);
                    }
                    mSavedPagePosition = -1;
                } else if (isFirstLoading && mAdapter.getCount() > 1){
                    moveToNoCompletedExercise(false);
                }
                // A reload can change the completion state or timeout of the current page without
                // any page-change event, so the indicator and the timer are refreshed here.
                updateIndicator(mViewPager.getCurrentItem(), 0);
                updateTimer();
            }
        };

        // onCreateLoader hands back the CursorLoader built above, so this query and its sort by
        // program_exercise_sort define the page order.
        getLoaderManager().initLoader(R.id.loader_active_training_exercises, null, loaderCallback);

        rootView.findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Gets the page fragment for the current position from the adapter; the cast
                // expects every page to be an ActiveTrainingExercisePageFragment.
                ActiveTrainingExercisePageFragment page = (ActiveTrainingExercisePageFragment) mAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
                if(page != null) {
                    page.onAddExecutionClick(-1);
                }
            }
        });

        rootView.findViewById(R.id.btnCompleteExercise).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int position = mViewPager.getCurrentItem();
                final long exerciseId = getActiveItemId();

                final ContentResolver resolver = getActivity().getContentResolver();
                // Looks for executions of this exercise with exercise_edited = 0. The result only
                // decides ARG_SHOW_OPTIONS, so the cursor is closed right after its count is read.
                final Cursor cursor = resolver.query(
                        DB_UserTables.ATExecutionsTable.getUri(mAppModel.getActiveUser(), 0),
                        new String[] { "_id" },
                        "exercise_edited = 0 AND exercise_id = " + exerciseId,
                        null, null);

                ExerciseCompletionDialog dialog = new ExerciseCompletionDialog();
                dialog.setItemId(exerciseId);
                Bundle args = dialog.getArguments();
                args.putString(ExerciseCompletionDialog.ARG_COMMENT, mAdapter.getExerciseComment(position));
                // Pages with a dynamic timeout pass their older timeout value; other pages pass
                // the exercise timeout.
                args.putLong(ExerciseCompletionDialog.ARG_TIMEOUT, mAdapter.isDynamicTimeout(position) ? mAdapter.getExerciseTimeoutOld(position) : mAdapter.getExerciseTimeout(position));
                args.putBoolean(ExerciseCompletionDialog.ARG_SHOW_OPTIONS, cursor != null && cursor.getCount() > 0);
                if (cursor != null) {
                    cursor.close();
                }
                dialog.show(getChildFragmentManager(), ExerciseCompletionDialog.class.getName(), true);
            }
        });

        // Must run before the page listener and the loader callback call updateTimer, or those
        // updates are skipped while mTimer is null.
        addTimer(rootView);

        //page change listener updates the timer and the tab indicator color
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrollStateChanged(int state)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
                updateTimer();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                updateIndicator(position, positionOffset);
            }
        });

        //BroadcastReceiver for checking, when execution completed
        IntentFilter executionCompletedFilter = new IntentFilter(BroadcastsList.ACTION_EXECUTION_COMPLETED);
        // Both receivers are registered here and unregistered in onDestroy, so they stay active
        // while the fragment is paused.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mExecutionCompleteReceiver, executionCompletedFilter);

        //BroadcastReceiver for checking, when exercise completed
        IntentFilter exerciseCompletedFilter = new IntentFilter(BroadcastsList.ACTION_EXERCISE_COMPLETED);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mExerciseCompleteReceiver, exerciseCompletedFilter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set to false while the screen is visible and back to true in onPause.
        mAppModel.setTimerMode(false);
        //update timer
        if (mTimer != null) {
            if (mAppModel.isTimerStarted()) {
                // Restores the timer view from AppModel's stored time, so a countdown that ran on
                // while the fragment was paused is shown again.
                mTimer.play(mAppModel.getTimerTime());
            }
        }

        // wake lock feature

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The keep-screen-on preference falls back to a boolean resource when it has never been
        // set.
        boolean needScreenOn = prefs.getBoolean(getString(R.string.opt_key_training_keep_screen_on),
                getResources().getBoolean(R.bool.opt_training_keep_screen_on_default));

        if (needScreenOn) {
            final PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            // A new lock is acquired on each resume. onPause releases it and clears the field, so
            // the same lock is never released twice.
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
            mWakeLock.acquire();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        mAppModel.setTimerMode(true);

        //turn off WakeLock
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    @Override
    public void onDestroy()
    {
        // Destroying the loader triggers onLoaderReset, which closes the cursor held by the
        // adapter.
        getLoaderManager().destroyLoader(R.id.loader_active_training_exercises);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mExecutionCompleteReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mExerciseCompleteReceiver);

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(ARG_CURRENT_PAGE, mViewPager.getCurrentItem());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.active_training_options_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.act_switch:
                AppModel.runIfProAvailable(getActivity(), getChildFragmentManager(), new Runnable() {
                    @Override
                    public void run() {
                        // Flips the stored mode: 0 becomes 1, and any other value, 1 included,
                        // becomes 0. The body only runs when runIfProAvailable lets it.
                        int newViewMode = mAppModel.getPrefs().getInt(
                                "VIEW_MODE",
                                0) == 0 ?
                                1 : 0;

                        mAppModel.getPrefs().edit().putInt("VIEW_MODE", newViewMode).apply();

                        if (mAdapter != null) {
                            mAdapter.setViewMode(newViewMode);
                        }
                    }
                });
                break;

            case R.id.act_history:
                Bundle args = new Bundle();
                // The history screen gets the current page's base id, its exercise id and its page
                // title, which becomes the screen title.
                args.putLong(ExerciseHistoryFragment.ARG_ITEM_ID, getActiveItemBaseId());
                args.putLong(ExerciseHistoryFragment.ARG_EXERCISE_ID, getActiveItemId());
                SimpleFragmentActivity.start(getActivity(), getActiveItemTitle(), ExerciseHistoryFragment.class, args);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * The timer view is appended to content_frame. Its callback opens the timeout dialogs for the
     * current page and mirrors each play, pause and stop press into AppModel.
     */
    protected void addTimer(View rootView) {
        mTimer = new SlidingTimer(getActivity());
        mTimer.setCallback(new SlidingTimer.Callback()
        {
            @Override
            public void onTimeClick(View v) {
                onExecutionSettingsClick();
            }

            @Override
            public void onExecutionSettingsClick() {
                ExecutionTimePickerDialog dialog = new ExecutionTimePickerDialog();
                dialog.setItemId(getActiveItemId());
                // Passes the stored value without default substitution, so a negative value
                // reaches the dialog unchanged, together with the default supplied by setDefTime.
                dialog.setTime(getExecutionTimeout(false));
                dialog.setDefTime(DataBaseUtils.getDefaultExecutionTimeout(getActivity(), AppModel.getInstance(getActivity()).getActiveUser()));
                dialog.setTitle(getString(R.string.program_exercise_settings_exec_time_dialog_title));
                dialog.show(getChildFragmentManager(), ActiveTrainingExercisePageFragment.class.getName(), true);
            }

            @Override
            public void onExerciseSettingsClick() {
                ExerciseTimePickerDialog dialog = new ExerciseTimePickerDialog();
                dialog.setItemId(getActiveItemId());
                dialog.setTime(getExerciseTimeout(false));
                dialog.setDefTime(DataBaseUtils.getDefaultExerciseTimeout(getActivity(), AppModel.getInstance(getActivity()).getActiveUser()));
                dialog.setTitle(getString(R.string.program_exercise_settings_exer_time_dialog_title));
                // Both timeout dialogs are shown under the same tag.
                dialog.show(getChildFragmentManager(), ActiveTrainingExercisePageFragment.class.getName(), true);

            }

            @Override
            public void onButtonPressed(SlidingTimer.State state, View view) {
                if (state == SlidingTimer.State.PLAY) {
                    // PLAY starts AppModel's timer from the time currently shown in the view.
                    mAppModel.startTimer(mTimer.getTime());
                } else if (state == SlidingTimer.State.PAUSE) {
                    mAppModel.pauseTimer();
                } else if (state == SlidingTimer.State.STOP) {
                    mAppModel.stopTimer();
                }
            }
        });
        ((ViewGroup)rootView.findViewById(R.id.content_frame)).addView(mTimer.getView());
    }

    /**
     * Takes effect only on the next finished load. Negative values are ignored there.
     */
    public void setActivePagePosition(int position) {
        mSavedPagePosition = position;
    }

    /**
     * Returns true whenever DataBaseUtils finds an incomplete exercise, even if the adapter has no
     * page with that id; in that case the page stays where it is. For example, an id of 42 that is
     * missing from the adapter gives pos -1, no move, and a result of true.
     */
    protected boolean moveToNoCompletedExercise(boolean smoothPageScrolling) {
        long id = DataBaseUtils.getNoCompletedExerciseId(getActivity(), AppModel.getInstance(getActivity()).getActiveUser());

        boolean result = false;
        if (id >= 0) {
            int pos = mAdapter.findPositionById(id);
            if (pos >= 0) {
                mViewPager.setCurrentItem(pos, smoothPageScrolling);
            }
            result = true;
        }

        return result;
    }
    /**
     * Update PagerTabStrip tab indicator color
     */
    private void updateIndicator(int position, float positionOffset)
    {
        if (mAdapter != null && mPagerTitle != null)
        {
            // Once a swipe is at least halfway, the next page's state is used. An offset of 0.6
            // gives (int) 1.2 = 1, so position + 1 is checked; an offset of 0.4 gives (int) 0.8 =
            // 0.
            if (mAdapter.isCompleted(position + (int)(2 * positionOffset)))
            {
                mPagerTitle.setTabIndicatorColorResource(R.color.execution_completed);
            }
            else
            {
                mPagerTitle.setTabIndicatorColor(Color.BLACK);
            }
        }
    }

    private void updateTimer()
    {
        if (mTimer != null) {
            // Shows the current page's execution timeout, with the user's default in place of a
            // negative value.
            mTimer.setTime(getExecutionTimeout(true));
        }
    }

    protected long getActiveItemId()
    {
        // Returns 0 until onCreateView has built the adapter and the pager.
        return (mAdapter != null && mViewPager != null) ? mAdapter.getItemId(mViewPager.getCurrentItem()) : 0;
    }

    private long getActiveItemBaseId()
    {
        return (mAdapter != null && mViewPager != null) ? mAdapter.getItemBaseId(mViewPager.getCurrentItem()) : 0;
    }

    private String getActiveItemTitle()
    {
        return (mAdapter != null && mViewPager != null) ? (String) mAdapter.getPageTitle(mViewPager.getCurrentItem()) : "";
    }

    private boolean isActiveItemSuperset() {
        return (mAdapter != null && mViewPager != null) ? mAdapter.isSuperset(mViewPager.getCurrentItem()) : false;
    }

    /**
     * Returns 0 when there is no adapter or pager. A negative stored value means the exercise has
     * no timeout of its own; with applyDefault it is replaced by the user's default execution
     * timeout, otherwise it is returned as is.
     */
    private long getExecutionTimeout(boolean applyDefault)
    {
        long timeout = 0;
        if (mAdapter != null && mViewPager != null) {
            timeout = mAdapter.getExecutionTimeout(mViewPager.getCurrentItem());
            if (timeout < 0 && applyDefault) {
                timeout = DataBaseUtils.getDefaultExecutionTimeout(getActivity(), AppModel.getInstance(getActivity()).getActiveUser());
            }
        }

        return timeout;
    }

    /**
     * Works like getExecutionTimeout, but uses the exercise timeout and the user's default
     * exercise timeout.
     */
    private long getExerciseTimeout(boolean applyDefault)
    {
        long timeout = 0;
        if (mAdapter != null && mViewPager != null) {
            timeout = mAdapter.getExerciseTimeout(mViewPager.getCurrentItem());
            if (timeout < 0 && applyDefault) {
                timeout = DataBaseUtils.getDefaultExerciseTimeout(getActivity(), AppModel.getInstance(getActivity()).getActiveUser());
            }
        }

        return timeout;
    }

    /**
     * Only the positive button finishes the training. Any other button leaves the session running.
     */
    public static class CompleteActiveTrainingDialog extends YesNoDialog
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                AppModel appModel = AppModel.getInstance(getActivity());
                long id = appModel.getActiveTrainingProgramId();
                long date = appModel.getActiveTrainingDate();
                long time = appModel.getActiveTrainingTime();
                ContentResolver cr = getActivity().getContentResolver();
                // The finish URI carries the active program id, date and time, so the update below
                // needs no values or selection.
                Uri uri = DB_UserTables.getFinishTrainingUri(AppModel.getInstance(getActivity()).getActiveUser(),  id, date, time);
                cr.update(uri, null, null, null);

                // The training is closed in the database first and only then stopped in AppModel.
                appModel.stopTraining();
            }
        }
    }

    /**
     * Wraps a prebuilt loader and keeps the adapter's cursor in sync with it, closing each cursor
     * the adapter gives up.
     */
    private abstract class ExercisesCursorLoader implements LoaderManager.LoaderCallbacks<Cursor> {
        private ActiveTrainingPagerAdapter mAdapter;
        private Loader<Cursor> mLoader;

        public ExercisesCursorLoader(Loader<Cursor> loader, ActiveTrainingPagerAdapter adapter) {
            mLoader = loader;
            mAdapter = adapter;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return mLoader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            Cursor old = mAdapter.swapCursor(data);
            // The check on data keeps the cursor from being closed when the loader delivers the
            // cursor the adapter already holds.
            if (old != null && old != data) {
                old.close();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // On reset the adapter is left with no cursor, and the one it held is closed.
            Cursor old = mAdapter.swapCursor(null);
            if (old != null) {
                old.close();
            }
        }
    }
}
