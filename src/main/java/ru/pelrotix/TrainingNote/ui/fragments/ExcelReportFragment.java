/*
 * Builds an Excel report from one chosen source (a set of measures, one training or one exercise),
 * limited to a date range for measures and exercises. The user picks the source from a popup menu.
 * Measures and trainings are picked in dialogs that call back into this fragment; exercises are
 * picked in a separate activity whose result arrives in onActivityResult. Each pick writes the
 * source kind, ids and title into shared fields and calls updateUi, which sets every visibility
 * from that state. Start shows a progress dialog and runs the matching background task. Its
 * completion stores the file, refreshes the UI and broadcasts the action that closes the dialog.
 */
package ru.pelrotix.TrainingNote.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.Serializable;
import java.util.HashSet;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.BroadcastsList;
import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.tasks.excel.ExcelAsyncReportBase;
import ru.pelrotix.TrainingNote.tasks.excel.ExcelAsyncReportExercise;
import ru.pelrotix.TrainingNote.tasks.excel.ExcelAsyncReportMeasures;
import ru.pelrotix.TrainingNote.tasks.excel.ExcelAsyncReportTraining;
import ru.pelrotix.TrainingNote.ui.activities.SimpleFragmentActivity;
import ru.pelrotix.TrainingNote.ui.dialogs.BaseDialogFragment;
import ru.pelrotix.TrainingNote.ui.dialogs.MeasuresPickerDialog;
import ru.pelrotix.TrainingNote.ui.dialogs.NoExcelDilaog;
import ru.pelrotix.TrainingNote.ui.dialogs.ProDenideDialog;
import ru.pelrotix.TrainingNote.ui.dialogs.ProgressDialog;
import ru.pelrotix.TrainingNote.ui.dialogs.TimePickerDialog;
import ru.pelrotix.TrainingNote.ui.dialogs.TrainingPickerDialog;
import ru.pelrotix.TrainingNote.utils.DataBaseUtils;
import ru.pelrotix.TrainingNote.utils.TextUtils;

