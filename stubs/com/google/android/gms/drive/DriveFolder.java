/*
 * Stand-in for a Google Drive folder: a folder below the app's local Drive folder (see Drive).
 * Children are listed by name. A new file is stored under its title; one with the same title is
 * replaced.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DriveFolder {

	public static final String MIME_TYPE = "application/vnd.google-apps.folder";

	private final DriveId mDriveId;

	DriveFolder(DriveId driveId) {
		mDriveId = driveId;
	}

	public PendingResult<DriveApi.MetadataBufferResult> listChildren(GoogleApiClient client) {
		File[] files = client.isConnected() ? mDriveId.getFile(client).listFiles() : null;
		MetadataBuffer buffer = null;
		if (files != null) {
			Arrays.sort(files);
			List<Metadata> children = new ArrayList<Metadata>();
			for (File file : files) {
				children.add(new Metadata(mDriveId.child(file.getName()), file.getName(), file.isDirectory()));
			}
			buffer = new MetadataBuffer(children);
		}
		boolean ok = buffer != null;
		return new PendingResult<DriveApi.MetadataBufferResult>(new DriveApi.MetadataBufferResult(
				new Status(ok, ok ? null : "Google Drive folder not found"), buffer));
	}

	public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet,
			DriveContents contents) {
		File folder = mDriveId.getFile(client);
		String title = changeSet.getTitle();
		// Real Drive lets several files in a folder share a title; this stub stores each file
		// under its title, so a second file with the same title takes the first one's name.
		boolean ok = client.isConnected() && folder.isDirectory() && title != null
				&& contents.moveTo(new File(folder, title));
		return new PendingResult<DriveFileResult>(new DriveFileResult(
				new Status(ok, ok ? null : "Failed to create the file in Google Drive")));
	}

	public static class DriveFileResult implements Result {
		private final Status mStatus;

		DriveFileResult(Status status) {
			mStatus = status;
		}

		@Override
		public Status getStatus() {
			return mStatus;
		}
	}
}
