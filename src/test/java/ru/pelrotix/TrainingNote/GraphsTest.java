/*
 * Tests the graph and report screens over data that data() writes before each test: a program of a
 * bench press and a superset, one finished training of it, and weight and waist measured on two
 * dates. A section is opened through MainActivity.onMenuSelected with start, or after enabling pro
 * with pro. pickSource answers the source dialog and the picker it starts, and points reads the
 * plotted values from the LegoGraphView adapter. report starts a report, finishes the background
 * tasks and reads the workbook with jxl into rows of cells joined by |.
 */
package ru.pelrotix.TrainingNote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import antistatic.spinnerwheel.AbstractWheel;
import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import ru.pelrotix.TrainingNote.database.DB_UserTables;
import ru.pelrotix.TrainingNote.database.DB_UserTables.MeasureHistoryTable;
import ru.pelrotix.TrainingNote.models.ExerciseGraphModel;
import ru.pelrotix.TrainingNote.models.MeasurementsGraphModel;
import ru.pelrotix.TrainingNote.ui.activities.MainActivity;
import ru.pelrotix.TrainingNote.ui.activities.SimpleFragmentActivity;
import ru.pelrotix.TrainingNote.ui.dialogs.NoExcelDilaog;
import ru.pelrotix.TrainingNote.ui.dialogs.ProDenideDialog;
import ru.pelrotix.TrainingNote.ui.fragments.ExercisesBaseFragment;
import ru.pelrotix.TrainingNote.ui.fragments.GraphFragmentNew;
import ru.pelrotix.TrainingNote.ui.fragments.MeasurementsListFragment;
import ru.pelrotix.TrainingNote.ui.fragments.SlidingMenuFragment.MenuItemId;
import ru.pelrotix.TrainingNote.ui.fragments.UserExercisesFragment;
import ru.pelrotix.TrainingNote.ui.fragments.UserMeasureNestedFragment;
import ru.pelrotix.TrainingNote.utils.AppFileUtils;
import ru.pelrotix.TrainingNote.utils.DataBaseUtils;
import ru.pelrotix.legograph.view.LegoGraphView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GraphsTest extends AppTest {

	/**
	 * Ids of bundled exercises and measurement types; the titles asserted below show the names the
	 * app gives them.
	 */
	private static final long BENCH = 1, SQUAT = 10, PULL_UP = 21, WEIGHT = 2, NECK = 3, WAIST = 8;
	private static final long DAY = 24 * 3600 * 1000L;
	/**
	 * The training is dated ten days back. The measurements are dated 400 and 5 days back,
	 * converted to the measure-date form the tables store.
	 */
	private static final long TRAINING = System.currentTimeMillis() - 10 * DAY;
	private static final long OLD = MeasureHistoryTable.dateToMeasureDate(System.currentTimeMillis() - 400 * DAY);
	private static final long RECENT = MeasureHistoryTable.dateToMeasureDate(System.currentTimeMillis() - 5 * DAY);

	/**
	 * Id of the program made in data(); the program-row test opens its exercise list.
	 */
	private long program;

	/** A finished training: a bench press of two sets and a superset of squats (one set) and pull-ups (none);
	 * weight and waist measured on two dates, the first out of the reports' default range. */
	@Before
	public void data() {
		AppModel.getInstance(app).setProChecked(System.currentTimeMillis());
		// One superset id stands for squats and pull-ups together, and the program holds it after
		// the bench press.
		long superset = DataBaseUtils.getSuperId(app, SQUAT, PULL_UP, true);
		program = program("Strength", 0, BENCH, superset);
		ContentValues values;
		// The start-training update creates the active-training exercise rows that the loop below
		// fills with sets.
		app.getContentResolver().update(DB_UserTables.getStartTrainingUri(user(), program), null, null, null);
		Cursor at = app.getContentResolver().query(DB_UserTables.ATExercisesTable.getUri(user(), 0), null, null, null, "_id");
		while (at.moveToNext()) {
			long base = at.getLong(at.getColumnIndex("base_exercise_id"));
			// Bench rows get two sets, 80x5 and 85x4. Every other row gets one set of 100x3
			// credited to SQUAT, so pull-ups never get a set.
			double[][] sets = base == BENCH ? new double[][]{{80, 5}, {85, 4}} : new double[][]{{100, 3}};
			for (double[] set : sets) {
				values = new ContentValues();
				values.put("program_id", program);
				values.put("exercise_id", at.getLong(at.getColumnIndex("_id")));
				values.put("base_exercise_id", base);
				values.put("real_base_exercise_id", base == BENCH ? BENCH : SQUAT);
				values.put("value_1", set[0]);
				values.put("value_2", set[1]);
				values.put("exercise_edited", 1);
				app.getContentResolver().insert(DB_UserTables.ATExecutionsTable.getUri(user(), 0), values);
			}
		}
		at.close();
		// Finishing stores the training at TRAINING with a duration of 3600000 ms, one hour.
		app.getContentResolver().update(DB_UserTables.getFinishTrainingUri(user(), program, TRAINING, 3600000), null, null, null);

		measure(OLD, 82, 90);
		measure(RECENT, 80.5, 86);
	}

	@Test
	public void graphAsksForAnExercisePlotsItAndItsSettingsChangeTheValues() throws Exception {
		MainActivity main = start(MenuItemId.GRAPH);
		Intent pick = pickSource(main, 0, new Intent().putExtra("exerciseId", BENCH));
		assertEquals(ExercisesBaseFragment.class, pick.getSerializableExtra(SimpleFragmentActivity.EXTRA_FRAGMENT));
		assertTrue(pick.getBundleExtra(SimpleFragmentActivity.EXTRA_ARGUMENTS).getBoolean("isSelectMode"));
		assertEquals("Graph Жим лежа", main.getSupportActionBar().getTitle().toString());
		// Under the default setting the single training plots 85, the heavier set's weight.
		assertEquals("[85.0]", points(main));

		menuAction(main, R.id.act_settings);
		AlertDialog settings = latest();
		((Spinner) settings.findViewById(R.id.spinType)).setSelection(1);
		settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("[740.0]", points(main));

		// A source without data shows no points, not the ones before
		menuAction(main, R.id.act_select_source);
		pickSource(main, 1, new Intent().putExtra(MeasurementsListFragment.EXTRA_MEASURE_ID, NECK));
		assertEquals("[]", points(main));
	}

	@Test
	public void graphAsksForAMeasurementAndPlotsItsDates() throws Exception {
		MainActivity main = start(MenuItemId.GRAPH);
		Intent pick = pickSource(main, 1, new Intent().putExtra(MeasurementsListFragment.EXTRA_MEASURE_ID, WEIGHT));
		assertEquals(MeasurementsListFragment.class, pick.getSerializableExtra(SimpleFragmentActivity.EXTRA_FRAGMENT));
		assertEquals("Graph Вес", main.getSupportActionBar().getTitle().toString());
		// Weight plots in date order, 82 then 80.5; the first point's X is OLD turned back into a
		// date.
		assertEquals("[82.0, 80.5]", points(main));
		assertEquals(MeasureHistoryTable.measureDateToDate(OLD), graph(main).getAdapter().getPoint(0, null).getX());

		// Squats were done only within a superset: no sets of their own
		menuAction(main, R.id.act_select_source);
		pickSource(main, 0, new Intent().putExtra("exerciseId", SQUAT));
		assertEquals("[]", points(main));
	}

	@Test
	public void theNextSectionDropsTheGraphsTitle() throws Exception {
		MainActivity main = start(MenuItemId.GRAPH);
		pickSource(main, 1, new Intent().putExtra(MeasurementsListFragment.EXTRA_MEASURE_ID, WEIGHT));
		assertEquals("Graph Вес", main.getSupportActionBar().getTitle().toString());
		// Changing section resets the action bar to the app title.
		main.onMenuSelected(MenuItemId.PROGRAMS);
		idle();
		assertEquals("Training Note", main.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void theGraphOpensFromTheBaseAProgramAndAMeasurementRow() throws Exception {
		MainActivity base = start(MenuItemId.BASE);
		ExpandableListView groups = (ExpandableListView) base.findViewById(android.R.id.list);
		// The list loads in the background, so the test polls until the adapter exists.
		assertTrue(until(() -> groups.getExpandableListAdapter() != null));
		groups.expandGroup(0);
		// getChildView makes the bench row directly, so no layout or scrolling is needed.
		View bench = groups.getExpandableListAdapter().getChildView(0, 1, false, null, groups);
		menu(bench.findViewById(R.id.btnContextMenu), R.id.act_graph);
		// Each of the three entry points must start GraphFragmentNew with its title, its model
		// class and the item's id, and plot the same values.
		assertEquals("[85.0]", points(open(base, "Graph Жим лежа", ExerciseGraphModel.class, BENCH)));

		Bundle args = new Bundle();
		args.putLong("itemId", program);
		Activity exercises = Robolectric.buildActivity(SimpleFragmentActivity.class, new Intent()
				.putExtra("Fragment", UserExercisesFragment.class).putExtra("Arguments", args).putExtra("Title", "")).setup().get();
		ListView rows = (ListView) exercises.findViewById(android.R.id.list);
		assertTrue(until(() -> rows.getChildCount() > 1));
		menu(rows.getChildAt(1).findViewById(R.id.btnContextMenu), R.id.act_graph);
		assertEquals("[85.0]", points(open(exercises, "Graph Жим лежа", ExerciseGraphModel.class, BENCH)));

		MainActivity measures = start(MenuItemId.MEASUREMENTS);
		ListView today = (ListView) ((UserMeasureNestedFragment) measures.getSupportFragmentManager().findFragmentById(R.id.content_frame))
				.getChildFragmentManager().getFragments().get(0).getView().findViewById(android.R.id.list);
		assertTrue(until(() -> today.getCount() > 3));
		// The weight, the second type after the two headers
		View row = today.getAdapter().getView(today.getHeaderViewsCount() + 1, null, today);
		menu(row.findViewById(R.id.btnContextMenu), R.id.act_graph);
		assertEquals("[82.0, 80.5]", points(open(measures, "Graph Вес", MeasurementsGraphModel.class, WEIGHT)));
	}

	@Test
	public void withoutProTheReportIsDeniedAndStartMakesNoFile() throws Exception {
		MainActivity main = start(MenuItemId.REPORT);
		// Without pro the section opens with the denial dialog. Start, after a training is picked,
		// brings the dialog back, shows no result and writes no report file.
		assertNotNull(denial(main));
		dismiss(main);
		pickTraining(main);
		main.findViewById(R.id.btnStart).performClick();
		finishTasks();
		idle();
		assertNotNull(denial(main));
		assertEquals(View.GONE, main.findViewById(R.id.layoutResult).getVisibility());
		String[] files = new File(AppFileUtils.getReportsFolder()).list();
		assertTrue(files == null || files.length == 0);
	}

	@Test
	public void trainingReportHoldsEachExerciseAndASupersetPartWithoutSets() throws Exception {
		// pro() turns pro on before the screen opens, so the report runs.
		MainActivity main = pro(MenuItemId.REPORT);
		pickTraining(main);
		// A training report has no date range to set.
		assertEquals(View.GONE, main.findViewById(R.id.layoutDatePeriod).getVisibility());
		List<String> rows = report(main, "training_");
		assertEquals("Program:|Strength", rows.get(0));
		assertEquals("Set/Exercise|Жим лежа||Superset", rows.get(4));
		assertEquals("|||Приседания со штангой||Подтягивания", rows.get(5));
		// The superset's pull-up column keeps its unit header even though it has no values under
		// it.
		assertEquals("|Килограммы|Повторения|Килограммы|Повторения|Повторения", rows.get(6));
		assertEquals("1|80.00|5.00|100.00|3.00", rows.get(7));
		// Only bench has a second set, and report() has stripped the empty cells at the row's end.
		assertEquals("2|85.00|4.00", rows.get(8));
		// The program's name is aligned left as its date is, on a format of its own
		Workbook book = Workbook.getWorkbook(reportFile(main));
		assertEquals("left", book.getSheet(0).getCell(1, 0).getCellFormat().getAlignment().getDescription());
		book.close();
	}

	@Test
	public void exerciseReportInHorizontalOrderOpensWithAViewerOrTellsThereIsNone() throws Exception {
		MainActivity main = pro(MenuItemId.REPORT);
		source(main, R.id.act_exercise);
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertTrue(pick.intent.getBundleExtra(SimpleFragmentActivity.EXTRA_ARGUMENTS).getBoolean("isSelectMode"));
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("exerciseId", BENCH));
		idle();
		// The second button of the order group picks horizontal order.
		RadioGroup order = (RadioGroup) main.findViewById(R.id.rbChronologyVertical).getParent();
		order.getChildAt(1).performClick();
		List<String> rows = report(main, "");
		assertEquals("Exercise:|Жим лежа", rows.get(0));
		assertEquals("[Program|Strength, Value|Килограммы|Повторения, 1|80.00|5.00, 2|85.00|4.00]", rows.subList(3, 7).toString());

		// With no viewer installed, the tap shows NoExcelDilaog. Once a viewer resolves
		// ACTION_VIEW for the file with the xls type, the same tap starts that viewer with the
		// file's uri.
		main.findViewById(R.id.layoutResult).performClick();
		idle();
		assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getChildFragmentManager()
				.findFragmentByTag(NoExcelDilaog.class.getName()));
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(reportFile(main)), "application/vnd.ms-excel");
		ResolveInfo viewer = new ResolveInfo();
		viewer.activityInfo = new ActivityInfo();
		viewer.activityInfo.packageName = "viewer";
		viewer.activityInfo.name = "Viewer";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, viewer);
		main.findViewById(R.id.layoutResult).performClick();
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(Uri.fromFile(reportFile(main)), opened.getData());
	}

	@Test
	public void measuresReportOfTwoTypesOverAPickedRange() throws Exception {
		MainActivity main = pro(MenuItemId.REPORT);
		measures(main, "Вес", "Талия");
		main.findViewById(R.id.txtDateFrom).performClick();
		AlertDialog from = latest();
		AbstractWheel year = (AbstractWheel) from.findViewById(R.id.wheelYear);
		// Moving the start year back one brings the 400-day-old measurement into range.
		year.setCurrentItem(year.getCurrentItem() - 1);
		from.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		List<String> rows = report(main, "meas_");
		assertEquals("Date/Measurement|Вес(кг)|Талия(см)", rows.get(2));
		// Rows come newest first: the recent measurement, then the old one, five rows in all.
		assertTrue(rows.get(3), rows.get(3).endsWith("|80.50|86.00"));
		assertTrue(rows.get(4), rows.get(4).endsWith("|82.00|90.00"));
		assertEquals(5, rows.size());
	}

	@Test
	public void measuresReportPutsEachValueUnderItsTypeThoughATypeWasMeasuredOnlyLast() throws Exception {
		// Adds measurements from 100 days ago and today. The neck is measured only today, so its
		// column has values only in the newest row.
		long last = MeasureHistoryTable.dateToMeasureDate(System.currentTimeMillis());
		measure(MeasureHistoryTable.dateToMeasureDate(System.currentTimeMillis() - 100 * DAY), 81, 88);
		measure(last, 79, 84);
		ContentValues neck = new ContentValues();
		neck.put("measure_id", NECK);
		neck.put("measure_history_date", last);
		neck.put("measure_value", 38.0);
		app.getContentResolver().insert(DB_UserTables.MeasureLogTable.getUri(user(), 0), neck);
		MainActivity main = pro(MenuItemId.REPORT);
		measures(main, "Вес", "Шея", "Талия");
		List<String> rows = report(main, "meas_");
		assertEquals("Date/Measurement|Вес(кг)|Шея(см)|Талия(см)", rows.get(2));
		assertTrue(rows.get(3), rows.get(3).endsWith("|79.00|38.00|84.00"));
		// No neck yet: its column is left at 0, as an empty value is stored
		assertTrue(rows.get(4), rows.get(4).endsWith("|80.50|0.00|86.00"));
		assertTrue(rows.get(5), rows.get(5).endsWith("|81.00|0.00|88.00"));
	}

	// ---------------------------------------------------------------------------------------------

	private void measure(long date, double weight, double waist) {
		// A history row for the date is made first, then one log row each for weight and waist.
		DataBaseUtils.createMeasureHistory(app, user(), date);
		for (Object[] v : new Object[][]{{WEIGHT, weight}, {WAIST, waist}}) {
			ContentValues values = new ContentValues();
			values.put("measure_id", (Long) v[0]);
			values.put("measure_history_date", date);
			values.put("measure_value", (Double) v[1]);
			app.getContentResolver().insert(DB_UserTables.MeasureLogTable.getUri(user(), 0), values);
		}
	}

	private static MainActivity start(int menuItem) {
		// Built with no extras, then switched to the wanted drawer section.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onMenuSelected(menuItem);
		idle();
		return main;
	}

	private MainActivity pro(int menuItem) {
		// Set before the screen is built, so the section sees pro on from the start.
		AppModel.getInstance(app).setProAvailable(true);
		return start(menuItem);
	}

	private static LegoGraphView graph(Activity activity) {
		return (LegoGraphView) activity.findViewById(R.id.legoGraphView);
	}

	/** The values the graph plots. */
	private static String points(Activity activity) {
		List<Float> out = new ArrayList<>();
		// The adapter is checked on every step, so a graph with no adapter gives "[]".
		for (int i = 0; graph(activity).getAdapter() != null && i < graph(activity).getAdapter().getCount(); i++) {
			out.add(graph(activity).getAdapter().getPoint(i, null).getY());
		}
		return out.toString();
	}

	/** The graph screen the activity started, checked for its title, model and item. */
	private static Activity open(Activity from, String title, Class<?> model, long itemId) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(GraphFragmentNew.class, intent.getSerializableExtra(SimpleFragmentActivity.EXTRA_FRAGMENT));
		assertEquals(title, intent.getStringExtra(SimpleFragmentActivity.EXTRA_TITLE));
		Bundle args = intent.getBundleExtra(SimpleFragmentActivity.EXTRA_ARGUMENTS);
		assertEquals(model, args.getSerializable(GraphFragmentNew.EXTRA_MODEL));
		assertEquals(itemId, args.getLong("itemId"));
		// The graph screen is built from that very intent, so the values it plots come from the
		// arguments checked above.
		Activity graph = Robolectric.buildActivity(SimpleFragmentActivity.class, intent).setup().get();
		idle();
		return graph;
	}

	/** Picks the source in the graph's source dialog (0 an exercise, 1 a measurement); the picker returns data. */
	private static Intent pickSource(MainActivity main, int which, Intent data) {
		shadowOf(latest()).clickOnItem(which);
		// The item click starts the picker for a result, and the picker's RESULT_OK reply carries
		// the given data.
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, data);
		idle();
		return pick.intent;
	}

	private static void pickTraining(MainActivity main) {
		// Picks the first training in the list; start must show afterwards.
		source(main, R.id.act_training);
		shadowOf(latest()).clickOnItem(0);
		idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.btnStart).getVisibility());
	}

	private static void source(MainActivity main, int item) {
		menu(main.findViewById(R.id.txtSource), item);
	}

	/** Picks the measurements report with these types checked in its picker. */
	private static void measures(MainActivity main, String... names) {
		source(main, R.id.act_measure);
		AlertDialog picker = latest();
		ListView list = picker.getListView();
		// Each item view is made fresh by the adapter, and the test relies on its checkbox click
		// updating the picker's selection.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View item = list.getAdapter().getView(i, null, list);
			if (Arrays.asList(names).contains(((TextView) item.findViewById(R.id.text1)).getText().toString())) {
				item.findViewById(R.id.checkbox).performClick();
			}
		}
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Starts the report, waits for its file, checks its name and folder on screen and reads its rows (cells joined by |). */
	private static List<String> report(MainActivity main, String prefix) throws Exception {
		main.findViewById(R.id.btnStart).performClick();
		finishTasks();
		idle();
		File file = reportFile(main);
		// The name must be the prefix, eight digits, an underscore and six digits, with .xls at
		// the end.
		assertTrue(file.getName(), file.getName().matches(prefix + "\\d{8}_\\d{6}\\.xls"));
		assertEquals(new File(AppFileUtils.getReportsFolder()), file.getParentFile());
		Workbook book = Workbook.getWorkbook(file);
		Sheet sheet = book.getSheet(0);
		List<String> rows = new ArrayList<>();
		for (int r = 0; r < sheet.getRows(); r++) {
			List<String> row = new ArrayList<>();
			for (Cell cell : sheet.getRow(r)) {
				row.add(cell.getContents());
			}
			// Trailing empty cells are dropped: "2|85.00|4.00||" becomes "2|85.00|4.00".
			rows.add(String.join("|", row).replaceAll("\\|+$", ""));
		}
		book.close();
		return rows;
	}

	private static File reportFile(Activity main) {
		// The file is found from the folder and name the screen shows after the report finishes.
		return new File(((TextView) main.findViewById(R.id.txtFileDir)).getText().toString(),
				((TextView) main.findViewById(R.id.txtFileName)).getText().toString());
	}

	private static ProDenideDialog denial(FragmentActivity main) {
		// The dialog lives in the content fragment's child manager, tagged with its class name.
		return (ProDenideDialog) main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getChildFragmentManager()
				.findFragmentByTag(ProDenideDialog.class.getName());
	}

	private static void dismiss(FragmentActivity main) {
		denial(main).dismiss();
		idle();
	}

	/** Taps the view and picks the item from the popup menu it opens. */
	private static void menu(View button, int itemId) {
		// Unlike the base tests' menu, no frame runs between the tap and the item pick.
		button.performClick();
		popupItem(itemId);
	}

	/** Builds the options menu as the action bar does and selects its item. */
	private static void menuAction(FragmentActivity activity, int id) {
		// The menu is built and prepared by the activity itself, and the item must be visible
		// before it is selected.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		assertTrue(menu.findItem(id).isVisible());
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		idle();
	}

	private static AlertDialog latest() {
		// Idles first so a dialog that is still pending is shown before the latest one is taken.
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}
}
