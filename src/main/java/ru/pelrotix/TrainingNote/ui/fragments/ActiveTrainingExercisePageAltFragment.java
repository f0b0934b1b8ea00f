/*
 * Shows one exercise of the active training as a list of the current executions beside those of up
 * to two earlier trainings in the same program. loadList starts a loader whose background work
 * queries these results and returns them as one cursor and one date per column, with slot 0 for
 * the current training. On the first result the fragment builds a header with the column dates,
 * then sets the adapter; later results only swap cursors into it. The loader watches every loaded
 * cursor for changes and closes each set of cursors once it is replaced or the loader is reset.
 */
package ru.pelrotix.TrainingNote.ui.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.DB_UserTables;
import ru.pelrotix.TrainingNote.ui.adapters.ActiveTrainingExercisesAltListAdapter;
import ru.pelrotix.TrainingNote.ui.adapters.ActiveTrainingExercisesListInterface;

public class ActiveTrainingExercisePageAltFragment extends ActiveTrainingExercisePageFragment {
    @Override
    protected ActiveTrainingExercisesListInterface newAdapter() {
        // The adapter starts with no cursors and the first entry of mExerciseDimensions; the
        // cursors arrive later through swapCursors.
        return new ActiveTrainingExercisesAltListAdapter(getActivity(), null, mExerciseDimensions[0]);
    }

    /**
     * Number of earlier trainings loaded; the cursor and date arrays hold CURSORS_COUNT + 1 slots,
     * slot 0 being the current training.
     */
    private static final int CURSORS_COUNT = 2;

    @Override
    public void loadList() {
        if (mAdapter != null) {
            LoaderManager.LoaderCallbacks<CursorsArray> cursorsCallback = new LoaderManager.LoaderCallbacks<CursorsArray>() {
                @Override
                public Loader<CursorsArray> onCreateLoader(int i, Bundle bundle) {
                    // The loader is bound to this page's item id, which filters every execution
                    // query.
                    return new CursorArrayLoader(getActivity(), getItemId());
                }

                @Override
                public void onLoadFinished(Loader<CursorsArray> cursorLoader, CursorsArray cursors) {
                    if (mAdapter != null) {
                        mAdapter.swapCursors(cursors.cursors);
                        // The header and adapter are set only once, while the list has no adapter;
                        // the header goes in before setListAdapter because ListView on older
                        // platforms accepts headers only before an adapter is set.
                        if (getListAdapter() == null) {
                            if (getView() != null) {
                                // "d MMM" gives the day and abbreviated month in the default
                                // locale, for example "5 Mar".
                                SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM");

                                View header = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_act_train_execution_alt_heder,
                                        getListView(), false);
                                TextView[] txtTitles = new TextView[3];
                                txtTitles[0] = (TextView) header.findViewById(R.id.txtTitle1);
                                txtTitles[1] = (TextView) header.findViewById(R.id.txtTitle2);
                                txtTitles[2] = (TextView) header.findViewById(R.id.txtTitle3);
                                // The three titles map to dates[0..2]; a slot with no training
                                // keeps date 0 and shows blank, so with one earlier training only
                                // the third title is empty.
                                for (int i = 0; i < txtTitles.length; i++) {
                                    if (cursors.dates[i] > 0) {
                                        txtTitles[i].setText(dateFormat.format(new Date(cursors.dates[i])));
                                    } else {
                                        txtTitles[i].setText("");
                                    }
                                }

                                // The header is added as not selectable.
                                getListView().addHeaderView(header, null, false);
                            }

                            setListAdapter(mAdapter);
                        }
                    }
                }

                @Override
                public void onLoaderReset(Loader<CursorsArray> cursorLoader) {
                    if(mAdapter != null) {
                        // The adapter only drops its cursors; the loader closes them itself in
                        // onReset.
                        mAdapter.swapCursors(null);
                    }
                }
            };
            // initLoader keeps an existing loader under LIST_LOADER_ID and hands it these
            // callbacks instead of starting a new load.
            getLoaderManager().initLoader(LIST_LOADER_ID, null, cursorsCallback);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The page header date is hidden here because the list header shows a date for each
        // column.
        mHeaderHolder.date.setVisibility(View.GONE);
    }

    public static class CursorArrayLoader extends AsyncTaskLoader<CursorsArray> {
        /**
         * Registered on every loaded cursor; a change in any of them reloads at once while
         * started, or flags the change for onStartLoading.
         */
        private final ForceLoadContentObserver mObserver;
        private long mItemId;
        /**
         * The last delivered result is kept so it can be redelivered on restart and its cursors
         * closed when replaced or reset.
         */
        private CursorsArray mCursorsArray;

        public CursorArrayLoader(Context context, long itemId) {
            super(context);
            mItemId = itemId;
            mObserver = new ForceLoadContentObserver();
        }

        @Override
        protected void onStartLoading() {
            // The cached result is shown at once, and a reload follows if content changed while
            // stopped or nothing is cached yet.
            if (mCursorsArray != null) {
                deliverResult(mCursorsArray);
            }

            if (takeContentChanged() || mCursorsArray == null) {
                forceLoad();
            }
        }

