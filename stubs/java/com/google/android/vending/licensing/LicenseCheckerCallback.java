/*
 * Stand-in for the Play licensing library (LVL): the licensing server cannot be had here, so
 * LicenseChecker always refuses. Only the members that the code calls.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback
{
	void allow(int reason);
	void dontAllow(int reason);
	void applicationError(int errorCode);
}
