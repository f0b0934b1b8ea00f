/*
 * Exercises the upgrade paths for data left by older app versions: start-up migration of stored
 * versions and old folders, import of v1 and v92 backups through the Backups screen, and the two
 * conversion screens. Each test builds old-format files and SQLite bases by hand with the static
 * helpers at the bottom. It then drives the real activities and BackupService under Robolectric
 * and checks files, preferences and what the Programs, Measurements and History sections display.
 * restore() and convert() must run in that order: restore leaves the conversion screen as the next
 * started activity with WAITING_FOR_UPDATE_92 set, and convert consumes that intent and checks the
 * flag is gone. The field main is shared by restore, assertOldDataShown and opened, so it always
 * refers to the MainActivity built last.
 */
package ru.pelrotix.TrainingNote;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.Preference;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.pelrotix.TrainingNote.database.Backups;
import ru.pelrotix.TrainingNote.database.DB_UserHelper;
import ru.pelrotix.TrainingNote.database.DB_UserTables;
import ru.pelrotix.TrainingNote.database.old.OldDBCommonHelper_v92;
import ru.pelrotix.TrainingNote.database.old.OldDBHelper_v1;
import ru.pelrotix.TrainingNote.services.BackupService;
import ru.pelrotix.TrainingNote.tasks.BackupMakingTask;
import ru.pelrotix.TrainingNote.ui.activities.MainActivity;
import ru.pelrotix.TrainingNote.ui.activities.NewVersion92Activity;
import ru.pelrotix.TrainingNote.ui.activities.NewVersion98Activity;
import ru.pelrotix.TrainingNote.ui.activities.SimpleFragmentActivity;
import ru.pelrotix.TrainingNote.ui.fragments.BackupsFragment;
import ru.pelrotix.TrainingNote.ui.fragments.SlidingMenuFragment.MenuItemId;
import ru.pelrotix.TrainingNote.ui.fragments.UserProgramsFragment;
import ru.pelrotix.TrainingNote.utils.AppFileUtils;
import ru.pelrotix.TrainingNote.utils.StoragePaths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OldDataTest extends AppTest {

	/**
	 * Used as the user part of the per-user folder paths, in the backup file names and as
	 * user_name in the v92 backup info.
	 */
	private static final String USER = "def_user";

	/**
	 * Tests write stored versions and the WAITING_FOR_UPDATE flags here before starting screens,
	 * and read them back afterwards to see what the app changed.
	 */
	private SharedPreferences prefs;
	/**
	 * Set by a test or by restore(); assertOldDataShown and opened navigate through whichever
	 * MainActivity was built last.
	 */
	private MainActivity main;

	@Before
	public void setUp() {
		holdTasks();
		// The screen's helper stays from the previous test's application
		OldDBCommonHelper_v92.closeInstance();
		// Every test reads and writes its version markers through this one preferences object, the
		// one AppModel hands the app.
		prefs = AppModel.getInstance(app).getPrefs();
	}

	@Test
	public void aStoredOldVersionIsUpgradedAtStartAndTheConversionScreenOpensFirst() throws Exception {
		// The old images folder sits directly in the storage directory; the upgrade must move its
		// contents into the user's Measurements folder and remove it.
		File oldImages = new File(AppFileUtils.getStorageDirectory(), "Measurements");
		file(new File(oldImages, "photo.jpg"));
		// The user's folder is created beforehand, so the move goes into a folder that already
		// exists.
		new File(AppFileUtils.getMeasurementsFolder(USER)).mkdirs();
		// A stored last version of 50 marks the install as old; calling onCreate again replays
		// start-up with that value.
		prefs.edit().putInt("TNote_lastAppVersion", 50).commit();
		app.onCreate();
		assertTrue(new File(AppFileUtils.getMeasurementsFolder(USER), "photo.jpg").isFile());
		assertFalse(oldImages.exists());
		// After the upgrade the v92 conversion is pending and the stored version has moved from 50
		// to 96.
		assertTrue(prefs.getBoolean(TNoteApplication.WAITING_FOR_UPDATE_92, false));
		assertEquals(96, prefs.getInt("TNote_lastAppVersion", 0));

		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// MainActivity opens the conversion screen for a result instead of showing a section,
		// which is why the content frame is still empty.
		Intent screen = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(NewVersion92Activity.class.getName(), screen.getComponent().getClassName());
		assertNull(main.getSupportFragmentManager().findFragmentById(R.id.content_frame));
		// The flag is removed before the result is delivered, as the conversion screen does when
		// it succeeds, so MainActivity treats the conversion as done and shows
		// UserProgramsFragment.
		prefs.edit().remove(TNoteApplication.WAITING_FOR_UPDATE_92).commit();
		shadowOf(main).receiveResult(screen, Activity.RESULT_CANCELED, null);
		idle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof UserProgramsFragment);
	}

	@Test
	public void anOldInstallIsMigratedAtStartBeforeASectionOpens() throws Exception {
		// Creates the bases folder so that the v1 file can be written where an old install kept
		// it.
		new File(Backups.getBaseFolder(app).toString()).mkdirs();
		// An old install: a v1 base, a photo in the old Measurements folder and a backup lying
		// loose in the storage directory.
		v1Base(new File(Backups.getOldBaseFilePath(app)));
		file(new File(AppFileUtils.getStorageDirectory(), "Measurements/photo.jpg"));
		file(new File(AppFileUtils.getStorageDirectory(), "TNote_def_user_2015-01-01.tnbc"));
		// The user's folder holds no photo, only miniatures: it is deleted and the old one takes its
		// name (so many that rm -r is still busy if the rename does not wait for it)
		for (int i = 0; i < 2000; i++) {
			file(new File(AppFileUtils.getMeasurementsMiniaturesFolder(USER), i + ".jpg"));
		}
		// The service is created and bound before MainActivity, so any bind made during start-up
		// reaches this instance.
		BackupService service = service();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		// Start-up only asks BackupService to migrate; until the test runs that command, no
		// section is shown.
		Intent migrate = shadowOf(app).getNextStartedService();
		assertEquals(BackupService.COMMAND_MIGRATE, migrate.getIntExtra(BackupService.EXTRA_COMMAND, 0));
		assertNull(main.getSupportFragmentManager().findFragmentById(R.id.content_frame));
		// Robolectric only records started services, so the migrate command is run by hand on the
		// test's own service instance.
		service.onStartCommand(migrate, 0, 1);
		drain();
		// After the migration the loose backup is in the backups folder, the photo is in the
		// user's folder and the last setup version is 1.
		assertTrue(new File(AppFileUtils.getBackupsFolder(), "TNote_def_user_2015-01-01.tnbc").isFile());
		assertTrue(new File(AppFileUtils.getMeasurementsFolder(USER), "photo.jpg").isFile());
		assertEquals(1, AppModel.getInstance(app).getLastAppSetupVersion());
		// The v1 training logged sets of 40 by 10 and 45 by 8; the History check looks for 40 and
		// 10.
		assertOldDataShown("40");
	}

	@Test
	public void aVersion1BaseGetsItsMeasurementTablesAndProgramsWithRowIds() {
		new File(Backups.getBaseFolder(app).toString()).mkdirs();
		// A minimal version 1 base: only the Programms table with one row, marked as user_version
		// 1.
		exec(SQLiteDatabase.openOrCreateDatabase(new File(Backups.getOldBaseFilePath(app)), null),
				"CREATE TABLE Programms (_id INTEGER PRIMARY KEY, PROGRAMM_NAME TEXT, IN_ARCHIVE INTEGER, TRAINING_DATA TEXT)",
				"INSERT INTO Programms VALUES (1, 'Old program', 0, '')",
				"PRAGMA user_version = 1");
		// Opening it through OldDBHelper_v1 upgrades it: a new insert gets _id 2 after the
		// existing 1, and a Measurements table exists whose first three rows are numbered 1 to 3.
		SQLiteDatabase db = new OldDBHelper_v1(app).getWritableDatabase();
		db.execSQL("INSERT INTO Programms (PROGRAMM_NAME) VALUES ('New program')");
		assertEquals(2, DatabaseUtils.longForQuery(db, "SELECT _ID FROM Programms WHERE PROGRAMM_NAME = 'New program'", null));
		assertEquals("[1, 2, 3]", column(db.rawQuery("SELECT _ID FROM Measurements LIMIT 3", null), "_ID").toString());
		db.close();
	}

	@Test
	public void aV1BackupIsRestoredThroughTheConversionScreen() throws Exception {
		// Builds the v1 base in the cache and packs it as the single TrainingProg entry of a
		// backup file.
		File base = v1Base(new File(app.getCacheDir(), "TrainingProg"));
		zip(new File(AppFileUtils.getBackupsFolder(), "TNote_def_user_2014-01-01.tnbc"), "TrainingProg", base);
		assertEquals("The backup is restored.", restore());
		// The v1 restore ends on the conversion screen; with a factor of 2 the History value
		// checked afterwards is still 40.
		convert("2");
		assertOldDataShown("40");
	}

	@Test
	public void aV92BackupIsRestoredAndTheScreenConvertsItsOldUnitByTheFactor() throws Exception {
		// A backup made earlier in the same run
		new BackupMakingTask(app, new File(app.getCacheDir(), "made.tnbc").getPath(), USER).execute();
		drain();
		// Starts from the app's bundled old common base, copied into the cache so the asset itself
		// is left unchanged.
		File common = new File(app.getCacheDir(), "common.db");
		Files.copy(app.getAssets().open("old/common.db"), common.toPath());
		// At version 5, with the user's own exercise after the 70 built-in ids and a superset of it
		exec(SQLiteDatabase.openDatabase(common.getPath(), null, 0),
				"ALTER TABLE exercises_base ADD COLUMN exercise_base_super_1 INTEGER",
				"ALTER TABLE exercises_base ADD COLUMN exercise_base_super_2 INTEGER",
				"ALTER TABLE exercises_base ADD COLUMN exercise_base_super_3 INTEGER",
				"INSERT INTO exercises_base (_id, exercise_name, desc, dim_1_id, dim_2_id, stared, group_id)"
						+ " VALUES (71, 'Hammer curl', '', 4, 3, 0, 5)",
				"INSERT INTO exercises_base (_id, exercise_base_super_1, exercise_base_super_2, exercise_base_super_3) VALUES (72, 71, 1, 0)",
				"PRAGMA user_version = 5");
		// A user base named v92 at schema version 12; its file is later packed from user_v92.db as
		// user_def_user.db.
		SQLiteDatabase user = new DB_UserHelper(app, null, "v92", 12).getWritableDatabase();
		// One program holding exercises 71 and 72, one finished training with a set of 40 by 10,
		// and a measurement of 80.5 on 20170614.
		exec(user, "INSERT INTO programs (_id, program_name, program_archive_date, program_sort) VALUES (1, 'Old program', 0, 0)",
				"INSERT INTO program_exercises (_id, program_id, program_exercise_id, program_exercise_sort) VALUES (1, 1, 71, 0), (2, 1, 72, 1)",
				"INSERT INTO trainings (_id, training_program_id, training_date, training_time) VALUES (1, 1, 1500000000000, 3600000)",
				"INSERT INTO training_exercises (training_exercise_training_id, training_exercise_program_id, training_exercise_id,"
						+ " base_exercise_id, training_exercise_sort) VALUES (1, 1, 1, 71, 0)",
				"INSERT INTO training_executions (training_id, training_program_id, training_exercise_id, base_exercise_id,"
						+ " training_real_base_exercise_id, value_1, value_2) VALUES (1, 1, 1, 71, 71, 40, 10)",
				"INSERT INTO measure_history (measure_date, measure_note) VALUES (20170614, '')",
				"INSERT INTO measure_log (measure_history_date, measure_id, measure_value) VALUES (20170614, 2, 80.5)");
		// The backup info declares app_version 91 for def_user; each entry pairs a name with
		// either a File or literal text.
		zip(new File(AppFileUtils.getBackupsFolder(), "TNote_def_user_2016-01-01.tnbc"),
				"backup_info.xml", "<map><string name=\"user_name\">def_user</string><int name=\"app_version\" value=\"91\" /></map>",
				"common.db", common, "user_def_user.db", app.getDatabasePath("user_v92.db"));
		assertEquals("The backup is restored.", restore());
		// The set's value_1 of 40 times the factor 2.5 gives the 100 that History must show.
		convert("2.5");
		assertOldDataShown("100");
		// The program keeps the exercise and the superset of it with Жим лежа
		main.onMenuSelected(MenuItemId.PROGRAMS);
		// The first program row opens its exercise list, where both the user's exercise and the
		// built-in one must appear.
		Activity program = opened();
		assertTrue(until(() -> texts(program.findViewById(android.R.id.list)).containsAll(Arrays.asList("Hammer curl", "Жим лежа"))));
	}

	@Test
	public void aV92BackupWithADamagedCommonBaseIsRefused() throws Exception {
		// common.db holds plain text instead of an SQLite base, and no user base is packed at all.
		zip(new File(AppFileUtils.getBackupsFolder(), "TNote_def_user_2016-01-01.tnbc"),
				"backup_info.xml", "<map><string name=\"user_name\">def_user</string><int name=\"app_version\" value=\"91\" /></map>",
				"common.db", "not a base");
		assertEquals("Err:1. The file is not a readable backup.", restore());
	}

	@Test
	public void theConversionScreenRefusesABlankOrZeroFactor() {
		// Sets the pending flag by hand so that the screen can open without a restore.
		prefs.edit().putBoolean(TNoteApplication.WAITING_FOR_UPDATE_92, true).commit();
		NewVersion92Activity screen = Robolectric.buildActivity(NewVersion92Activity.class).setup().get();
		// An empty field and zero must both get the same refusal dialog.
		for (String factor : new String[]{"", "0"}) {
			next(screen, factor);
			assertEquals("Enter a number above 0.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		}
		// After both refusals the screen stays open and the conversion stays pending.
		assertFalse(screen.isFinishing());
		assertTrue(prefs.getBoolean(TNoteApplication.WAITING_FOR_UPDATE_92, false));
	}

	@Test
	public void theV98ScreenAsksForAccessThenMovesTheOldFolders() throws Exception {
		// The old storage directory, filled with each kind of folder the move must handle.
		File old = new File(AppFileUtils.getStorageDirectory());
		file(new File(old, "Common/ExerciseImages/a.png"));
		file(new File(old, "Users/def_user/Measurements/b.jpg"));
		file(new File(old, "Backups/c.tnbc"));
		file(new File(old, "temp/t.jpg"));
		// The v98 flag is kept under a literal key; the last assertion checks it is removed.
		prefs.edit().putBoolean("WAITING_FOR_UPDATE_98", true).commit();
		ActivityController<NewVersion98Activity> controller = Robolectric.buildActivity(NewVersion98Activity.class).setup();
		NewVersion98Activity screen = controller.get();
		String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		// setup() alone is enough to trigger the storage permission request.
		assertEquals(Arrays.asList(storage), Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
		// A denial shows the no-access error text in the screen's content.
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, storage, new int[]{PackageManager.PERMISSION_DENIED});
		assertTrue(texts(screen.findViewById(R.id.content)).contains(app.getString(R.string.new_version_error_no_access)));
		// Refused for good: the button leads to the app's settings
		screen.findViewById(R.id.btnStart).performClick();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());

		// Once the permission is granted, pausing and resuming makes the screen run the move,
		// after which it finishes.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		controller.pause().resume();
		assertTrue(screen.isFinishing());
		// Common images go to the common directory, user folders to the root, backups to the
		// old-version directory; temp is dropped and the old directory is removed.
		assertTrue(new File(StoragePaths.getCommonDirectory(), "ExerciseImages/a.png").isFile());
		assertTrue(new File(StoragePaths.getRootDirectory(), "Users/def_user/Measurements/b.jpg").isFile());
		assertTrue(new File(StoragePaths.getOldVersionDirectory(), "Backups/c.tnbc").isFile());
		assertFalse(new File(StoragePaths.getOldVersionDirectory(), "temp").exists());
		assertFalse(old.exists());
		assertFalse(prefs.contains("WAITING_FOR_UPDATE_98"));
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * A v1 TrainingProg (its last version, 17, with the columns the import reads): a program with an
	 * own exercise, a training with two sets of it and a weight measurement.
	 */
	private static File v1Base(File file) {
		// The ids are linked: exercise 100 in category 5 is used by program exercise 1 and by both
		// log rows, and measurement row 1 points at note 1 with a value of 80.5.
		exec(SQLiteDatabase.openOrCreateDatabase(file, null),
				"CREATE TABLE ExerciseCategorysBase (_id INTEGER PRIMARY KEY, CATEGORY_NAME TEXT)",
				"CREATE TABLE ExercisesBase (_id INTEGER PRIMARY KEY, EXERCISE_NAME TEXT, DESCRIPTION TEXT, CATEGORY_ID INTEGER,"
						+ " DIM_1_ID INTEGER, DIM_2_ID INTEGER, ALERT INTEGER)",
				"CREATE TABLE Programms (_id INTEGER PRIMARY KEY, SORT_INDEX INTEGER, ARCHIVE_DATA TEXT, IN_ARCHIVE INTEGER,"
						+ " PROGRAMM_NAME TEXT, DESCRIPTION TEXT)",
				"CREATE TABLE Exercises (_id INTEGER PRIMARY KEY, PROGRAMM_ID INTEGER, EXERCISE_ID INTEGER, SORT_INDEX INTEGER)",
				"CREATE TABLE Trainings (_id INTEGER PRIMARY KEY, PROGRAMM_ID INTEGER, TIME INTEGER, DATE INTEGER)",
				"CREATE TABLE Exercises_log (_id INTEGER PRIMARY KEY, EXERCISE_ID INTEGER, EXERCISE_BASE_ID INTEGER,"
						+ " PROGRAMM_ID INTEGER, TRAINIG_ID INTEGER, OLD_EXECUTION_ID INTEGER, COUNT_1 REAL, COUNT_2 REAL)",
				"CREATE TABLE LabelsBase (_id INTEGER PRIMARY KEY, LABEL TEXT, COUNT INTEGER)",
				"CREATE TABLE Labels (EXERCISE_ID INTEGER, LABEL_ID INTEGER)",
				"CREATE TABLE Measurements_notes (_id INTEGER PRIMARY KEY, NOTE TEXT, DATE_TIME INTEGER)",
				"CREATE TABLE Measurements_log (_id INTEGER PRIMARY KEY, MEASURE_ID INTEGER, MEASURE_NOTE_ID INTEGER, COUNT REAL)",
				"CREATE TABLE Measurements_images (_id INTEGER PRIMARY KEY, MEASURE_NOTE_ID INTEGER, IMAGE TEXT)",
				"INSERT INTO ExerciseCategorysBase VALUES (5, 'Руки')",
				"INSERT INTO ExercisesBase VALUES (100, 'Hammer curl', '', 5, 2, 3, 60)",
				"INSERT INTO Programms VALUES (1, 0, '', 0, 'Old program', '')",
				"INSERT INTO Exercises VALUES (1, 1, 100, 0)",
				"INSERT INTO Trainings VALUES (1, 1, 3600000, 1500000000000)",
				"INSERT INTO Exercises_log VALUES (1, 1, 100, 1, 1, 0, 40, 10), (2, 1, 100, 1, 1, 1, 45, 8)",
				"INSERT INTO Measurements_notes VALUES (1, '', 1500000000000)",
				"INSERT INTO Measurements_log VALUES (1, 2, 1, 80.5)",
				"PRAGMA user_version = 17");
		return file;
	}

	/**
	 * Runs the statements in order and then closes the base, so the caller's handle ends here; a
	 * failing statement throws before the close.
	 */
	private static void exec(SQLiteDatabase db, String... statements) {
		for (String sql : statements) {
			db.execSQL(sql);
		}
		db.close();
	}

	/**
	 * Creates an empty file along with its parent folders; a file that already exists is left as
	 * it is.
	 */
	private static void file(File file) throws IOException {
		file.getParentFile().mkdirs();
		file.createNewFile();
	}

	/** A zip of these entries: name, then a File or the text. */
	private static void zip(File out, Object... entries) throws IOException {
		// Creates the target folder if it is missing.
		out.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
			// Walks the arguments two at a time, the name at i and its content at i + 1, so the
			// count must be even.
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry((String) entries[i]));
				if (entries[i + 1] instanceof File) {
					// A File is copied byte for byte; any other content is cast to String and
					// written as UTF-8.
					Files.copy(((File) entries[i + 1]).toPath(), zip);
				} else {
					zip.write(((String) entries[i + 1]).getBytes("UTF-8"));
				}
				zip.closeEntry();
			}
		}
	}

	/** BackupService as the system runs it, bound to whoever binds. */
	private BackupService service() {
		// create() runs onCreate; registering the binder from onBind makes a bindService for
		// BackupService reach this same instance.
		BackupService service = Robolectric.buildService(BackupService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackupService.class), service.onBind(null));
		return service;
	}

	/**
	 * Restores the only backup through the Backups screen, running BackupService before the progress
	 * dialog's bind connects (see BackupsTest); returns the result message.
	 */
	private String restore() {
		app.getContentResolver().query(DB_UserTables.ProgramsTable.getUri(USER, 0), null, null, null, null).close();
		BackupService service = service();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onMenuSelected(MenuItemId.BACKUPS);
		idle();
		BackupsFragment fragment = (BackupsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// The restore preference is found by identity in the root adapter and clicked at its
		// position, the way a tap on that row would be.
		Preference restore = fragment.findPreference(app.getString(R.string.opt_key_backup_restore));
		for (int i = 0; i < fragment.getPreferenceScreen().getRootAdapter().getCount(); i++) {
			if (fragment.getPreferenceScreen().getRootAdapter().getItem(i) == restore) {
				fragment.getListView().performItemClick(null, i, i);
			}
		}
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // 0 is Google Drive
		idle();
		// Cleared so that the next started service can only be the one the confirmation starts.
		shadowOf(app).clearStartedServices();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs main-looper tasks one at a time, at most 100, and stops as soon as a service start
		// is recorded, so the remaining queued work waits until after the command runs.
		for (int i = 0; i < 100 && shadowOf(app).peekNextStartedService() == null; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// Runs the recorded restore command on the test's service; if nothing was started, null is
		// passed.
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		idle();
		drain();
		// The result message is read from the newest dialog.
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	/** The conversion screen the restore started: the factor, then Next. */
	private void convert(String factor) {
		// The restore left the conversion screen as the next started activity, and the screen is
		// built from that same intent.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(NewVersion92Activity.class.getName(), intent.getComponent().getClassName());
		assertTrue(prefs.getBoolean(TNoteApplication.WAITING_FOR_UPDATE_92, false));
		NewVersion92Activity screen = Robolectric.buildActivity(NewVersion92Activity.class, intent).setup().get();
		next(screen, factor);
		assertTrue(screen.isFinishing());
		assertFalse(prefs.contains(TNoteApplication.WAITING_FOR_UPDATE_92));
	}

	private static void next(NewVersion92Activity screen, String factor) {
		EditText koef = (EditText) screen.findViewById(R.id.edKoef);
		koef.setText(factor);
		ViewGroup form = (ViewGroup) koef.getParent();
		// Next is the last child of the layout that holds the factor field.
		form.getChildAt(form.getChildCount() - 1).performClick();
		idle();
	}

	/** The old data in the app's screens: its program, weight and training with the sets. */
	private void assertOldDataShown(String value) throws Exception {
		// Each section is checked in turn: the program name, the 80.5 measurement, then the
		// details of the first history row.
		main.onMenuSelected(MenuItemId.PROGRAMS);
		assertTrue(until(() -> shown(main).contains("Old program")));
		main.onMenuSelected(MenuItemId.MEASUREMENTS);
		assertTrue(until(() -> shown(main).contains("80.5")));
		main.onMenuSelected(MenuItemId.HISTORY);
		Activity details = opened();
		assertTrue(until(() -> texts(details.findViewById(android.R.id.list)).containsAll(Arrays.asList("Hammer curl", value, "10"))));
	}

	/** The screen that the first row of the section's list opens. */
	private Activity opened() throws Exception {
		idle();
		// The list is looked up inside the current section's content frame, not in the whole
		// activity.
		ListView list = (ListView) main.findViewById(R.id.content_frame).findViewById(android.R.id.list);
		assertTrue(until(() -> list.getChildCount() > 0));
		// Clicks the first row with its adapter id, as a real tap would report it.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		idle();
		// The intent that the click started is built into a SimpleFragmentActivity and set up.
		return Robolectric.buildActivity(SimpleFragmentActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private static String shown(Activity activity) {
		return texts(activity.findViewById(R.id.content_frame)).toString();
	}
}
