/*
 * Stand-in for the Facebook Android SDK (com.facebook.android): a sign-in service, not rebuilt.
 * Answers on a background thread from a small in-memory graph: "me/permissions" lists the
 * permissions granted with the token the Facebook object holds (an OAuthException for one that was
 * not granted or has expired; an expiry of 0 never expires); "me/photos" and "me/feed" by POST
 * keep the post and answer its new id; logout forgets the token. POSTS holds what was posted, for
 * runs to read back.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFacebookRunner
{
	public interface RequestListener
	{
		void onComplete(String response, Object state);
		void onIOException(IOException e, Object state);
		void onFileNotFoundException(FileNotFoundException e, Object state);
		void onMalformedURLException(MalformedURLException e, Object state);
		void onFacebookError(FacebookError e, Object state);
	}

	/** Each post as "<graph path> <its parameters>". */
	public static final List<String> POSTS = Collections.synchronizedList(new ArrayList<String>());

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook)
	{
		this.facebook = facebook;
	}

	public void request(String graphPath, RequestListener listener, Object state)
	{
		request(graphPath, new Bundle(), "GET", listener, state);
	}

	public void request(final String graphPath, final Bundle parameters, final String method, final RequestListener listener, final Object state)
	{
		new Thread(new Runnable() { public void run() {
			try
			{
				listener.onComplete(answer(graphPath, parameters, method), state);
			}
			catch (JSONException e)
			{
				listener.onFacebookError(new FacebookError(e.toString()), state);
			}
		} }).start();
	}

	public void logout(Context context, final RequestListener listener)
	{
		facebook.forget();
		new Thread(new Runnable() { public void run() { listener.onComplete("true", null); } }).start();
	}

	private String answer(String path, Bundle parameters, String method) throws JSONException
	{
		if (facebook.getPermissions() == null || (facebook.getAccessExpires() != 0 && facebook.getAccessExpires() < System.currentTimeMillis()))
			return new JSONObject().put("error", new JSONObject().put("type", "OAuthException")
					.put("message", "An active access token must be used")).toString();
		if (path.equals("me/permissions") && method.equals("GET"))
		{
			JSONObject granted = new JSONObject();
			for (String p : facebook.getPermissions())
				granted.put(p, 1);
			return new JSONObject().put("data", new JSONArray().put(granted)).toString();
		}
		if ((path.equals("me/photos") || path.equals("me/feed")) && method.equals("POST"))
		{
			StringBuilder post = new StringBuilder(path);
			for (String key : new java.util.TreeSet<String>(parameters.keySet()))
			{
				Object value = parameters.get(key);
				post.append(' ').append(key).append('=').append(value instanceof byte[] ? ((byte[])value).length + " bytes" : value);
			}
			POSTS.add(post.toString());
			return new JSONObject().put("id", UUID.randomUUID().toString()).toString();
		}
		return new JSONObject().put("error", new JSONObject().put("type", "GraphMethodException")
				.put("message", "Unsupported request " + method + " " + path)).toString();
	}
}
