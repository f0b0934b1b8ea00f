/*
 * Shows the exercises of one program as swipeable pages, one page per program exercise row, each
 * page an exercise card or a superset card. The view starts a CursorLoader for the program id
 * taken from the arguments, sorted by program_exercise_sort. Every finished load replaces the
 * pager adapter with one built over the new cursor, and a loader reset closes that cursor. After a
 * load the pager opens the page saved in instance state if there is one, or else the position from
 * the arguments. setItem has to run before the view is created, because the query reads the id at
 * that point.
 */
package ru.pelrotix.TrainingNote.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.DB_UserTables;

public class UserExerciseShowPagerFragment extends BaseFragment {
    private static final String ARG_CURRENT_PAGE = "CurrentPage";
    public static final String ARG_ITEM_ID = "itemId";
    public static final String ARG_ITEM_POSITION = "itemPosition";

    private ViewPager mViewPager;
    private ExerciseShowPagerAdapter mAdapter;

    /**
     * -1 means no saved page. onCreate fills it from saved state, and the first finished load uses
     * it once, so a rotation reopens the page that was shown.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pager, container, false);
        mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
        // mAdapter is null on first creation, so the pager stays empty until the load below
        // finishes.
        mViewPager.setAdapter(mAdapter);

        // Page index equals cursor row index, so this sort order is the page order. The
        // table-qualified names pick columns of program_exercises and exercises_base through the
        // related uri.
        Loader<Cursor> loader = new CursorLoader(getActivity(),
                DB_UserTables.ProgramExercisesTable.getRelatedUri(AppModel.getInstance(getActivity()).getActiveUser()),
                new String[]{"program_exercises._id",
                        "program_exercises.program_exercise_id",
                        "exercise_base_super_1",
                        "exercise_base_super_2",
                        "exercises_base.exercise_name"},
                "program_id=" + getItemId(), null,
                "program_exercise_sort");
        ExercisesCursorLoader loaderCallback = new ExercisesCursorLoader(loader) {
            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                super.onLoadFinished(loader, data);
                // Example: a saved page 3 with five rows opens page 3. With no saved page,
                // argument position 5 and only four rows, the test 4 > 5 fails, so the last page,
                // 3, opens.
                int pagerPosition = mSavedPagePosition >= 0 ? mSavedPagePosition : getItemPosition();
                // Проверка на всякий случай
                if (mAdapter.getCount() > pagerPosition) {
                    mViewPager.setCurrentItem(pagerPosition, false);
                } else {
                    mViewPager.setCurrentItem(mAdapter.getCount() - 1, false);
                }

                // Cleared so that later loads, such as after a data change, go to the argument
                // position instead of the old saved page.
                mSavedPagePosition = -1;
            }
        };
        // initLoader reuses a loader that already has this id and does not call onCreateLoader
        // again. Destroying it first makes the new callbacks and the query above take effect, and
        // it also runs the old reset, which closes the old cursor.
        getLoaderManager().destroyLoader(R.id.loader_program_exercises);
        getLoaderManager().initLoader(R.id.loader_program_exercises, null, loaderCallback);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate into mSavedPagePosition.
        outState.putInt(ARG_CURRENT_PAGE, mViewPager.getCurrentItem());
    }

    @Override
    public void onDestroy() {
        // Runs onLoaderReset, which closes the cursor held by the adapter.
        getLoaderManager().destroyLoader(R.id.loader_program_exercises);
        super.onDestroy();
    }

    /**
     * The id is the program whose exercises are paged, used in the program_id filter, and the
     * position is the page to open. Other existing arguments are kept.
     */
    public void setItem(int position, long id) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putLong(ARG_ITEM_ID, id);
        args.putInt(ARG_ITEM_POSITION, position);
        setArguments(args);
    }

    /**
     * Both getters return 0 when no arguments were set.
     */
    public long getItemId() {
        Bundle args = getArguments();
        return args != null ? args.getLong(ARG_ITEM_ID) : 0;
    }

    public int getItemPosition() {
        Bundle args = getArguments();
        return args != null ? args.getInt(ARG_ITEM_POSITION) : 0;
    }


    /**
     * Hands back the loader built in onCreateView and ignores the id and bundle, so each callbacks
     * object serves exactly one prebuilt query.
     */
    private class ExercisesCursorLoader implements LoaderManager.LoaderCallbacks<Cursor> {
        private Loader<Cursor> mLoader;

        public ExercisesCursorLoader(Loader<Cursor> loader) {
            mLoader = loader;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
            return mLoader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            if (mAdapter != null) {
                mAdapter.recycle();
            }
            // Every load builds a new adapter. The fragment manager keeps the pages, tagged by
            // their program exercise row, so a row gets its own page back.
            mAdapter = new ExerciseShowPagerAdapter(getChildFragmentManager(), cursor);
            mViewPager.setAdapter(mAdapter);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (mAdapter != null) {
                mAdapter.recycle();
                // A view made anew took this adapter; it drops it until the next load. At destroy
                // the pages went with the child fragment manager.
                if (!getChildFragmentManager().isDestroyed()) {
                    mViewPager.setAdapter(null);
                }
            }
        }
    }

    /**
     * Pages map one to one onto cursor rows, and the count is fixed at construction from the row
     * count. Each page fragment is created once and cached in mFragments. Every read first moves
     * the shared cursor to the wanted row, so no method depends on where the cursor was left.
     */
    private class ExerciseShowPagerAdapter extends FragmentPagerAdapter {
        private Cursor mCursor;
        private int mNameColumnIndex;
        private int mIdColumnIndex;
        private int mRowIdColumnIndex;
        private int mSuper1ColumnIndex;
        private int mSuper2ColumnIndex;

        private Fragment[] mFragments;
        private String mSuperTitle;

        public ExerciseShowPagerAdapter(FragmentManager fm, Cursor cursor) {
            super(fm);
            mCursor = cursor;
            mNameColumnIndex = cursor.getColumnIndex("exercise_name");
            mIdColumnIndex = cursor.getColumnIndex("program_exercise_id");
            mRowIdColumnIndex = cursor.getColumnIndex("_id");
            mSuper1ColumnIndex = cursor.getColumnIndex("exercise_base_super_1");
            mSuper2ColumnIndex = cursor.getColumnIndex("exercise_base_super_2");
            if (cursor != null) {
                mFragments = new Fragment[cursor.getCount()];
            }
            mSuperTitle = getString(R.string.superset_label);
        }

        @Override
        public Fragment getItem(int i) {
            // A row is a plain exercise when both superset columns are 0. For example, 0 and 0
            // gives an exercise page for program_exercise_id, while 12 and 0 gives a superset page
            // set up with ids 12 and 0.
            if (mFragments[i] == null) {
                mCursor.moveToPosition(i);

                long id = mCursor.getLong(mIdColumnIndex);
                if (mCursor.getLong(mSuper1ColumnIndex) == 0 && mCursor.getLong(mSuper2ColumnIndex) == 0) {
                    ExercisesBaseItemFragment fragment = new ExercisesBaseItemFragment();
                    fragment.setItemId(id);
                    fragment.hideTitle();
                    mFragments[i] = fragment;
                } else {
                    ExercisesBaseSuperItemFragment fragment = new ExercisesBaseSuperItemFragment();
                    fragment.setItemIds(
                            mCursor.getLong(mSuper1ColumnIndex),
                            mCursor.getLong(mSuper2ColumnIndex));
                    mFragments[i] = fragment;
                }
            }
            return mFragments[i];
        }

        @Override
        public long getItemId(int position) {
            // The page key is the row _id, not program_exercise_id.
            mCursor.moveToPosition(position);
            return mCursor.getLong(mRowIdColumnIndex);
        }

        @Override
        public int getCount() {
            return mFragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            mCursor.moveToPosition(position);
            // Uses the same rule as getItem, so every superset row shares the superset label
            // instead of a name.
            return mCursor.getLong(mSuper1ColumnIndex) == 0 && mCursor.getLong(mSuper2ColumnIndex) == 0 ?
                    mCursor.getString(mNameColumnIndex) : mSuperTitle;
        }

        public void recycle() {
            // Closes the cursor, after which the adapter must not be asked for pages or titles.
            mCursor.close();
        }
    }
}
