/*
 * Stand-in for a Google Drive file: a file below the app's local Drive folder (see Drive). It
 * opens for reading only; the whole file is local, so progress is reported once, as complete.
 */
package com.google.android.gms.drive;

import android.os.ParcelFileDescriptor;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class DriveFile {

	public static final int MODE_READ_ONLY = ParcelFileDescriptor.MODE_READ_ONLY;

	private final DriveId mDriveId;

	public interface DownloadProgressListener {
		void onProgress(long bytesDownloaded, long bytesExpected);
	}

	DriveFile(DriveId driveId) {
		mDriveId = driveId;
	}

	public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode,
			DownloadProgressListener listener) {
		DriveContents contents = null;
		// Any other mode fails here, while the real DriveFile also opens in MODE_WRITE_ONLY and
		// MODE_READ_WRITE.
		if (client.isConnected() && mode == MODE_READ_ONLY) {
			File file = mDriveId.getFile(client);
			try {
				contents = new DriveContents(file, new FileInputStream(file), null);
				if (listener != null) {
					listener.onProgress(file.length(), file.length());
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		boolean ok = contents != null;
		return new PendingResult<DriveApi.DriveContentsResult>(new DriveApi.DriveContentsResult(
				new Status(ok, ok ? null : "Failed to open the file from Google Drive"), contents));
	}
}
