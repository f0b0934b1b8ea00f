/*
 * Stand-in for a Google Drive id: the path of a folder or file below the app's local Drive folder
 * (context.getFilesDir()/gdrive), "/"-separated, "" for the Drive root. Its encoded form is
 * "DriveId:" followed by that path, e.g. "DriveId:Backups" for files/gdrive/Backups.
 */
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;

public class DriveId implements Parcelable {

	static final String ROOT_FOLDER = "gdrive";
	private static final String PREFIX = "DriveId:";

	private final String mPath;

	DriveId(String path) {
		// Only the stub has this check, since its ids are plain paths: any ".." segment is
		// rejected, e.g. "a/../b" turns into "/a/../b/", which contains "/../".
		if (("/" + path + "/").contains("/../")) {
			throw new IllegalArgumentException("DriveId leaves the Drive folder: " + path);
		}
		mPath = path;
	}

	public String encodeToString() {
		return PREFIX + mPath;
	}

	public static DriveId decodeFromString(String encoded) {
		if (encoded == null || !encoded.startsWith(PREFIX)) {
			throw new IllegalArgumentException("Not an encoded DriveId: " + encoded);
		}
		return new DriveId(encoded.substring(PREFIX.length()));
	}

	DriveId child(String name) {
		return new DriveId(mPath.length() == 0 ? name : mPath + "/" + name);
	}

	/**
	 * The local file or folder this id names. The Drive root is made when missing.
	 */
	File getFile(GoogleApiClient client) {
		File root = new File(client.getContext().getFilesDir(), ROOT_FOLDER);
		root.mkdirs();
		return mPath.length() == 0 ? root : new File(root, mPath);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mPath);
	}

	public static final Parcelable.Creator<DriveId> CREATOR = new Parcelable.Creator<DriveId>() {
		@Override
		public DriveId createFromParcel(Parcel source) {
			return new DriveId(source.readString());
		}

		@Override
		public DriveId[] newArray(int size) {
			return new DriveId[size];
		}
	};
}
