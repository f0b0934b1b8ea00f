/*
 * Sets Robolectric's shadow external storage state to mounted before the application's own
 * start-up runs, so that start-up finds storage available.
 */
package ru.pelrotix.TrainingNote;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app on a device whose external storage is mounted, as the app expects.
 */
public class MountedApplication extends TNoteApplication {

	@Override
	public void onCreate() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		super.onCreate();
	}
}
