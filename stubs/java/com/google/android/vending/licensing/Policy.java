/*
 * Stand-in for the Play licensing library (LVL): the licensing server cannot be had here, so
 * LicenseChecker always refuses. Only the members that the code calls.
 */
package com.google.android.vending.licensing;

public interface Policy
{
	int LICENSED = 0x0100;
	int NOT_LICENSED = 0x0231;
	int RETRY = 0x0123;

	void processServerResponse(int response);
	boolean allowAccess();
}
