/*
 * Tests the debuggable bit of the installed application's flags with a bitwise AND, so callers can
 * branch on debug builds.
 */
package ru.pelrotix.TrainingNote.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class Debug {

	/**
	 * True when the installed package is built debuggable.
	 */
	public static boolean isDebuggable(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
}
