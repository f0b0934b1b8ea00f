/*
 * Drives the measurements screens end to end. Each test opens MainActivity or a
 * SimpleFragmentActivity that hosts one fragment. It clicks rows, menus and dialogs, then checks
 * both the list views and the user's tables read back through the content resolver. The helpers
 * follow a fixed order: a click opens a dialog, latest() idles and fetches it, ok() presses its
 * positive button, and waitFor() polls until reloaded data reaches the views. The field main is
 * set by openMeasurements and read by historyPage and page, so those need it to run first. A fake
 * media provider is registered before every test.
 */
package ru.pelrotix.TrainingNote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import antistatic.spinnerwheel.AbstractWheel;
import ru.pelrotix.TrainingNote.database.DB_UserTables;
import ru.pelrotix.TrainingNote.database.DbExTables;
import ru.pelrotix.TrainingNote.ui.activities.MainActivity;
import ru.pelrotix.TrainingNote.ui.activities.PhotoViewActivity;
import ru.pelrotix.TrainingNote.ui.activities.SimpleFragmentActivity;
import ru.pelrotix.TrainingNote.ui.dialogs.UserMeasureNoteEditDialog;
import ru.pelrotix.TrainingNote.ui.fragments.DimensionsListFragment;
import ru.pelrotix.TrainingNote.ui.fragments.MeasurementsListFragment;
import ru.pelrotix.TrainingNote.ui.fragments.SlidingMenuFragment.MenuItemId;
import ru.pelrotix.TrainingNote.ui.fragments.UserMeasureHistoryFragment;
import ru.pelrotix.TrainingNote.ui.fragments.UserMeasurementsListFragment;
import ru.pelrotix.TrainingNote.utils.AppFileUtils;
import ru.pelrotix.TrainingNote.utils.DataBaseUtils;
import uk.co.senab.photoview.PhotoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MeasuresTest extends AppTest {

	/**
	 * Both dates are computed once, when the class loads, and put in the form dateToMeasureDate
	 * returns, so they compare directly with stored measure_date values and intent date arguments.
	 * The long literal keeps 365*24*3600*1000 = 31,536,000,000 from overflowing int.
	 */
	private static final long TODAY = DB_UserTables.MeasureHistoryTable.dateToMeasureDate(System.currentTimeMillis());
	private static final long YEAR_AGO = DB_UserTables.MeasureHistoryTable.dateToMeasureDate(System.currentTimeMillis() - 365L * 24 * 3600 * 1000);

	private MainActivity main;
	/**
	 * The registered provider instance; tests set its path to choose the file that a gallery pick
	 * resolves to.
	 */
	private Media media;

	@Before
	public void mediaProvider() {
		// Registered under the authority "media", the authority of the content Uri that the
		// gallery test returns as the picked image.
		media = Robolectric.buildContentProvider(Media.class).create("media").get();
	}

	@Test
	public void todayListRecordsValuesAndANote() throws Exception {
		UserMeasurementsListFragment today = openMeasurements();
		record(today, "Вес", "72.5");
		record(today, "Талия", "81");
		record(today, "Шея", "");
		// Recorded values appear only after the list reloads, so the rows are polled rather than
		// read at once.
		waitFor(() -> row(today, "Вес").contains("72.5") && row(today, "Талия").contains("81"));
		assertTrue(row(today, "Вес").contains(app.getString(R.string.measure_date_today)));
		// An empty value is stored as 0, which the list shows as no value.
		assertEquals("[0]", column(query(DB_UserTables.MeasureLogTable.getUri(user(), 0), "measure_id = 3"), "measure_value").toString());
		assertTrue(row(today, "Шея").contains(app.getString(R.string.measure_date_none)));

		ListView list = today.getListView();
		// Position 0 is the photo-strip header, so 1 is the first measurement row; clicking it
		// with id -1 leads to the note dialog that note() fills.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, -1);
		note("After the holidays");
		TextView shown = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.txtNote);
		waitFor(() -> "After the holidays".equals(shown.getText().toString()));
	}

	@Test
	public void photosFromGalleryAndCameraOpenAndDeleteWithTheirFiles() throws Exception {
		UserMeasurementsListFragment today = openMeasurements();
		File picked = png(new File(app.getCacheDir(), "picked.png"));
		media.path = picked.getPath();
		// Index 0 picks the gallery; the activity answers with a chooser intent, which is asserted
		// next.
		ShadowActivity.IntentForResult gallery = addPhoto(today, main, 0);
		assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
		// The returned Uri uses the fake provider's authority, so the app's lookup of it reaches
		// Media.query and gets picked's path.
		shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		Thread.sleep(1100); // stored names are unique to the second
		camera(addPhoto(today, main, 1), main);

		ViewGroup strip = (ViewGroup) header(today).findViewById(R.id.content);
		waitFor(() -> strip.getChildCount() == 2);
		// Every stored photo name must map to both a full-size file and a mini file under the
		// user's measure storage.
		List<String> names = column(query(DB_UserTables.MeasureImageTable.getUri(user(), 0), "measure_history_date = " + TODAY), "measure_image");
		// The picked source file still exists after import.
		assertTrue(picked.exists());
		for (String name : names) {
			assertTrue(new File(AppFileUtils.getMeasureFileName(user(), name)).exists());
			assertTrue(new File(AppFileUtils.getMeasureMiniFileName(user(), name)).exists());
		}

		// Robolectric only records started activities, so the viewer is built by hand from the
		// captured intent.
		strip.getChildAt(0).findViewById(R.id.image).performClick();
		Intent photo = shadowOf(main).getNextStartedActivity();
		Activity viewer = Robolectric.buildActivity(PhotoViewActivity.class, photo).setup().get();
		assertTrue(((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0) instanceof PhotoView);

		// The item's context button opens a popup; its delete entry then asks for confirmation,
		// which ok() accepts.
		strip.getChildAt(1).findViewById(R.id.btnContext).performClick();
		popupItem(R.id.act_delete);
		ok(latest());
		waitFor(() -> strip.getChildCount() == 1);
		String deleted = names.get(1);
		// After the delete, only the first name is left in the image table, and both files of the
		// second are gone.
		assertEquals(names.subList(0, 1), column(query(DB_UserTables.MeasureImageTable.getUri(user(), 0), null), "measure_image"));
		assertFalse(new File(AppFileUtils.getMeasureFileName(user(), deleted)).exists());
		assertFalse(new File(AppFileUtils.getMeasureMiniFileName(user(), deleted)).exists());
	}

	@Test
	public void historyAddsADateListsOpensAndDeletesItWithItsPhotos() throws Exception {
		UserMeasurementsListFragment today = openMeasurements();
		record(today, "Вес", "80");
		UserMeasureHistoryFragment history = historyPage();
		// On the history page, the add action opens a date picker built from wheels.
		menuAction(main, R.id.act_add);
		AlertDialog picker = latest();
		AbstractWheel year = (AbstractWheel) picker.findViewById(R.id.wheelYear);
		// Moving the year wheel back one item makes the picked date the year-ago date asserted
		// below.
		year.setCurrentItem(year.getCurrentItem() - 1);
		ok(picker);
		// Confirming starts a SimpleFragmentActivity for that date, which the test builds from the
		// recorded intent.
		SimpleFragmentActivity day = Robolectric.buildActivity(SimpleFragmentActivity.class, shadowOf(main).getNextStartedActivity()).setup().visible().get();
		UserMeasurementsListFragment yearAgo = (UserMeasurementsListFragment) day.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertEquals(YEAR_AGO, yearAgo.getMeasureDate());
		record(yearAgo, "Вес", "82");
		record(yearAgo, "Талия", "90");
		camera(addPhoto(yearAgo, day, 1), day);
		// Each list shows the last value up to its date.
		waitFor(() -> row(today, "Талия").contains("90") && row(today, "Вес").contains("80") && row(yearAgo, "Вес").contains("82"));

		ListView dates = history.getListView();
		waitFor(() -> dates.getCount() == 2);
		// The list holds two dates, today's from the first record and the added one. History item
		// ids are measure dates, so position 1 has id YEAR_AGO.
		assertEquals(YEAR_AGO, dates.getItemIdAtPosition(1));
		dates.performItemClick(dates.getAdapter().getView(1, null, dates), 1, YEAR_AGO);
		assertEquals(YEAR_AGO, shownDate(shadowOf(main).getNextStartedActivity()));

		String photo = column(query(DB_UserTables.MeasureImageTable.getUri(user(), 0), null), "measure_image").get(0);
		// getChildAt(1) relies on both rows already being laid out by the wait above.
		dates.getChildAt(1).findViewById(R.id.btnContextMenu).performClick();
		popupItem(R.id.act_delete);
		ok(latest());
		waitFor(() -> dates.getCount() == 1);
		// Deleting the date removes its photo rows, photo files and logged values, leaving only
		// today's 80.
		assertEquals(0, query(DB_UserTables.MeasureImageTable.getUri(user(), 0), null).getCount());
		assertEquals("[80]", column(query(DB_UserTables.MeasureLogTable.getUri(user(), 0), null), "measure_value").toString());
		assertFalse(new File(AppFileUtils.getMeasureFileName(user(), photo)).exists());
	}

	@Test
	public void historyRowMenuShowOpensTheDate() throws Exception {
		// Seeds one history date directly, so the list has exactly one row without going through
		// the picker.
		DataBaseUtils.createMeasureHistory(app, user(), YEAR_AGO);
		openMeasurements();
		ListView dates = historyPage().getListView();
		waitFor(() -> dates.getChildCount() == 1);
		dates.getChildAt(0).findViewById(R.id.btnContextMenu).performClick();
		popupItem(R.id.act_show);
		assertEquals(YEAR_AGO, shownDate(shadowOf(main).getNextStartedActivity()));
	}

	@Test
	public void aNoteWithoutADateIsTodays() throws Exception {
		// The arguments Bundle is empty, so the fragment has no ARG_DATE, and a note saved there
		// is stored under TODAY, as asserted.
		SimpleFragmentActivity day = start(UserMeasurementsListFragment.class, new Bundle());
		UserMeasurementsListFragment someDay = (UserMeasurementsListFragment) day.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		waitFor(() -> someDay.getListAdapter() != null);
		ListView list = someDay.getListView();
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, -1);
		note("Rest");
		assertEquals("[" + TODAY + "]", column(query(DB_UserTables.MeasureHistoryTable.getUri(user(), 0), null), "measure_date").toString());

		UserMeasureNoteEditDialog dialog = new UserMeasureNoteEditDialog();
		dialog.setMeasureDate(YEAR_AGO);
		// After removeDate, the dialog saves under TODAY even though YEAR_AGO was set, as the
		// second assertion shows.
		dialog.removeDate();
		dialog.show(day.getSupportFragmentManager(), null, true);
		note("Sleep");
		assertEquals("[" + TODAY + "]", column(query(DB_UserTables.MeasureHistoryTable.getUri(user(), 0), "measure_note = 'Sleep'"), "measure_date").toString());
	}

	@Test
	public void measurementTypeIsAddedWithADimensionAndRecorded() throws Exception {
		SimpleFragmentActivity types = start(MeasurementsListFragment.class);
		menuAction(types, R.id.act_add);
		AlertDialog edit = latest();
		((EditText) edit.findViewById(R.id.edName)).setText("Hips");
		edit.findViewById(R.id.btnSelect).performClick();
		ListView dims = (ListView) ((ViewGroup) latest().findViewById(android.R.id.custom)).getChildAt(0);
		// Position 9 is clicked with its own item id, and the resulting dim_id is asserted to be
		// 10.
		dims.performItemClick(null, 9, dims.getItemIdAtPosition(9));
		assertEquals("Сантиметры", ((TextView) edit.findViewById(R.id.txtDimName)).getText().toString());
		ok(edit);
		// The measurement id is aliased as id, with a qualified name, because this content Uri's
		// query is given qualified column names.
		Cursor added = app.getContentResolver().query(DbExTables.MeasurementsTable.CONTENT_URI, new String[]{"dict.measurements._id AS id", "dim_id"},
				"measure_name = 'Hips'", null, null);
		assertTrue(added.moveToFirst());
		assertEquals(10, added.getLong(1));
		long id = added.getLong(0);

		ListView list = ((MeasurementsListFragment) types.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView();
		// The new type is the last of 16 rows; clicking it returns RESULT_OK with its id to
		// whoever started the list.
		waitFor(() -> list.getCount() == 16);
		list.performItemClick(null, 15, list.getItemIdAtPosition(15));
		assertEquals(Activity.RESULT_OK, shadowOf(types).getResultCode());
		assertEquals(id, shadowOf(types).getResultIntent().getLongExtra(MeasurementsListFragment.EXTRA_MEASURE_ID, 0));

		UserMeasurementsListFragment today = openMeasurements();
		record(today, "Hips", "101");
		// The recorded row shows the value together with the short unit of the chosen dimension.
		waitFor(() -> row(today, "Hips").contains("101") && row(today, "Hips").contains("см"));
	}

	@Test
	public void dimensionsAreAddedAndRenamed() throws Exception {
		SimpleFragmentActivity dimensions = start(DimensionsListFragment.class);
		menuAction(dimensions, R.id.act_add);
		AlertDialog edit = latest();
		((EditText) edit.findViewById(R.id.edName)).setText("Steps");
		((EditText) edit.findViewById(R.id.edLongName)).setText("st");
		ok(edit);
		ListView list = ((DimensionsListFragment) dimensions.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView();
		// The added dimension becomes the last of 12 rows; clicking it reopens the edit dialog
		// filled with its values.
		waitFor(() -> list.getCount() == 12);
		list.performItemClick(null, 11, list.getItemIdAtPosition(11));
		edit = latest();
		assertEquals("st", ((EditText) edit.findViewById(R.id.edLongName)).getText().toString());
		((EditText) edit.findViewById(R.id.edName)).setText("Paces");
		ok(edit);
		// Column 1 of the list cursor holds the dimension name.
		waitFor(() -> "Paces".equals(((Cursor) list.getItemAtPosition(11)).getString(1)));
		assertEquals("[Paces]", column(query(DbExTables.DimensionsTable.CONTENT_URI, "dim_short_name = 'st'"), "dim_name").toString());
	}

	/** The media provider: a picked image's file; a scanned camera file keeps its file Uri. */
	public static class Media extends ContentProvider {
		/**
		 * Set by tests before a gallery pick; query returns it as the only row, even when it is
		 * null.
		 */
		String path;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
			cursor.addRow(new Object[]{path});
			return cursor;
		}

		/**
		 * The remaining operations are stubs that store nothing.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private UserMeasurementsListFragment openMeasurements() throws Exception {
		// Each call builds a new MainActivity and replaces main, so earlier references to
		// fragments belong to the old activity.
		main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		main.onMenuSelected(MenuItemId.MEASUREMENTS);
		idle();
		UserMeasurementsListFragment today = page(UserMeasurementsListFragment.class);
		waitFor(() -> today.getListAdapter() != null);
		return today;
	}

	private UserMeasureHistoryFragment historyPage() {
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1, false);
		idle();
		return page(UserMeasureHistoryFragment.class);
	}

	private <T> T page(Class<T> type) {
		// Searches the child fragments of the fragment in content_frame, the one holding the
		// pager. It throws an AssertionError naming the type when no page of that class exists
		// yet.
		for (Fragment f : main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getChildFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		throw new AssertionError(type);
	}

	private SimpleFragmentActivity start(Class<?> fragment) {
		return start(fragment, null);
	}

	private SimpleFragmentActivity start(Class<?> fragment, Bundle args) {
		// Arguments may be null; the title is just the fragment's simple name.
		Intent intent = new Intent(app, SimpleFragmentActivity.class).putExtra(SimpleFragmentActivity.EXTRA_FRAGMENT, fragment)
				.putExtra(SimpleFragmentActivity.EXTRA_TITLE, fragment.getSimpleName()).putExtra(SimpleFragmentActivity.EXTRA_ARGUMENTS, args);
		return Robolectric.buildActivity(SimpleFragmentActivity.class, intent).setup().visible().get();
	}

	/** Types the note into the note dialog shown last and saves it. */
	private static void note(String text) {
		AlertDialog note = latest();
		((EditText) note.findViewById(R.id.edNote)).setText(text);
		ok(note);
	}

	private void record(UserMeasurementsListFragment list, String name, String value) throws Exception {
		ListView view = list.getListView();
		// Waits until the named row is loaded; position returns -1 while it is absent.
		waitFor(() -> position(view, name) > 0);
		int p = position(view, name);
		// Passing the row's own item id opens the value dialog for that measurement.
		view.performItemClick(view.getAdapter().getView(p, null, view), p, view.getItemIdAtPosition(p));
		AlertDialog dialog = latest();
		((EditText) dialog.findViewById(R.id.edValue)).setText(value);
		ok(dialog);
	}

	private static int position(ListView list, String name) {
		// Scans only data rows after the headers, matching column 1 (the name) exactly; returns -1
		// when no row matches.
		for (int p = list.getHeaderViewsCount(); p < list.getCount(); p++) {
			if (name.equals(((Cursor) list.getItemAtPosition(p)).getString(1))) {
				return p;
			}
		}
		return -1;
	}

	private static List<String> row(UserMeasurementsListFragment list, String name) {
		ListView view = list.getListView();
		// Expects the name to be present, since a position of -1 would be passed straight to
		// getView.
		return texts(view.getAdapter().getView(position(view, name), null, view));
	}

	private static View header(UserMeasurementsListFragment list) {
		// Position 0 is the header row that holds the photo strip and its add button.
		return list.getListView().getAdapter().getView(0, null, list.getListView());
	}

	/** Add a photo through the images strip: 0 the gallery, 1 the camera. */
	private static ShadowActivity.IntentForResult addPhoto(UserMeasurementsListFragment list, Activity host, int source) {
		header(list).findViewById(R.id.btnAdd).performClick();
		// The source index picks an item in the dialog list that the add button opened.
		shadowOf(latest()).clickOnItem(source);
		idle();
		return shadowOf(host).getNextStartedActivityForResult();
	}

	private static void camera(ShadowActivity.IntentForResult capture, Activity host) throws Exception {
		// Writes a PNG at the output Uri that the app put in the capture intent, as a camera
		// would. It then returns RESULT_OK with no data, so the app has to read the file it named.
		Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		png(new File(output.getPath()));
		shadowOf(host).receiveResult(capture.intent, Activity.RESULT_OK, null);
		idle();
	}

	private static File png(File file) throws Exception {
		// A 40x30 black RGB image is enough for a file that decodes as a real picture.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	private static long shownDate(Intent intent) {
		// Checks that the intent opens the day list fragment, then returns the ARG_DATE from its
		// arguments.
		assertEquals(UserMeasurementsListFragment.class, intent.getSerializableExtra(SimpleFragmentActivity.EXTRA_FRAGMENT));
		return intent.getBundleExtra(SimpleFragmentActivity.EXTRA_ARGUMENTS).getLong(UserMeasurementsListFragment.ARG_DATE);
	}

	/** Builds the activity's options menu as the action bar does and selects an item of it. */
	private static void menuAction(FragmentActivity activity, int id) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// Fails clearly when the activity's menu lacks the item, instead of passing null to the
		// selection.
		assertNotNull(menu.findItem(id));
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		idle();
	}

	private static AlertDialog latest() {
		// Idling first lets a dialog shown by the last click be created before it is fetched; the
		// cast assumes it is an AlertDialog.
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private Cursor query(Uri uri, String where) {
		// Queries all columns, with no selection arguments and no sort order.
		return app.getContentResolver().query(uri, null, where, null, null);
	}

	/** Loaders load on their own threads: wait for their results to reach the views. */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		// Allows up to 300 checks, 10 ms apart (about 3 s plus idle time). The condition is
		// checked before each sleep, so a true result ends the loop at once; the final assertTrue
		// fails the test when time runs out.
		for (int i = 0; i < 300 && !done.call(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.call());
	}
}
