/*
 * Stand-in for the Play licensing library (LVL): the licensing server cannot be had here, so its
 * answer is always NOT_LICENSED; the policy hears it and the callback is told on the main thread.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker
{
	private final Policy policy;

	public LicenseChecker(Context context, Policy policy, String encodedPublicKey)
	{
		this.policy = policy;
	}

	public void checkAccess(final LicenseCheckerCallback callback)
	{
		policy.processServerResponse(Policy.NOT_LICENSED);
		new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
			if (policy.allowAccess())
				callback.allow(Policy.LICENSED);
			else
				callback.dontAllow(Policy.NOT_LICENSED);
		} });
	}
}
