/*
 * Shows a graph whose data comes from a pluggable GraphModel. onCreate rebuilds the model from the
 * class stored under EXTRA_MODEL in the saved state or the arguments, and falls back to an
 * EmptyGraphModel; onCreateView then passes the LegoGraphView to the model's setupGraphView. While
 * the model is empty, onResume opens SourceSelectDialog, whose two rows start a picker activity
 * for an exercise or a measurement. onActivityResult then builds the matching model from the
 * returned id, redraws and sets the action bar title. A local ACTION_ON_SETTINGS_CHANGE broadcast,
 * received while the fragment is attached, makes the current model set up the view again.
 */
package ru.pelrotix.TrainingNote.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.models.EmptyGraphModel;
import ru.pelrotix.TrainingNote.models.ExerciseGraphModel;
import ru.pelrotix.TrainingNote.models.GraphModel;
import ru.pelrotix.TrainingNote.models.MeasurementsGraphModel;
import ru.pelrotix.TrainingNote.ui.activities.SimpleFragmentActivity;
import ru.pelrotix.TrainingNote.ui.dialogs.BaseDialogFragment;
import ru.pelrotix.TrainingNote.utils.DataBaseUtils;
import ru.pelrotix.legograph.view.LegoGraphView;

/**
 * Фрагмент, отображющий графики
 */
public class GraphFragmentNew extends BaseFragment {

	/**
	 * Local broadcast action: whoever changes graph settings sends it so that the attached
	 * fragment reruns setupGraphView on its current model.
	 */
	public static final String ACTION_ON_SETTINGS_CHANGE = "GraphFragment.ACTION_ON_SETTINGS_CHANGE";
	/**
	 * Key under which the model's Class object is kept, in the fragment arguments and in saved
	 * state alike; onCreate instantiates that class reflectively.
	 */
	public static final String EXTRA_MODEL = "model";

	/**
	 * Request codes that tell onActivityResult which picker returned; results with any other code
	 * go to the superclass.
	 */
	private static final int REQUEST_CODE_SELECT_EXERCISE = 1001;
	private static final int REQUEST_CODE_SELECT_MEASURE = 1002;

	/**
	 * Null until onCreateView runs, so every model swap checks it before drawing.
	 */
	private LegoGraphView mGraphView;
	/**
	 * Assigned on every path through onCreate, so onCreateView, onSaveInstanceState and
	 * showSettings use it without a null check.
	 */
	private GraphModel mGraphModel;

