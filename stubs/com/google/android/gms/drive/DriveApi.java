/*
 * Stand-in for the Google Drive API (Drive.DriveApi) over the app's local Drive folder (see Drive).
 * New contents are written to a temporary file in the cache folder until DriveFolder.createFile
 * moves it into a folder.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DriveApi {

	DriveApi() {
	}

	public DriveFolder getFolder(GoogleApiClient client, DriveId driveId) {
		return new DriveFolder(driveId);
	}

	public DriveFile getFile(GoogleApiClient client, DriveId driveId) {
		return new DriveFile(driveId);
	}

	/**
	 * New contents are a temporary file in the app's cache folder, made at once; a client that is
	 * not connected, or a file that cannot be made, gives a failed status and null contents. The
	 * library gets new contents from Google Play services instead.
	 */
	public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
		DriveContents contents = null;
		if (client.isConnected()) {
			try {
				File file = File.createTempFile("drive", ".contents", client.getContext().getCacheDir());
				contents = new DriveContents(file, null, new FileOutputStream(file));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		boolean ok = contents != null;
		return new PendingResult<DriveContentsResult>(new DriveContentsResult(
				new Status(ok, ok ? null : "Failed to create new Google Drive contents"), contents));
	}

	public OpenFileActivityBuilder newOpenFileActivityBuilder() {
		return new OpenFileActivityBuilder();
	}

	public static class MetadataBufferResult implements Result {
		private final Status mStatus;
		private final MetadataBuffer mMetadataBuffer;

		MetadataBufferResult(Status status, MetadataBuffer metadataBuffer) {
			mStatus = status;
			mMetadataBuffer = metadataBuffer;
		}

		@Override
		public Status getStatus() {
			return mStatus;
		}

		public MetadataBuffer getMetadataBuffer() {
			return mMetadataBuffer;
		}
	}

	public static class DriveContentsResult implements Result {
		private final Status mStatus;
		private final DriveContents mDriveContents;

		DriveContentsResult(Status status, DriveContents driveContents) {
			mStatus = status;
			mDriveContents = driveContents;
		}

		@Override
		public Status getStatus() {
			return mStatus;
		}

		public DriveContents getDriveContents() {
			return mDriveContents;
		}
	}
}
