/*
 * Robolectric tests that drive the exercise base: browsing and filtering it, starring, creating,
 * copying, editing and deleting exercises with pictures, the select and program modes, and the
 * service that loads pictures. Every screen is made through build, which keeps its
 * ActivityController in controllers so that resume and recreate can later drive its lifecycle.
 * started turns the intent the last screen started into a SimpleFragmentActivity. child expands a
 * group and scrolls to a row so the row exists as a view. Loaders and picture threads run in the
 * background, so waitFor polls while the looper idles; Gallery serves the pictures that pick
 * writes into the cache.
 */
package ru.pelrotix.TrainingNote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.pelrotix.TrainingNote.database.DB_UserTables;
import ru.pelrotix.TrainingNote.database.DbExTables;
import ru.pelrotix.TrainingNote.services.LoadImageService;
import ru.pelrotix.TrainingNote.themes.button.ButtonCircle;
import ru.pelrotix.TrainingNote.ui.activities.MainActivity;
import ru.pelrotix.TrainingNote.ui.activities.PhotoViewActivity;
import ru.pelrotix.TrainingNote.ui.activities.SimpleFragmentActivity;
import ru.pelrotix.TrainingNote.ui.fragments.ExercisesBaseFilterFragment;
import ru.pelrotix.TrainingNote.ui.fragments.ExercisesBaseFragment;
import ru.pelrotix.TrainingNote.ui.fragments.SlidingMenuFragment.MenuItemId;
import ru.pelrotix.TrainingNote.ui.fragments.UserExercisesFragment;
import ru.pelrotix.TrainingNote.utils.AppFileUtils;
import ru.pelrotix.TrainingNote.utils.FileUtils;
import uk.co.senab.photoview.PhotoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The exercises base, from the drawer's BASE item.
 */
public class BaseTest extends AppTest {

	/**
	 * Group positions in the base's list. The tests depend on the bundled data: child 1 of CHEST
	 * is the exercise with _id 1, and child 0 of BACK has id 21.
	 */
	private static final int CHEST = 0, BACK = 1;

	// ---- jobs

	@Test
	public void browseFilterToStarredStarOneAndReset() {
		Activity main = base();
		ExpandableListView list = list(main);
		assertEquals("No filter (tap to set)", text(main, R.id.txtFilterStatus));
		// Six groups: the last collects the exercises that have no muscle group.
		assertEquals(6, list.getExpandableListAdapter().getGroupCount());
		assertEquals("No muscle group", group(list, 5));
		assertEquals("[Бег, Ходьба]", children(list, 5).toString());
		// Row 0 of the chest group has no image2 shown, while row 1's picture only arrives from a
		// background load, so the test polls for its drawable.
		assertEquals(View.GONE, child(list, CHEST, 0).findViewById(R.id.image2).getVisibility());
		waitFor(() -> ((ImageView) child(list, CHEST, 1).findViewById(R.id.image2)).getDrawable() != null);

		// The star tap writes stared=1 to the bundled row, and the test checks that row through
		// the provider.
		click(child(list, CHEST, 1), R.id.btnStar);
		assertEquals(1, count(DbExTables.ExercisesBaseTable.CONTENT_URI, "stared=1 AND exercises_base._id=1"));

		// The filter opens as its own activity; saving finishes it, and main is paused and resumed
		// so its list reloads under the new filter.
		Activity filter = follow(main, R.id.layout_filter);
		((CheckBox) filter.findViewById(R.id.cbOnlyStarts)).setChecked(true);
		filter.findViewById(R.id.btnSave).performClick();
		assertTrue(filter.isFinishing());
		resume(main);
		assertEquals("Filter is on (tap to change)", text(main, R.id.txtFilterStatus));
		// With only starred exercises shown, chest keeps the single starred row and back is empty.
		assertEquals(1, children(list, CHEST).size());
		assertEquals("Жим лежа", children(list, CHEST).get(0));
		assertTrue(children(list, BACK).isEmpty());

		// The reopened filter shows the saved state. Reset clears the box, and saving then removes
		// the FILTER preference rather than storing an empty filter.
		filter = follow(main, R.id.layout_filter);
		assertTrue(((CheckBox) filter.findViewById(R.id.cbOnlyStarts)).isChecked());
		filter.findViewById(R.id.btnReset).performClick();
		assertFalse(((CheckBox) filter.findViewById(R.id.cbOnlyStarts)).isChecked());
		filter.findViewById(R.id.btnSave).performClick();
		resume(main);
		assertFalse(AppModel.getInstance(app).getPrefs().contains(ExercisesBaseFilterFragment.FILTER));
		assertEquals(2, children(list, BACK).size());
		// A second tap on the star of the same row unstars it, so no starred rows are left.
		click(child(list, CHEST, 1), R.id.btnStar);
		assertEquals(0, count(DbExTables.ExercisesBaseTable.CONTENT_URI, "stared=1"));
	}

