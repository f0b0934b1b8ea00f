/*
 * Stand-in for the Google Analytics tracker: each sent hit is kept in a list (with the current
 * screen name under "screenName") instead of being sent. Tests read it with getSentHits().
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	private final List<Map<String, String>> mSentHits = new ArrayList<Map<String, String>>();
	private String mScreenName;

	Tracker() {
	}

	public synchronized void setScreenName(String screenName) {
		mScreenName = screenName;
	}

	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		if (mScreenName != null) {
			hit.put("screenName", mScreenName);
		}
		mSentHits.add(hit);
	}

	public synchronized List<Map<String, String>> getSentHits() {
		return new ArrayList<Map<String, String>>(mSentHits);
	}
}
