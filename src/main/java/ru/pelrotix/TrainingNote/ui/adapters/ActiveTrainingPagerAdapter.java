/*
 * Pages through one cursor with one row per training exercise, building a fragment for each page.
 * In alternative view mode, a page that is not a superset gets the alternative fragment. A row is
 * a superset when either super column is non-zero. mCorrectFragments records the id each page's
 * fragment was built for; getItemPosition keeps a fragment only while its id is found and that
 * position is still recorded. swapCursor removes positions whose id changed, and setViewMode
 * clears them all, so the pager rebuilds those pages.
 */
package ru.pelrotix.TrainingNote.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.HashMap;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.ui.fragments.ActiveTrainingExercisePageAltFragment;
import ru.pelrotix.TrainingNote.ui.fragments.ActiveTrainingExercisePageFragment;

public class ActiveTrainingPagerAdapter extends FragmentStatePagerAdapter
{
    /**
     * Shared by all the accessors, each of which moves it, so its position is wherever the last
     * call left it.
     */
    private Cursor mCursor;
    private String mSupersetTitle;
    /**
     * Column indexes keep their previous values when a null cursor is swapped in, and stay 0 if
     * the adapter was built with none.
     */
    private int mIdColIndex;
    private int mBaseIdColIndex;
    private int mCompletionColIndex;
    private int mExecutionTimeoutColIndex;
    private int mExerciseTimeoutColIndex;
    private int mDynamicTimeoutColIndex;
    private int mCommentColIndex;
    private int mNameColIndex;
    private int mSuper1ColIndex;
    private int mSuper2ColIndex;
    /**
     * Maps a page position to the row id its fragment was built with; a missing entry makes that
     * page's fragment be recreated.
     */
    private HashMap<Integer, Long> mCorrectFragments = new HashMap<Integer, Long>();
    private int mViewMode;

    public ActiveTrainingPagerAdapter(Context context, FragmentManager fm, Cursor cursor, int viewMode)
    {
        super(fm);

        this.mViewMode = viewMode;
        this.mCursor = cursor;

        if (this.mCursor != null)
        {
            updateIndexes();
        }

        // Every superset page shares this one title in place of an exercise name.
        this.mSupersetTitle = context.getString(R.string.superset_label);
    }

    @Override
    public ActiveTrainingExercisePageFragment getItem(int position)
    {
        // The id is read first so that the fragment keeps the row it shows, which getItemPosition
        // looks up later.
        long id = getItemId(position);
        ActiveTrainingExercisePageFragment out = null;

        // View mode 1 shows single exercises in the alternative layout
        if ((this.mViewMode == AppModel.VIEW_MODE_ALT) && (!isSuperset(position)))
        {
            out = new ActiveTrainingExercisePageAltFragment();
        }

        if (out == null)
        {
            out = new ActiveTrainingExercisePageFragment();
        }

        out.setItem(position, id);
        // Recording the id lets getItemPosition keep this fragment until a swap or a view mode
        // change removes the entry.
        this.mCorrectFragments.put(position, id);

        return out;
    }

    @Override
    public int getCount()
    {
        return this.mCursor != null ? this.mCursor.getCount() : 0;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        // The exercise name is used only when both super columns are 0, and the superset label
        // otherwise; with no row at this position the title is an empty string.
        return this.mCursor != null && (this.mCursor.moveToPosition(position)) ? (this.mCursor.getLong(this.mSuper1ColIndex) == 0) && (this.mCursor.getLong(this.mSuper2ColIndex)) == 0 ? this.mCursor.getString(this.mNameColIndex) : this.mSupersetTitle : "";
    }

    @Override
    public int getItemPosition(Object object)
    {
        int out = -1;

        ActiveTrainingExercisePageFragment fragment = (ActiveTrainingExercisePageFragment) object;
        // Looks up the fragment's id in the current cursor, so a fragment whose row moved gets its
        // new position.
        out = findPositionById(fragment.getItemId());

        // A row that is gone, or a position removed from the map, gives POSITION_NONE so the pager
        // recreates the page; a fragment for id 42 now found at position 3 survives only if
        // position 3 is still recorded.
        if ((out < 0) || (!this.mCorrectFragments.containsKey(out)))
        {
            out = POSITION_NONE;
        }

        return out;
    }

    public long getItemId(int position)
    {
        // Gives 0 when there is no cursor or the position has no row.
        return this.mCursor != null && (this.mCursor.moveToPosition(position)) ? this.mCursor.getLong(this.mIdColIndex) : 0;
    }

    public long getItemBaseId(int position)
    {
        return this.mCursor != null && (this.mCursor.moveToPosition(position)) ? this.mCursor.getLong(this.mBaseIdColIndex) : 0;
    }

    public long[] getItemBaseIds(int position)
    {
        long out[] = null;

        if (this.mCursor != null && (this.mCursor.moveToPosition(position)))
        {
            long id1 = this.mCursor.getLong(this.mSuper1ColIndex);
            long id2 = this.mCursor.getLong(this.mSuper2ColIndex);

            // Both super ids are needed for a pair: super ids 10 and 0 give just the
            // program_exercise_id, while 10 and 11 give [10, 11].
            if ((id1 == 0) || (id2 == 0))
            {
                out = new long[] {this.mCursor.getLong(this.mBaseIdColIndex)};
            }
            else
            {
                out = new long[] {id1, id2};
            }
        }

        return out;
    }

