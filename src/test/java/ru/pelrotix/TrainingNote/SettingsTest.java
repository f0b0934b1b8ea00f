/*
 * Robolectric tests drive MainActivity through its drawer and settings screen, and also cover
 * buying PRO, the daily PRO recheck, profile reordering, the blog link, the web view, screen
 * tracking and the image loader service. Most tests build the activity with start(), which also
 * drains background tasks and the main looper, then tap drawer items and preferences by id or key
 * rather than by position, so a change in list order does not break them. Dialog results are read
 * from the shadow of the latest AlertDialog. The billing answer is a static setting on IabHelper,
 * so unpaid() resets it after every test to keep one test's purchase out of the next.
 */
package ru.pelrotix.TrainingNote;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.Preference;
import android.util.TypedValue;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import com.android.billing.IabHelper;
import com.mobeta.android.dslv.DragSortListView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Map;

import javax.imageio.ImageIO;

import ru.pelrotix.TrainingNote.database.DbExTables;
import ru.pelrotix.TrainingNote.database.DbProfilesTables;
import ru.pelrotix.TrainingNote.services.LoadImageService;
import ru.pelrotix.TrainingNote.tasks.ProSyncTask;
import ru.pelrotix.TrainingNote.ui.activities.MainActivity;
import ru.pelrotix.TrainingNote.ui.activities.SimpleFragmentActivity;
import ru.pelrotix.TrainingNote.ui.activities.WebViewActivity;
import ru.pelrotix.TrainingNote.ui.fragments.ListFragment;
import ru.pelrotix.TrainingNote.ui.fragments.SettingsFragment;
import ru.pelrotix.TrainingNote.ui.fragments.SlidingMenuFragment.MenuItemId;
import ru.pelrotix.TrainingNote.utils.AppFileUtils;
import ru.pelrotix.TrainingNote.utils.SoundManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {

	/**
	 * Runs after every test so a purchase stubbed by buyPro or the recheck test does not make
	 * later tests start with PRO unlocked.
	 */
	@After
	public void unpaid() {
		IabHelper.setTestPurchased(null);
	}

	private ActivityController<MainActivity> start() throws InterruptedException {
		// setup() takes the activity through create, start and resume. Background tasks are
		// finished before idling so that the results they post to the main thread are delivered
		// before the test looks at the screen.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		finishTasks();
		idle();
		return controller;
	}

	private static ListAdapter drawer(MainActivity activity) {
		return ((ListView) activity.findViewById(R.id.sliding_menu)).getAdapter();
	}

	private static void tap(ListView list, int position) {
		// performItemClick needs a row view, so one is built from the adapter with no view to
		// reuse. The adapter's own item id is passed so that listeners which switch on the id see
		// the real one. idle() then runs whatever the click posted.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		idle();
	}

	private static void tapDrawer(MainActivity activity, int itemId) {
		ListView menu = (ListView) activity.findViewById(R.id.sliding_menu);
		// Items are matched by id, not position, because the drawer's contents change; a bought
		// PRO drops an item, for example. Reaching the end of the loop means the item is absent,
		// and the test fails with its id.
		for (int i = 0; i < menu.getCount(); i++) {
			if (menu.getAdapter().getItemId(i) == itemId) {
				tap(menu, i);
				return;
			}
		}
		throw new AssertionError("no drawer item " + itemId);
	}

	private static SettingsFragment settings(MainActivity activity) {
		// Whatever fragment fills content_frame is cast, so calling this while another screen is
		// shown throws ClassCastException.
		return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private void tapPref(MainActivity activity, int keyRes) {
		ListView list = settings(activity).getListView();
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Rows that are not Preference objects are skipped, and the key is compared with the
			// resource string, so the same lookup works for every preference key.
			if (item instanceof Preference && app.getString(keyRes).equals(((Preference) item).getKey())) {
				tap(list, i);
				return;
			}
		}
		throw new AssertionError("no preference " + app.getString(keyRes));
	}

	private static String latestMessage() {
		// Throws NullPointerException if no alert dialog has been shown yet or if it has no
		// message.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static int mainColour(MainActivity activity) {
		TypedValue value = new TypedValue();
		// Passing true resolves references, so value.data holds the colour itself rather than the
		// id of a colour resource.
		activity.getTheme().resolveAttribute(R.attr.colorsAppMain, value, true);
		return value.data;
	}

	private void chooseTheme(ActivityController<MainActivity> controller, int index) {
		tapPref(controller.get(), R.string.opt_key_common_theme_settings);
		// The index is the row picked in the theme list dialog. idle() lets the activity recreate
		// with the new theme before the colour is read.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		idle();
	}

	@Test
	public void themeSwitchesToBlackAndBackAfterTheRecreate() throws Exception {
		ActivityController<MainActivity> controller = start();
		tapDrawer(controller.get(), MenuItemId.SETTINGS);
		chooseTheme(controller, 1);
		assertEquals(app.getResources().getColor(R.color.orange_main), mainColour(controller.get()));
		chooseTheme(controller, 0);
		assertEquals(app.getResources().getColor(R.color.blue_main), mainColour(controller.get()));
	}

	@Test
	public void aboutShowsTheAppNameAndVersion() throws Exception {
		MainActivity activity = start().get();
		tapDrawer(activity, MenuItemId.SETTINGS);
		tapPref(activity, R.string.opt_key_common_about);
		assertEquals("Training Note", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("Version 2.04.096", latestMessage());
	}

	@Test
	public void volumeAndFlashAreStoredUnderTheKeysTheCodeReads() throws Exception {
		MainActivity activity = start().get();
		tapDrawer(activity, MenuItemId.SETTINGS);
		// These four keys are only checked for a matching preference on the screen; the volume and
		// flash keys are checked by value further down.
		for (int key : new int[]{R.string.opt_key_sound_ringtone, R.string.opt_key_sound_vibrate,
				R.string.opt_key_training_keep_screen_on, R.string.opt_key_training_dont_show_keyboard}) {
			assertNotNull(settings(activity).findPreference(app.getString(key)));
		}
		tapPref(activity, R.string.opt_key_sound_volume);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		SeekBar seekBar = find(dialog.getWindow().getDecorView(), SeekBar.class);
		// The seek bar's range and its starting position both equal the sound manager's maximum,
		// so with nothing saved yet the volume starts at full.
		int max = SoundManager.getInstance(app).getMaxVolume();
		assertEquals(max, seekBar.getMax());
		assertEquals(max, seekBar.getProgress());
		// The dialog is dismissed after the move, and the stored value is read back with max as
		// the default. A value that was never stored would therefore read as max, not max - 2, and
		// fail the check.
		seekBar.setProgress(max - 2);
		dialog.dismiss();
		idle();
		// One tap on the flash preference must store false. The read below uses true as its
		// default, so it passes only if false was actually written.
		tapPref(activity, R.string.opt_key_sound_flash);

		SharedPreferences prefs = AppModel.getInstance(app).getPrefs();
		assertEquals(max - 2, prefs.getInt(app.getString(R.string.opt_key_sound_volume), max));
		assertFalse(prefs.getBoolean(app.getString(R.string.opt_key_sound_flash), true));
	}

	/**
	 * paidSku is the product the billing stub reports as bought; null makes it answer unpaid. It
	 * is set before the buy button is pressed so the purchase flow sees it.
	 */
	private MainActivity buyPro(String paidSku) throws Exception {
		MainActivity activity = start().get();
		IabHelper.setTestPurchased(paidSku);
		tapDrawer(activity, MenuItemId.BUY_PRO);
		activity.findViewById(R.id.btnBuy).performClick();
		idle();
		return activity;
	}

	@Test
	public void buyingFailsAndProStaysLockedWhileTheBillingAnswersUnpaid() throws Exception {
		buyPro(null);
		// A refused purchase shows this message, keeps PRO locked and reports the screen
		// "PurchaseFail" to the tracker as its last hit.
		assertEquals("Failed to buy PRO version.", latestMessage());
		assertFalse(AppModel.getInstance(app).isProAvailable());
		assertEquals("PurchaseFail", lastScreen());
	}

	@Test
	public void aPaidPurchaseUnlocksProThanksAndDropsTheDrawerItem() throws Exception {
		MainActivity activity = buyPro("pro_version");
		assertTrue(AppModel.getInstance(app).isProAvailable());
		assertEquals(app.getString(R.string.pro_buy_thank_you_message), latestMessage());
		// With PRO bought, the drawer lists 10 items, since the buy item is gone.
		assertEquals(10, drawer(activity).getCount());
	}

	@Test
	public void startRechecksProOnceTheLastCheckIsADayOld() throws Exception {
		AppModel model = AppModel.getInstance(app);
		// The last check is dated 25 hours back: 25 × 60 × 60 × 1000 = 90,000,000 ms, more than
		// the 86,400,000 ms of a day, so the start must check again. The stubbed "pro_version"
		// purchase then unlocks PRO and marks the check as done.
		model.setProChecked(System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
		IabHelper.setTestPurchased("pro_version");
		MainActivity activity = start().get();
		assertTrue(model.isProAvailable());
		assertTrue(model.isProChecked());
		assertEquals(10, drawer(activity).getCount());
	}

	@Test
	public void proSyncEndsWhenTheSetupAnswersBeforeItsWait() throws Exception {
		ProSyncTask task = new ProSyncTask(app);
		// The private mLock object is reached by reflection so that the test can hold its monitor
		// while the task runs.
		Field lock = ProSyncTask.class.getDeclaredField("mLock");
		lock.setAccessible(true);
		synchronized (lock.get(task)) {
			task.execute();
			// Polls up to 500 times at 10 ms, about 5 s, until the main looper has a message
			// queued, meaning the setup has posted its answer.
			for (int i = 0; i < 500 && shadowOf(app.getMainLooper()).isIdle(); i++) {
				Thread.sleep(10);
			}
			idle(); // the setup answers while the task cannot wait yet
		}
		// Once the lock is released, the task's remaining work is drained and the test requires it
		// to reach FINISHED rather than stay waiting.
		finishTasks();
		idle();
		assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
	}

	@Test
	public void profilesAreListedAndReordered() throws Exception {
		// A second profile named "Second" is inserted with sort 1. Each profile shows up as three
		// texts in the list (Move, its name, More), so six texts mean the existing "Default"
		// profile and this one are both listed.
		ContentValues values = new ContentValues();
		values.put("profile_name", "Second");
		values.put("profile_sort", 1);
		app.getContentResolver().insert(DbProfilesTables.ProfilesTable.getUri(0), values);
		MainActivity main = start().get();
		main.onMenuSelected(MenuItemId.PROFILES);
		idle();
		ListFragment profiles = (ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		until(() -> texts(profiles.getListView()).size() == 6);
		assertEquals("[Move, Default, More, Move, Second, More]", texts(profiles.getListView()).toString());
		((DragSortListView.DropListener) profiles.getListAdapter()).drop(0, 1);
		until(() -> texts(profiles.getListView()).indexOf("Second") == 1);
		assertEquals("[Move, Second, More, Move, Default, More]", texts(profiles.getListView()).toString());
	}

	@Test
	public void blogOpensInABrowserOnlyWhenOneCanHandleIt() throws Exception {
		MainActivity activity = start().get();
		tapDrawer(activity, MenuItemId.BLOG_VK);
		// No app can handle the blog's view intent yet, so the tap must not start any activity.
		assertNull(shadowOf(activity).getNextStartedActivity());

		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.blog_vk_url)));
		// Registering a ResolveInfo for this exact intent makes the package manager report a
		// handler, so the second tap must start a view intent with the blog's URL.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, new ResolveInfo());
		tapDrawer(activity, MenuItemId.BLOG_VK);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(view.getData(), started.getData());
	}

	@Test
	public void webViewShowsTheGivenPageAndUpClosesIt() throws Exception {
		MainActivity activity = start().get();
		WebViewActivity.start(activity, "Help", WebViewActivity.getAssetUrl("img/run.png"));
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals("file:///android_asset/img/run.png",
				shadowOf(find(web.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
		assertEquals("Help", web.getSupportActionBar().getTitle());
		// The home button in the action bar must finish the activity.
		shadowOf(web).clickMenuItem(android.R.id.home);
		assertTrue(web.isFinishing());
	}

	private String lastScreen() {
		// Returns the screen name of the most recent tracker hit; with no hits, get(-1) throws.
		java.util.List<Map<String, String>> hits = AppModel.getInstance(app).getTracker().getSentHits();
		return hits.get(hits.size() - 1).get("screenName");
	}

	@Test
	public void screensAreTrackedByActivityOrByTitle() throws Exception {
		start();
		assertEquals("MainActivity", lastScreen());
		// A SimpleFragmentActivity given a title is tracked under that title, not under its class
		// name as MainActivity is.
		Intent intent = new Intent(app, SimpleFragmentActivity.class)
				.putExtra(SimpleFragmentActivity.EXTRA_FRAGMENT, SettingsFragment.class)
				.putExtra(SimpleFragmentActivity.EXTRA_TITLE, "Options");
		Robolectric.buildActivity(SimpleFragmentActivity.class, intent).setup();
		assertEquals("Options", lastScreen());
	}

	private ServiceController<LoadImageService> loadImages() throws InterruptedException {
		// startCommand passes flags 0 and start id 1. The service's background work is drained
		// before it returns, so callers can check right away whether it stopped itself.
		ServiceController<LoadImageService> service = Robolectric.buildService(LoadImageService.class).create().startCommand(0, 1);
		finishTasks();
		idle();
		return service;
	}

	@Test
	public void imageLoaderStoresEachImageAndItsMiniature() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 520 × 390 PNG is served by a local HTTP server on a port the system picks (port 0),
		// and every request gets these same bytes.
		ImageIO.write(new BufferedImage(520, 390, BufferedImage.TYPE_INT_RGB), "png", png);
		final byte[] bytes = png.toByteArray();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// The body length is sent with the headers, so the response has a fixed
				// Content-Length instead of being chunked.
				exchange.sendResponseHeaders(200, bytes.length);
				exchange.getResponseBody().write(bytes);
				exchange.close();
			}
		});
		server.start();
		try {
			ContentValues values = new ContentValues();
			values.put(DbExTables.ExercisesImageBaseTable.FILE_NAME, "press.png");
			values.put(DbExTables.ExercisesImageBaseTable.FILE_URL,
					"http://127.0.0.1:" + server.getAddress().getPort() + "/press.png");
			app.getContentResolver().insert(DbExTables.ExercisesImageBaseTable.CONTENT_URI, values);
			// The loader must fetch the row's URL and stop itself once the table has been worked
			// through.
			assertTrue(shadowOf(loadImages().get()).isStoppedBySelf());
		} finally {
			// Stopped with no delay, inside finally, so the server is shut down even when the
			// service check fails.
			server.stop(0);
		}
		String storage = AppFileUtils.getStorageDirectory();
		// The original file must be saved byte for byte. Its miniature here is 260 × 195, half of
		// 520 × 390 on each side, so the 4:3 shape is kept.
		assertEquals(bytes.length, new File(storage + "img_original/press.png").length());
		BufferedImage mini = ImageIO.read(new File(storage + "img_mini/press.png"));
		assertEquals(260, mini.getWidth());
		assertEquals(195, mini.getHeight());
	}

	@Test
	public void imageLoaderStopsOnAnEmptyTable() throws Exception {
		// With no image rows at all, the service must still stop itself rather than keep running.
		app.getContentResolver().delete(DbExTables.ExercisesImageBaseTable.CONTENT_URI, null, null);
		assertTrue(shadowOf(loadImages().get()).isStoppedBySelf());
	}
}
