/*
 * Stand-in for a Google Drive metadata change set: the title a new file gets. Starring has no
 * local form, so it is accepted and dropped.
 */
package com.google.android.gms.drive;

public class MetadataChangeSet {

	private final String mTitle;

	MetadataChangeSet(String title) {
		mTitle = title;
	}

	String getTitle() {
		return mTitle;
	}

	public static class Builder {
		private String mTitle;

		public Builder setTitle(String title) {
			mTitle = title;
			return this;
		}

		public Builder setStarred(boolean starred) {
			return this;
		}

		public MetadataChangeSet build() {
			return new MetadataChangeSet(mTitle);
		}
	}
}
