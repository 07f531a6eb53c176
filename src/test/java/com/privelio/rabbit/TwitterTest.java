/*
 * Drives the app's Twitter login, logout and posting against a local TwitterServer. The test
 * fetches the page the app opens and delivers the resulting callback intent back to the activity.
 * Results are checked through the "twitter_response" messages read by pulses. Before each test,
 * InfcLib's twitterMgr is cleared, options with a key and secret are set, and a fresh
 * RabbitActivity is built. The server starts once for the whole class.
 */
package com.privelio.rabbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.TwitterServer;

/** Robolectric is the host and the test plays the browser. */
@RunWith(RobolectricTestRunner.class)
public class TwitterTest
{
	private static final TwitterServer twitter = new TwitterServer(); // twitter4j reads its settings once
	private ActivityController<RabbitActivity> app;

	@Before
	public void start() throws Exception
	{
		ReflectionHelpers.setStaticField(InfcLib.class, "twitterMgr", null); // a new process for each test
		InfcLib.Options options = new InfcLib.Options();
		options.twitter_key = "key";
		options.twitter_secret = "secret";
		InfcLib.setOptions(options);
		app = Robolectric.buildActivity(RabbitActivity.class).setup();
	}

	@BeforeClass
	public static void startTwitter() throws Exception
	{
		twitter.start();
	}

	@AfterClass
	public static void stopTwitter()
	{
		twitter.stop();
	}

	private static List<String> pulses() throws InterruptedException
	{
		// Returns the twitter_response messages that Engine has heard; an empty list means none
		// came.
		return Engine.heard("twitter_response", 6);
	}

	/** Follows the page that the app opened in the browser, and returns the app's callback from it. */
	private Uri browse() throws Exception
	{
		// The login must start an ACTION_VIEW activity. The test fetches that page with redirects
		// off, expects 302, and returns the Location header as the app's callback URI.
		Intent page = shadowOf(app.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		HttpURLConnection c = (HttpURLConnection)new URL(page.getData().toString()).openConnection();
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		return Uri.parse(c.getHeaderField("Location"));
	}

	private void callback(Uri uri)
	{
		Intent back = new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE);
		// Before delivery, the callback must resolve to MarvelAvengers. It then reaches the
		// running activity through pause, newIntent and resume.
		assertEquals("com.privelio.marvelavengers.MarvelAvengers",
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(back, 0).activityInfo.name);
		app.pause().newIntent(back).resume();
	}

	@Test
	public void loginThroughTheBrowserThenAgainWithStoredTokensThenLogout() throws Exception
	{
		InfcLib.twitter_login();
		// No message yet: the login is still waiting on the browser step.
		assertEquals(List.of(), pulses());
		callback(browse());
		// In these tests, a completed login reads "1 1", a logout "0 1" and a failed login "1 0".
		assertEquals(List.of("twitter_response 1 1"), pulses());
		assertTrue(InfcLib.twitter_is_logged_in());
		String token = InfcLib.twitter_access_token();
		assertEquals(token, app.get().getPreferences(0).getString("twitter_access_token", ""));

		// The second login uses the stored token: it answers at once and opens no page.
		InfcLib.twitter_login();
		assertEquals(List.of("twitter_response 1 1"), pulses());
		assertNull(shadowOf(app.get()).getNextStartedActivity());

		InfcLib.twitter_logout();
		assertEquals(List.of("twitter_response 0 1"), pulses());
		assertFalse(InfcLib.twitter_is_logged_in());
		assertNull(InfcLib.twitter_access_token());
	}

	@Test
	public void aWrongVerifierADenialOrNoNetworkFailsTheLogin() throws Exception
	{
		InfcLib.twitter_login();
		pulses();
		Uri back = browse();
		// Swapping the verifier for "forged" must fail the login.
		callback(Uri.parse(back.toString().replace(back.getQueryParameter("oauth_verifier"), "forged")));
		assertEquals(List.of("twitter_response 1 0"), pulses());
		assertFalse(InfcLib.twitter_is_logged_in());

		InfcLib.twitter_login();
		pulses();
		back = browse();
		// A callback that carries only denied=<token> stands for the user refusing.
		callback(back.buildUpon().clearQuery().appendQueryParameter("denied", back.getQueryParameter("oauth_token")).build());
		assertEquals(List.of("twitter_response 1 0"), pulses());
		// A later pause and resume must send no further message.
		app.pause().resume();
		assertEquals(List.of(), pulses());

		// With the server stopped, the login must fail at once, with no browser step.
		twitter.stop();
		InfcLib.twitter_login();
		assertEquals(List.of("twitter_response 1 0"), pulses());
		twitter.start();
	}

	@Test
	public void feedsAndPicturesArePosted() throws Exception
	{
		InfcLib.twitter_login();
		pulses();
		callback(browse());
		pulses();
		// Of the five arguments, only the link is expected to reach the server as a status.
		InfcLib.twitter_post_feed("", "http://127.0.0.1/story", "", "Chapter 2", "");
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
		Files.write(picture.toPath(), new byte[] {1, 2, 3, 4, 5});
		InfcLib.twitter_post_picture(picture.getPath(), "Look");
		pulses();
		// Polls for up to about five seconds until two statuses have arrived.
		for (int i = 0; i < 500 && TwitterServer.STATUSES.size() < 2; i++)
			Thread.sleep(10); // the picture goes from a background task
		// The picture's status is its text plus a note of the five bytes written above.
		assertEquals(List.of("http://127.0.0.1/story", "Look +media 5 bytes"), TwitterServer.STATUSES);
	}
}
