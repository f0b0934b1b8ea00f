/*
 * Stand-in for Google Drive metadata of a folder or file in the app's local Drive folder (see
 * Drive). Title and original file name are both the local name. It is bound to no buffer, so
 * freeze() gives itself.
 */
package com.google.android.gms.drive;

public class Metadata {

	private final DriveId mDriveId;
	private final String mTitle;
	private final boolean mFolder;

	Metadata(DriveId driveId, String title, boolean folder) {
		mDriveId = driveId;
		mTitle = title;
		mFolder = folder;
	}

	public DriveId getDriveId() {
		return mDriveId;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getOriginalFilename() {
		return mTitle;
	}

	public boolean isFolder() {
		return mFolder;
	}

	public Metadata freeze() {
		return this;
	}
}
