/*
 * Before each test, resetSingletons closes the database helper and clears the cached singletons.
 * After it, closeBase waits until queued AsyncTasks, loader loads and the main looper are idle,
 * then closes the base. Subclasses drive the app through the helpers: holdTasks and drain hold the
 * app's AsyncTasks and run them on demand, and until polls for loader results. rowMenu, popupItem,
 * back and dialogButton act on the screen while running the paused main looper. find, texts and
 * column read the views and cursors the tests check.
 */
package ru.pelrotix.TrainingNote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.pelrotix.TrainingNote.database.DB_UserTables;
import ru.pelrotix.TrainingNote.database.DbExHelper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
/**
 * Base of the app's tests: the app's singletons start afresh for each test's new application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Application app;

	@Before
	public void resetSingletons() throws Exception {
		// Closed before the singletons are cleared, so no helper from an earlier test stays open
		// on the new application's base.
		DbExHelper.closeInstance();
		for (Class<?> c : new Class<?>[]{AppModel.class, ru.pelrotix.TrainingNote.utils.SoundManager.class}) {
			// Each listed class must declare a static field named INSTANCE; setting it to null
			// drops the object kept from the previous test.
			Field f = c.getDeclaredField("INSTANCE");
			f.setAccessible(true);
			f.set(null, null);
		}
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void closeBase() throws Exception {
		// A task left waiting for the main looper, which the next test resets, would hold up
		// every later AsyncTask; a loader's load would be delivered in the next test, on a
		// closed base, or open this test's base again as the next test's. A delivered load may
		// start the next one, so the wait ends only when both loads and the main looper are idle.
		finishTasks();
		// Loader loads run on this executor of the support library's ModernAsyncTask, which is
		// looked up by name.
		Field field = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
		field.setAccessible(true);
		ThreadPoolExecutor loads = (ThreadPoolExecutor) field.get(null);
		// At most 3000 rounds of about 10 ms, roughly 30 s. Each round sleeps so pool threads can
		// go on, then runs the main looper to deliver what they produced.
		for (int i = 0; i < 3000 && (loading(loads) || !shadowOf(android.os.Looper.getMainLooper()).isIdle()); i++) {
			Thread.sleep(10);
			idle();
		}
		idle();
		DbExHelper.closeInstance();
	}

	/** A pool thread that was just started to run a load is not yet counted as active. */
	private static boolean loading(ThreadPoolExecutor loads) {
		// Active threads or queued loads mean work is still pending.
		if (loads.getActiveCount() > 0 || !loads.getQueue().isEmpty()) {
			return true;
		}
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Pool threads are found by name. A RUNNABLE or BLOCKED one is working; an idle one
			// waiting for its next load is WAITING or TIMED_WAITING and is not counted.
			if (thread.getName().startsWith("ModernAsyncTask #")
					&& (thread.getState() == Thread.State.RUNNABLE || thread.getState() == Thread.State.BLOCKED)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs the main looper while the AsyncTasks started so far (they run one after another) have
	 * not ended, for at most about 30 s. Their onPostExecute still waits for idle().
	 */
	protected static void finishTasks() throws InterruptedException {
		// The runnable queued on SERIAL_EXECUTOR runs only after every task queued before it, so
		// the latch opening means their background work has ended.
		final CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				done.countDown();
			}
		});
		// At most 3000 waits of 10 ms; the main looper runs between waits, so work a task posts to
		// the main thread gets done.
		for (int i = 0; i < 3000 && !done.await(10, TimeUnit.MILLISECONDS); i++) {
			idle();
		}
	}

	/** The app's AsyncTasks wait here, once holdTasks() ran, until the test runs them (see drain). */
	private final List<Runnable> tasks = new ArrayList<>();

	protected void holdTasks() {
		// PRO was checked just now, so the start runs no ProSyncTask (it waits for the main looper).
		AppModel.getInstance(app).setProChecked(System.currentTimeMillis());
		// From here every AsyncTask executed is added to the list instead of running, until drain
		// takes it.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
	}

	/** Runs the held AsyncTasks, and those they start, in turn. */
	protected void drain() {
		// Tasks are taken first in, first out. A task, or its onPostExecute run by idle, may add
		// more, which the loop also runs, so it ends only when none are left.
		while (!tasks.isEmpty()) {
			tasks.remove(0).run();
			idle();
		}
	}

	protected static void idle() {
		ShadowLooper.idleMainLooper();
	}

	protected String user() {
		return AppModel.getInstance(app).getActiveUser();
	}

	/** A program with these base exercises, rest times 60 s after an exercise and the given between sets. */
	protected long program(String name, long execTimeout, long... exercises) {
		ContentValues values = new ContentValues();
		values.put("program_name", name);
		values.put("program_desc", "");
		values.put("program_archive_date", 0);
		values.put("program_sort", 0);
		values.put("exercise_timeout", 60000);
		values.put("execution_timeout", execTimeout);
		// The program's row id, parsed from the returned URI, links each exercise row below to it.
		long id = ContentUris.parseId(app.getContentResolver().insert(DB_UserTables.ProgramsTable.getUri(user(), 0), values));
		for (int i = 0; i < exercises.length; i++) {
			values = new ContentValues();
			values.put("program_id", id);
			values.put("program_exercise_id", exercises[i]);
			// The exercises keep the order of the arguments: the first gets sort 0, the next 1.
			values.put("program_exercise_sort", i);
			values.put("program_exercise_insert_mode", 0);
			values.put("program_execution_timeout", -1);
			values.put("program_exercise_timeout", 90000);
			values.put("program_exercise_dim_1", -1);
			values.put("program_exercise_dim_2", -1);
			app.getContentResolver().insert(DB_UserTables.ProgramExercisesTable.getUri(user(), 0), values);
		}
		return id;
	}

	/** Waits for the loaders' background queries to deliver; tells whether the condition holds. */
	protected static boolean until(Callable<Boolean> condition) throws Exception {
		// At most 300 rounds, about 3 s plus looper time. The final call gives the result, which
		// is false when the time ran out.
		for (int i = 0; i < 300 && !condition.call(); i++) {
			// A frame's time passes, so that the lists lay out what was delivered
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
		return condition.call();
	}

	/** Taps the menu button of the screen's list row and picks the item from the popup menu. */
	protected static void rowMenu(Activity activity, int row, int itemId) throws Exception {
		// row counts the list's child views, the rows currently laid out, from 0; the wait lets
		// the loader deliver them first.
		until(() -> ((ViewGroup) activity.findViewById(android.R.id.list)).getChildCount() > row);
		((ViewGroup) activity.findViewById(android.R.id.list)).getChildAt(row).findViewById(R.id.btnContextMenu).performClick();
		popupItem(itemId);
	}

	/** Picks the item from the latest popup menu. */
	protected static void popupItem(int itemId) {
		idle();
		// The first ListView inside the latest popup window holds the menu items, which are
		// matched by id, not by position.
		ListView menu = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
				menu.performItemClick(null, i, 0);
				idle();
				return;
			}
		}
		fail("no menu item " + itemId);
	}

	/** Another fragment covers the screen's, and Back brings it again with a new view. */
	protected static void back(Activity activity) {
		FragmentManager fragments = ((FragmentActivity) activity).getSupportFragmentManager();
		// Replacing with an empty Fragment on the back stack destroys the shown fragment's view;
		// popping the stack brings the fragment back, and it builds its view again.
		fragments.beginTransaction().replace(R.id.content_frame, new Fragment()).addToBackStack(null).commit();
		idle();
		fragments.popBackStack();
		idle();
	}

	protected static void dialogButton(int which) {
		// The looper runs first so the dialog is shown, and again after the click so the work its
		// handlers post is done.
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		idle();
	}

	/** The first view of the type under the view. */
	protected static <T extends View> T find(View view, Class<T> type) {
		// Searches depth first, checking the view itself before its children; gives null when no
		// view of the type is found.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * The texts of the shown TextViews under the view, in order.
	 */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		// A hidden or gone view hides its whole subtree, so nothing under it is collected.
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
		// Empty TextViews are skipped; buttons and edit fields count too, being TextViews.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out;
	}

	protected static List<String> column(Cursor c, String name) {
		List<String> out = new ArrayList<>();
		// Reads from before the first row to the end and then closes the cursor, so it can't be
		// reused. Values come back as strings: in BackupsTest the measure 81.5 reads as "81.5".
		while (c.moveToNext()) {
			out.add(c.getString(c.getColumnIndexOrThrow(name)));
		}
		c.close();
		return out;
	}
}
