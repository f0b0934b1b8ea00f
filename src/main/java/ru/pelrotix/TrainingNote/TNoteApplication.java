/*
 * Sets up the process at start: crash reporting outside debuggable builds, the no-media marker on
 * the storage folder, and then a version upgrade check. checkUpdate compares the installed version
 * code with the one stored in shared preferences and runs the upgrade steps in updateApp in
 * ascending order, with each step storing the version it reached. If updateApp reports failure,
 * onCreate throws and the stored version stays at the last completed step.
 */
package ru.pelrotix.TrainingNote;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.squareup.leakcanary.RefWatcher;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;

import ru.pelrotix.TrainingNote.utils.AppFileUtils;
import ru.pelrotix.TrainingNote.utils.Debug;
import ru.pelrotix.TrainingNote.utils.FileUtils;
import ru.pelrotix.TrainingNote.utils.ImageUtils;

public class TNoteApplication extends Application {

	private static final String PREF_LAST_APP_VERSION = "TNote_lastAppVersion";

	private RefWatcher mRefWatcher;

	@Override
	public void onCreate() {
		super.onCreate();
		if (!Debug.isDebuggable(this)) {
			Fabric.with(this, new Crashlytics(), new Answers());
		}

		ImageUtils.setNoMedia(AppFileUtils.getStorageDirectory(), true);

		checkUpdate();
	}

	public static void watchLeaks(Context context, Object object) {
		watchLeaks(context, object, "");
	}

	/**
	 * Finds the watcher through the application context. A null context, application context or
	 * watcher makes this a no-op.
	 */
	public static void watchLeaks(Context context, Object object, final String refName) {
		if (context != null) {
			Context appContext = context.getApplicationContext();
			if (appContext != null) {
				RefWatcher refWatcher = ((TNoteApplication) appContext).mRefWatcher;
				if (refWatcher != null) {
					refWatcher.watch(object, refName);
				}
			}
		}
	}

	private void checkUpdate() {
		// Stays 0 when package info is unavailable. Since 0 is never greater than the stored
		// version, no upgrade runs in that case.
		int code = 0;
		PackageManager manager = getPackageManager();

		if (manager != null) {
			try {
				PackageInfo info = manager.getPackageInfo(
						getPackageName(), 0);
				code = info.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				code = 0;
			}
		}

		SharedPreferences sharedPreferences = AppModel.getInstance(this).getPrefs();

		int lastVersion = sharedPreferences.getInt(PREF_LAST_APP_VERSION, 0);

		// Migrations run only on an upgrade. The same or a lower code leaves everything as it is.
		if (code > lastVersion) {
			if (updateApp(lastVersion, code)) {
				sharedPreferences.edit().putInt(PREF_LAST_APP_VERSION, code).apply();
			} else {
				throw new IllegalStateException("Failed to update app version!!!");
			}
		}
	}

	private boolean updateApp(int oldVersion, int newVersion) {
		boolean isOk = true;

		// Nothing stored means a fresh install with nothing to migrate.
		if (oldVersion == 0) {
			return true;
		}
		// Each step checks the old version and records its own version on success. A later launch
		// after a failure then starts again from the stored version.
		if (oldVersion < 55) {
			// move measurement images into the active user's measurements folder
			File measureImagesFolderOld =
					new File(AppFileUtils.getStorageDirectory() + "Measurements");
			File measureImagesFolderNew =
					new File(AppFileUtils.getMeasurementsFolder(AppModel.getInstance(this).getActiveUser()));
			if (measureImagesFolderOld.exists() && measureImagesFolderNew.exists()) {
				ArrayList<File> filesList = FileUtils.getFilesList(measureImagesFolderOld, 0);
				for (File file : filesList) {
					// &= keeps moving the remaining files after a failure but remembers it. The
					// old folder is deleted only when every move succeeded.
					isOk &= FileUtils.rename(file, new File(measureImagesFolderNew, file.getName()));
				}
				if (isOk) {
					isOk = FileUtils.delete(measureImagesFolderOld);
				}
			}
			if (!isOk) {
				return false;
			}
			setLastAppVersion(this, 55);
		}
		if (oldVersion < 92) {
			AppModel.getInstance(this).getPrefs().edit()
					.putBoolean(WAITING_FOR_UPDATE_92, true)
					.remove("QuestionActivity.PREF_STATE")
					.commit();
			setLastAppVersion(this, 92);
		}

		if (oldVersion < 93) {
			StringBuilder builder = new StringBuilder(
					Environment.getExternalStorageDirectory().toString());
			// Adds a separator only if the storage path lacks one.
			if (builder.charAt(builder.length() - 1) != '/') {
				builder.append('/');
			}
			builder.append("TrainingNote").append('/');

			File file = new File(builder.toString());
			if (file.exists()) {
				isOk &= file.renameTo(new File(AppFileUtils.getStorageDirectory()));
				if (!isOk) {
					return false;
				}
			}

			if ((oldVersion > 92) && !updateFor93(this)) {
				return false;
			}
			setLastAppVersion(this, 93);
		}

		return true;
	}

	public final static String WAITING_FOR_UPDATE_92 = "WAITING_FOR_UPDATE_92";

	public static boolean updateFor93(Context context) {
		return false;
	}

	/**
	 * Uses apply, so the write happens asynchronously, unlike the commit calls in AppModel.
	 */
	private static void setLastAppVersion(Context context, int version) {
		SharedPreferences sharedPreferences = AppModel.getInstance(context).getPrefs();
		sharedPreferences.edit().putInt(PREF_LAST_APP_VERSION, version).apply();
	}
}
