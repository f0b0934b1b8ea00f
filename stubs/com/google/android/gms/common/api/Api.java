/*
 * Stand-in for a Google Play services API token (sign-in service), such as Drive.API. The
 * stand-in client connects to every service at once, so the token carries nothing.
 */
package com.google.android.gms.common.api;

public final class Api {
}
