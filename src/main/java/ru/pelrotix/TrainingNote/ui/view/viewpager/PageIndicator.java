/*
 * Contract for an indicator bound to a ViewPager that receives its page-change events, can select
 * a page and refreshes when the data changes.
 */
package ru.pelrotix.TrainingNote.ui.view.viewpager;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
    void setViewPager(ViewPager view);
    void setViewPager(ViewPager view, int initialPosition);
    void setCurrentItem(int item);
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
    void notifyDataSetChanged();
}
