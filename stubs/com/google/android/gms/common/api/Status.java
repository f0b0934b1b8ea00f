/*
 * Stand-in for a Google Play services call status: success, or a failure with a message.
 */
package com.google.android.gms.common.api;

public class Status {

	private final boolean mSuccess;
	private final String mStatusMessage;

	public Status(boolean success, String statusMessage) {
		mSuccess = success;
		mStatusMessage = statusMessage;
	}

	public boolean isSuccess() {
		return mSuccess;
	}

	public String getStatusMessage() {
		return mStatusMessage;
	}
}