        @Override
        public void deliverResult(CursorsArray result) {
            // After a reset, nothing is delivered and the stored and the incoming cursors are
            // closed.
            if (isReset()) {
                if (mCursorsArray != null && mCursorsArray.cursors != null) {
                    // Если загрузчик был сброшен - убираем все курсоры
                    for (Cursor cursor : mCursorsArray.cursors) {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                if (result != null) {
                    ru.pelrotix.TrainingNote.loaders.CursorArrayLoader.close(result.cursors);
                }
            } else {
                // The new result is stored and delivered first, so the adapter has switched to it
                // before the old cursors below are closed.
                CursorsArray oldCursors = mCursorsArray;
                mCursorsArray = result;

                if (isStarted()) {
                    // Если загрузчик запущен, отдаем результат
                    super.deliverResult(result);
                }

                // Если загрузчик содержал другие курсоры - убираем их
                if (oldCursors != null && oldCursors.cursors != result.cursors) {
                    for (Cursor cursor : oldCursors.cursors) {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                }
            }
        }

        @Override
        protected void onReset() {
            super.onReset();
            // The loader is gone, so the cursors of the last delivery are closed
            if (mCursorsArray != null) {
                ru.pelrotix.TrainingNote.loaders.CursorArrayLoader.close(mCursorsArray.cursors);
                mCursorsArray = null;
            }
        }

        @Override
        public CursorsArray loadInBackground() {
            // Загружаем данные из информации из БД
            AppModel appModel = AppModel.getInstance(getContext());
            // Slots with no matching training stay null, with date 0.
            Cursor[] cursors = new Cursor[CURSORS_COUNT+1];
            long[] dates = new long[CURSORS_COUNT+1];

            // Загружаем текущие результаты
            cursors[0] = getContext().getContentResolver().query(DB_UserTables.ATExecutionsTable.getUri(appModel.getActiveUser(), 0),
                    new String[] {
                            "_id",
                            "old_execution_id",
                            "value_1",
                            "value_2",
                            "old_value_1",
                            "old_value_2",
                            "labels",
                            "execution_timeout",
                            "exercise_edited",
                            "exercise_is_warm_up",
                            "at_execution_sort",
                    },
                    "exercise_id=" + mItemId,
                    null,
                    "at_execution_sort");

            // The current results are stamped with the active training date, which also bounds the
            // search for earlier trainings.
            dates[0] = appModel.getActiveTrainingDate();

            if (cursors[0] != null) {
                // getCount makes the cursor run its query here on the background thread, not later
                // on the UI thread.
                cursors[0].getCount();
                cursors[0].registerContentObserver(mObserver);
            }

            // Загружаем результаты из последних тренировок
            Cursor trainingCursor = getContext().getContentResolver().query(
                    DB_UserTables.TrainingsTable.getUri(appModel.getActiveUser(), 0),

                    new String[] {
                            "_id",
                            "training_date"
                    },
                    "training_program_id" +
                            "=" + appModel.getActiveTrainingProgramId() + " AND " +
                            "training_date" + "<=" + dates[0],
                    null,

                    "training_date" + " DESC" +
                            " LIMIT " + CURSORS_COUNT);
            // The query returns trainings of the same program dated up to the current one, newest
            // first, at most CURSORS_COUNT rows.
            if (trainingCursor != null) {
                int idIndex = trainingCursor.getColumnIndex("_id");
                int dateIndex = trainingCursor.getColumnIndex("training_date");
                if (trainingCursor.moveToFirst()) {
                    do {
                        // Row position p fills slot p + 1, so the newest match goes to slot 1 and
                        // the next to slot 2.
                        dates[trainingCursor.getPosition()+1] = trainingCursor.getLong(dateIndex);
                        long trainingId = trainingCursor.getLong(idIndex);

                        cursors[trainingCursor.getPosition() + 1] = getContext().getContentResolver().query(
                                DB_UserTables.TrainingExecutionsTable.getUri(appModel.getActiveUser(), 0),

                                new String[]{
                                        "value_1",
                                        "value_2"
                                },
                                "training_id" + "=" + trainingId + " AND " +
                                        "training_exercise_id" + "=" + mItemId,
                                null,
                                null);
                        if (cursors[trainingCursor.getPosition() + 1] != null) {
                            cursors[trainingCursor.getPosition() + 1].getCount();
                            cursors[trainingCursor.getPosition() + 1].registerContentObserver(mObserver);
                        }
                    } while (trainingCursor.moveToNext());
                }
                // The training cursor only supplies ids and dates and is closed here; the
                // execution cursors stay open for the adapter.
                trainingCursor.close();
            }

            return new CursorsArray(cursors, dates);
        }
    }

    /**
     * The cursors and dates are paired by index, one pair per column of the list.
     */
    public static class CursorsArray {
        public final Cursor[] cursors;
        public final long[] dates;

        public CursorsArray(Cursor[] cursors, long[] dates) {
            this.cursors = cursors;
            this.dates = dates;
        }
    }
}
