/*
 * Stand-in for the Facebook Android SDK (com.facebook.android): a sign-in service, not rebuilt.
 * Only the members that FacebookManager calls; see Facebook and AsyncFacebookRunner.
 */
package com.facebook.android;

public class DialogError extends Throwable
{
	public DialogError(String message, int errorCode, String failingUrl)
	{
		super(message);
	}
}