public class ExcelReportFragment extends BaseFragment
        implements
        MeasuresPickerDialog.OnMeasuresPickListener,
        TrainingPickerDialog.OnTrainingPickListener,
        TimePickerDialog.OnTimePickListener {
    public static final String SAVED_SOURCE = "saved_source";
    public static final String SAVED_SOURCE_TITLE = "saved_source_title";
    public static final String SAVED_IDS = "saved_ids";
    public static final String SAVED_ITEM_ID = "saved_training_id";
    public static final String SAVED_DATE_FROM = "saved_date_from";
    public static final String SAVED_DATE_TO = "saved_date_to";
    /**
     * Length of the default range in milliseconds: 31104000000 / 86400000 = 360 days, so a fresh
     * screen covers the 360 days before now.
     */
    private static final long YEAR = 31104000000L;
    private static final int REQUEST_CODE_SELECT_EXERCISE = 1001;
    /**
     * Passed to TimePickerDialog as its item id and matched in onTimePicked to tell which bound
     * was picked.
     */
    private static final int REQUEST_DATE_FROM = 1;
    private static final int REQUEST_DATE_TO = 2;
    /**
     * An int field starts at SOURCE_NONE, so until something is picked the date block and start
     * button stay hidden.
     */
    private static final int SOURCE_NONE = 0;
    private static final int SOURCE_MEASURE = 1;
    private static final int SOURCE_TRAINING = 2;
    private static final int SOURCE_EXERCISE = 3;
    private TextView mTxtSource;
    private TextView mTxtDateFrom;
    private TextView mTxtDateTo;
    private View mLayoutDate;
    private View mLayoutDatePeriod;
    private RadioButton mRbVertical;
    private View mLayoutResult;
    private TextView mTxtFileName;
    private TextView mTxtFileDir;
    private View mBtnStart;
    private int mSource;
    /**
     * Holds the ids for a measures source only, while mItemId holds the training or exercise id.
     * Neither is cleared when the source kind changes.
     */
    private HashSet<Long> mIds;
    private long mItemId;
    private String mSourceTitle;
    private long mDateFrom;
    private long mDateTo;
    /**
     * Not written to the saved state, so the result link disappears after the fragment is
     * recreated.
     */
    private File mResultFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the selection. Each key written conditionally in onSaveInstanceState reads back
        // as null when it was skipped.
        if (savedInstanceState != null) {
            mSource = savedInstanceState.getInt(SAVED_SOURCE);
            // Unchecked cast of the set stored under SAVED_IDS. It is null when no measures were
            // saved.
            mIds = (HashSet<Long>) savedInstanceState.getSerializable(SAVED_IDS);
            mItemId = savedInstanceState.getLong(SAVED_ITEM_ID, 0);
            mSourceTitle = savedInstanceState.getString(SAVED_SOURCE_TITLE);
            // Falls back to the same 360-day window used on a first start.
            mDateFrom = savedInstanceState.getLong(SAVED_DATE_FROM, System.currentTimeMillis() - YEAR);
            mDateTo = savedInstanceState.getLong(SAVED_DATE_TO, System.currentTimeMillis());
        } else {
            mDateFrom = System.currentTimeMillis() - YEAR;
            mDateTo = System.currentTimeMillis();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only confirmed results are handled. A cancelled pick keeps the previous selection.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_SELECT_EXERCISE:
                    if (data != null) {
                        long itemId = data.getLongExtra(ExercisesBaseFragment.EXTRA_EXERCISE_ID, 0);
                        // A missing extra yields 0, which passes this check. Whether a source then
                        // shows depends on updateUi's empty test.
                        if (itemId >= 0) {
                            onExercisePick(itemId, DataBaseUtils.getExerciseName(getActivity(), itemId));
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_excel_report, container, false);

        mTxtSource = (TextView) rootView.findViewById(R.id.txtSource);
        mTxtSource.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(getActivity(), v);
                popupMenu.inflate(R.menu.excel_repo_source_menu);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        boolean result = false;
                        switch (item.getItemId()) {
                            case R.id.act_measure:
                                result = true;
                                BaseDialogFragment dialog = new MeasuresPickerDialog();
                                Bundle args = new Bundle();
                                if (mIds != null) {
                                    // Hands the dialog a copy of the current set, so the previous
                                    // choice is preselected but edits in the dialog do not change
                                    // mIds before it calls back.
                                    args.putSerializable(MeasuresPickerDialog.ARG_MEASURES, (Serializable) mIds.clone());
                                }
                                dialog.setArguments(args);
                                dialog.show(getChildFragmentManager(), MeasuresPickerDialog.class.getName(), true);
                                break;
                            case R.id.act_training:
                                result = true;
                                dialog = new TrainingPickerDialog();
                                dialog.show(getChildFragmentManager(), TrainingPickerDialog.class.getName(), true);
                                break;
                            case R.id.act_exercise:
                                // Opens the exercise list in select mode. The choice returns
                                // through onActivityResult with REQUEST_CODE_SELECT_EXERCISE.
                                args = new Bundle();
                                args.putBoolean(ExercisesBaseFragment.ARG_SELECT_MODE, true);
                                SimpleFragmentActivity.startForResult(
                                        ExcelReportFragment.this,
                                        getString(R.string.activity_exercise_base),
                                        ExercisesBaseFragment.class, args,
                                        REQUEST_CODE_SELECT_EXERCISE);
                            default:
                        }
                        // Only the measure and training items report the click as handled. The
                        // exercise item leaves result false.
                        return result;
                    }
                });
                popupMenu.show();
            }
        });

        mTxtDateFrom = (TextView) rootView.findViewById(R.id.txtDateFrom);
        mTxtDateTo = (TextView) rootView.findViewById(R.id.txtDateTo);
        mLayoutDate = rootView.findViewById(R.id.layoutDate);
        mLayoutDatePeriod = rootView.findViewById(R.id.layoutDatePeriod);
        mTxtDateFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog dialog = new TimePickerDialog();
                // The item id set here is what onTimePicked switches on to tell the two bounds
                // apart.
                dialog.setItemId(REQUEST_DATE_FROM);
                dialog.setLayout(R.layout.dialog_date_time_picker);
                dialog.setTime(mDateFrom);
                dialog.show(getChildFragmentManager(), "DateFrom", true);
            }
        });
        mTxtDateTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog dialog = new TimePickerDialog();
                dialog.setItemId(REQUEST_DATE_TO);
                dialog.setLayout(R.layout.dialog_date_time_picker);
                dialog.setTime(mDateTo);
                dialog.show(getChildFragmentManager(), "DateTo", true);
            }
        });
        mRbVertical = (RadioButton) rootView.findViewById(R.id.rbChronologyVertical);
        mLayoutResult = rootView.findViewById(R.id.layoutResult);
        mTxtFileName = (TextView) rootView.findViewById(R.id.txtFileName);
        mTxtFileDir = (TextView) rootView.findViewById(R.id.txtFileDir);
        mLayoutResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the generated file in any app that handles the Excel MIME type.
                if (mResultFile != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(
                            Uri.fromFile(mResultFile), "application/vnd.ms-excel");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Checking for a handler first avoids the ActivityNotFoundException that
                    // startActivity throws when no app matches. A no-Excel dialog is shown
                    // instead.
                    if (AppModel.getInstance(getActivity()).isCanBeHandled(intent)) {
                        startActivity(intent);
                    } else {
                        new NoExcelDilaog().show(getChildFragmentManager(), NoExcelDilaog.class.getName(), true);
                    }
                } else {
                    // With no file, the refresh hides the result row again.
                    updateUi();
                }
            }
        });

        mBtnStart = rootView.findViewById(R.id.btnStart);
        // createReport is reached only through the listener returned by
        // AppModel.wrapProClickListener.
        mBtnStart.setOnClickListener(
                AppModel.wrapProClickListener(getActivity(), getChildFragmentManager(),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                createReport();
                            }
                        }));
        // Applies the restored or default state to the freshly inflated views.
        updateUi();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Проверка покупки про-версии и сообщение, если она не куплена.
        if (!AppModel.getInstance(getActivity()).isProAvailable()) {
            // Shown on every view creation while isProAvailable is false.
            new ProDenideDialog().show(getChildFragmentManager(), ProDenideDialog.class.getName(), true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVED_SOURCE, mSource);
        // Skipped when null, so onCreate reads null back.
        if (mIds != null) {
            outState.putSerializable(SAVED_IDS, mIds);
        }
        if (mSourceTitle != null) {
            outState.putString(SAVED_SOURCE_TITLE, mSourceTitle);
        }
        outState.putLong(SAVED_ITEM_ID, mItemId);
        outState.putLong(SAVED_DATE_FROM, mDateFrom);
        outState.putLong(SAVED_DATE_TO, mDateTo);
    }

    @Override
    public void onMeasuresPick(HashSet<Long> measures, String measuresNames) {
        // Leaves mItemId untouched. A nonzero old item id still counts as a selection in updateUi.
        mSource = SOURCE_MEASURE;
        mIds = measures;
        mSourceTitle = measuresNames;
        updateUi();
    }

    @Override
    public void onTrainingPick(long id, String name) {
        mSource = SOURCE_TRAINING;
        mItemId = id;
        mSourceTitle = name;
        updateUi();
    }

    /**
     * Public and not an override: it is called from onActivityResult after the chosen exercise's
     * name is looked up.
     */
    public void onExercisePick(long id, String name) {
        mSource = SOURCE_EXERCISE;
        mItemId = id;
        mSourceTitle = name;
        updateUi();
    }

    private void updateUi() {
        // getString needs an attached fragment. The guard covers calls that arrive after the
        // fragment is detached, such as a task finishing late.
        if (isAdded()) {
            switch (mSource) {
                case SOURCE_NONE:
                    mTxtSource.setText(getString(R.string.excel_report_source_desc));
                    mLayoutDate.setVisibility(View.GONE);
                    mBtnStart.setVisibility(View.GONE);
                    break;
                case SOURCE_EXERCISE:
                case SOURCE_MEASURE:
                case SOURCE_TRAINING:
                    // A source counts as chosen when mIds has entries or mItemId is nonzero. For
                    // example, exercise id 0 with no ids shows the prompt text and hides the date
                    // block and start button.
                    if ((mIds == null || mIds.size() == 0) && mItemId == 0) {
                        mTxtSource.setText(getString(R.string.excel_report_source_desc));
                        mLayoutDate.setVisibility(View.GONE);
                        mBtnStart.setVisibility(View.GONE);
                    } else {
                        if (mSourceTitle == null) {
                            mTxtSource.setText(getString(R.string.excel_report_source_desc));
                        } else {
                            mTxtSource.setText(mSourceTitle);
                        }
                        mTxtDateFrom.setText(TextUtils.dateToString(getActivity(), mDateFrom, false));
                        mTxtDateTo.setText(TextUtils.dateToString(getActivity(), mDateTo, false));
                        // The training task takes no dates, so the period row is hidden for it
                        // while the rest of the date block stays visible.
                        if (mSource == SOURCE_TRAINING) {
                            mLayoutDatePeriod.setVisibility(View.GONE);
                        } else {
                            mLayoutDatePeriod.setVisibility(View.VISIBLE);
                        }
                        mLayoutDate.setVisibility(View.VISIBLE);
                        mBtnStart.setVisibility(View.VISIBLE);
                    }
                    break;
            }
            // The result row depends only on whether a file exists, independent of the source
            // kind.
            if (mResultFile != null) {
                mTxtFileName.setText(mResultFile.getName());
                mTxtFileDir.setText(mResultFile.getParent());
                mLayoutResult.setVisibility(View.VISIBLE);
            } else {
                mLayoutResult.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onTimePicked(long timeMillis, long itemId, int code) {
        // Only the two bound codes update a date. Any other id returns without refreshing.
        switch ((int) itemId) {
            case REQUEST_DATE_FROM:
                mDateFrom = timeMillis;
                break;
            case REQUEST_DATE_TO:
                mDateTo = timeMillis;
                break;
            default:
                return;
        }
        updateUi();
    }

    private void createReport() {
        // The dialog closes itself when ACTION_REPO_COMPLETED is broadcast, which onRepoComplete
        // does.
        ProgressDialog dialog = new ProgressDialog();
        dialog.setDismissAction(BroadcastsList.ACTION_REPO_COMPLETED);
        dialog.show(getChildFragmentManager(), BroadcastsList.ACTION_REPO_COMPLETED, true);

        // The orientation is read once here and passed to whichever task is built.
        boolean isVertical = mRbVertical.isChecked();

        ExcelAsyncReportBase task = null;
        switch (mSource) {
            case SOURCE_MEASURE:
                // Each task is an anonymous subclass whose onPostExecute, run on the main thread,
                // passes the file and the task's mContext to onRepoComplete.
                task = new ExcelAsyncReportMeasures(getActivity().getApplicationContext(),
                        AppModel.getInstance(getActivity()).getActiveUser(),
                        mIds, mDateFrom, mDateTo, isVertical) {
                    @Override
                    protected void onPostExecute(File file) {
                        onRepoComplete(mContext, file);
                    }
                };
                break;
            case SOURCE_TRAINING:
                // Training reports take only the id and orientation, with no date range.
                task = new ExcelAsyncReportTraining(getActivity().getApplicationContext(),
                        AppModel.getInstance(getActivity()).getActiveUser(),
                        mItemId, isVertical) {
                    @Override
                    protected void onPostExecute(File file) {
                        onRepoComplete(mContext, file);
                    }
                };
                break;
            case SOURCE_EXERCISE:
                task = new ExcelAsyncReportExercise(getActivity().getApplicationContext(),
                        AppModel.getInstance(getActivity()).getActiveUser(),
                        mItemId, mDateFrom, mDateTo, isVertical) {
                    @Override
                    protected void onPostExecute(File file) {
                        onRepoComplete(mContext, file);
                    }
                };
                break;
            default:
                // With no valid source no task runs and no broadcast will follow, so the progress
                // dialog is closed here.
                dialog.dismissAllowingStateLoss();
        }

        if (task != null) {
            task.execute();
        }
    }

    /**
     * A null file leaves the result row hidden. The broadcast is sent either way, so the progress
     * dialog always closes.
     */
    private void onRepoComplete(Context context, File file) {
        mResultFile = file;
        updateUi();

        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent(BroadcastsList.ACTION_REPO_COMPLETED));
    }
}
