/*
 * Builds all three folders from the external storage root, so they move together. The root is
 * Android/data/<application id>/files under that storage, and Common and OldVersion are its direct
 * children.
 */
package ru.pelrotix.TrainingNote.utils;

import android.os.Environment;

import java.io.File;

import ru.pelrotix.TrainingNote.BuildConfig;

/**
 * Folders of the later storage layout (NewVersion98Activity moves the old TrainingNote folder into
 * them): the app's own folder on the external storage.
 */
public final class StoragePaths {

	public static File getRootDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + BuildConfig.APPLICATION_ID + "/files");
	}

	/**
	 * Files common for all users (exercise images)
	 */
	public static File getCommonDirectory() {
		return new File(getRootDirectory(), "Common");
	}

	/**
	 * What is left of the old version's folder
	 */
	public static File getOldVersionDirectory() {
		return new File(getRootDirectory(), "OldVersion");
	}
}
