/*
 * Robolectric tests follow a training from its start in the programs list, through adding,
 * inserting, editing and deleting sets on each exercise page and the rest timer with its alarm, to
 * finishing it into the history or breaking it off. They also cover the PRO alternative view,
 * copying a past performance, and how the sets lists and their loader handle cursors. Fixtures go
 * straight through the content resolver: program(...) builds a program of base exercises,
 * startTraining marks it as running the way the start picker would, and pastTraining records and
 * finishes a whole training. Most steps then act on MainActivity's views and dialogs, waiting with
 * until() or page() because lists fill asynchronously. sets() reads the running training's sets
 * back in exercise and sort order, so checks do not depend on what is on screen.
 */
package ru.pelrotix.TrainingNote;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import antistatic.spinnerwheel.AbstractWheel;

import ru.pelrotix.TrainingNote.database.DB_UserTables;
import ru.pelrotix.TrainingNote.database.entities.ExerciseDimensions;
import ru.pelrotix.TrainingNote.loaders.CursorArrayLoader;
import ru.pelrotix.TrainingNote.services.ActiveTrainingService;
import ru.pelrotix.TrainingNote.ui.activities.FlashActivity;
import ru.pelrotix.TrainingNote.ui.activities.MainActivity;
import ru.pelrotix.TrainingNote.ui.activities.SimpleFragmentActivity;
import ru.pelrotix.TrainingNote.ui.adapters.ActiveTrainingExercisesAltListAdapter;
import ru.pelrotix.TrainingNote.ui.adapters.ActiveTrainingExercisesListInterface;
import ru.pelrotix.TrainingNote.ui.adapters.ActiveTrainingExercisesSuperListAdapter;
import ru.pelrotix.TrainingNote.ui.dialogs.ProDenideDialog;
import ru.pelrotix.TrainingNote.ui.fragments.ActiveTrainingExercisePageAltFragment;
import ru.pelrotix.TrainingNote.ui.fragments.ActiveTrainingExercisePageFragment;
import ru.pelrotix.TrainingNote.ui.fragments.SlidingMenuFragment.MenuItemId;
import ru.pelrotix.TrainingNote.ui.fragments.UserProgramsFragment;
import ru.pelrotix.TrainingNote.ui.view.carved.CarvedTextView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TrainingTest extends AppTest {

	@Test
	public void startATrainingFromAProgramsRowMenu() throws Exception {
		// The program has two base exercises, so starting it must create two active exercises.
		long program = program("Strength", 60000, BENCH, SQUAT);
		MainActivity main = main().get();
		// Starts the program from the row menu of the first row in the programs list and confirms
		// the dialog; finishing tasks lets the start reach the database.
		rowMenu(main, 0, R.id.act_start);
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		finishTasks();
		idle();
		assertTrue(AppModel.getInstance(app).isTrainingStarted());
		assertEquals(program, AppModel.getInstance(app).getActiveTrainingProgramId());
		assertEquals(2, count(DB_UserTables.ATExercisesTable.getUri(user(), 0)));
		assertEquals(ActiveTrainingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The shadow only records that the service was started and does not run it, so a service
		// is built here to read the foreground notification it posts on create.
		ActiveTrainingService service = Robolectric.buildService(ActiveTrainingService.class).create().get();
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Training started: Strength", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Once a training runs, the drawer must gain the training, exercises and stop items. The
		// list is passed as the failure message so the ids actually present get printed.
		assertTrue(drawer(main).toString(), drawer(main).contains((long) MenuItemId.ACTIVE_TRAINING));
		assertTrue(drawer(main).containsAll(Arrays.asList((long) MenuItemId.ACTIVE_EXERCISES, (long) MenuItemId.ACTIVE_TRAINING_STOP)));
	}

	@Test
	public void anEmptyProgramOrASecondTrainingIsRefused() throws Exception {
		program("Empty", 60000);
		MainActivity main = main().get();
		// Starting a program without exercises is refused with a message and nothing else is
		// checked. Then program "A" is started directly, and any row's start must be refused while
		// that training runs.
		rowMenu(main, 0, R.id.act_start);
		assertEquals("The program has no exercises.", message());
		startTraining(program("A", 60000, BENCH));
		rowMenu(main, 0, R.id.act_start);
		assertEquals("A training is already running. Finish it first.", message());
	}

	@Test
	@Config(qualifiers = "h1000dp")
	public void setsAreAddedInsertedEditedAndDeleted() throws Exception {
		startTraining(program("A", 60000, BENCH));
		MainActivity main = main().get();
		ListView sets = page(main, 0).getListView();
		addSet(main, "50", "10");
		addSet(main, "", "8");
		addSet(main, "70", "6");
		// An empty value is stored as 0
		assertEquals("[50, 0, 70]", sets("value_1"));
		// Row positions count the header: position 2 is the second set
		sets.performItemClick(sets.getChildAt(2), 2, 0);
		// This fills the edit dialog opened by the click, turning the second set from 0 into 60.
		fillSet("60", "8");
		until(() -> "[50, 60, 70]".equals(sets("value_1")));
		// A long click on row 1, the first set, inserts a set before it, giving 40, 50, 60, 70.
		// The count of 6 includes the rows that are not sets.
		sets.getOnItemLongClickListener().onItemLongClick(sets, sets.getChildAt(1), 1, 0);
		fillSet("40", "12");
		until(() -> sets.getAdapter().getCount() == 6);
		// Child 3 is now the third set (60 × 8), so deleting it leaves weights 40, 50, 70 and reps
		// 12, 10, 6.
		sets.getChildAt(3).findViewById(R.id.btnDelete).performClick();
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("[40, 50, 70]", sets("value_1"));
		assertEquals("[12, 10, 6]", sets("value_2"));
	}

	@Test
	@Config(qualifiers = "h1000dp")
	public void aSetInsertedAfterADeleteLandsAtItsRow() throws Exception {
		startTraining(program("A", 60000, BENCH));
		MainActivity main = main().get();
		ListView sets = page(main, 0).getListView();
		addSet(main, "50", "10");
		addSet(main, "60", "10");
		addSet(main, "70", "10");
		// Child 1 is the first set, the 50, so after the delete the sets are 60 and 70, and the
		// list holds 4 rows.
		sets.getChildAt(1).findViewById(R.id.btnDelete).performClick();
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		until(() -> sets.getAdapter().getCount() == 4);
		// The second row, now the 70
		sets.getOnItemLongClickListener().onItemLongClick(sets, sets.getChildAt(2), 2, 0);
		fillSet("65", "10");
		assertEquals("[60, 65, 70]", sets("value_1"));
	}

	@Test
	public void aSetIsMarkedWarmUpThroughTheLabelsPicker() throws Exception {
		startTraining(program("A", 60000, BENCH));
		MainActivity main = main().get();
		page(main, 0);
		main.findViewById(R.id.btnAdd).performClick();
		idle();
		AlertDialog set = (AlertDialog) ShadowDialog.getLatestDialog();
		// The set dialog stays open while the labels picker is shown over it, so both are kept to
		// be used in turn.
		set.findViewById(R.id.btnLabelEdit).performClick();
		idle();
		AlertDialog labels = (AlertDialog) ShadowDialog.getLatestDialog();
		until(() -> labels.getListView().getChildCount() > 0);
		// The first label in the picker is Warm-up. Confirming the picker writes the label's name
		// into the set dialog, and confirming the set stores it as the warm-up flag 1.
		labels.getListView().getChildAt(0).findViewById(R.id.checkbox).performClick();
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Warm-up", ((EditText) set.findViewById(R.id.edLabels)).getText().toString());
		set.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("[1]", sets("exercise_is_warm_up"));
	}

	@Test
	public void theRestTimerRingsFlashesAndNotifiesWhileTheScreenIsAway() throws Exception {
		startTraining(program("A", 60000, BENCH));
		ActivityController<MainActivity> controller = main();
		MainActivity main = controller.get();
		page(main, 0);
		// The handle opens the timer panel. Pressing play schedules an alarm about 60 s ahead for
		// a program made with 60000; rounding to whole seconds absorbs the milliseconds spent in
		// between.
		main.findViewById(R.id.handle).performClick();
		main.findViewById(R.id.btnPlay).performClick();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(60, Math.round((alarm.triggerAtTime - System.currentTimeMillis()) / 1000.0));
		// Pause must cancel the alarm, and play must schedule it again.
		main.findViewById(R.id.btnPause).performClick();
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
		main.findViewById(R.id.btnPlay).performClick();
		alarm = shadowOf(alarms).getNextScheduledAlarm();

		// The activity is paused before the alarm fires, so the alert has to come from outside the
		// screen: a vibration pattern, FlashActivity being started, and a notification with tag
		// "TrainingNoteTimer" and id 231.
		controller.pause();
		alarm.operation.send();
		idle();
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(Arrays.equals(new long[]{100, 500, 100, 1000}, shadowOf(vibrator).getPattern()));
		Intent flash = shadowOf(app).getNextStartedActivity();
		assertEquals(FlashActivity.class.getName(), flash.getComponent().getClassName());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getNotification("TrainingNoteTimer", 231);
		assertEquals("Rest time is over", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		Activity flashScreen = Robolectric.buildActivity(FlashActivity.class, flash).setup().get();
		// Three seconds of main looper time must be enough for the flash screen to finish on its
		// own.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(flashScreen.isFinishing());
	}

	@Test
	public void aCarvedTextsShadowTakesANewLightColour() {
		CarvedTextView text = new CarvedTextView(app);
		text.setLightColor(Color.RED);
		// Setting the light colour must also set the text paint's shadow colour to the same value.
		assertEquals(Color.RED, shadowOf(text.getPaint()).getShadowColor());
	}

	@Test
	public void theTimersMenuChangesTheRestAfterTheExercise() throws Exception {
		startTraining(program("A", 60000, BENCH));
		MainActivity main = main().get();
		page(main, 0);
		main.findViewById(R.id.handle).performClick();
		main.findViewById(R.id.btnSettings).performClick();
		idle();
		// Opens "edit the rest after the exercise" from the timer settings popup and sets the
		// minutes wheel to item 2. The saved program exercise must then hold a timeout of 150000.
		popupItem(R.id.act_edit_time_exercise);
		((AbstractWheel) ShadowDialog.getLatestDialog().findViewById(R.id.wheelMinutes)).setCurrentItem(2);
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("[150000]", column(app.getContentResolver().query(DB_UserTables.ProgramExercisesTable.getUri(user(), 0),
				null, null, null, null), "program_exercise_timeout").toString());
	}

	@Test
	public void completingBothExercisesFinishesTheTrainingIntoTheHistory() throws Exception {
		startTraining(program("A", 60000, BENCH, SQUAT));
		MainActivity main = main().get();
		page(main, 0);
		addSet(main, "50", "10");
		// Completing the first exercise starts the rest timer and moves the pager to the second
		// page. Completing the last exercise asks to finish, and confirming that ends the
		// training.
		complete(main);
		assertTrue(AppModel.getInstance(app).isTimerStarted());
		until(() -> pager(main).getCurrentItem() == 1);
		page(main, 1);
		addSet(main, "100", "5");
		complete(main);
		dialogButton(AlertDialog.BUTTON_POSITIVE);

		// After the finish, no training runs, the programs list is shown, the active drawer items
		// are gone, and both sets are stored in the executions table in insertion order.
		assertFalse(AppModel.getInstance(app).isTrainingStarted());
		assertTrue(content(main) instanceof UserProgramsFragment);
		assertFalse(drawer(main).contains((long) MenuItemId.ACTIVE_TRAINING));
		assertEquals("[50, 100]", column(app.getContentResolver().query(DB_UserTables.TrainingExecutionsTable.getUri(user(), 0),
				null, null, null, "_id"), "value_1").toString());
		main.onMenuSelected(MenuItemId.HISTORY);
		until(() -> texts(list(main)).contains("A"));
		assertTrue(texts(list(main)).contains("A"));
	}

	@Test
	@Config(qualifiers = "h1000dp")
	public void theHistoryShowsTheSetsInTheTrainingsOrder() throws Exception {
		startTraining(program("A", 60000, BENCH));
		MainActivity main = main().get();
		ListView sets = page(main, 0).getListView();
		addSet(main, "50", "10");
		addSet(main, "70", "10");
		// The long click on row 2, the 70, inserts 60 before it, so the sets are 50, 60, 70 while
		// their insert order is 50, 70, 60.
		sets.getOnItemLongClickListener().onItemLongClick(sets, sets.getChildAt(2), 2, 0);
		fillSet("60", "10");
		complete(main);
		dialogButton(AlertDialog.BUTTON_POSITIVE);

		main.onMenuSelected(MenuItemId.HISTORY);
		idle();
		until(() -> list(main).getChildCount() > 0);
		// Opening the first history entry starts a details screen. Its texts must list the sets as
		// number, weight, reps and rest in the order 50, 60, 70, not in the order they were added.
		list(main).performItemClick(list(main).getChildAt(0), 0, list(main).getItemIdAtPosition(0));
		Activity details = Robolectric.buildActivity(SimpleFragmentActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		until(() -> texts(list(details)).contains("70"));
		String shown = texts(list(details)).toString();
		assertTrue(shown, shown.contains("1, 50, 10, 1:00, 2, 60, 10, 1:00, 3, 70"));
	}

	@Test
	public void pickingTheFirstExerciseOfTheTrainingsListOpensItsPage() throws Exception {
		startTraining(program("A", 60000, BENCH, SQUAT));
		ContentValues done = new ContentValues();
		done.put("exercise_completed", 1);
		// Marking the first exercise completed makes the training open on page 1, the first
		// unfinished exercise.
		app.getContentResolver().update(DB_UserTables.ATExercisesTable.getUri(user(), exercise(0)), done, null, null);
		MainActivity main = main().get();
		page(main, 1);
		assertEquals(1, pager(main).getCurrentItem());

		main.onMenuSelected(MenuItemId.ACTIVE_EXERCISES);
		Intent request = shadowOf(main).getNextStartedActivity();
		Activity exercises = Robolectric.buildActivity(SimpleFragmentActivity.class, request).setup().get();
		until(() -> list(exercises).getChildCount() == 2);
		// Picking the first row of the exercises list must finish that screen. Its result is
		// handed back to MainActivity by hand, which must then show page 0.
		list(exercises).performItemClick(list(exercises).getChildAt(0), 0, 0);
		assertTrue(exercises.isFinishing());
		shadowOf(main).receiveResult(request, shadowOf(exercises).getResultCode(), shadowOf(exercises).getResultIntent());
		idle();
		page(main, 1);
		assertEquals(0, pager(main).getCurrentItem());
	}

	@Test
	public void breakingFromTheDrawerSavesNothingAndDropsTheActiveItems() throws Exception {
		startTraining(program("A", 60000, BENCH));
		MainActivity main = main().get();
		page(main, 0);
		addSet(main, "50", "10");
		// Stopping from the drawer and confirming ends the training without saving any training
		// row or any of its sets, and returns to the programs list.
		main.onMenuSelected(MenuItemId.ACTIVE_TRAINING_STOP);
		dialogButton(AlertDialog.BUTTON_POSITIVE);

		assertFalse(AppModel.getInstance(app).isTrainingStarted());
		assertEquals(0, count(DB_UserTables.TrainingsTable.getUri(user(), 0)));
		assertEquals(0, count(DB_UserTables.ATExecutionsTable.getUri(user(), 0)));
		assertTrue(content(main) instanceof UserProgramsFragment);
		assertFalse(drawer(main).contains((long) MenuItemId.ACTIVE_TRAINING));
	}

	@Test
	public void theAlternativeViewNeedsPro() throws Exception {
		startTraining(program("A", 60000, BENCH));
		MainActivity main = main().get();
		page(main, 0);
		// Without PRO, the switch shows the PRO refusal dialog inside the content fragment and
		// leaves VIEW_MODE at 0. With PRO set, the same switch replaces the page with the
		// alternative one.
		shadowOf(main).clickMenuItem(R.id.act_switch);
		idle();
		assertTrue(content(main).getChildFragmentManager().findFragmentByTag(ProDenideDialog.class.getName()) != null);
		assertEquals(0, AppModel.getInstance(app).getPrefs().getInt("VIEW_MODE", 0));

		AppModel.getInstance(app).setProAvailable(true);
		shadowOf(main).clickMenuItem(R.id.act_switch);
		until(() -> page(main, 0) instanceof ActiveTrainingExercisePageAltFragment);
		assertTrue(page(main, 0) instanceof ActiveTrainingExercisePageAltFragment);
	}

	@Test
	@Config(qualifiers = "h1000dp")
	public void theAlternativeViewAddsToAnExerciseDoneOnlyInPastTrainings() throws Exception {
		// Two past sets, 80 and 85, give the alternative page rows from past trainings before any
		// set of this training exists.
		long program = pastTraining(program("A", 60000, BENCH), 80, 85);
		startTraining(program);
		AppModel.getInstance(app).setProAvailable(true);
		MainActivity main = main().get();
		page(main, 0);
		shadowOf(main).clickMenuItem(R.id.act_switch);
		until(() -> page(main, 0) instanceof ActiveTrainingExercisePageAltFragment);
		ListView sets = page(main, 0).getListView();
		// Row positions here start after the header rows, so first is the position of the first
		// data row.
		int first = sets.getHeaderViewsCount();
		until(() -> sets.getChildCount() > first + 1);
		// A row of past trainings only has no set of this training to edit
		sets.performItemClick(sets.getChildAt(first), first, 0);
		idle();
		assertNull(ShadowDialog.getLatestDialog());
		// The added 90 and then the 95, inserted through a long click on the next row, are the
		// only sets of the running training.
		main.findViewById(R.id.btnAdd).performClick();
		fillSet("90", "5");
		sets.getOnItemLongClickListener().onItemLongClick(sets, sets.getChildAt(first + 1), first + 1, 0);
		fillSet("95", "4");
		assertEquals("[90, 95]", sets("value_1"));
	}

	@Test
	public void aPastPerformanceIsCopiedIntoTheRunningExerciseWithPro() throws Exception {
		long program = pastTraining(program("A", 60000, BENCH), 80);
		startTraining(program);
		// The running training's sets are cleared first, so any set found afterwards comes from
		// the copy.
		app.getContentResolver().delete(DB_UserTables.ATExecutionsTable.getUri(user(), 0), null, null);
		AppModel.getInstance(app).setProAvailable(true);
		MainActivity main = main().get();
		page(main, 0);

		shadowOf(main).clickMenuItem(R.id.act_history);
		Activity history = Robolectric.buildActivity(SimpleFragmentActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Copying the first past training from the history confirms and closes the history screen.
		// Its weight 80 lands in old_value_1 with exercise_edited 0, that is, as a set still to
		// do.
		rowMenu(history, 0, R.id.act_copy);
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(history.isFinishing());
		// Copied as sets still to do, with the past values
		assertEquals("[80]", sets("old_value_1"));
		assertEquals("[0]", sets("exercise_edited"));
	}

	@Test
	public void leavingThePagesClosesTheirSets() throws Exception {
		startTraining(program("A", 60000, BENCH));
		AppModel.getInstance(app).setProAvailable(true);
		ActivityController<MainActivity> controller = main();
		MainActivity main = controller.get();
		// The first cursor of the simple page's adapter is kept, so it can be checked for closing
		// after the switch replaces that page.
		Cursor simple = ((ActiveTrainingExercisesListInterface) page(main, 0).getListAdapter()).getCursors()[0];
		shadowOf(main).clickMenuItem(R.id.act_switch);
		until(() -> page(main, 0) instanceof ActiveTrainingExercisePageAltFragment);
		Cursor alt = ((ActiveTrainingExercisesListInterface) page(main, 0).getListAdapter()).getCursors()[0];
		assertTrue(simple.isClosed());
		// Taking the activity down through destroy must close the alternative page's cursor too.
		controller.pause().stop().destroy();
		idle();
		assertTrue(alt.isClosed());
	}

	@Test
	public void theSetsListsTakeNewCursorsAfterThoseTheyWereMadeWith() {
		ExerciseDimensions bench = new ExerciseDimensions(app, BENCH);
		// Both adapters are built on an empty cursor. A count of 1 after the swap shows they read
		// from the one-row cursor they were given.
		Cursor[] first = {new MatrixCursor(new String[]{"_id"})};
		MatrixCursor next = new MatrixCursor(new String[]{"_id"});
		next.addRow(new Object[]{1});
		ActiveTrainingExercisesListInterface[] lists = {new ActiveTrainingExercisesAltListAdapter(app, first, bench),
				new ActiveTrainingExercisesSuperListAdapter(app, 0, first, null, new ExerciseDimensions[]{bench})};
		for (ActiveTrainingExercisesListInterface list : lists) {
			list.swapCursors(new Cursor[]{next});
			assertEquals(1, list.getCount());
		}
	}

	@Test
	public void theSetsLoaderKeepsACursorItDeliversAgainAndTakesAnEmptyResult() {
		// loadInBackground returns null so the loader loads nothing on its own; only the results
		// delivered by hand are seen.
		CursorArrayLoader loader = new CursorArrayLoader(app) {
			@Override
			public CursorsArray loadInBackground() {
				return null;
			}
		};
		// The loader must be started for deliverResult to hand results on.
		loader.startLoading();
		Cursor kept = new MatrixCursor(new String[]{"_id"});
		Cursor dropped = new MatrixCursor(new String[]{"_id"});
		loader.deliverResult(new CursorArrayLoader.CursorsArray(new Cursor[]{kept, dropped}, new long[2]));
		// The second result reuses kept and leaves out dropped, so only dropped must be closed.
		// Delivering null then closes kept as well.
		loader.deliverResult(new CursorArrayLoader.CursorsArray(new Cursor[]{kept, new MatrixCursor(new String[]{"_id"})}, new long[2]));
		assertFalse(kept.isClosed());
		assertTrue(dropped.isClosed());
		loader.deliverResult(null);
		assertTrue(kept.isClosed());
	}

	// ---------------------------------------------------------------------------------------------

	private static final long BENCH = 1;
	/**
	 * These base exercise ids are passed to program(); pastTraining records its sets against
	 * BENCH.
	 */
	private static final long SQUAT = 10;

	private void startTraining(long programId) {
		// What the start picker does once a time is picked
		app.getContentResolver().update(DB_UserTables.getStartTrainingUri(user(), programId), null, null, null);
		// Both steps are needed: the update acts on the database through its start URI, and the
		// model then records the running program and its start time, which the screens and other
		// checks read.
		AppModel.getInstance(app).startTraining(programId, System.currentTimeMillis());
	}

	/** Runs and finishes a training of the program with these sets (x5) of its first exercise. */
	private long pastTraining(long program, int... values) {
		// Sets are inserted as already edited, each with 5 reps, against the program's first
		// exercise. Then the finish URI is called with a fixed start time and a duration of
		// 3600000, so the record does not depend on the clock.
		startTraining(program);
		for (int value : values) {
			ContentValues set = new ContentValues();
			set.put("program_id", program);
			set.put("exercise_id", exercise(0));
			set.put("base_exercise_id", BENCH);
			set.put("real_base_exercise_id", BENCH);
			set.put("value_1", value);
			set.put("value_2", 5);
			set.put("exercise_edited", 1);
			app.getContentResolver().insert(DB_UserTables.ATExecutionsTable.getUri(user(), 0), set);
		}
		app.getContentResolver().update(DB_UserTables.getFinishTrainingUri(user(), program, 1500000000000L, 3600000), null, null, null);
		return program;
	}

	/** The column of the running training's sets, in their order. */
	private String sets(String name) {
		return column(app.getContentResolver().query(DB_UserTables.ATExecutionsTable.getUri(user(), 0),
				null, null, null, "exercise_id, at_execution_sort"), name).toString();
	}

	private static Fragment content(FragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static ViewPager pager(MainActivity main) {
		return (ViewPager) main.findViewById(R.id.pager);
	}

	/** The training's page at the position, once its sets are shown. */
	private static ActiveTrainingExercisePageFragment page(MainActivity main, int position) throws Exception {
		// One Callable serves both the wait and the return. A page counts only once it is added,
		// has a view, has the asked position and has an adapter; getFragments() can be null, hence
		// the check.
		Callable<ActiveTrainingExercisePageFragment> find = () -> {
			Fragment training = content(main);
			if (training != null && training.isAdded() && training.getChildFragmentManager().getFragments() != null) {
				for (Fragment f : training.getChildFragmentManager().getFragments()) {
					if (f instanceof ActiveTrainingExercisePageFragment && f.getView() != null
							&& ((ActiveTrainingExercisePageFragment) f).getItemPosition() == position
							&& ((ActiveTrainingExercisePageFragment) f).getListAdapter() != null) {
						return (ActiveTrainingExercisePageFragment) f;
					}
				}
			}
			return null;
		};
		until(() -> find.call() != null);
		return find.call();
	}

	/** Fills the shown set dialog and confirms it. */
	private static void fillSet(String value1, String value2) {
		// Idling first lets the dialog opened by the last click show before it is looked up, and
		// idling after the confirm lets the save go through.
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edValue1)).setText(value1);
		((EditText) dialog.findViewById(R.id.edValue2)).setText(value2);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Adds a set to the shown page and waits for its row. */
	private static void addSet(MainActivity main, String value1, String value2) throws Exception {
		ListView sets = page(main, pager(main).getCurrentItem()).getListView();
		// The row count is taken before the click, so the wait below ends only when the new set's
		// row has appeared.
		int rows = sets.getAdapter().getCount();
		main.findViewById(R.id.btnAdd).performClick();
		fillSet(value1, value2);
		until(() -> sets.getAdapter().getCount() > rows);
	}

	private static void complete(MainActivity main) {
		main.findViewById(R.id.btnCompleteExercise).performClick();
		dialogButton(AlertDialog.BUTTON_POSITIVE);
	}

	private static String message() {
		idle();
		// Returns null when no alert dialog has been shown, instead of throwing.
		return ShadowAlertDialog.getLatestAlertDialog() == null ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The id of the running training's exercise at the position. */
	private long exercise(int position) {
		// Rows are ordered by program_exercise_sort, so position 0 is the program's first
		// exercise. A position with no row is not checked before getLong.
		Cursor c = app.getContentResolver().query(DB_UserTables.ATExercisesTable.getRelatedUri(user(), 0),
				new String[]{"active_tr_exercises._id"}, null, null, "program_exercise_sort");
		c.moveToPosition(position);
		long id = c.getLong(0);
		c.close();
		return id;
	}

	private int count(android.net.Uri uri) {
		Cursor c = app.getContentResolver().query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private ActivityController<MainActivity> main() {
		// The PRO check is marked as just done, so the start finds no day-old check to run again.
		AppModel.getInstance(app).setProChecked(System.currentTimeMillis());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller;
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	/** The ids of the drawer's items. */
	private static List<Long> drawer(Activity activity) {
		ListView menu = (ListView) activity.findViewById(R.id.sliding_menu);
		List<Long> out = new ArrayList<>();
		// Collects every item id in adapter order, so tests can check which drawer items are
		// present without relying on positions.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			out.add(menu.getAdapter().getItemId(i));
		}
		return out;
	}
}
