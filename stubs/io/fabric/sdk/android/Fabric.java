/*
 * Stand-in for the Fabric SDK (crash reporting service): starting it does nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

	private Fabric() {
	}

	public static void with(Context context, Kit... kits) {
	}
}
