/*
 * Shows one exercise of the active training as a list of its sets, and lets the user add, edit and
 * delete sets through dialogs. Two loaders run in turn: the requisites loader reads the exercise
 * row, binds the list header and footer, sets the timeout values and decides whether the exercise
 * is a superset, then starts the list loader once. The list loader queries the sets separately for
 * each real base exercise, giving one cursor per exercise, and the adapter shows these side by
 * side. The real base IDs and dimensions survive recreation through the saved state, while the
 * item ID and position are kept in the fragment arguments.
 */
package ru.pelrotix.TrainingNote.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.DB_UserTables;
import ru.pelrotix.TrainingNote.database.DbExTables;
import ru.pelrotix.TrainingNote.database.entities.ExecutionRequisites;
import ru.pelrotix.TrainingNote.database.entities.ExerciseDimensions;
import ru.pelrotix.TrainingNote.loaders.CursorArrayLoader;
import ru.pelrotix.TrainingNote.loaders.ListFragmentLoader;
import ru.pelrotix.TrainingNote.ui.activities.SimpleFragmentActivity;
import ru.pelrotix.TrainingNote.ui.adapters.ActiveTrainingExercisesListInterface;
import ru.pelrotix.TrainingNote.ui.adapters.ActiveTrainingExercisesSuperListAdapter;
import ru.pelrotix.TrainingNote.ui.adapters.ExecutionItemBinder;
import ru.pelrotix.TrainingNote.ui.dialogs.ActiveTrainingExecutionBaseEditDialog;
import ru.pelrotix.TrainingNote.ui.dialogs.YesNoDialog;
import ru.pelrotix.TrainingNote.utils.DataBaseUtils;

/**
 * Page of an exercise in active training
 */
public class ActiveTrainingExercisePageFragment extends ListFragment implements ListFragmentLoader.List {

	/**
	 * Argument keys written by setItem and read by getItemPosition and getItemId; the info button
	 * reuses them for the arguments it passes on.
	 */
	public static final String ARG_ITEM_POSITION = "itemPosition";
	public static final String ARG_ITEM_ID = "itemId";

	// Loader IDs
	public static int LIST_LOADER_ID = 1;
	/**
	 * Distinct IDs let both loaders share this fragment's LoaderManager, and onDestroy destroys
	 * both by these IDs.
	 */
	public static int REQUISITES_LOADER_ID = 2;

	// Saved fields
	private final static String SAVED_BASE_ID = "baseId";
	/**
	 * Keys for mRealBaseIds and mExerciseDimensions in the saved state; restoring them lets
	 * onCreateView build the adapter before the requisites loader finishes.
	 */
	private final static String SAVED_REQUISITES = "requisites";

	private AppModel mAppModel;
	/**
	 * Read from the program row; when true, the timeout offered in the dialogs comes from the
	 * prefilled set instead of mTimeout.
	 */
	protected boolean isDynamicTimeout;
	/**
	 * Program execution timeout, used as the default timeout for the dialogs.
	 */
	protected long mTimeout;
	/**
	 * Stays null until mExerciseDimensions is known, so every user of it checks for null first.
	 */
	protected ActiveTrainingExercisesListInterface mAdapter;
	private TextView mDim1Text, mDim2Text;
	protected ExecutionItemBinder.ExecutionsHeaderHolder mHeaderHolder;
	protected ExecutionItemBinder.ExecutionsFooterHolder mFooterHolder;

	/**
	 * Exercise ID of the program
	 */
	protected long mBaseId;

	/**
	 * Set of real base exercises. Two exercises from base in case of superset
	 */
	protected long[] mRealBaseIds;