	@Test
	public void createAnExerciseWithTwoPictures() throws Exception {
		Activity main = base();
		// Saving with an empty name sets an error on the field and keeps the editor open.
		shadowOf(main).clickMenuItem(R.id.act_add_item);
		Activity edit = started(main);
		shadowOf(edit).clickMenuItem(R.id.act_ok);
		assertEquals("Fill in the field", ((EditText) edit.findViewById(R.id.edName)).getError().toString());
		assertFalse(edit.isFinishing());

		((EditText) edit.findViewById(R.id.edName)).setText("Face pull");
		// Two picks make two pictures. pick advances the clock a second each time so their file
		// names differ.
		pick(edit, 1);
		pick(edit, 2);
		assertEquals(2, ((ViewGroup) edit.findViewById(R.id.content)).getChildCount());
		shadowOf(edit).clickMenuItem(R.id.act_ok);
		assertTrue(edit.isFinishing());

		// Each stored picture row names a file that must exist in the exercises images folder.
		long id = idOf("Face pull");
		List<String> files = column(app.getContentResolver().query(DbExTables.ExercisesImageBaseTable.CONTENT_URI,
				null, "exercise_id=" + id, null, null), "file_name");
		assertEquals(2, files.size());
		for (String f : files) {
			assertTrue(new File(AppFileUtils.getExercisesImagesFolder(), f).exists());
		}
		// Main only reloads on resume; the new exercise then shows in the chest group.
		resume(main);
		assertTrue(children(list(main), CHEST).contains("Face pull"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the real bitmaps and canvas
	public void openAnOwnAndABundledExerciseAndTheirPicturesFullScreen() throws Exception {
		// Own exercises sort before the Cyrillic names, so "Face pull" is child 0 and the bundled
		// one is child 2.
		ownExercise("Face pull");
		Activity main = base();
		Activity show = show(main, 0);
		assertEquals("Face pull", text(show, R.id.txtName));
		// An own exercise shows no txtBusinessCard, and both stored pictures show.
		assertEquals(View.GONE, show.findViewById(R.id.txtBusinessCard).getVisibility());
		assertEquals(2, ((ViewGroup) show.findViewById(R.id.content)).getChildCount());
		fullScreen(show);
		fullScreen(show(main, 2)); // Жим лежа, its pictures are assets
	}

	@Test
	public void copyEditAndDeleteAnOwnExercise() throws Exception {
		ownExercise("Face pull");
		Activity main = base();
		ExpandableListView list = list(main);

		// A copy opens the editor filled from the source. A save under a new name makes a new row,
		// and that row gets its own two picture rows.
		menu(child(list, CHEST, 0).findViewById(R.id.btnContextMenu), R.id.act_copy);
		Activity copy = started(main);
		assertEquals("Face pull", ((EditText) copy.findViewById(R.id.edName)).getText().toString());
		((EditText) copy.findViewById(R.id.edName)).setText("Face pull 2");
		shadowOf(copy).clickMenuItem(R.id.act_ok);
		assertTrue(idOf("Face pull") != idOf("Face pull 2"));
		assertEquals(2, count(DbExTables.ExercisesImageBaseTable.CONTENT_URI, "exercise_id=" + idOf("Face pull 2")));

		// A picture removed from the copy stays with the source
		resume(main);
		// "Face pull 2" now sorts after "Face pull", so the copy is child 1.
		menu(child(list, CHEST, 1).findViewById(R.id.btnContextMenu), R.id.act_edit);
		Activity edit = started(main);
		((EditText) edit.findViewById(R.id.edName)).setText("Band pull");
		ViewGroup pictures = (ViewGroup) edit.findViewById(R.id.content);
		// The picture's context menu asks for confirmation; yes() accepts it, and only then is the
		// view removed.
		menu(pictures.getChildAt(0).findViewById(R.id.btnContext), R.id.act_delete);
		yes();
		assertEquals(1, pictures.getChildCount());
		shadowOf(edit).clickMenuItem(R.id.act_ok);
		assertEquals(1, count(DbExTables.ExercisesImageBaseTable.CONTENT_URI, "exercise_id=" + idOf("Band pull")));
		assertEquals(2, count(DbExTables.ExercisesImageBaseTable.CONTENT_URI, "exercise_id=" + idOf("Face pull")));
		// The file stays because the source's rows still name it.
		assertTrue(new File(AppFileUtils.getExercisesImagesFolder(), "own.png").exists());

		resume(main);
		// After the rename "Band pull" sorts first; deleting it leaves the source and the bundled
		// chest exercises.
		assertEquals("Band pull", children(list, CHEST).get(0));
		menu(child(list, CHEST, 0).findViewById(R.id.btnContextMenu), R.id.act_delete);
		yes();
		assertEquals(0, count(DbExTables.ExercisesBaseTable.CONTENT_URI, "exercise_name='Band pull'"));
		assertEquals("[Face pull, Жим гантелей лежа, Жим лежа]", children(list, CHEST).toString());
	}

	@Test
	public void presetExercisesCannotBeEditedOrDeleted() {
		Activity main = base();
		// For a bundled exercise the popup disables only edit and delete; every other item stays
		// enabled.
		ListView popup = popup(child(list(main), CHEST, 1).findViewById(R.id.btnContextMenu));
		for (int i = 0; i < popup.getCount(); i++) {
			android.view.MenuItem item = (android.view.MenuItem) popup.getItemAtPosition(i);
			boolean own = item.getItemId() != R.id.act_edit && item.getItemId() != R.id.act_delete;
			assertEquals(item.getTitle().toString(), own, item.isEnabled());
		}
		// A click on position 3 of the popup must start no activity.
		popup.performItemClick(null, 3, 0);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void selectModeReturnsThePickedExercise() {
		Bundle args = new Bundle();
		args.putBoolean("isSelectMode", true);
		Activity select = sfa(args);
		ExpandableListView list = list(select);
		View row = child(list, BACK, 0);
		// The item id passed here, 21, is the value that must come back as exerciseId. The screen
		// finishes with RESULT_OK instead of opening the exercise.
		list.performItemClick(row, list.getPositionForView(row), 21);
		assertTrue(select.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		assertEquals(21, shadowOf(select).getResultIntent().getLongExtra("exerciseId", 0));
	}

	@Test
	public void programModeAddsExercisesAndCountsThem() {
		// The program stores a microperiod of 2 and a dynamic timeout of 1; the test checks that
		// each added exercise copies both.
		String user = AppModel.getInstance(app).getActiveUser();
		ContentValues program = new ContentValues();
		program.put(DB_UserTables.ProgramsTable.NAME, "Strength");
		program.put(DB_UserTables.ProgramsTable.MICROPERIOD, 2);
		program.put(DB_UserTables.ProgramsTable.EXEC_DYNAMIC_TIMEOUT, 1);
		long programId = Long.parseLong(app.getContentResolver()
				.insert(DB_UserTables.ProgramsTable.getUri(user, 0), program).getLastPathSegment());
		Bundle args = new Bundle();
		args.putLong("itemId", programId);
		Activity exercises = build(SimpleFragmentActivity.class, new Intent(app, SimpleFragmentActivity.class)
				.putExtra(SimpleFragmentActivity.EXTRA_FRAGMENT, UserExercisesFragment.class)
				.putExtra(SimpleFragmentActivity.EXTRA_ARGUMENTS, args));
		frame();
		// The add button opens the base in program mode as a new activity, whose list loads in the
		// background.
		Activity add = follow(exercises, R.id.act_add_exercises);
		waitFor(() -> list(add) != null && list(add).getExpandableListAdapter() != null);
		ExpandableListView list = list(add);

		// Chest row 1 is added once and back row 0 twice. A double add shows "x2", while a single
		// add only turns the button blue_active and keeps the count hidden.
		click(child(list, CHEST, 1), R.id.btnAdd);
		click(child(list, BACK, 0), R.id.btnAdd);
		click(child(list, BACK, 0), R.id.btnAdd);
		waitFor(() -> "x2".equals(((TextView) child(list, BACK, 0).findViewById(R.id.txtAddState)).getText().toString()));
		assertEquals(app.getResources().getColor(R.color.blue_active),
				((ButtonCircle) child(list, CHEST, 1).findViewById(R.id.imgAddState)).getColorNormal());
		assertEquals(View.GONE, child(list, CHEST, 1).findViewById(R.id.txtAddState).getVisibility());

		Cursor c = app.getContentResolver().query(DB_UserTables.ProgramExercisesTable.getUri(user, 0),
				null, "program_id=" + programId, null, "program_exercise_sort");
		// Sorted by program_exercise_sort, the rows follow the tap order: id 1, then 21 twice.
		assertEquals("[1, 21, 21]", column(c, "program_exercise_id").toString());
		assertEquals(3, count(DB_UserTables.ProgramExercisesTable.getUri(user, 0),
				"program_exercise_microperiod=2 AND program_execution_dynamic_timeout=1"));
		// Once resumed, the program's own list shows both exercise names.
		resume(exercises);
		waitFor(() -> texts(exercises.findViewById(android.R.id.list)).containsAll(Arrays.asList("Жим лежа", "Подтягивания")));
	}

	// ---- mends

	@Test
	public void copyingAPresetMakesItsAssetMiniatures() {
		Activity main = base();
		// Copying a bundled exercise brings its two asset pictures into the editor and makes a
		// miniature file for each one.
		menu(child(list(main), CHEST, 1).findViewById(R.id.btnContextMenu), R.id.act_copy);
		Activity copy = started(main);
		assertEquals(2, ((ViewGroup) copy.findViewById(R.id.content)).getChildCount());
		assertTrue(new File(AppFileUtils.getExerciseMiniFileName("bench_press_1.png")).exists());
		assertFalse(new File(AppFileUtils.getTempFolder() + "/Miniatures" + "bench_press_1.png").exists());
	}

	@Test
	public void anEditedExerciseKeepsItsPicturesWhenTheScreenIsRebuilt() throws Exception {
		ownExercise("Face pull");
		Activity main = base();
		menu(child(list(main), CHEST, 0).findViewById(R.id.btnContextMenu), R.id.act_edit);
		Activity edit = started(main);
		// One picture is deleted, then the editor is recreated as on a configuration change. The
		// rebuilt screen must keep the deletion and save only one picture row.
		menu(((ViewGroup) edit.findViewById(R.id.content)).getChildAt(0).findViewById(R.id.btnContext), R.id.act_delete);
		yes();
		// recreate works only for screens made through build, since their controllers are kept in
		// controllers.
		Activity rebuilt = (Activity) controllers.get(edit).recreate().get();
		assertEquals(1, ((ViewGroup) rebuilt.findViewById(R.id.content)).getChildCount());
		shadowOf(rebuilt).clickMenuItem(R.id.act_ok);
		assertEquals(1, count(DbExTables.ExercisesImageBaseTable.CONTENT_URI, "exercise_id=" + idOf("Face pull")));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // a file that is no picture decodes to nothing
	public void picksWithoutAFileOrAPictureLeaveTheEditorOpen() throws Exception {
		// Registering base.gallery as a documents provider makes the app treat its uris as
		// documents.
		ResolveInfo documents = new ResolveInfo();
		documents.providerInfo = new ProviderInfo();
		documents.providerInfo.authority = "base.gallery";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), documents);
		Activity main = base();
		shadowOf(main).clickMenuItem(R.id.act_add_item);
		Activity edit = started(main);
		ViewGroup pictures = (ViewGroup) edit.findViewById(R.id.content);
		pick(edit, "content://base.gallery/3"); // the gallery has no row for it
		pick(edit, "content://base.gallery/document/3"); // a document id without a type
		assertEquals(0, pictures.getChildCount());

		// A file that is not a picture still counts as picked: the editor adds a view for it and
		// stays open.
		FileUtils.copy(new java.io.ByteArrayInputStream("no picture".getBytes()), new File(app.getCacheDir(), "pic3.png"));
		pick(edit, "content://base.gallery/3");
		assertEquals(1, pictures.getChildCount());
		assertFalse(edit.isFinishing());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // a file that is no picture decodes to nothing
	public void loadingPicturesSkipsADownloadThatIsNoPicture() throws Exception {
		// The picture row's URL points to a local HTML file, so the download succeeds but the
		// result is no picture.
		File page = new File(app.getCacheDir(), "error.html");
		FileUtils.copy(new java.io.ByteArrayInputStream("<html>Not found</html>".getBytes()), page);
		ContentValues values = new ContentValues();
		values.put("file_name", "page.png");
		values.put("exercise_id", 1);
		values.put("exercise_image_url", Uri.fromFile(page).toString());
		app.getContentResolver().insert(DbExTables.ExercisesImageBaseTable.CONTENT_URI, values);
		holdTasks();
		// The service starts on one command and its work runs in the background; drain lets that
		// work finish before the checks.
		LoadImageService service = Robolectric.buildService(LoadImageService.class).create().startCommand(0, 1).get();
		drain();
		// The original is saved but no miniature is made from it, and the service still stops
		// itself.
		assertTrue(new File(AppFileUtils.getStorageDirectory() + "img_original", "page.png").exists());
		assertFalse(new File(AppFileUtils.getStorageDirectory() + "img_mini", "page.png").exists());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	// ---- helpers

	/** The gallery: content://base.gallery/N gives the file picN.png, if there is one. */
	public static class Gallery extends ContentProvider {
		/**
		 * Always reports a successful start; the provider keeps no state of its own.
		 */
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The single _data column holds the path of picN.png, where N is the uri's last
			// segment. When the file is missing the cursor is empty, which the editor must
			// tolerate.
			MatrixCursor c = new MatrixCursor(new String[]{"_data"});
			File file = new File(getContext().getCacheDir(), "pic" + uri.getLastPathSegment() + ".png");
			if (file.exists()) {
				c.addRow(new Object[]{file.getPath()});
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			// Always null, so the provider never gives a type for a uri.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Picks picture n in the gallery from the editor's add button. */
	private void pick(Activity edit, int n) throws Exception {
		// Writes the squat.png asset as picN.png in the cache, so the Gallery finds it under that
		// number.
		FileUtils.copy(app.getAssets().open("img/squat.png"), new File(app.getCacheDir(), "pic" + n + ".png"));
		pick(edit, "content://base.gallery/" + n);
	}

	/** Picks the content from the editor's add button. */
	private void pick(Activity edit, String uri) throws Exception {
		// Sets up the provider again on every pick, so each test can use the gallery without extra
		// set-up.
		Robolectric.setupContentProvider(Gallery.class, "base.gallery");
		edit.findViewById(R.id.btnAdd).performClick();
		// The add button starts a chooser; its intent is the one the result must answer.
		Intent chooser = shadowOf(edit).getNextStartedActivity();
		// picture names are made of the time to the second
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The picked uri comes back as the chooser's RESULT_OK data, then idle() runs the editor's
		// handling of it.
		shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
		idle();
	}

	/** An exercise as the editor writes it, with one stored picture. */
	private long ownExercise(String name) throws Exception {
		// The text fields are set to empty strings, with muscle 1 and dimensions 2 and 3.
		ContentValues values = new ContentValues();
		values.put("exercise_name", name);
		for (String column : new String[]{"desc", "instruction", "advice"}) {
			values.put(column, "");
		}
		values.put("exercise_muscle_id", 1);
		values.put("dim_1_id", 2);
		values.put("dim_2_id", 3);
		long id = Long.parseLong(app.getContentResolver()
				.insert(DbExTables.ExercisesBaseTable.CONTENT_URI, values).getLastPathSegment());
		// The folder is created first because the copy below writes into it.
		FileUtils.createDir(AppFileUtils.getExercisesImagesFolder());
		// Two files copied from run.png, each with an image row pointing at the new exercise id.
		for (String file : new String[]{"own.png", "own2.png"}) {
			FileUtils.copy(app.getAssets().open("img/run.png"), new File(AppFileUtils.getExercisesImagesFolder(), file));
			values = new ContentValues();
			values.put("file_name", file);
			values.put("exercise_id", id);
			app.getContentResolver().insert(DbExTables.ExercisesImageBaseTable.CONTENT_URI, values);
		}
		return id;
	}

	/** Opens the exercise from the base's list, once its pictures show. */
	private Activity show(Activity main, int c) {
		ExpandableListView list = list(main);
		View row = child(list, CHEST, c);
		// Passes the adapter's real child id, unlike the select-mode test, which passes a fixed
		// one.
		list.performItemClick(row, list.getPositionForView(row), list.getExpandableListAdapter().getChildId(CHEST, c));
		Activity show = started(main);
		// Waits until the name is shown and at least one picture view exists, since both arrive
		// from background loads.
		waitFor(() -> show.findViewById(R.id.txtName).isShown()
				&& ((ViewGroup) show.findViewById(R.id.content)).getChildCount() > 0);
		return show;
	}

	/** Opens the exercise's first picture full screen and draws it. */
	private void fullScreen(Activity show) {
		((ViewGroup) show.findViewById(R.id.content)).getChildAt(0).findViewById(R.id.image).performClick();
		Intent photo = shadowOf(show).getNextStartedActivity();
		assertEquals(PhotoViewActivity.class.getName(), photo.getComponent().getClassName());
		Activity full = Robolectric.buildActivity(PhotoViewActivity.class, photo).setup().get();
		View content = ((ViewGroup) full.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(content instanceof PhotoView);
		content.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
	}

	/**
	 * Controllers by the activity they made. Only screens built through build are in it, so resume
	 * and recreate need such a screen.
	 */
	private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

	private <T extends Activity> T build(Class<T> type, Intent intent) {
		// setup runs the activity through create, start and resume before the controller is kept.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	private MainActivity base() {
		// The MenuItem extra opens main on the BASE section; the list and its adapter appear only
		// once the loader has run.
		MainActivity main = build(MainActivity.class, new Intent(app, MainActivity.class).putExtra("MenuItem", MenuItemId.BASE));
		waitFor(() -> list(main) != null && list(main).getExpandableListAdapter() != null);
		return main;
	}

	/**
	 * Opens the base fragment alone in a SimpleFragmentActivity with the given arguments, and
	 * waits as base does.
	 */
	private Activity sfa(Bundle args) {
		Intent intent = new Intent(app, SimpleFragmentActivity.class)
				.putExtra(SimpleFragmentActivity.EXTRA_FRAGMENT, ExercisesBaseFragment.class)
				.putExtra(SimpleFragmentActivity.EXTRA_ARGUMENTS, args)
				.putExtra(SimpleFragmentActivity.EXTRA_TITLE, "Exercises base");
		Activity a = build(SimpleFragmentActivity.class, intent);
		waitFor(() -> list(a) != null && list(a).getExpandableListAdapter() != null);
		return a;
	}

	/** Clicks the view and builds the activity it starts. */
	private Activity follow(Activity from, int viewId) {
		from.findViewById(viewId).performClick();
		return started(from);
	}

	private Activity started(Activity from) {
		// Fails if nothing was started. The intent is always built as a SimpleFragmentActivity,
		// whatever component it names.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		return build(SimpleFragmentActivity.class, intent);
	}

	/** The base screen comes back to the front (its looper ran meanwhile). */
	private void resume(Activity a) {
		// Idles before pausing, so pending work is done, and after resuming, so the reload it
		// triggers can run.
		frame();
		controllers.get(a).pause().resume();
		frame();
	}

	private static ExpandableListView list(Activity a) {
		return (ExpandableListView) a.findViewById(android.R.id.list);
	}

	private static String group(ExpandableListView list, int g) {
		// The group is a cursor row, and its muscle name is read by column name.
		Cursor c = (Cursor) list.getExpandableListAdapter().getGroup(g);
		return c.getString(c.getColumnIndex("exercise_muscle_name"));
	}

	/** The exercise names the group shows (the "no exercises" row has id -1). */
	private static List<String> children(ExpandableListView list, int g) {
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		List<String> out = new ArrayList<>();
		for (int i = 0; i < adapter.getChildrenCount(g); i++) {
			// Rows with an id of 0 or less are placeholders and are left out.
			if (adapter.getChildId(g, i) > 0) {
				Cursor c = (Cursor) adapter.getChild(g, i);
				out.add(c.getString(c.getColumnIndex("exercise_name")));
			}
		}
		return out;
	}

	/** The shown row of a child, its group expanded. */
	private static View child(ExpandableListView list, int g, int c) {
		// Expanding and selecting the flat position scrolls the row into the laid-out window.
		// getChildAt needs its offset from the first visible row: at flat 7 with first visible 5
		// it returns child 2.
		list.expandGroup(g);
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
		list.setSelection(flat);
		frame();
		return list.getChildAt(flat - list.getFirstVisiblePosition());
	}

	private static void click(View row, int id) {
		row.findViewById(id).performClick();
		// The looper idles after the click so the click's posted work runs before the caller
		// checks results.
		frame();
	}

	/** Opens the button's menu. */
	private ListView popup(View button) {
		// The popup shows on the next layout, so frame runs before the latest popup window is
		// searched for its ListView.
		button.performClick();
		frame();
		return find(shadowOf(app).getLatestPopupWindow().getContentView(), ListView.class);
	}

	private void menu(View button, int itemId) {
		popup(button);
		popupItem(itemId);
	}

	private static void yes() {
		// Idles first so the confirmation dialog is shown, then again so the positive button's
		// work completes.
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private int count(Uri uri, String where) {
		// The cursor is closed after counting, so repeated counts leave no open cursors.
		Cursor c = app.getContentResolver().query(uri, null, where, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private long idOf(String name) {
		// The name is bound as an argument. The assert fails the test when no exercise has that
		// name.
		Cursor c = app.getContentResolver().query(DbExTables.ExercisesBaseTable.CONTENT_URI,
				new String[]{"exercises_base._id"}, "exercise_name=?", new String[]{name}, null);
		assertTrue(c.moveToFirst());
		long id = c.getLong(0);
		c.close();
		return id;
	}

	/** Lets posted work, layout and the loaders' and Picasso's threads run. */
	private static void frame() {
		// Advances the main looper by 20 ms of simulated time, which runs posted tasks that are
		// due.
		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
	}

	private static void waitFor(java.util.function.BooleanSupplier done) {
		// At most 200 rounds of a 20 ms frame and a 10 ms real sleep; the sleep gives background
		// threads time. The final assert fails if the condition never held.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			frame();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue(done.getAsBoolean());
	}
}
