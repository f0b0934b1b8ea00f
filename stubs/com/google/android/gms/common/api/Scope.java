/*
 * Stand-in for an OAuth scope (sign-in service), such as Drive.SCOPE_FILE. The stand-in client
 * asks for no sign-in, so the scope carries nothing.
 */
package com.google.android.gms.common.api;

public final class Scope {
}
