/*
 * Covers InfcLib's small host services once MarvelAvengers has started: preferences that are held
 * back and written on pulses, opening a URL, the photo folder, UUID creation and the clock. The
 * preference test also shows that stored values outlive the activity that wrote them.
 */
package com.privelio.rabbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.privelio.marvelavengers.MarvelAvengers;

import java.time.Duration;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest
{
	@Test
	public void preferencesCommitOnTheSixteenthPulseAndOutliveTheActivity()
	{
		ActivityController<MarvelAvengers> first = Robolectric.buildActivity(MarvelAvengers.class).setup();
		InfcLib.set_int_pref("level", 4);
		InfcLib.set_string_pref("hero", "cap");
		InfcLib.set_bool_pref("sound", true);
		InfcLib.set_float_pref("speed", 1.5f);
		// Fifteen pulses do not yet store the values, so reading level still returns the default
		// 0.
		for (int i = 0; i < 15; i++)
			InfcLib.infc_pulse();
		assertEquals(0, InfcLib.get_int_pref("level", 0));
		// The sixteenth pulse stores them.
		InfcLib.infc_pulse();
		assertEquals(4, InfcLib.get_int_pref("level", 0));
		first.pause().stop().destroy();

		// A new activity reads back all four types of value.
		Robolectric.setupActivity(MarvelAvengers.class);
		assertEquals(4, InfcLib.get_int_pref("level", 0));
		assertEquals("cap", InfcLib.get_string_pref("hero", ""));
		assertEquals(true, InfcLib.get_bool_pref("sound", false));
		assertEquals(1.5f, InfcLib.get_float_pref("speed", 0f), 0f);
	}

	@Test
	public void urlsPhotoFolderUuidsAndTime()
	{
		RabbitActivity activity = Robolectric.setupActivity(MarvelAvengers.class);
		InfcLib.launch_url("http://127.0.0.1/news");
		Intent browse = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(Uri.parse("http://127.0.0.1/news"), browse.getData());

		// The folder is returned with a trailing slash.
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/", InfcLib.get_photo_folder());
		// Each call gives a string that parses as a UUID, and two calls give different ones.
		assertNotEquals(UUID.fromString(InfcLib.create_uuid()), UUID.fromString(InfcLib.create_uuid()));

		long t = InfcLib.get_time();
		// get_time follows the Robolectric clock, so moving the main looper 250 ms ahead adds
		// exactly 250.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		assertEquals(t + 250, InfcLib.get_time());
	}
}
