/*
 * Stand-in for the Google Drive picker builder. There is no picker activity: build() gives an
 * IntentSender for an intent with action ACTION_PICK (and the allowed MIME types under
 * EXTRA_MIME_TYPES) that nothing answers. A folder is chosen by the one who runs the app (a test or
 * try): after the app calls startIntentSenderForResult, deliver to the activity's onActivityResult
 * the same request code, RESULT_OK and an Intent whose EXTRA_RESPONSE_DRIVE_ID extra is the chosen
 * DriveId, e.g. DriveId.decodeFromString("DriveId:Backups") for the folder files/gdrive/Backups
 * (made beforehand), or "DriveId:" for the Drive root. With Robolectric:
 * shadowOf(activity).getLastIntentSenderRequest() shows the request, and
 * shadowOf(activity).callOnActivityResult(code, Activity.RESULT_OK, data) answers it.
 */
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

public class OpenFileActivityBuilder {

	public static final String ACTION_PICK = "com.google.android.gms.drive.PICK";
	public static final String EXTRA_MIME_TYPES = "mime_types";
	public static final String EXTRA_RESPONSE_DRIVE_ID = "response_drive_id";

	private String[] mMimeTypes;

	OpenFileActivityBuilder() {
	}

	public OpenFileActivityBuilder setMimeType(String[] mimeTypes) {
		mMimeTypes = mimeTypes;
		return this;
	}

	public IntentSender build(GoogleApiClient client) {
		Intent intent = new Intent(ACTION_PICK).putExtra(EXTRA_MIME_TYPES, mMimeTypes);
		return PendingIntent.getActivity(client.getContext(), 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE).getIntentSender();
	}
}
