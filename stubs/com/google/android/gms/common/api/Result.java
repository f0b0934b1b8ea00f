/*
 * Stand-in for a Google Play services call result: it has a status.
 */
package com.google.android.gms.common.api;

public interface Result {
	Status getStatus();
}
