/*
 * Drives the Programs, exercise list, exercise settings, superset and History screens end to end
 * under Robolectric, with data seeded through the DB_UserTables content provider URIs. Tests
 * create programs with the inherited program helper and completed trainings with finish. They then
 * open MainActivity on a section, or a SimpleFragmentActivity built from the same Fragment,
 * Arguments and Title extras the app uses. A screen that another screen starts is picked up from
 * Robolectric's recorded intents by open, so a click must come before the open that follows it.
 * List checks poll with until before asserting, and compare the visible text of one view id in
 * each row.
 */
package ru.pelrotix.TrainingNote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.Callable;

import antistatic.spinnerwheel.AbstractWheel;

import ru.pelrotix.TrainingNote.database.DB_UserTables;
import ru.pelrotix.TrainingNote.themes.button.ButtonCircle;
import ru.pelrotix.TrainingNote.ui.activities.MainActivity;
import ru.pelrotix.TrainingNote.ui.activities.SimpleFragmentActivity;
import ru.pelrotix.TrainingNote.ui.dialogs.ProDenideDialog;
import ru.pelrotix.TrainingNote.ui.fragments.ExercisesBaseItemFragment;
import ru.pelrotix.TrainingNote.ui.fragments.SlidingMenuFragment.MenuItemId;
import ru.pelrotix.TrainingNote.ui.fragments.UserExerciseSettingPagerFragment;
import ru.pelrotix.TrainingNote.ui.fragments.UserExerciseShowPagerFragment;
import ru.pelrotix.TrainingNote.ui.fragments.UserExercisesFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProgramsTest extends AppTest {

	@Test
	public void createProgramRefusesAnEmptyNameThenOpensIt() throws Exception {
		Activity main = start(MenuItemId.PROGRAMS);
		// The create button is the ButtonCircle inside the hidden layout.
		find(main.findViewById(R.id.hidenLayout), ButtonCircle.class).performClick();
		Activity edit = open(main);
		EditText name = (EditText) edit.findViewById(R.id.edName);
		// Saving with an empty name sets an error on the field and keeps the screen open.
		edit.findViewById(R.id.btnSave).performClick();
		assertEquals("Fill in the field", name.getError().toString());
		assertFalse(edit.isFinishing());

		name.setText("Strength");
		// The execution-time field opens a wheel picker; minutes item 2 shows as 2:00 and is
		// stored as 120000.
		edit.findViewById(R.id.edExecTime).performClick();
		idle();
		((AbstractWheel) ShadowDialog.getLatestDialog().findViewById(R.id.wheelMinutes)).setCurrentItem(2);
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("2:00", ((EditText) edit.findViewById(R.id.edExecTime)).getText().toString());
		edit.findViewById(R.id.btnSave).performClick();
		assertTrue(edit.isFinishing());
		// After saving, the new program's exercise list is started.
		assertEquals(UserExercisesFragment.class, shadowOf(edit).getNextStartedActivity().getSerializableExtra("Fragment"));
		assertRows(main, R.id.text1, "[Strength]");
		assertEquals("[120000]", column(programs("execution_timeout"), "execution_timeout").toString());
	}

	@Test
	public void programsAreReorderedByDragging() throws Exception {
		// A is created before B, and the list shows the newer one first.
		program("A", 0);
		program("B", 0);
		Activity main = start(MenuItemId.PROGRAMS);
		assertRows(main, R.id.text1, "[B, A]");
		((DragSortListView.DropListener) fragment(main).getListAdapter()).drop(0, 1);
		assertRows(main, R.id.text1, "[A, B]");
	}

	@Test
	public void copyTakesTheExercisesWithAllTheirSettings() throws Exception {
		program("A", 0, BENCH);
		// Sets program_exercise_dim_1 to 4 on every program exercise, with no selection, so the
		// copy has a non-default value to carry.
		ContentValues values = new ContentValues();
		values.put("program_exercise_dim_1", 4);
		app.getContentResolver().update(DB_UserTables.ProgramExercisesTable.getUri(user(), 0), values, null, null);
		Activity main = start(MenuItemId.PROGRAMS);
		rowMenu(main, 0, R.id.act_copy);
		Activity edit = open(main);
		assertEquals("A", ((EditText) edit.findViewById(R.id.edName)).getText().toString());
		edit.findViewById(R.id.btnSave).performClick();
		// Two rows now exist, the original exercise and its copy, and both carry the 90000 timeout
		// and dim 4.
		assertEquals("[90000, 90000]", column(exercises("program_exercise_timeout"), "program_exercise_timeout").toString());
		assertEquals("[4, 4]", column(exercises("program_exercise_dim_1"), "program_exercise_dim_1").toString());
	}

	@Test
	public void archiveAndRestore() throws Exception {
		program("A", 0);
		Activity main = start(MenuItemId.PROGRAMS);
		// Archiving asks for confirmation, then removes the program from the active list.
		rowMenu(main, 0, R.id.act_to_archive);
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertRows(main, R.id.text1, "[]");

		// The archive menu item switches the list to archived programs.
		shadowOf(main).clickMenuItem(R.id.act_archive);
		idle();
		assertRows(main, R.id.text1, "[A]");
		rowMenu(main, 0, R.id.act_restore);
		assertRows(main, R.id.text1, "[]");
		// Restoring sets program_archive_date back to 0.
		assertEquals("[0]", column(programs("program_archive_date"), "program_archive_date").toString());
	}

	@Test
	public void deleteTakesTheProgramsTrainingsAndNoOther() throws Exception {
		long a = program("A", 0, BENCH);
		long b = program("B", 0, SQUAT);
		// Each program gets one finished training with one exercise and one set.
		finish(b, 100);
		finish(a, 80);
		Activity main = start(MenuItemId.PROGRAMS);
		// With the newest first, row 1 is A.
		rowMenu(main, 1, R.id.act_delete);
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertRows(main, R.id.text1, "[B]");
		// Each training table keeps exactly one row, and the remaining training exercise belongs
		// to B.
		for (android.net.Uri uri : new android.net.Uri[]{DB_UserTables.TrainingsTable.getUri(user(), 0),
				DB_UserTables.TrainingExercisesTable.getUri(user(), 0), DB_UserTables.TrainingExecutionsTable.getUri(user(), 0)}) {
			assertEquals(uri.toString(), 1, app.getContentResolver().query(uri, null, null, null, null).getCount());
		}
		assertEquals("[" + b + "]", column(app.getContentResolver().query(DB_UserTables.TrainingExercisesTable.getUri(user(), 0),
				null, null, null, null), "training_exercise_program_id").toString());
	}

	@Test
	public void openAProgramAndChangeAnExercisesSettings() throws Exception {
		program("A", 0, BENCH);
		Activity main = start(MenuItemId.PROGRAMS);
		assertRows(main, R.id.text1, "[A]");
		// The exercise list shows the program name as its first row, so the exercise itself is row
		// 1.
		tap(main, 0);
		Activity exercises = open(main);
		assertRows(exercises, R.id.text1, "[A, Жим лежа]");
		rowMenu(exercises, 1, R.id.act_settings);
		Activity settings = open(exercises);
		// Waits for the settings pager to lay out its checkbox before changing it.
		until(() -> settings.findViewById(R.id.cbDynamicTimeout) != null);
		((CheckBox) settings.findViewById(R.id.cbDynamicTimeout)).setChecked(true);
		// Back after a change asks whether to save; the positive button saves and finishes the
		// screen.
		settings.onBackPressed();
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(settings.isFinishing());
		assertEquals("[1]", column(exercises("program_execution_dynamic_timeout"), "program_execution_dynamic_timeout").toString());
	}

	@Test
	public void settingsLeftUnchangedAskNothingOnBack() throws Exception {
		// A program rest default of 0 kept through the picker, and an exercise with no second value
		long program = program("A", 0, PULL_UP);
		Activity settings = screen(UserExerciseSettingPagerFragment.class, program);
		until(() -> settings.findViewById(R.id.edExecTime) != null);
		// Opens the rest picker and confirms it without moving the wheels.
		settings.findViewById(R.id.edExecTime).performClick();
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		// With nothing changed, back finishes the screen at once, with no dialog.
		settings.onBackPressed();
		idle();
		assertTrue(settings.isFinishing());
	}

	@Test
	public void theFirstSupersetIsFreeTheSecondNeedsPro() throws Exception {
		long program = program("A", 0, BENCH);
		Activity exercises = screen(UserExercisesFragment.class, program);
		assertRows(exercises, R.id.text1, "[A, Жим лежа]");
		exercises.findViewById(R.id.act_add_super).performClick();
		idle();
		// Fills both superset slots: each slot starts the exercise list in select mode, and the
		// returned exerciseId picks SQUAT for the first slot and PULL_UP for the second.
		for (int slot = 0; slot < 2; slot++) {
			ShadowDialog.getLatestDialog().findViewById(slot == 0 ? R.id.txtExercise1 : R.id.txtExercise2).performClick();
			Intent request = shadowOf(exercises).getNextStartedActivity();
			assertTrue(request.getBundleExtra("Arguments").getBoolean("isSelectMode"));
			shadowOf(exercises).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("exerciseId", slot == 0 ? SQUAT : PULL_UP));
			idle();
		}
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		// After the superset is saved, exactly one row shows a visible text2.
		assertRows(exercises, R.id.text2, "[Подтягивания]");

		// A second superset is refused with ProDenideDialog, found by its class name as tag.
		exercises.findViewById(R.id.act_add_super).performClick();
		idle();
		assertTrue(((FragmentActivity) exercises).getSupportFragmentManager().findFragmentByTag(ProDenideDialog.class.getName()) != null);
	}

	@Test
	public void aPickedSupersetExerciseOutlivesTheScreensRecreation() throws Exception {
		Activity exercises = screen(UserExercisesFragment.class, program("A", 0, BENCH));
		assertRows(exercises, R.id.text1, "[A, Жим лежа]");
		exercises.findViewById(R.id.act_add_super).performClick();
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.txtExercise1).performClick();
		// The first slot gets SQUAT and the activity is then recreated; the reopened dialog must
		// still show that choice.
		shadowOf(exercises).receiveResult(shadowOf(exercises).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("exerciseId", SQUAT));
		exercises.recreate();
		idle();
		assertEquals("Приседания со штангой", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtExercise1)).getText().toString());
	}

	@Test
	public void deleteAnExercise() throws Exception {
		Activity exercises = screen(UserExercisesFragment.class, program("A", 0, BENCH, SQUAT));
		assertRows(exercises, R.id.text1, "[A, Жим лежа, Приседания со штангой]");
		// Row 1 is the first exercise; confirming the delete removes only it.
		rowMenu(exercises, 1, R.id.act_delete);
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertRows(exercises, R.id.text1, "[A, Приседания со штангой]");
	}

	@Test
	public void aRowOpensTheDescriptionsPager() throws Exception {
		Activity exercises = screen(UserExercisesFragment.class, program("A", 0, BENCH, SQUAT));
		assertRows(exercises, R.id.text1, "[A, Жим лежа, Приседания со штангой]");
		// Row 2 is the second exercise, so the pager opens on page 1 of two.
		tap(exercises, 2);
		Activity pager = open(exercises);
		ViewPager viewPager = (ViewPager) pager.findViewById(R.id.pager);
		until(() -> viewPager.getAdapter() != null && viewPager.getAdapter().getCount() == 2);
		assertEquals(1, viewPager.getCurrentItem());
		assertEquals("Приседания со штангой", viewPager.getAdapter().getPageTitle(1));
	}

	@Test
	public void anExercisesHistoryShowsItsSets() throws Exception {
		long program = program("A", 0, BENCH);
		// finish logs 80 and 5 for the set, and the exercise's history must show both next to the
		// program name.
		finish(program, 80);
		Activity exercises = screen(UserExercisesFragment.class, program);
		rowMenu(exercises, 1, R.id.act_history);
		Activity history = open(exercises);
		until(() -> list(history).getChildCount() > 2);
		assertTrue(texts(list(history)).toString(), texts(list(history)).containsAll(Arrays.asList("A", "80", "5")));
	}

	@Test
	public void historyListsFinishedTrainingsAndTheirDetails() throws Exception {
		finish(program("A", 0, BENCH), 80);
		Activity main = start(MenuItemId.HISTORY);
		assertRows(main, R.id.text1, "[A]");
		tap(main, 0);
		Activity details = open(main);
		until(() -> list(details).getChildCount() > 2);
		assertTrue(texts(list(details)).toString(), texts(list(details)).containsAll(Arrays.asList("Жим лежа", "80", "5")));
		// The details come back from the back stack with a new view
		back(details);
		// The list is filled again after returning from the back stack.
		until(() -> list(details).getChildCount() > 2);
		assertTrue(texts(list(details)).toString(), texts(list(details)).containsAll(Arrays.asList("Жим лежа", "80", "5")));
	}

	@Test
	public void aProgramsHistoryHasOnlyItsTrainings() throws Exception {
		finish(program("A", 0, BENCH), 80);
		// B is finished after A, so row 0 is B, and its history must list only B's training.
		long b = program("B", 0, SQUAT);
		finish(b, 100);
		Activity main = start(MenuItemId.PROGRAMS);
		rowMenu(main, 0, R.id.act_history);
		Activity trainings = open(main);
		assertRows(trainings, R.id.text1, "[B]");
		// The training's menu opens the program it belongs to, carrying B's id as itemId.
		rowMenu(trainings, 0, R.id.act_show_program);
		Intent program = shadowOf(trainings).getNextStartedActivity();
		assertEquals(UserExercisesFragment.class, program.getSerializableExtra("Fragment"));
		assertEquals(b, program.getBundleExtra("Arguments").getLong("itemId"));
	}

	@Test
	public void settingsRotatedBeforeAndAfterTheyLoadSaveTheirChange() throws Exception {
		long program = program("A", 0, BENCH, SQUAT);
		// Only create and start run, so the first recreate comes before the settings have loaded
		// and the second comes after the checkbox has appeared.
		ActivityController<SimpleFragmentActivity> controller = Robolectric.buildActivity(SimpleFragmentActivity.class, intent(UserExerciseSettingPagerFragment.class, program)).create().start();
		controller.recreate();
		assertTrue(until(() -> controller.get().findViewById(R.id.cbDynamicTimeout) != null));
		controller.recreate();
		idle();
		Activity settings = controller.get();
		((CheckBox) settings.findViewById(R.id.cbDynamicTimeout)).setChecked(true);
		shadowOf(settings).clickMenuItem(R.id.act_ok);
		assertTrue(settings.isFinishing());
		// The change lands on the first exercise's row, while the second keeps null.
		assertEquals("[1, null]", column(exercises("program_execution_dynamic_timeout"), "program_execution_dynamic_timeout").toString());
	}

	@Test
	public void theDescriptionsPagerFollowsTheProgramsExercises() throws Exception {
		long program = program("A", 0, BENCH, SQUAT);
		Activity pager = screen(UserExerciseShowPagerFragment.class, program);
		// The pager's page count, or 0 while it has no adapter yet.
		Callable<Integer> pages = () -> {
			PagerAdapter adapter = ((ViewPager) pager.findViewById(R.id.pager)).getAdapter();
			return adapter != null ? adapter.getCount() : 0;
		};
		assertTrue(until(() -> pages.call() == 2));
		back(pager);
		assertTrue(until(() -> pages.call() == 2));
		// Deleting the bench exercise through the provider must shrink the open pager to one page
		// without reopening it.
		app.getContentResolver().delete(DB_UserTables.ProgramExercisesTable.getUri(user(), 0), "program_exercise_id = " + BENCH, null);
		assertTrue(until(() -> pages.call() == 1));
		java.util.List<Long> shown = new java.util.ArrayList<>();
		// Collects the item ids of the pager's child fragments that are still added and attached,
		// so pages left over from before the delete are not counted.
		for (Fragment page : ((FragmentActivity) pager).getSupportFragmentManager().findFragmentById(R.id.content_frame).getChildFragmentManager().getFragments()) {
			if (page != null && page.isAdded() && !page.isDetached()) {
				shown.add(((ExercisesBaseItemFragment) page).getItemId());
			}
		}
		assertEquals("[" + SQUAT + "]", shown.toString());
	}

	@Test
	public void aProgramArchivedFromItsScreenOffersNoEditing() throws Exception {
		Activity exercises = screen(UserExercisesFragment.class, program("A", 0, BENCH));
		assertRows(exercises, R.id.text1, "[A, Жим лежа]");
		// Waits until the options menu has the edit item before archiving from it.
		assertTrue(until(() -> shadowOf(exercises).getOptionsMenu() != null && shadowOf(exercises).getOptionsMenu().findItem(R.id.act_edit) != null));
		shadowOf(exercises).clickMenuItem(R.id.act_to_archive);
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(until(() -> shadowOf(exercises).getOptionsMenu().findItem(R.id.act_edit) == null));
	}

	// ---------------------------------------------------------------------------------------------

	private static final long BENCH = 1;
	/**
	 * SQUAT and PULL_UP, like BENCH, are built-in exercise ids, and the lists show them by name.
	 */
	private static final long SQUAT = 10;
	private static final long PULL_UP = 21;

	/** Runs a training of the program with one set of each exercise, and finishes it. */
	private void finish(long programId, float value) {
		// Starts the program's training, then reads back the active training's exercises to log
		// one set for each.
		app.getContentResolver().update(DB_UserTables.getStartTrainingUri(user(), programId), null, null, null);
		Cursor exercises = app.getContentResolver().query(DB_UserTables.ATExercisesTable.getUri(user(), 0), null, null, null, null);
		while (exercises.moveToNext()) {
			ContentValues values = new ContentValues();
			values.put("program_id", programId);
			values.put("exercise_id", exercises.getLong(exercises.getColumnIndex("_id")));
			values.put("base_exercise_id", exercises.getLong(exercises.getColumnIndex("base_exercise_id")));
			values.put("real_base_exercise_id", exercises.getLong(exercises.getColumnIndex("base_exercise_id")));
			values.put("value_1", value);
			values.put("value_2", 5);
			values.put("exercise_edited", 1);
			app.getContentResolver().insert(DB_UserTables.ATExecutionsTable.getUri(user(), 0), values);
		}
		exercises.close();
		// Finishes with the same fixed date and time values every time, so finished trainings
		// differ only in their program.
		app.getContentResolver().update(DB_UserTables.getFinishTrainingUri(user(), programId, 1500000000000L, 3600000), null, null, null);
	}

	/**
	 * One column of every program, ordered by _id so that results follow creation order.
	 */
	private Cursor programs(String column) {
		return app.getContentResolver().query(DB_UserTables.ProgramsTable.getUri(user(), 0), new String[]{column}, null, null, "_id");
	}

	private Cursor exercises(String column) {
		return app.getContentResolver().query(DB_UserTables.ProgramExercisesTable.getUri(user(), 0), new String[]{column}, null, null, "_id");
	}

	/**
	 * Builds and shows MainActivity, then switches it to the given section.
	 */
	private Activity start(int menuItem) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onMenuSelected(menuItem);
		idle();
		return main;
	}

	/** The screen the activity started last, set up as the system would. */
	private static Activity open(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		Activity activity = Robolectric.buildActivity(SimpleFragmentActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	/**
	 * The section's list fragment in the content frame, used for its adapter.
	 */
	private static android.support.v4.app.ListFragment fragment(Activity activity) {
		return (android.support.v4.app.ListFragment) ((android.support.v4.app.FragmentActivity) activity)
				.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** A screen opened as the app opens it, for the program. */
	private static Activity screen(Class<?> fragment, long programId) {
		Activity activity = Robolectric.buildActivity(SimpleFragmentActivity.class, intent(fragment, programId)).setup().get();
		idle();
		return activity;
	}

	/**
	 * The same extras the app sends: the fragment class, an Arguments bundle with itemId and an
	 * empty Title.
	 */
	private static Intent intent(Class<?> fragment, long programId) {
		Bundle args = new Bundle();
		args.putLong("itemId", programId);
		return new Intent().putExtra("Fragment", fragment).putExtra("Arguments", args).putExtra("Title", "");
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	private static void tap(Activity activity, int row) {
		// Clicks with the adapter's id for that row; the row index is also a position among the
		// visible children.
		list(activity).performItemClick(list(activity).getChildAt(row), row, list(activity).getAdapter().getItemId(row));
		idle();
	}

	/** Waits until the list shows these rows (the text of the view textId in each) and checks it. */
	private static void assertRows(Activity activity, int textId, String expected) throws Exception {
		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		Callable<String> rows = () -> {
			java.util.List<String> out = new java.util.ArrayList<>();
			for (int i = 0; i < list.getChildCount(); i++) {
				TextView text = (TextView) list.getChildAt(i).findViewById(textId);
				// Rows where textId is missing or not visible add nothing, so the list compared
				// can be shorter than the number of children.
				if (text != null && text.getVisibility() == View.VISIBLE) {
					out.add(text.getText().toString());
				}
			}
			return out.toString();
		};
		// until's result is ignored; the final assertEquals reports the last rows seen if they
		// never matched.
		until(() -> expected.equals(rows.call()));
		assertEquals(expected, rows.call());
	}
}
