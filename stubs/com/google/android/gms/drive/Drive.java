/*
 * Stand-in for Google Drive (play-services-drive). The "Drive" is the folder
 * context.getFilesDir()/gdrive of the app: a DriveId names a path below it, a Drive folder is a
 * folder there and a Drive file is a file there whose name is its title. Uploading, listing and
 * downloading really read and write that folder. How a folder is picked: see OpenFileActivityBuilder.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {

	public static final Api API = new Api();
	public static final Scope SCOPE_FILE = new Scope();
	public static final DriveApi DriveApi = new DriveApi();

	private Drive() {
	}
}
