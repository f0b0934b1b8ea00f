/*
 * Stand-in for Google Drive file contents: a local file with the stream of its mode. Opened
 * contents give an input stream (no output stream); new contents give an output stream (no input
 * stream) into a temporary file that DriveFolder.createFile moves into the folder.
 */
package com.google.android.gms.drive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {

	private final File mFile;
	private final InputStream mInputStream;
	private final OutputStream mOutputStream;

	DriveContents(File file, InputStream inputStream, OutputStream outputStream) {
		mFile = file;
		mInputStream = inputStream;
		mOutputStream = outputStream;
	}

	public InputStream getInputStream() {
		return mInputStream;
	}

	public OutputStream getOutputStream() {
		return mOutputStream;
	}

	/**
	 * Closes the written temporary file and moves it to the target; false for opened contents.
	 */
	boolean moveTo(File target) {
		if (mOutputStream == null) {
			return false;
		}
		try {
			mOutputStream.close();
		} catch (IOException e) {
			return false;
		}
		return mFile.renameTo(target);
	}
}