    public boolean isSuperset(int position)
    {
        // True when either super column is non-zero, so a row with one super id set counts as a
        // superset.
        return (this.mCursor != null && (this.mCursor.moveToPosition(position))) && ((this.mCursor.getLong(this.mSuper1ColIndex) != 0) || (this.mCursor.getLong(this.mSuper2ColIndex) != 0));
    }

    public Cursor swapCursor(Cursor cursor)
    {
        Cursor oldCursor = this.mCursor;

        this.mCursor = cursor;
        // Indexes are refreshed before the walk below, which reads mIdColIndex.
        updateIndexes();

        // Each row's id is compared with the id recorded for its position, and changed positions
        // are removed so their pages get rebuilt; entries past the new last row are never visited
        // and stay.
        if ((cursor != null) && (cursor.moveToFirst()))
        {
            do
            {
                Long savedItemId = this.mCorrectFragments.get(cursor.getPosition());
                if (savedItemId != null)
                {
                    if (savedItemId != cursor.getLong(this.mIdColIndex))
                    {
                        this.mCorrectFragments.remove(cursor.getPosition());
                    }
                }
            } while (cursor.moveToNext());
        }

        // Swapping in null sends no notification.
        if (this.mCursor != null)
        {
            notifyDataSetChanged();
        }

        // The old cursor is returned without being closed.
        return oldCursor;
    }

    public int findPositionById(long id)
    {
        int out = -1;

        // The _id index is looked up by name on each call, and the scan leaves the shared cursor
        // on the match or past the last row.
        int idFieldIndex = this.mCursor != null ? this.mCursor.getColumnIndex("_id") : -1;
        if ((this.mCursor != null) && (this.mCursor.moveToFirst()))
        {
            do
            {
                // Linear scan where the first matching row wins; the result is -1 when the id is
                // absent.
                if (this.mCursor.getLong(idFieldIndex) == id)
                {
                    out = this.mCursor.getPosition();
                    break;
                }
            } while (this.mCursor.moveToNext());
        }

        return out;
    }

    public boolean isCompleted(int position)
    {
        // A row counts as completed only when the column holds exactly 1.
        return (this.mCursor != null) && (this.mCursor.moveToPosition(position)) && (this.mCursor.getInt(this.mCompletionColIndex) == 1);
    }

    public boolean isDynamicTimeout(int position)
    {
        return (this.mCursor != null) && (this.mCursor.moveToPosition(position)) && (this.mCursor.getInt(this.mDynamicTimeoutColIndex) == 1);
    }

    public long getExecutionTimeout(int position)
    {
        long out = 0;
        if ((this.mCursor != null) && (this.mCursor.moveToPosition(position)))
        {
            out = this.mCursor.getLong(this.mExecutionTimeoutColIndex);
        }

        return out;
    }

    public long getExerciseTimeout(int position)
    {
        long out = 0;
        if ((this.mCursor != null) && (this.mCursor.moveToPosition(position)))
        {
            out = this.mCursor.getLong(this.mExerciseTimeoutColIndex);
        }

        return out;
    }

    /**
     * Reads the same program_exercise_timeout column as getExerciseTimeout.
     */
    public long getExerciseTimeoutOld(int position)
    {
        long out = 0;
        if ((this.mCursor != null) && (this.mCursor.moveToPosition(position)))
        {
            out = this.mCursor.getLong(this.mExerciseTimeoutColIndex);
        }

        return out;
    }

    public String getExerciseComment(int position)
    {
        // The empty string is kept only when there is no row at this position.
        String out = "";
        if ((this.mCursor != null) && (this.mCursor.moveToPosition(position)))
        {
            out = this.mCursor.getString(this.mCommentColIndex);
        }

        return out;
    }

    public Cursor getCursor(int position)
    {
        if (this.mCursor != null)
        {
            // The result of moveToPosition is ignored, so an out-of-range position returns the
            // cursor off any row.
            this.mCursor.moveToPosition(position);
        }

        return this.mCursor;
    }

    public void setViewMode(int viewMode)
    {
        // A new mode clears every recorded position, so each fragment gets POSITION_NONE and is
        // rebuilt with the fragment type for that mode; the same mode does nothing.
        if (this.mViewMode != viewMode)
        {
            this.mViewMode = viewMode;
            this.mCorrectFragments.clear();
            this.notifyDataSetChanged();
        }
    }

    private void updateIndexes()
    {
        // With a null cursor the previous indexes are left as they are.
        if (this.mCursor != null)
        {
            this.mIdColIndex = this.mCursor.getColumnIndex("_id");
            this.mBaseIdColIndex = this.mCursor.getColumnIndex("program_exercise_id");
            this.mNameColIndex = this.mCursor.getColumnIndex("exercise_name");
            this.mCompletionColIndex = this.mCursor.getColumnIndex("exercise_completed");
            this.mExecutionTimeoutColIndex = this.mCursor.getColumnIndex("program_execution_timeout");
            this.mExerciseTimeoutColIndex = this.mCursor.getColumnIndex("program_exercise_timeout");
            this.mDynamicTimeoutColIndex = this.mCursor.getColumnIndex("program_execution_dynamic_timeout");
            this.mCommentColIndex = this.mCursor.getColumnIndex("at_exercise_comment_new");
            this.mSuper1ColIndex = this.mCursor.getColumnIndex("exercise_base_super_1");
            this.mSuper2ColIndex = this.mCursor.getColumnIndex("exercise_base_super_2");
        }
    }

    private class CorrectItem
    {
        public final int position;
        public final long id;

        public CorrectItem(int position, long id)
        {
            this.position = position;
            this.id = id;
        }
    }
}
