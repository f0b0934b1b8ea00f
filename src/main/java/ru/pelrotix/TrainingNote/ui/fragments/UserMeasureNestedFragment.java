/*
 * Hosts two pages in a ViewPager: the measurements list for today and the measure history list.
 * The adapter remembers the fragment it last created for each position, so that activity results
 * arriving at this parent can be passed on to every page. Picture picking started from the list
 * page is launched from this parent, so its results reach the list page this way. The history page
 * overrides date opening: choosing today's date switches to the first page instead of opening
 * another activity.
 */
package ru.pelrotix.TrainingNote.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.DB_UserTables;

public class UserMeasureNestedFragment extends BaseFragment {

    ViewPager mViewPager;
    private MeasurePagerAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pager, container, false);
        mViewPager = (ViewPager) v.findViewById(R.id.pager);
        // Pages are nested fragments, so they are managed by the child fragment manager.
        mAdapter = new MeasurePagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Positions whose slot is still null are skipped.
        for(int i = 0; i < mAdapter.getCount(); i++) {
            Fragment fragment = mAdapter.getFragmentAtPosition(i);
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Position 0 is the measurements list, which shows today when it has no ARG_DATE; the change
     * is animated.
     */
    void showMeasuresPage() {
        mViewPager.setCurrentItem(0, true);
    }

    public class MeasurePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Page order; showMeasuresPage relies on the measurements list being at position 0.
         */
        private final Class[] mFragmentClasses = new Class[] {
                UserMeasurementsListFragment.class,
                UserMeasureHistoryPageFragment.class,
        };

        /**
         * getString runs when the adapter is constructed, so the outer fragment must already be
         * attached; onCreateView guarantees this.
         */
        private String[] mTitles = new String[] {
                getString(R.string.measure_list_title),
                getString(R.string.measure_history_title)
        };

        /**
         * Holds only fragments created by getItem during this adapter's lifetime; pages that the
         * framework restores from saved state do not pass through getItem, so their slots can be
         * null.
         */
        private Fragment[] mFragments;

        public MeasurePagerAdapter(FragmentManager fm) {
            super(fm);
            mFragments = new Fragment[mFragmentClasses.length];
        }

        @Override
        public Fragment getItem(int i) {
            try {
                // Reflective no-argument construction; on failure an empty Fragment is returned
                // but not recorded in mFragments.
                mFragments[i] = (Fragment) mFragmentClasses[i].newInstance();
                return mFragments[i];
            } catch (java.lang.InstantiationException | IllegalAccessException e) {
                e.printStackTrace();
                return new Fragment();
            }
        }

        @Override
        public int getCount() {
            return mFragmentClasses.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles[position];
        }

        public Fragment getFragmentAtPosition(int position) {
            return mFragments[position];
        }
    }

    /**
     * History page used inside the pager, where today's date is already shown on the first page.
     */
    public static class UserMeasureHistoryPageFragment extends UserMeasureHistoryFragment {

        @Override
        protected void showMeasureForDate(long date) {
            // Today is converted with the same dateToMeasureDate function used to build the stored
            // dates, so equal days compare equal.
            if (date == DB_UserTables.MeasureHistoryTable.dateToMeasureDate(System.currentTimeMillis())) {
                ((UserMeasureNestedFragment)getParentFragment()).showMeasuresPage();
            } else {
                super.showMeasureForDate(date);
            }
        }
    }
}
