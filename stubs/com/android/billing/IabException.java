/*
 * Stand-in for the in-app billing exception (billing service).
 */
package com.android.billing;

/**
 * Holds only a message, where the sample's IabException holds an IabResult with a response code.
 */
public class IabException extends Exception {

	public IabException(String message) {
		super(message);
	}
}
