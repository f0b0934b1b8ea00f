/*
 * Shows one settings page per exercise of a single training program and writes the pages the user
 * edited back to the program-exercises table. onCreate restores the current page and the saved
 * holder array, then reads the program's default timeouts. onCreateView starts a cursor loader,
 * and each finished load builds a new adapter whose pages read their SettingsHolder from the
 * cursor as they are needed. Edits stay in the page fragments until the adapter's sync copies them
 * into the holders. Save, back and state saving all call sync first, and only holders whose
 * setters saw a changed value are updated.
 */
package ru.pelrotix.TrainingNote.ui.fragments;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.DB_UserTables;
import ru.pelrotix.TrainingNote.ui.dialogs.SaveChangesDialog;

/**
 * Этот фрагмент используется для отображения страниц настроек
 * упражнений в программе (подходы и таймауты). В нем находится
 * ViewPager, который управляет UserExerciseSettingFragment.
 */
public class UserExerciseSettingPagerFragment extends BaseFragment implements OnBackPressHandler {

    /**
     * Argument key written by setItem and read by getItemPosition as the page to open when no
     * saved page exists.
     */
    public static final String ARG_ITEM_POSITION = "itemPosition";
    public static final String ARG_ITEM_ID = "itemId";
    /**
     * State keys for the page shown and the holder array, written in onSaveInstanceState and read
     * in onCreate.
     */
    private static final String ARG_CURRENT_PAGE = "CurrentPage";
    private static final String ARG_SETTINGS = "Settings";

    private ViewPager mViewPager;
    private ExerciseSettingsPagerAdapter mAdapter;
    /**
     * Holders restored from saved state, null otherwise; they seed the first adapter so pages come
     * back with unsaved edits.
     */
    private SettingsHolder[] mSavedSettings;
    /**
     * Program-level default timeouts from loadDefTimeouts, passed to every page; they stay 0 when
     * the program row is not found.
     */
    private long mDefExerTimeout;
    private long mDefExecTimeout;
    /**
     * Page to select after the next load; -1 means none, so the argument position is used instead.
     */
    private int mSavedPagePosition = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which adds the save action.
        setHasOptionsMenu(true);

        // Восстанавливаем состояние адаптера
        if (savedInstanceState != null) {
            mSavedPagePosition = savedInstanceState.getInt(ARG_CURRENT_PAGE, -1);
            // The restored array is typed Parcelable[], so each element is cast to SettingsHolder
            // one at a time.
            Parcelable[] settings = savedInstanceState.getParcelableArray(ARG_SETTINGS);
            if (settings != null) {
                mSavedSettings = new SettingsHolder[settings.length];
                for (int i = 0; i < mSavedSettings.length; i++) {
                    mSavedSettings[i] = (SettingsHolder) settings[i];
                }
            }
        }

        // Получаем таймауты по умолчанию
        loadDefTimeouts();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Создаем вью и получаем вью-пейджер
        View content = inflater.inflate(R.layout.fragment_pager, container, false);
        // On first creation mAdapter is still null, so the pager has no pages until a load
        // finishes; a recreated view gets the adapter that already exists.
        mViewPager = (ViewPager) content.findViewById(R.id.pager);
        mViewPager.setAdapter(mAdapter);