	private BroadcastReceiver mSettingsChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast can arrive after attach but before the view exists, so the receiver
			// redraws only when both are set.
			if (mGraphView != null && mGraphModel != null) {
				mGraphModel.setupGraphView(mGraphView);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// Получаем и восстанавливаем модель
		Class itemClass = null;

		// Saved state takes priority over the arguments. On a fresh start the arguments bundle is
		// read instead, so one key and one restore path serve both cases.
		if (savedInstanceState == null) {
			savedInstanceState = getArguments();
		}

		if (savedInstanceState != null) {
			itemClass = (Class) savedInstanceState.getSerializable(EXTRA_MODEL);
		}

		if (itemClass != null) {
			try {
				// newInstance needs an accessible no-argument constructor; if the class has none,
				// the fragment uses the empty model instead.
				mGraphModel = (GraphModel) itemClass.newInstance();
			} catch (java.lang.InstantiationException | IllegalAccessException e) {
				e.printStackTrace();
				setEmptyGraphModel();
			}
		} else {
			setEmptyGraphModel();
		}

		// init runs before onRestoreInstanceState, the same order onActivityResult uses for a
		// freshly chosen model.
		mGraphModel.init(getActivity());

		if (savedInstanceState != null) {
			mGraphModel.onRestoreInstanceState(savedInstanceState);
		}

		// Перенос опций в ActionBar
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Регистрация боведеомления об изменении настроек
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mSettingsChangeReceiver,
				new IntentFilter(ACTION_ON_SETTINGS_CHANGE));
	}

	@Override
	public void onDetach() {
		// Pairs with the registration in onAttach, so the receiver fires only while the fragment
		// has an activity.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mSettingsChangeReceiver);
		super.onDetach();
	}

	@Override
	public void onResume() {
		super.onResume();

		// An empty model means no source has been chosen yet, so the picker is offered again on
		// each resume until one is.
		if (mGraphModel == null || (mGraphModel instanceof EmptyGraphModel)) {
			// Проверяем, не открыт ли диалог выбора источника
			if (getChildFragmentManager().findFragmentByTag(SourceSelectDialog.class.getName()) == null) {
				selectSource();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CODE_SELECT_EXERCISE && data != null) {
				// A missing extra gives id 0, which is passed to the model unchanged.
				long exerciseId = data.getLongExtra(ExercisesBaseFragment.EXTRA_EXERCISE_ID, 0);
				ExerciseGraphModel model = new ExerciseGraphModel();
				model.init(getActivity());
				model.setItemId(exerciseId);
				// Passing null runs the model's restore step with no saved values, which keeps the
				// init-then-restore order used in onCreate.
				model.onRestoreInstanceState(null);
				mGraphModel = model;
				if (mGraphView != null) {
					mGraphModel.setupGraphView(mGraphView);
				}
				((ActionBarActivity)getActivity()).getSupportActionBar()
						.setTitle(getString(R.string.activity_graph) + " " + DataBaseUtils.getExerciseName(getActivity(), exerciseId));
			} else if (requestCode == REQUEST_CODE_SELECT_MEASURE && data != null) {
				long measureId = data.getLongExtra(MeasurementsListFragment.EXTRA_MEASURE_ID, 0);
				MeasurementsGraphModel model = new MeasurementsGraphModel();
				model.init(getActivity());
				model.setItemId(measureId);
				model.onRestoreInstanceState(null);
				mGraphModel = model;
				if (mGraphView != null) {
					mGraphModel.setupGraphView(mGraphView);
				}
				((ActionBarActivity)getActivity()).getSupportActionBar()
						.setTitle(getString(R.string.activity_graph) + " " + DataBaseUtils.getMeasureName(getActivity(), measureId));
			} else {
				// A known request code with null data also lands here, and the current model stays
				// as it was.
				super.onActivityResult(requestCode, resultCode, data);
			}
		} else {
			// Cancelled or failed picks leave the current model and title untouched.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_graph, container, false);
		mGraphView = (LegoGraphView) rootView.findViewById(R.id.legoGraphView);
		// Safe only because onCreate always assigns a model before the view is created.
		mGraphModel.setupGraphView(mGraphView);
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.graph_options_menu, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Скрываем настройки, если они не поддерживаются
		if (menu != null && mGraphModel != null) {
			MenuItem menuItemSettings = menu.findItem(R.id.act_settings);
			if (menuItemSettings != null) {
				// Evaluated each time the menu is prepared, so the settings item follows whichever
				// model is current.
				menuItemSettings.setVisible(mGraphModel.isHasSettings());
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass handles the item first. Only items it leaves alone reach the switch, and
		// any other id returns false.
		if (!super.onOptionsItemSelected(item)) {
			switch (item.getItemId()) {
				case R.id.act_select_source:
					selectSource();
					return true;

				case R.id.act_settings:
					showSettings();
					return true;
			}
		} else {
			return true;
		}

		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the model's class is stored here; the model writes its own state into the same
		// bundle, and onCreate reads it back after re-instantiating the class.
		outState.putSerializable(EXTRA_MODEL, mGraphModel.getClass());
		mGraphModel.onSaveInstanceState(outState);
	}

	/**
	 * Redraws at once when the view exists; otherwise onCreateView draws the new model later.
	 */
	public void setGraphModel(GraphModel graphModel) {
		mGraphModel = graphModel;
		if (mGraphView != null) {
			mGraphModel.setupGraphView(mGraphView);
		}
	}

	/**
	 * Fallback used when no model class is stored or the stored class cannot be instantiated.
	 */
	public void setEmptyGraphModel() {
		mGraphModel = new EmptyGraphModel();
		if (mGraphView != null) {
			mGraphModel.setupGraphView(mGraphView);
		}
	}

	/**
	 * Показать настройки
	 */
	private void showSettings() {
		// Both the model's flag and a non-null dialog are needed; otherwise the menu action does
		// nothing.
		if (mGraphModel.isHasSettings()) {
			BaseDialogFragment dialogFragment = mGraphModel.getSettingsDialogFragment();
			if (dialogFragment != null) {
				dialogFragment.show(getChildFragmentManager(), "Settings", true);
			}
		}
	}

	/**
	 * Выбор источника данных для графика
     */
	private void selectSource() {
		BaseDialogFragment dialog = new SourceSelectDialog();
		// The class name is the tag that onResume looks up to avoid opening a second dialog, so
		// the two must match.
		dialog.show(getChildFragmentManager(), SourceSelectDialog.class.getName(), true);
	}

	/**
	 * Выбор упражнения, чтобы построить его график
	 */
	private void selectExercise() {
		Bundle args = new Bundle();
		args.putBoolean(ExercisesBaseFragment.ARG_SELECT_MODE, true);
		// The select-mode flag goes to ExercisesBaseFragment inside SimpleFragmentActivity; the
		// chosen id is read back in onActivityResult under REQUEST_CODE_SELECT_EXERCISE.
		SimpleFragmentActivity.startForResult(this, getString(R.string.activity_exercise_base), ExercisesBaseFragment.class,
				args, REQUEST_CODE_SELECT_EXERCISE);
	}

	/**
	 * Выбор замера, чтобы построить его график
     */
	private void selectMeasure() {
		// No arguments are passed; the chosen row id comes back under EXTRA_MEASURE_ID with
		// REQUEST_CODE_SELECT_MEASURE.
		SimpleFragmentActivity.startForResult(this, getString(R.string.app_name), MeasurementsListFragment.class, null,
				REQUEST_CODE_SELECT_MEASURE);
	}

	/**
	 * Диалог выбора источника
	 */
	public static class SourceSelectDialog extends BaseDialogFragment {

		@Override @NonNull
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			// Row order matters: the click handler maps position 0 to exercises and position 1 to
			// measurements.
			String[] list = new String[] {
					getString(R.string.graph_menu_exercise),
					getString(R.string.graph_menu_measure),
			};

			ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
					android.R.layout.simple_list_item_1, android.R.id.text1, list);

			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The dialog is shown through the graph fragment's child fragment manager, so
					// the graph fragment is its parent; with any other parent a click does
					// nothing.
					if (getParentFragment() == null || !(getParentFragment() instanceof GraphFragmentNew)) {
						return;
					} // end if
					if (which == 0) {
						((GraphFragmentNew)getParentFragment()).selectExercise();
					} // end if
					if (which == 1) {
						((GraphFragmentNew)getParentFragment()).selectMeasure();
					} // end if
				}
			});

			return builder.create();
		}
	}
}
