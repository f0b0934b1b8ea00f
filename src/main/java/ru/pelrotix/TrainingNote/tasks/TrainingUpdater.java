/*
 * Sends a content-provider update with no values to the Uri passed to execute, on a background
 * thread; the provider decides the change from the Uri alone.
 */
package ru.pelrotix.TrainingNote.tasks;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

public class TrainingUpdater extends AsyncTask<Uri, Void, Void> {
	protected final Context mContext;
	private ContentResolver mContentResolver;

	public TrainingUpdater(Context context) {
		mContext = context.getApplicationContext();
		mContentResolver = context.getContentResolver();
	}

	@Override
	protected Void doInBackground(Uri... args) {
		mContentResolver.update(args[0], null, null, null);
		return null;
	}
}
