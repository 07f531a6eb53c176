/*
 * Stand-in for the Facebook Android SDK (com.facebook.android): a sign-in service, not rebuilt.
 * authorize starts the sign-in screen for result (request code 32665); the screen's result comes
 * back through authorizeCallback: OK with "access_token" and "expires_in" (seconds) in its extras
 * completes the listener, an "error" extra calls onError, anything else onCancel. The tokens that
 * screen grants are kept with their permissions, as the service would, until logout forgets them.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Facebook
{
	public static final String ACTION_SIGN_IN = "com.facebook.android.SIGN_IN";
	public static final int REQUEST_CODE = 32665;

	public interface DialogListener
	{
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	private static final Map<String, String[]> GRANTED = new ConcurrentHashMap<String, String[]>();

	private final String appId;
	private String accessToken = null;
	private long accessExpires = 0;
	private String[] permissions = new String[0];
	private DialogListener listener = null;

	public Facebook(String appId)
	{
		this.appId = appId;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener)
	{
		this.permissions = permissions;
		this.listener = listener;
		activity.startActivityForResult(new Intent(ACTION_SIGN_IN).putExtra("client_id", appId)
				.putExtra("scope", String.join(",", permissions)), REQUEST_CODE);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != REQUEST_CODE || listener == null)
			return;
		DialogListener l = listener;
		listener = null;
		if (data != null && data.getStringExtra("error") != null)
			l.onError(new DialogError(data.getStringExtra("error"), -1, null));
		else if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("access_token") != null)
		{
			accessToken = data.getStringExtra("access_token");
			accessExpires = System.currentTimeMillis() + 1000L * data.getLongExtra("expires_in", 0);
			GRANTED.put(accessToken, permissions);
			l.onComplete(data.getExtras());
		}
		else
			l.onCancel();
	}

	public String getAccessToken() { return accessToken; }
	public long getAccessExpires() { return accessExpires; }
	public void setAccessToken(String token) { accessToken = token; }
	public void setAccessExpires(long time) { accessExpires = time; }

	/** The permissions granted with the token held, or null for a token that was not granted. */
	String[] getPermissions() { return accessToken == null ? null : GRANTED.get(accessToken); }

	void forget()
	{
		if (accessToken != null)
			GRANTED.remove(accessToken);
		accessToken = null;
		accessExpires = 0;
	}
}
