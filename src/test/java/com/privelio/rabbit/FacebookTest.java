/*
 * Drives InfcLib's Facebook calls and checks three things: the facebook_response lines the engine
 * hears, the token in the activity's preferences, and the posts AsyncFacebookRunner recorded. Each
 * step gathers responses through pulses, which runs 40 pulses. start clears facebookMgr, so each
 * test, and each restart within a test, builds a new manager from the stored preferences.
 */
package com.privelio.rabbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.privelio.marvelavengers.MarvelAvengers;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Robolectric is the host and the test plays the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest
{
	private RabbitActivity activity;

	@Before
	public void start()
	{
		ReflectionHelpers.setStaticField(InfcLib.class, "facebookMgr", null); // a new process for each test
		activity = Robolectric.setupActivity(MarvelAvengers.class);
	}

	private static List<String> pulses() throws InterruptedException
	{
		return Engine.heard("facebook_response", 40);
	}

	/** The sign-in screen that the app started, answered with resultCode and data. */
	private void signIn(int resultCode, Intent data) throws InterruptedException
	{
		// Pulses first so the login request has launched the sign-in screen before it is looked
		// up.
		pulses();
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Facebook.ACTION_SIGN_IN, screen.intent.getAction());
		assertEquals(32665, screen.requestCode);
		// Delivers the chosen result to the activity as if the sign-in screen had returned.
		shadowOf(activity).receiveResult(screen.intent, resultCode, data);
	}

	private String stored()
	{
		return activity.getPreferences(0).getString("facebook_access_token_com.privelio.marvelavengers", null);
	}

	@Test
	public void signInStoresTheTokenAndALaterLoginIsConfirmedByTheGraph() throws Exception
	{
		InfcLib.facebook_login("app1");
		// 3600 seconds of validity, so the stored expiry lies ahead of the current time.
		signIn(Activity.RESULT_OK, new Intent().putExtra("access_token", "tok1").putExtra("expires_in", 3600L));
		// A login that succeeds answers "facebook_response 1 1"; a logout gives 0 as the first
		// number, and a failed sign-in gives 0 as the second.
		assertEquals(List.of("facebook_response 1 1"), pulses());
		assertEquals("tok1", stored());
		assertTrue(activity.getPreferences(0).getLong("facebook_access_expires_com.privelio.marvelavengers", 0) > System.currentTimeMillis());
		assertTrue(InfcLib.facebook_is_logged_in());
		assertEquals("tok1", InfcLib.facebook_access_token());

		// Rebuilding the activity keeps its preferences, so the stored token is used and no
		// sign-in screen opens.
		start(); // the app starts again with the token stored
		InfcLib.facebook_login("app1");
		assertEquals(List.of("facebook_response 1 1"), pulses());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		InfcLib.facebook_logout();
		assertEquals(List.of("facebook_response 0 1"), pulses());
		assertNull(stored());
		assertFalse(InfcLib.facebook_is_logged_in());
	}

	@Test
	public void aCancelledSignInFailsAndARejectedTokenIsClearedForAFullSignIn() throws Exception
	{
		activity.getPreferences(0).edit().putString("facebook_access_token_com.privelio.marvelavengers", "old").commit();
		InfcLib.facebook_logout(); // before any login
		// A logout with no session still answers with success and clears the token stored above.
		assertEquals(List.of("facebook_response 0 1"), pulses());
		assertNull(stored());

		InfcLib.facebook_login("app1");
		signIn(Activity.RESULT_CANCELED, null);
		assertEquals(List.of("facebook_response 1 0"), pulses());
		assertNull(stored());

		activity.getPreferences(0).edit().putString("facebook_access_token_com.privelio.marvelavengers", "old").commit();
		InfcLib.facebook_login("app1"); // the graph never granted "old"
		signIn(Activity.RESULT_OK, new Intent().putExtra("error", "access_denied"));
		// An error result from sign-in also clears the rejected token.
		assertNull(stored());
		assertEquals(List.of("facebook_response 1 0"), pulses());
	}

	@Test
	public void postsLeaveOutEmptyFieldsAndAPictureIsLinkedFromTheFeed() throws Exception
	{
		InfcLib.facebook_login("app1");
		signIn(Activity.RESULT_OK, new Intent().putExtra("access_token", "tok1").putExtra("expires_in", 3600L));
		pulses();
		// Empty strings and null both count as missing fields, so only message and picture are
		// posted.
		InfcLib.facebook_post_feed("Hello", "", "http://127.0.0.1/p.png", null, "");
		InfcLib.facebook_post_picture(new byte[] {1, 2, 3}, null);
		pulses();
		InfcLib.facebook_post_picture(new byte[] {1, 2, 3}, "Look");
		pulses();
		// Extra pulses give time for the photo upload to finish and for the feed post that links
		// to it to be sent.
		pulses();
		assertEquals(3, AsyncFacebookRunner.POSTS.size()); // the picture without a caption sent nothing
		assertEquals("me/feed message=Hello picture=http://127.0.0.1/p.png", AsyncFacebookRunner.POSTS.get(0));
		assertEquals("me/photos message=Look picture=3 bytes", AsyncFacebookRunner.POSTS.get(1));
		// The photo id in the link varies, so it is matched by pattern.
		assertTrue(AsyncFacebookRunner.POSTS.get(2).matches("me/feed link=https://www.facebook.com/photo.php\\?fbid=\\S+ message=Look"));
	}
}
