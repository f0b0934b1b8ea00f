/*
 * Sends a content-provider update, with no values, to the URI that
 * DB_UserTables.getStartTrainingUri builds for the active user and the training id passed to
 * execute.
 */
package ru.pelrotix.TrainingNote.tasks;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.database.DB_UserTables;

public class TrainingFinisher extends AsyncTask<Long, Void, Void> {
	private ContentResolver mContentResolver;
	private String mUser;

	public TrainingFinisher(Context context) {
		mContentResolver = context.getContentResolver();
		mUser = AppModel.getInstance(context).getActiveUser();
	}

	@Override
	protected Void doInBackground(Long... args) {
		// Only the first id is used, so execute needs at least one.
		Uri uri = DB_UserTables.getStartTrainingUri(mUser, args[0]);
		mContentResolver.update(uri, null, null, null);
		return null;
	}
}