	/**
	 * Array of exercise requisites
	 */
	protected ExerciseDimensions[] mExerciseDimensions;
	/**
	 * Set after the first requisites load, so loadList runs at most once per fragment instance; it
	 * is not part of the saved state.
	 */
	private boolean isListLoaded = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Restore instance states
		if (savedInstanceState != null) {
			// Both arrays are assigned together by the requisites loader, so they are either both
			// restored or both null.
			mRealBaseIds = savedInstanceState.getLongArray(SAVED_BASE_ID);
			Object[] savedDimensions = (Object[]) savedInstanceState.getSerializable(SAVED_REQUISITES);
			if (savedDimensions != null) {
				// Copying element by element works whether the restored array's runtime type is
				// Object[] or ExerciseDimensions[].
				mExerciseDimensions = new ExerciseDimensions[savedDimensions.length];
				for (int i = 0; i < savedDimensions.length; i++)
					mExerciseDimensions[i] = (ExerciseDimensions) savedDimensions[i];
			}
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Must be assigned before loadData, because the ExerciseRequisitesLoader constructor reads
		// mAppModel.
		mAppModel = AppModel.getInstance(getActivity());

		// Create top part of the view
		View v = inflater.inflate(R.layout.fragment_active_training_exercise_page, container, false);

		// Set dimensions texts
		mDim1Text = (TextView) v.findViewById(R.id.txtDim1);
		mDim2Text = (TextView) v.findViewById(R.id.txtDim2);

		// Info button
		v.findViewById(R.id.btnInfo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle args = new Bundle();
				args.putInt(ARG_ITEM_POSITION, getItemPosition());
				// The viewer is opened at this page's position and keyed by the active training
				// program, not by this exercise's item ID.
				args.putLong(ARG_ITEM_ID, AppModel.getInstance(getActivity()).getActiveTrainingProgramId());
				SimpleFragmentActivity.start(getActivity(), getString(R.string.activity_program_exercises_desc), UserExerciseShowPagerFragment.class, args);
			}
		});

		// Create header and footer views
		ViewGroup list = (ViewGroup) v.findViewById(R.id.list);
		// The list is passed as parent only for layout params; the views are attached to the
		// ListView in onViewCreated.
		View header = inflater.inflate(R.layout.list_item_act_train_execution_header, list, false);
		mHeaderHolder = new ExecutionItemBinder.ExecutionsHeaderHolder(header);
		View footer = inflater.inflate(R.layout.list_item_act_train_execution_footer, list, false);
		mFooterHolder = new ExecutionItemBinder.ExecutionsFooterHolder(footer);

		// On a fresh start mExerciseDimensions is still null, so no adapter is built and updateUi
		// does nothing until the requisites loader finishes; after recreation both act on the
		// restored state.
		initAdapter();
		updateUi();
		loadData();

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Header rows shift ListView positions, so subtracting their count gives the
				// adapter row at which the new set is inserted.
				onAddExecutionClick(position - ((ListView) parent).getHeaderViewsCount());
				return true;
			}
		});

		// Add header and footer
		getListView().addHeaderView(mHeaderHolder.view, null, false);
		// Added as not selectable, so header and footer do not take clicks; the list adapter
		// itself is set later by the list loader.
		getListView().addFooterView(mFooterHolder.view, null, false);
	}

	@Override
	public void onDestroy() {
		// Destroy all loaders
		getLoaderManager().destroyLoader(LIST_LOADER_ID);
		// Destroying the loaders resets them, which releases their cursors through the
		// onLoaderReset callbacks.
		getLoaderManager().destroyLoader(REQUISITES_LOADER_ID);
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save variables
		outState.putLongArray(SAVED_BASE_ID, mRealBaseIds);
		// The dimensions array is stored as one Serializable value and restored element by element
		// in onCreate.
		outState.putSerializable(SAVED_REQUISITES, mExerciseDimensions);
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		// If the clicked view has no ID, edit the execution
		if (view.getId() == View.NO_ID) {
			// Subtract header positions
			int cursorPosition = position - getListView().getHeaderViewsCount();
			// A row of past trainings only (alternative view) has no set of this training to edit
			if (mAdapter.getItem(cursorPosition) == null)
				return;

			// Get cursor from adapter
			Cursor[] cursors = mAdapter.getCursors();
			// One entry per cursor, so one for a plain exercise and two for a superset, all read
			// at the same row index.
			ExecutionRequisites[] requisites = new ExecutionRequisites[cursors.length];

			// Set cursors to needed positions and get current requisites
			for (int i = 0; i < requisites.length; i++) {
				cursors[i].moveToPosition(cursorPosition);
				// Passing the row's _id makes the dialog work on this existing set rather than on
				// a new one.
				requisites[i] = new ExecutionRequisites(cursors[i].getLong(cursors[i].getColumnIndex("_id")), cursors[i]);
			}

			// A set not yet edited under a fixed timeout gets the program's mTimeout; otherwise it
			// gets the timeout stored in the last cursor's set, which is the second exercise's for
			// a superset.
			long timeout = requisites[requisites.length - 1].timeout;
			if (!requisites[0].isEdited && !isDynamicTimeout)
				timeout = mTimeout;
			showExecutionEditDialog(-1, requisites, timeout);
		}
		// Otherwise
		else {
			// Delete execution
			int cursorPosition = position - getListView().getHeaderViewsCount();
			// The same row is read in every cursor, so deleting a superset row removes the sets of
			// both exercises.
			Cursor[] cursors = mAdapter.getCursors();
			long[] ids = new long[cursors.length];
			for (int i = 0; i < cursors.length; i++) {
				cursors[i].moveToPosition(cursorPosition);
				ids[i] = cursors[i].getLong(cursors[i].getColumnIndex("_id"));
			}
			YesNoDialog dialog = new DeleteActiveTrainingExecutionDialog();
			// The dialog keeps the IDs and deletes them only when the user confirms.
			dialog.setItemIds(ids);
			dialog.setTexts(null, getString(R.string.active_training_dlg_delete_execution_title));
			dialog.show(getChildFragmentManager(), "DeleteExecution", true);
		}
	}

	/**
	 * Starts the list loader; it does nothing while mAdapter is null, which is why the requisites
	 * loader calls it only after initAdapter.
	 */
	protected void loadList() {
		if (mAdapter != null) {
			LoaderManager.LoaderCallbacks<CursorArrayLoader.CursorsArray> callbacks = new LoaderManager.LoaderCallbacks<CursorArrayLoader.CursorsArray>() {
				@Override
				public Loader<CursorArrayLoader.CursorsArray> onCreateLoader(int id, Bundle args) {
					return new CursorArrayLoader(getActivity()) {
						@Override
						public CursorArrayLoader.CursorsArray loadInBackground() {
							AppModel appModel = AppModel.getInstance(getActivity());
							// One query per real base exercise, each limited to this page's item
							// and sorted by at_execution_sort, because the other methods read all
							// cursors at the same row index.
							Cursor[] cursors = new Cursor[mRealBaseIds.length];
							long[] dates = new long[mRealBaseIds.length];
							for (int i = 0; i < mRealBaseIds.length; i++) {
								cursors[i] = getContext().getContentResolver().query(
										DB_UserTables.ATExecutionsTable.getUri(appModel.getActiveUser(), 0L),
										new String[]{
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
												"base_exercise_id",
												"real_base_exercise_id",
												"at_execution_sort"
										},
										"exercise_id=" + getItemId() + " AND " +
												"real_base_exercise_id" + "==" + mRealBaseIds[i],
										null,
										"at_execution_sort");
								// Every cursor gets the same date, the active training date.
								dates[i] = appModel.getActiveTrainingDate();
							}

							return new CursorArrayLoader.CursorsArray(cursors, dates);
						}
					};
				}

				@Override
				public void onLoadFinished(Loader<CursorArrayLoader.CursorsArray> loader, CursorArrayLoader.CursorsArray data) {
					if (mAdapter != null) {
						// Swapping cursors refreshes the rows; the adapter is attached only on the
						// first load, so later reloads do not replace it.
						mAdapter.swapCursors(data.cursors);
						if (getListAdapter() == null)
							setListAdapter(mAdapter);
					}
				}

				@Override
				public void onLoaderReset(Loader<CursorArrayLoader.CursorsArray> loader) {
					// Drops the cursors so the adapter no longer reads from them once the loader
					// is reset.
					if (mAdapter != null)
						mAdapter.swapCursors(null);
				}
			};

			getLoaderManager().initLoader(LIST_LOADER_ID, null, callbacks);
		}
	}

	protected ActiveTrainingExercisesListInterface newAdapter() {
		// Names are read synchronously, one per real base exercise, in the same order as the
		// cursors and dimensions.
		String[] exercisesNames = new String[mRealBaseIds.length];
		for (int i = 0; i < mRealBaseIds.length; i++)
			exercisesNames[i] = DataBaseUtils.getExerciseName(getActivity(), mRealBaseIds[i]);
		return new ActiveTrainingExercisesSuperListAdapter(getActivity(), getItemLayoutId(),
				null, exercisesNames, mExerciseDimensions);
	}

	public void setItem(int itemPosition, long itemId) {
		Bundle args = getArguments();
		if (args == null)
			args = new Bundle();
		args.putInt(ARG_ITEM_POSITION, itemPosition);
		args.putLong(ARG_ITEM_ID, itemId);
		setArguments(args);
	}

	public long getItemId() {
		Bundle args = getArguments();
		// Falls back to 0 when the fragment has no arguments.
		return (args != null) ? args.getLong(ARG_ITEM_ID) : 0;
	}

	public int getItemPosition() {
		Bundle args = getArguments();
		return (args != null) ? args.getInt(ARG_ITEM_POSITION) : 0;
	}

	/**
	 * Shows the dialog to add an execution
	 */
	public void onAddExecutionClick(int insertPosition) {
		// insertPosition is an adapter row index, or -1 to add after the existing sets.
		if (mAdapter != null) {
			long timeout = mTimeout;
			ExecutionRequisites[] requisites;

			// Empty dialog: no sets yet, or none of this training at the pressed row (alternative view)
			if (mAdapter.getCount() == 0 || mAdapter.getItem(Math.max(insertPosition, 0)) == null) {
				// With no row to copy from, each exercise gets an entry with ID 0 and no cursor,
				// and the timeout stays mTimeout.
				requisites = new ExecutionRequisites[mRealBaseIds.length];
				for (int i = 0; i < mRealBaseIds.length; i++)
					requisites[i] = new ExecutionRequisites(0, null);
			}

			// Execution dialog
			else {
				Cursor[] cursors = mAdapter.getCursors();
				requisites = new ExecutionRequisites[cursors.length];

				// Add execution
				if (insertPosition == -1) {
					// Scans back from the last row to the last edited set and picks the row after
					// it. For edited flags 1,1,0,0 the scan stops at row 1 and row 2 is picked;
					// for 1,1,1 row 2 stays picked; for none edited it ends at row 0.
					cursors[0].moveToLast();

					// Get previous position
					int editedIndex = cursors[0].getColumnIndex("exercise_edited");
					int pos = -1;
					do {
						if (cursors[0].getInt(editedIndex) != 0)
							pos = cursors[0].getPosition();
					} while (pos == -1 && cursors[0].moveToPrevious());
					if (pos != -1 && pos < cursors[0].getCount() - 1)
						cursors[0].moveToNext();
					// When no row is edited, moveToPrevious leaves the cursor before the first
					// row, so it is reset to row 0.
					if (cursors[0].getPosition() < 0)
						cursors[0].moveToFirst();

					// Sync cursors
					for (int i = 1; i < requisites.length; i++) {
						// The other cursor follows to the same row so that a superset pairs
						// matching sets.
						cursors[i].moveToPosition(cursors[0].getPosition());
					}

					// Not edited execution
					if (cursors[0].getInt(editedIndex) == 0) {
						// The picked row is a set not yet edited, so its _id is passed and the
						// dialog fills in that existing set.
						for (int i = 0; i < requisites.length; i++)
							requisites[i] = new ExecutionRequisites(
									cursors[i].getLong(cursors[i].getColumnIndex("_id")), cursors[i]);
					}

					// Edited execution
					else {
						// All sets are already edited, so ID 0 is passed with the last row's
						// values to prefill another set.
						for (int i = 0; i < requisites.length; i++)
							requisites[i] = new ExecutionRequisites(0, cursors[i]);
					}
				}

				// Insert execution at position
				else {
					// The pressed row's values prefill the new set, passed with ID 0 instead of
					// the row's _id.
					if (insertPosition == 0) {
						for (Cursor c : cursors)
							c.moveToFirst();
					} else {
						for (Cursor c : cursors)
							c.moveToPosition(insertPosition);
					}
					for (int i = 0; i < requisites.length; i++)
						requisites[i] = new ExecutionRequisites(0, cursors[i]);
				}

				// With a dynamic timeout the value comes from the prefilled set, which is the last
				// cursor's set for a superset.
				if (isDynamicTimeout)
					timeout = requisites[requisites.length - 1].timeout;
			}

			showExecutionEditDialog(insertPosition, requisites, timeout);
		}
	}

	private void showExecutionEditDialog(int position, ExecutionRequisites[] requisites, long timeout) {
		// Shared by the edit and add paths; the dialog is shown as a child fragment, tagged with
		// its class name.
		ActiveTrainingExecutionBaseEditDialog dialog = ActiveTrainingExecutionBaseEditDialog.buildDialog(
				position, getItemId(), mBaseId, mRealBaseIds, requisites, mExerciseDimensions);
		dialog.setTimeout(timeout);
		dialog.show(getChildFragmentManager(), dialog.getClass().getName(), true);
	}

	/**
	 * Update UI and show this exercise requisites
	 */
	private void updateUi() {
		// Runs from onCreateView, where only restored state exists, and again after each
		// requisites load.
		if (mDim1Text != null && mDim2Text != null &&
				mExerciseDimensions != null && mExerciseDimensions.length > 0) {
			// Set first dimensions text
			boolean equals = true;
			// If a superset's two exercises differ in the first dimension, "~" is shown in place
			// of a single name.
			for (int i = 1; equals && i < mExerciseDimensions.length; i++)
				equals = mExerciseDimensions[0].dim1.id == mExerciseDimensions[i].dim1.id;
			if (equals)
				mDim1Text.setText(mExerciseDimensions[0].dim1.name);
			else
				mDim1Text.setText("~");

			// Set second dimension text
			equals = true;
			for (int i = 1; equals && i < mExerciseDimensions.length; i++)
				equals = mExerciseDimensions[0].dim2.id == mExerciseDimensions[i].dim2.id;
			if (equals) {
				// When the shared second dimension is the empty one, the column is hidden.
				if (mExerciseDimensions[0].dim2.id != DbExTables.DimensionsTable.EMPTY_DIM_ID) {
					mDim2Text.setText(mExerciseDimensions[0].dim2.name);
					mDim2Text.setVisibility(View.VISIBLE);
				} else
					mDim2Text.setVisibility(View.GONE);
			} else
				mDim2Text.setText("~");
		}
	}

	/**
	 * Load exercise data (name, dimensions)
	 */
	private void loadData() {
		// Skipped while the fragment is detached; the loader reads the row of this page's item ID.
		if (getActivity() != null) {
			ExerciseRequisitesLoader l = new ExerciseRequisitesLoader(getActivity(), getItemId());
			getLoaderManager().initLoader(REQUISITES_LOADER_ID, null, l);
		}
	}

	/**
	 * Initialize adapter
	 */
	private void initAdapter() {
		// Builds the adapter only once; newAdapter also reads mRealBaseIds, which is assigned
		// together with mExerciseDimensions.
		if (mAdapter == null && mExerciseDimensions != null) {
			mAdapter = newAdapter();
		}
	}

	/**
	 * Get the layout ID of list item
	 */
	private int getItemLayoutId() {
		// Two real base IDs mean a superset, which uses the two-column row layout.
		switch (mRealBaseIds.length) {
			case 2:
				return R.layout.list_item_act_train_execution_super;
			default:
				return R.layout.list_item_act_train_execution;
		}
	}

	/**
	 * Confirms and deletes the sets whose IDs onListItemClick stored; any button except the
	 * positive one changes nothing.
	 */
	public static class DeleteActiveTrainingExecutionDialog extends YesNoDialog {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				long[] ids = getItemIds();
				for (long id : ids) {
					// IDs of 0 are skipped, so no delete URI is built for them.
					if (id != 0) {
						getActivity().getContentResolver().delete(DB_UserTables.ATExecutionsTable.getUri(
								AppModel.getInstance(getActivity()).getActiveUser(), id), null, null);
					}
				}
			}
		}
	}

	/**
	 * Loader to load exercise main requisites (dimensions, name and comment)
	 */
	private class ExerciseRequisitesLoader implements LoaderManager.LoaderCallbacks<Cursor> {
		/**
		 * Built once in the constructor and returned by onCreateLoader whatever the ID and args
		 * are.
		 */
		private CursorLoader mLoader;

		// Current cursor
		private Cursor mCursor;

		public ExerciseRequisitesLoader(Context context, long exerciseId) {
			mLoader = new CursorLoader(
					context,
					DB_UserTables.ATExercisesTable.getRelatedUri(mAppModel.getActiveUser(), exerciseId),

					// Projection
					new String[]{
							"active_tr_exercises._id",
							"exercise_completed",
							"at_exercise_timeout AS training_exercise_timeout",
							"at_exercise_insert_date AS training_exercise_insert_date",
							"at_exercise_comment_old",
							"at_exercise_comment_new AS training_exercise_comment",
							"program_exercise_id",
							"program_execution_timeout",
							"program_exercise_timeout",
							"program_execution_timeout",
							"program_execution_dynamic_timeout",
							"dim_1_id",
							"program_exercise_dim_1",
							"dim_2_id",
							"program_exercise_dim_2",
							"exercise_base_super_1",
							"exercise_base_super_2",
							"exercises_base.exercise_name",
					},

					// Selection
					null,
					null,
					"program_exercise_sort"
			);
		}

		@Override
		public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
			return mLoader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			mCursor = data;
			// Only the first row is read; an empty result leaves every field and the UI unchanged.
			if (mCursor != null && mCursor.moveToFirst()) {

				// Set values
				mTimeout = mCursor.getLong(mCursor.getColumnIndex("program_execution_timeout"));
				// Any value above 0 turns on the dynamic timeout.
				isDynamicTimeout = mCursor.getInt(mCursor.getColumnIndex("program_execution_dynamic_timeout")) > 0;

				// Bind header and footer
				ExecutionItemBinder.bindHeader(getActivity(), mHeaderHolder, mCursor);
				ExecutionItemBinder.bindFooter(getActivity(), mFooterHolder, mCursor);

				// Supersets
				long superEx1 = mCursor.getLong(mCursor.getColumnIndex("exercise_base_super_1"));
				long superEx2 = mCursor.getLong(mCursor.getColumnIndex("exercise_base_super_2"));
				// The exercise counts as a superset only when both super IDs are set; one of them
				// alone counts as a simple exercise.
				boolean isSuperEx = (superEx1 != 0) && (superEx2 != 0);

				// Init real IDs and dimensions
				mBaseId = mCursor.getLong(mCursor.getColumnIndex("program_exercise_id"));

				// Superset
				if (isSuperEx) {
					// Dimensions of a superset are loaded for each base exercise, while a simple
					// exercise takes them from the cursor row.
					mRealBaseIds = new long[]{superEx1, superEx2};
					mExerciseDimensions = new ExerciseDimensions[]{
							new ExerciseDimensions(getActivity(), superEx1),
							new ExerciseDimensions(getActivity(), superEx2),
					};
				}

				// Simple exercise
				else {
					// A simple exercise uses the program exercise ID as its only real base ID.
					mRealBaseIds = new long[]{mBaseId};
					mExerciseDimensions = new ExerciseDimensions[]{new ExerciseDimensions(getActivity(), mCursor)};
				}

				// Update UI and init adapter
				updateUi();
				// initAdapter needs the arrays just assigned and loadList needs the adapter, so
				// this order must be kept.
				initAdapter();

				if (!isListLoaded) {
					loadList();
				}
				isListLoaded = true;
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// Closes the cursor last passed to onLoadFinished when the loader is reset, as happens
			// in onDestroy.
			if (mCursor != null)
				mCursor.close();
		}
	}
}
