/*
 * Stand-in for Amazon in-app purchasing (v1): a billing service, not rebuilt. See PurchasingManager.
 */
package com.amazon.inapp.purchasing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The manifest's marker for the Amazon store; the stand-in answers through PurchasingManager. */
public class ResponseReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) {}
}