        // Устанавливаем страницу пейджера
        LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new ExercisesCursorLoader(
                new CursorLoader(

                        getActivity(),
                        DB_UserTables.ProgramExercisesTable.getRelatedUri(
                                AppModel.getInstance(getActivity()).getActiveUser()
                        ),

                        new String[]{
                                "program_exercises._id",
                                "program_execution_timeout",
                                "program_exercise_id",
                                "program_exercise_timeout",
                                "program_exercise_dim_1",
                                "program_exercise_dim_2",
                                "exercises_base.dim_1_id",
                                "exercises_base.dim_2_id",
                                "program_exercise_microperiod",
                                "program_exercise_insert_mode",
                                "program_execution_dynamic_timeout",
                                "exercises_base.exercise_name",
                                "exercises_base.exercise_base_super_1",
                                "exercises_base.exercise_base_super_2",
                        },
                        "program_id=" + getItemId(),
                        null,
                        "program_exercise_sort"
                ),
                mSavedSettings
        ) {
            // Runs after the base callback has built and set the new adapter, so getCount already
            // reflects the new cursor.
            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                super.onLoadFinished(loader, data);

                // Устанавливаем текущую страницу
                int pos = 0;
                // A page saved in state wins over the position from the arguments.
                if (mSavedPagePosition >= 0) {
                    pos = mSavedPagePosition;
                } else {
                    pos = getItemPosition();
                }

                // Clamps to the last page, e.g. position 5 with 3 exercises selects page 2.
                if (mAdapter.getCount() > pos) {
                    mViewPager.setCurrentItem(pos, false);
                } else {
                    mViewPager.setCurrentItem(mAdapter.getCount() - 1, false);
                }
                // Used once, so later reloads fall back to the argument position.
                mSavedPagePosition = -1;
            }
        };

        // Destroying first makes initLoader call onCreateLoader of these new callbacks, so the
        // loader and the captured mSavedSettings belong to this view; any old loader's data is
        // released through onLoaderReset.
        getLoaderManager().destroyLoader(R.id.loader_program_exercises);
        getLoaderManager().initLoader(R.id.loader_program_exercises, null, loaderCallbacks);

        return content;
    }

    @Override
    public void onDestroy() {
        // Releasing the loader here runs onLoaderReset, which closes the adapter's cursor.
        getLoaderManager().destroyLoader(R.id.loader_program_exercises);
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.user_exercise_settings_options_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only act_ok is handled here; any other item goes to the superclass.
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.act_ok:
                onSaveButtonClick();
                consumed = true;
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }


    ///////////////////////////////////////////////// Public methods
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Before the first load there is no adapter yet, and what was restored is kept as it was.
        if (mAdapter == null) {
            outState.putInt(ARG_CURRENT_PAGE, mSavedPagePosition);
            outState.putParcelableArray(ARG_SETTINGS, mSavedSettings);
            return;
        }

        // Сохраняем состояние адаптера
        outState.putInt(ARG_CURRENT_PAGE, mViewPager.getCurrentItem());
        mAdapter.sync(); // Необходимо сперва синхронизировать данные
        outState.putParcelableArray(ARG_SETTINGS, mAdapter.getSettings());
    }

    /**
     * Устанавливает позицию и идентификатор программы в аргументы фрагмента
     */
    public void setItem(int position, long id) {
        // Arguments may not exist yet; the bundle is reused when present so other keys survive,
        // and setArguments only works before the fragment becomes active.
        Bundle arguments = getArguments();
        if (arguments == null) {
            arguments = new Bundle();
        }
        arguments.putLong(ARG_ITEM_ID, id);
        arguments.putInt(ARG_ITEM_POSITION, position);
        setArguments(arguments);
    }

    /**
     * Returns 0 when there are no arguments or the key was never set.
     */
    public long getItemId() {
        Bundle arguments = getArguments();
        return (arguments != null ? arguments.getLong(ARG_ITEM_ID) : 0);
    }

    public int getItemPosition() {
        Bundle arguments = getArguments();
        return (arguments != null ? arguments.getInt(ARG_ITEM_POSITION) : 0);
    }

    /**
     * Вызывается после нажатия сохранить
     */
    protected void onSaveButtonClick() {
        // Without sync, edits still held only in page fields would be missed by isEdited.
        mAdapter.sync();

        // With create false, holders that were never built come back null and are skipped, since
        // nothing could have changed them.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            SettingsHolder holder = mAdapter.getSettingsHolder(i, false);
            if (holder != null && holder.isEdited()) {
                ContentValues values = new ContentValues();
                // The raw fields are written, not getDim1/getDim2, so a value of 0 or below is
                // stored as is and getDim1 then reads the base dimension for it.
                values.put("program_exercise_dim_1", holder.dim1);
                values.put("program_exercise_dim_2", holder.dim2);
                values.put("program_exercise_microperiod", holder.getMicroPeriod());
                values.put("program_exercise_insert_mode", holder.getInsertMode());
                values.put("program_execution_timeout", holder.getExecTimeout());
                values.put("program_exercise_timeout", holder.getExerTimeout());
                // The boolean is read back by the constructor as an int greater than 0.
                values.put("program_execution_dynamic_timeout", holder.isDynamicTimeout());

                // One update per edited row, addressed by the active user and the holder's row id,
                // with no selection clause.
                getActivity().getContentResolver().update(
                        DB_UserTables.ProgramExercisesTable.getUri(
                                AppModel.getInstance(getActivity())
                                        .getActiveUser(),
                                holder.id
                        ),
                        values,
                        null,
                        null
                );
            }
        }

        // Closes the screen after all updates, even when nothing was edited.
        getActivity().finish();
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back press and lets the dialog decide; false lets the
        // default back handling go on when nothing changed.
        mAdapter.sync();
        boolean changed = false;

        for (int i = 0; i < mAdapter.getCount(); i++) {
            SettingsHolder holder = mAdapter.getSettingsHolder(i, false);
            if (holder != null && holder.isEdited()) {
                changed = true;
                break;
            }
        }

        if (changed) {
            SaveChangesDialog dialog = new SaveChangesDialogImpl();
            dialog.show(getChildFragmentManager(), null, true);
        }

        return changed;
    }

    ///////////////////////////////////////////////// Private methods

    /**
     * Получает время таймаута упражнения и программы по умолчанию
     */
    private void loadDefTimeouts() {
        // Reads the program row for the current item id; only the two default timeout columns are
        // needed.
        Cursor cursor = getActivity().getContentResolver().query(
                DB_UserTables.ProgramsTable.getUri(
                        AppModel.getInstance(getActivity()).getActiveUser(),
                        getItemId()
                ),
                new String[]{
                        "execution_timeout",
                        "exercise_timeout"
                },
                null, null, null
        );

        if (cursor != null) {
            // With no matching row the defaults keep their previous values, 0 on first creation.
            if (cursor.moveToFirst()) {
                mDefExecTimeout = cursor.getLong(cursor.getColumnIndex("execution_timeout"));
                mDefExerTimeout = cursor.getLong(cursor.getColumnIndex("exercise_timeout"));
            }

            cursor.close();
        }
    }

    ///////////////////////////////////////////////// Private classes
    private class ExercisesCursorLoader implements LoaderManager.LoaderCallbacks<Cursor> {

        /**
         * Loader built by the fragment with the query and user; onCreateLoader just hands it back.
         */
        private Loader<Cursor> mLoader;
        /**
         * Holders for the first adapter; on a later load they are replaced by the live adapter's
         * synced array.
         */
        private SettingsHolder[] mSettings;

        public ExercisesCursorLoader(Loader<Cursor> loader, SettingsHolder[] settings) {
            super();
            mLoader = loader;
            mSettings = settings;
        }

        /**
         * The id and args are ignored; the single prebuilt loader is always returned.
         */
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return mLoader;
        }

        /**
         * On a reload, the old adapter's edits are synced and carried into the new adapter by
         * position, and its cursor is closed before the new cursor replaces it.
         */
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            if (mAdapter != null) {
                mAdapter.sync();
                mSettings = mAdapter.getSettings();
                mAdapter.recycle();
            }

            // The child fragment manager is used because the pages are nested inside this
            // fragment.
            mAdapter = new ExerciseSettingsPagerAdapter(getChildFragmentManager(), data, mSettings);
            mViewPager.setAdapter(mAdapter);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Closes the cursor the adapter was reading from, since the loader's data is no longer
            // valid.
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
     * Serves one page per cursor row, keeping page fragments and holders in arrays indexed by row
     * position.
     */
    private class ExerciseSettingsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Title used for rows that belong to a superset.
         */
        private String mSuperTitle;
        /**
         * Page fragments by position, null until a page is made or handed back by the fragment
         * manager; its length is the page count.
         */
        private UserExerciseSettingFragment[] mFragments;
        private Cursor mCursor;
        /**
         * Holders by position, either passed in from saved state or a previous adapter, or built
         * lazily from the cursor.
         */
        private SettingsHolder[] mSettingsHolders;

        public ExerciseSettingsPagerAdapter(FragmentManager fm, Cursor data, SettingsHolder[] settings) {
            super(fm);
            mCursor = data;
            mSettingsHolders = settings;
            if (mCursor != null) {
                // A passed-in array is used as is, so its slots keep earlier edits.
                if (mSettingsHolders == null) {
                    mSettingsHolders = new SettingsHolder[mCursor.getCount()];
                }
                mFragments = new UserExerciseSettingFragment[mCursor.getCount()];
            }
            // Reads the label from the outer fragment's resources.
            mSuperTitle = getString(R.string.superset_label);
        }

        @Override
        public Fragment getItem(int position) {

            // The manager calls getItem only for pages it does not already hold; the new page gets
            // its holder and both program defaults as arguments.
            if (mFragments[position] == null) {
                mFragments[position] = new UserExerciseSettingFragment();
                Bundle arguments = new Bundle();
                arguments.putParcelable(UserExerciseSettingFragment.ARG_SETTINGS_HOLDER,
                        getSettingsHolder(position, true));
                arguments.putLong(UserExerciseSettingFragment.ARG_DEF_EXECUTION_TIMEOUT, mDefExecTimeout);
                arguments.putLong(UserExerciseSettingFragment.ARG_DEF_EXERCISE_TIMEOUT, mDefExerTimeout);
                mFragments[position].setArguments(arguments);
            }

            return mFragments[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The fragment manager hands back a page it kept without asking getItem, so the page
            // is cached here too and sync reaches it.
            mFragments[position] = (UserExerciseSettingFragment) super.instantiateItem(container, position);
            return mFragments[position];
        }

        @Override
        public int getCount() {
            // Fixed at the row count of the cursor given to the constructor.
            return mFragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Asking for a title builds the holder from the cursor if it is missing.
            SettingsHolder holder = getSettingsHolder(position, true);
            // Superset rows all show the shared label instead of the exercise name.
            return holder.isSuperset()
                    ? mSuperTitle
                    : holder.name;
        }

        /**
         * With create true a missing holder is read from the cursor row at that position, which
         * moves the shared cursor; with create false the slot is returned as is, possibly null.
         */
        public SettingsHolder getSettingsHolder(int position, boolean create) {
            if (mSettingsHolders[position] == null && create) {
                mCursor.moveToPosition(position);
                mSettingsHolders[position] = new SettingsHolder(mCursor);
            }
            return mSettingsHolders[position];
        }

        /**
         * Returns the live array, so saved state and a following adapter share these holder
         * objects.
         */
        public SettingsHolder[] getSettings() {
            return mSettingsHolders;
        }

        /**
         * Each page made so far flushes its fields, then its holder replaces the slot; slots
         * without a page keep the holder they had.
         */
        public void sync() {
            for (int i = 0; i < mFragments.length; i++) {
                if (mFragments[i] != null) {
                    mFragments[i].sync();
                    mSettingsHolders[i] = mFragments[i].getItem();
                }
            }
        }

        /**
         * Closes the cursor, so holders not yet built can no longer be read from it.
         */
        public void recycle() {
            mCursor.close();
        }
    }

    /**
     * Вспомогательный класс для хранения настроек упражнения
     */
    public static class SettingsHolder implements Parcelable {

        /**
         * Exercise name for the page title and the program-exercises row id used as the update
         * target.
         */
        public final String name;
        public final long id;

        /**
         * Superset ids from the exercise base; a nonzero value in either marks a superset.
         */
        public final long super1;
        public final long super2;

        /**
         * Program-specific dimensions; 0 or below makes the getters fall back to the base
         * dimensions.
         */
        private long dim1;
        private long dim2;
        private long baseDim1;
        private long baseDim2;
        private long execTimeout;
        private long exerTimeout;
        private int insertMode;
        private int microPeriod;
        /**
         * Set by the setters when a value really changes and never cleared; it is parceled, so it
         * survives recreation.
         */
        private boolean isEdited = false;
        private boolean dynamicTimeout;

        /**
         * Reads the cursor's current row; qualified projection columns such as
         * exercises_base.dim_1_id are looked up by their bare name.
         */
        public SettingsHolder(Cursor cursor) {
            // Вытягиваем данные в переменные
            id = cursor.getLong(cursor.getColumnIndex("_id"));
            name = cursor.getString(cursor.getColumnIndex("exercise_name"));
            execTimeout = cursor.getLong(cursor.getColumnIndex("program_execution_timeout"));
            exerTimeout = cursor.getLong(cursor.getColumnIndex("program_exercise_timeout"));
            dim1 = cursor.getLong(cursor.getColumnIndex("program_exercise_dim_1"));
            dim2 = cursor.getLong(cursor.getColumnIndex("program_exercise_dim_2"));
            baseDim1 = cursor.getLong(cursor.getColumnIndex("dim_1_id"));
            baseDim2 = cursor.getLong(cursor.getColumnIndex("dim_2_id"));
            microPeriod = cursor.getInt(cursor.getColumnIndex("program_exercise_microperiod"));
            insertMode = cursor.getInt(cursor.getColumnIndex("program_exercise_insert_mode"));
            // The stored int counts as true when greater than 0.
            dynamicTimeout = cursor.getInt(cursor.getColumnIndex("program_execution_dynamic_timeout")) > 0;

            super1 = cursor.getLong(cursor.getColumnIndex("exercise_base_super_1"));
            super2 = cursor.getLong(cursor.getColumnIndex("exercise_base_super_2"));
        }

        /**
         * Used when the saved holder array is read back from a bundle.
         */
        public static final Parcelable.Creator<SettingsHolder> CREATOR = new Parcelable.Creator<SettingsHolder>() {
            @Override
            public SettingsHolder createFromParcel(Parcel parcel) {
                return new SettingsHolder(parcel);
            }

            @Override
            public SettingsHolder[] newArray(int size) {
                return new SettingsHolder[size];
            }
        };

        /**
         * Fields must be read in exactly the order writeToParcel writes them.
         */
        private SettingsHolder(Parcel parcel) {
            id = parcel.readLong();
            name = parcel.readString();
            super1 = parcel.readLong();
            super2 = parcel.readLong();
            dim1 = parcel.readLong();
            dim2 = parcel.readLong();
            baseDim1 = parcel.readLong();
            baseDim2 = parcel.readLong();
            execTimeout = parcel.readLong();
            exerTimeout = parcel.readLong();
            insertMode = parcel.readInt();
            microPeriod = parcel.readInt();

            // The two flags travel as one array of length 2, which must match the length written
            // in writeToParcel.
            boolean[] bArray = new boolean[2];
            parcel.readBooleanArray(bArray);
            isEdited = bArray[0];
            dynamicTimeout = bArray[1];
        }

        public long getExecTimeout() {
            return execTimeout;
        }

        /**
         * Only a different value sets the flag, and setting the old value back does not clear it:
         * 60, then 90, then 60 leaves isEdited true.
         */
        public void setExecTimeout(long execTimeout) {
            if (execTimeout != this.execTimeout) {
                isEdited = true;
            }
            this.execTimeout = execTimeout;
        }

        public long getExerTimeout() {
            return exerTimeout;
        }

        public void setExerTimeout(long exerTimeout) {
            if (exerTimeout != this.exerTimeout) {
                isEdited = true;
            }
            this.exerTimeout = exerTimeout;
        }

        public int getMicroPeriod() {
            return microPeriod;
        }

        public void setMicroPeriod(int microPeriod) {
            if (microPeriod != this.microPeriod) {
                isEdited = true;
            }
            this.microPeriod = microPeriod;
        }

        public int getInsertMode() {
            return insertMode;
        }

        public void setInsertMode(int insertMode) {
            if (insertMode != this.insertMode) {
                isEdited = true;
            }
            this.insertMode = insertMode;
        }


        public boolean isDynamicTimeout() {
            return dynamicTimeout;
        }

        public void setDynamicTimeout(boolean dynamicTimeout) {
            if (this.dynamicTimeout != dynamicTimeout) {
                isEdited = true;
            }
            this.dynamicTimeout = dynamicTimeout;
        }

        public boolean isEdited() {
            return isEdited;
        }

        /**
         * Either superset id being nonzero marks the row as part of a superset.
         */
        public boolean isSuperset() {
            return super1 != 0 || super2 != 0;
        }

        @Override
        public int describeContents() {
            // No file descriptors are written, so the flags are 0.
            return 0;
        }

        /**
         * Write order is the read order of the parcel constructor; changing one means changing
         * both.
         */
        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeLong(id);
            parcel.writeString(name);
            parcel.writeLong(super1);
            parcel.writeLong(super2);
            parcel.writeLong(dim1);
            parcel.writeLong(dim2);
            parcel.writeLong(baseDim1);
            parcel.writeLong(baseDim2);
            parcel.writeLong(execTimeout);
            parcel.writeLong(exerTimeout);
            parcel.writeInt(insertMode);
            parcel.writeInt(microPeriod);
            parcel.writeBooleanArray(new boolean[]{isEdited, dynamicTimeout});
        }

        /**
         * Example: dim1 0 and baseDim1 7 returns 7; dim1 3 returns 3.
         */
        public long getDim1() {
            return dim1 > 0 ? dim1 : getBaseDim1();
        }

        public void setDim1(long dim1) {
            if (dim1 != this.dim1) {
                isEdited = true;
            }
            this.dim1 = dim1;
        }

        public long getDim2() {
            return dim2 > 0 ? dim2 : getBaseDim2();
        }

        public void setDim2(long dim2) {
            if (dim2 != this.dim2) {
                isEdited = true;
            }
            this.dim2 = dim2;
        }

        public long getBaseDim1() {
            return baseDim1;
        }

        /**
         * Base setters leave isEdited alone, and base dimensions are never written by
         * onSaveButtonClick.
         */
        public void setBaseDim1(long baseDim1) {
            this.baseDim1 = baseDim1;
        }

        public long getBaseDim2() {
            return baseDim2;
        }

        public void setBaseDim2(long baseDim2) {
            this.baseDim2 = baseDim2;
        }
    }

    /**
     * Диалог для сохранения измений (или выхода без сохранения) в
     * SettingsHolder.
     */
    public static class SaveChangesDialogImpl extends SaveChangesDialog {
        /**
         * Assumes the dialog was shown from this fragment's child fragment manager, as
         * onBackPressed does, so the parent is the pager fragment.
         */
        @Override
        protected void onSaveClick() {
            ((UserExerciseSettingPagerFragment) getParentFragment()).onSaveButtonClick();
        }

        @Override
        protected void onDoNotSaveClick() {
            // Discards edits by closing the screen without any update.
            getActivity().finish();
        }
    }
}
