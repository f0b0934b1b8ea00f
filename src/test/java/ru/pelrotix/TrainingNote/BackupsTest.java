/*
 * Opens MainActivity in each test, shows the Backups screen and drives its preferences, dialogs
 * and services as a user would. AsyncTasks are held from setUp on, so runBackup can start
 * BackupService by hand, let the held work run through drain and read the message that replaced
 * the progress dialog. Tests cover making and restoring a backup, a failing read, auto backups on
 * leaving the app, the PRO-only Drive folder and its sync, unzipping, and a screen turn during a
 * Drive listing. Each helper runs the main looper only where it says so.
 */
package ru.pelrotix.TrainingNote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.SeekBar;

import com.google.android.gms.drive.DriveId;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.pelrotix.TrainingNote.database.Backups;
import ru.pelrotix.TrainingNote.database.DB_UserTables.MeasureLogTable;
import ru.pelrotix.TrainingNote.database.DB_UserTables.ProgramsTable;
import ru.pelrotix.TrainingNote.database.DbExHelper;
import ru.pelrotix.TrainingNote.services.BackupService;
import ru.pelrotix.TrainingNote.services.GDriveSyncService;
import ru.pelrotix.TrainingNote.ui.activities.MainActivity;
import ru.pelrotix.TrainingNote.ui.dialogs.ProDenideDialog;
import ru.pelrotix.TrainingNote.ui.fragments.BackupsFragment;
import ru.pelrotix.TrainingNote.ui.fragments.SlidingMenuFragment.MenuItemId;
import ru.pelrotix.TrainingNote.utils.AppFileUtils;
import ru.pelrotix.TrainingNote.utils.ZipUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackupsTest extends AppTest {

	private MainActivity activity;
	private BackupsFragment fragment;

	@Before
	public void setUp() {
		// Held before any activity starts, so the backup work waits until runBackup drains it.
		holdTasks();
	}

	@Test
	public void madeBackupBringsADeletedProgramBack() {
		String user = AppModel.getInstance(app).getActiveUser();
		// Two programs and one measure give the backup content to compare after the restore.
		addPrograms(user, "Strength", "Cardio");
		ContentValues measure = new ContentValues();
		measure.put(MeasureLogTable.MEASURE_ID, 2);
		measure.put(MeasureLogTable.MEASURE_DATE, 20240301);
		measure.put(MeasureLogTable.VALUE, 81.5);
		app.getContentResolver().insert(MeasureLogTable.getUri(user, 0), measure);

		openBackups();
		// A second tap on Backups replaces the shown screen
		activity.onMenuSelected(MenuItemId.BACKUPS);
		idle();
		// Read again, since the second tap put a new BackupsFragment in the frame.
		fragment = (BackupsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		EditText name = make();
		// The create dialog proposes the user's default backup name. It is replaced by "mine",
		// which becomes mine.tnbc in the backups folder.
		assertEquals(Backups.getBackupFileName(user, false), name.getText().toString());
		name.setText("mine");
		assertEquals("The backup is made.", runBackup(() -> button(DialogInterface.BUTTON_POSITIVE)));
		assertTrue(new File(AppFileUtils.getBackupsFolder(), "mine.tnbc").isFile());

		// Deleting Cardio after the backup leaves only Strength, so the restore has to bring
		// Cardio back.
		app.getContentResolver().delete(ProgramsTable.getUri(user, 0), ProgramsTable.NAME + "=?", new String[]{"Cardio"});
		click(getString(R.string.opt_key_backup_restore));
		pick(1); // 0 is Google Drive
		assertEquals("The backup is restored.", runBackup(() -> button(DialogInterface.BUTTON_POSITIVE)));
		// Both programs return in their first order, and the measure is intact.
		assertEquals(Arrays.asList("Strength", "Cardio"), programs(user));
		assertEquals(Arrays.asList("81.5"), column(app.getContentResolver().query(
				MeasureLogTable.getUri(user, 0), null, null, null, null), MeasureLogTable.VALUE));
	}

	@Test
	public void backupFailsWhenADatabaseCannotBeRead() throws Exception {
		String user = AppModel.getInstance(app).getActiveUser();
		// Querying makes the user's base file exist; closing the helper then leaves it unopened,
		// so it can be replaced below.
		programs(user);
		DbExHelper.closeInstance();
		openBackups();
		// Reading /proc/self/mem at its start fails with an I/O error
		File userBase = new File(Backups.getUserBaseFilePath(app, user));
		Files.delete(userBase.toPath());
		Files.createSymbolicLink(userBase.toPath(), Paths.get("/proc/self/mem"));
		make();
		assertEquals("Err:1. The backup could not be made.", runBackup(() -> button(DialogInterface.BUTTON_POSITIVE)));
	}

	@Test
	public void leavingTheAppMakesAnAutoBackupAndKeepsTheSetCount() throws Exception {
		File folder = new File(AppFileUtils.getBackupsFolder());
		folder.mkdirs();
		// Two older auto backups and one file that is not an auto backup; with a count of 2, only
		// auto backups are thinned out.
		for (String old : new String[]{"Auto_def_user_2020-01-01.tnbc", "Auto_def_user_2020-01-02.tnbc", "TNote_kept.tnbc"}) {
			new File(folder, old).createNewFile();
		}
		openBackups();
		click("AutoBackupsCount");
		// Moves the AutoBackupsCount seek bar to 2. SeekBarPreference stores it at once, and the
		// positive button closes the dialog.
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), SeekBar.class).setProgress(2);
		button(DialogInterface.BUTTON_POSITIVE);
		idle();
		assertEquals(2, AppModel.getInstance(app).getAutobackupsCount());

		// Back from the main screen starts the auto backup. No result dialog replaces the progress
		// dialog, so the message is empty.
		assertEquals("", runBackup(activity::onBackPressed));
		assertTrue(activity.isFinishing());
		// File.list has no fixed order, so the names are sorted before comparing. Of the auto
		// backups, the oldest (2020-01-01) went and today's was added, leaving two.
		// TNote_kept.tnbc is not an auto backup and stays.
		String[] left = folder.list();
		Arrays.sort(left);
		assertEquals(Arrays.asList("Auto_def_user_2020-01-02.tnbc", Backups.getAutoBackupFileName("def_user"), "TNote_kept.tnbc"),
				Arrays.asList(left));
	}

	@Test
	public void withAutoBackupsOffLeavingJustCloses() {
		openBackups();
		// The click switches auto backups off; the assertion shows it was on before.
		click("AutoBackupsOn");
		assertFalse(AppModel.getInstance(app).isAutobackupsOn());
		activity.onBackPressed();
		idle();
		assertTrue(activity.isFinishing());
		// Leaving started no service at all.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void driveFolderIsForProOnly() {
		openBackups();
		click(getString(R.string.opt_key_backup_gdrive));
		// Without PRO, the Drive preference shows ProDenideDialog as a child of the Backups
		// fragment, tagged with its class name.
		assertTrue(fragment.getChildFragmentManager().findFragmentByTag(ProDenideDialog.class.getName()) instanceof ProDenideDialog);
	}

	@Test
	public void proBackupsGoToTheChosenDriveFolderAndComeBack() throws Exception {
		AppModel.getInstance(app).setProAvailable(true);
		String user = AppModel.getInstance(app).getActiveUser();
		addPrograms(user, "Strength");
		// The upload is looked for in this folder under the app's files.
		File driveFolder = new File(app.getFilesDir(), "gdrive/Backups");
		driveFolder.mkdirs();
		openBackups();
		click(getString(R.string.opt_key_backup_gdrive));
		// Confirms the message about choosing a folder; the fragment then starts the folder picker
		// with CHOOSE_FOLDER_REQUEST_CODE.
		button(DialogInterface.BUTTON_POSITIVE);
		idle();
		assertEquals(BackupsFragment.CHOOSE_FOLDER_REQUEST_CODE, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		// Returns a picked folder as the picker would. After the next positive button,
		// GDriveSyncService has been started.
		shadowOf(activity).callOnActivityResult(BackupsFragment.CHOOSE_FOLDER_REQUEST_CODE, Activity.RESULT_OK,
				new Intent().putExtra("response_drive_id", DriveId.decodeFromString("DriveId:Backups")));
		idle();
		button(DialogInterface.BUTTON_POSITIVE);
		idle();
		assertEquals(GDriveSyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// A backup named "drive" starts the sync service again, and running that service by hand
		// uploads the file.
		make().setText("drive");
		runBackup(() -> button(DialogInterface.BUTTON_POSITIVE));
		Intent sync = shadowOf(app).getNextStartedService();
		Robolectric.buildService(GDriveSyncService.class, sync).create().startCommand(0, 1);
		File uploaded = new File(driveFolder, "drive.tnbc");
		// The upload may end later, so this polls up to 200 rounds of about 20 ms.
		for (int i = 0; i < 200 && !uploaded.isFile(); i++) {
			idle();
			Thread.sleep(20);
		}
		assertTrue(uploaded.isFile());

		// The local copy and all programs are deleted, so only the Drive copy can bring Strength
		// back.
		new File(AppFileUtils.getBackupsFolder(), "drive.tnbc").delete();
		app.getContentResolver().delete(ProgramsTable.getUri(user, 0), null, null);
		click(getString(R.string.opt_key_backup_restore));
		pick(0);
		idle();
		AlertDialog drivePicker = null;
		// The Drive backup list is a child dialog fragment; its single entry is the uploaded
		// backup.
		for (Fragment f : fragment.getChildFragmentManager().getFragments()) {
			if (f instanceof BackupsFragment.GDriveBackupPickerDialog) {
				drivePicker = (AlertDialog) ((BackupsFragment.GDriveBackupPickerDialog) f).getDialog();
			}
		}
		assertEquals(1, drivePicker.getListView().getAdapter().getCount());
		drivePicker.getListView().performItemClick(null, 0, 0);
		idle();
		// The held tasks started by the pick run before the positive button that starts the
		// restore.
		drain();
		assertEquals("The backup is restored.", runBackup(() -> button(DialogInterface.BUTTON_POSITIVE)));
		assertEquals(Arrays.asList("Strength"), programs(user));
	}

	@Test
	public void aDoubleTapOnTheDriveFolderAsksOnce() {
		AppModel.getInstance(app).setProAvailable(true);
		openBackups();
		// tap does not run the looper, so both taps land before either click's work runs; only one
		// ChooseGFolderMessageDialog may come of them.
		tap(getString(R.string.opt_key_backup_gdrive));
		tap(getString(R.string.opt_key_backup_gdrive));
		idle();
		int asked = 0;
		// The dialog is looked for among the activity's fragments.
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof BackupsFragment.ChooseGFolderMessageDialog) {
				asked++;
			}
		}
		assertEquals(1, asked);
	}

	@Test
	public void theDriveSyncStopsWhenItHasNothingToDo() {
		openBackups();
		make();
		runBackup(() -> button(DialogInterface.BUTTON_POSITIVE));
		// Without PRO, the sync started by the backup stops itself right away.
		Intent sync = shadowOf(app).getNextStartedService();
		assertTrue(shadowOf(Robolectric.buildService(GDriveSyncService.class, sync).create().startCommand(0, 1).get()).isStoppedBySelf());
		// PRO, but no Drive folder chosen
		AppModel.getInstance(app).setProAvailable(true);
		// With PRO but no folder chosen, the service also stops, after the main looper has run.
		GDriveSyncService service = Robolectric.buildService(GDriveSyncService.class, sync).create().startCommand(0, 1).get();
		idle();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void unZipItMakesTheFoldersOfAnArchiveAndFailsOnAMissingOne() throws Exception {
		File zip = new File(app.getCacheDir(), "a.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// The archive holds a folder entry and a one-byte file inside it.
			out.putNextEntry(new ZipEntry("Photos/"));
			out.putNextEntry(new ZipEntry("Photos/a.jpg"));
			out.write(1);
		}
		File folder = new File(app.getCacheDir(), "out");
		// The output folder and its subfolder are made while the entries are extracted.
		assertTrue(ZipUtils.unZipIt(zip.getPath(), folder.getPath()));
		assertEquals(1, new File(folder, "Photos/a.jpg").length());
		// A missing archive gives false rather than an exception.
		assertFalse(ZipUtils.unZipIt(new File(app.getCacheDir(), "none.zip").getPath(), folder.getPath()));
	}

	@Test
	public void turningTheScreenWhileTheDriveListLoadsKeepsTheApp() throws Exception {
		AppModel.getInstance(app).setProAvailable(true);
		// A Drive folder is already chosen, so the restore can list it; that folder exists and is
		// empty.
		AppModel.getInstance(app).getPrefs().edit().putString(getString(R.string.opt_key_backup_gdrive), "DriveId:Backups").commit();
		new File(app.getFilesDir(), "gdrive/Backups").mkdirs();
		// The controller is kept so the activity can be recreated below.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		activity.onMenuSelected(MenuItemId.BACKUPS);
		idle();
		fragment = (BackupsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		click(getString(R.string.opt_key_backup_restore));
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		// Runs main looper tasks one at a time until the Drive listing's progress dialog is shown,
		// leaving the listing unfinished.
		while (!(ShadowDialog.getLatestDialog() instanceof ProgressDialog)) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// Recreates the activity in the middle of the listing; afterwards the app still shows the
		// empty-folder message.
		controller.recreate();
		idle();
		assertEquals(getString(R.string.backup_restore_from_gdrive_empty_messge),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	private void addPrograms(String user, String... names) {
		for (String name : names) {
			ContentValues values = new ContentValues();
			values.put(ProgramsTable.NAME, name);
			app.getContentResolver().insert(ProgramsTable.getUri(user, 0), values);
		}
	}

	private List<String> programs(String user) {
		// Program names in the provider's row order.
		return column(app.getContentResolver().query(ProgramsTable.getUri(user, 0), null, null, null, null), ProgramsTable.NAME);
	}

	private void openBackups() {
		// A new MainActivity, created, started and resumed, with the Backups screen put in the
		// content frame.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.onMenuSelected(MenuItemId.BACKUPS);
		idle();
		fragment = (BackupsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private String getString(int id) {
		return app.getString(id);
	}

	/** Clicks the preference in the screen's list. */
	private void click(String key) {
		tap(key);
		idle();
	}

	/** Taps the preference's row; the looper is not run. */
	private void tap(String key) {
		// The preference's row is found by identity in the root adapter, and the click goes
		// through the list as a user's tap would.
		Preference preference = fragment.findPreference(key);
		for (int i = 0; i < fragment.getPreferenceScreen().getRootAdapter().getCount(); i++) {
			if (fragment.getPreferenceScreen().getRootAdapter().getItem(i) == preference) {
				fragment.getListView().performItemClick(null, i, i);
			}
		}
	}

	private EditText make() {
		click(getString(R.string.opt_key_backup_create));
		// The create dialog's name field.
		return (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edText);
	}

	/** Clicks a button of the latest dialog; the looper is not run (see runBackup). */
	private static void button(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
	}

	private static void pick(int position) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
		idle();
	}

	/**
	 * Does the action and runs the BackupService it starts as the system would, before the progress
	 * dialog's bind connects; checks the dialog showed progress; returns the result message ("" if
	 * none).
	 */
	private String runBackup(Runnable action) {
		// Created before the action, so the progress dialog's bind reaches this instance.
		BackupService service = Robolectric.buildService(BackupService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackupService.class),
				service.onBind(null));
		// Cleared so the next started service is the one the action starts.
		shadowOf(app).clearStartedServices();
		action.run();
		// Runs up to 100 main looper tasks until that start shows up.
		for (int i = 0; i < 100 && shadowOf(app).peekNextStartedService() == null; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// The start is delivered to this instance by hand, since Robolectric only records started
		// services.
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		idle();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The held tasks do the backup or restore work; afterwards the latest dialog is either
		// still the progress dialog or the result dialog.
		drain();
		Dialog shown = ShadowDialog.getLatestDialog();
		String message = shown == progress ? "" : shadowOf((AlertDialog) shown).getMessage().toString();
		// Every run must have shown some progress; the message serves as the failure text.
		assertTrue(message, progress.getProgress() > 0);
		return message;
	}
}
