/*
 * Stand-in for a Google Drive metadata buffer: the listed children, to iterate over. It holds no
 * data of the service, so release() frees nothing.
 */
package com.google.android.gms.drive;

import java.util.Iterator;
import java.util.List;

public class MetadataBuffer implements Iterable<Metadata> {

	private final List<Metadata> mItems;

	MetadataBuffer(List<Metadata> items) {
		mItems = items;
	}

	@Override
	public Iterator<Metadata> iterator() {
		return mItems.iterator();
	}

	public void release() {
	}
}
