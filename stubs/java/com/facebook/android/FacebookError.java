/*
 * Stand-in for the Facebook Android SDK (com.facebook.android): a sign-in service, not rebuilt.
 * Only the members that FacebookManager calls; see Facebook and AsyncFacebookRunner.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException
{
	public FacebookError(String message)
	{
		super(message);
	}
}
