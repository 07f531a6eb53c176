/*
 * Stand-in for the Play licensing library (LVL): the licensing server cannot be had here, so
 * LicenseChecker always refuses. Only the members that the code calls.
 */
package com.google.android.vending.licensing;

/** Allows access only after the server's last answer was LICENSED. */
public class StrictPolicy implements Policy
{
	private int lastResponse = RETRY;

	public void processServerResponse(int response) { lastResponse = response; }
	public boolean allowAccess() { return lastResponse == LICENSED; }
}
