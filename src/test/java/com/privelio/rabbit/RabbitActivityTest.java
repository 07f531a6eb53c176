/*
 * Checks RabbitActivity as started through MarvelAvengers: the book handed to the engine at start,
 * how onActivityResult routes results by request code to registered callbacks, how
 * launchRabbitSubActivity builds its intents, and which lifecycle steps reach registered callbacks
 * and the engine. recorder returns callbacks that append to heard, so each test compares heard
 * with the exact sequence it expects.
 */
package com.privelio.rabbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.privelio.marvelavengers.MarvelAvengers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RabbitActivityTest
{
	/**
	 * A new list for each test, filled only by the recorder callbacks and by the lifecycle
	 * callback.
	 */
	private final List<String> heard = new ArrayList<String>();

	private RabbitActivity.RabbitResultCallbackIF recorder()
	{
		return new RabbitActivity.RabbitResultCallbackIF()
		{
			public boolean resultOk(Intent data) { heard.add("ok " + data.getAction()); return true; }
			public boolean resultCancel(Intent data) { heard.add("cancel " + data.getAction()); return true; }
		};
	}

	@Test
	public void startHandsTheBookToTheEngineAndShowsTheView()
	{
		// Cleared so that this start hands the book over again, which the test expects as the
		// engine's first log line.
		InfcLib.bookSet = false;
		RabbitActivity activity = Robolectric.setupActivity(MarvelAvengers.class);

		// the book is the uncompressed asset book.mp3 inside the package: its bytes at an offset
		assertTrue(Engine.log().toString(), Engine.log().get(0).matches("set_book_file size=\\d+ offset=[1-9]\\d* length=4284"));
		assertTrue(shadowOf(activity).getContentView() instanceof InfcView);
		assertTrue(InfcLib.rabbitactivity == activity);
	}

	@Test
	public void resultsReachTheCallbackOfTheirRequestCode()
	{
		RabbitActivity activity = Robolectric.setupActivity(MarvelAvengers.class);
		activity.registerActivityResult(7, recorder());
		activity.registerActivityResult(8, recorder());

		activity.onActivityResult(7, Activity.RESULT_OK, new Intent("first"));
		activity.onActivityResult(8, Activity.RESULT_CANCELED, new Intent("second"));
		// A request code with no registered callback is dropped without error.
		activity.onActivityResult(9, Activity.RESULT_OK, new Intent("nobody"));

		assertEquals(List.of("ok first", "cancel second"), heard);
	}

	@Test
	public void subActivityTakesPathAsDataAndTheRestAsExtras()
	{
		RabbitActivity activity = Robolectric.setupActivity(MarvelAvengers.class);
		HashMap<String, Object> browse = new HashMap<String, Object>();
		// The Path entry becomes the intent's data instead of an extra.
		browse.put("Path", "http://127.0.0.1/authorize?x=1");
		// With request code 0 and no callback, the intent is started with startActivity rather
		// than for a result.
		activity.launchRabbitSubActivity(Intent.ACTION_VIEW, 0, null, browse);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.parse("http://127.0.0.1/authorize?x=1"), started.getData());

		HashMap<String, Object> capture = new HashMap<String, Object>();
		capture.put(MediaStore.EXTRA_OUTPUT, Uri.parse("file:///photo.png"));
		// With a callback, the intent is started for a result under code 100, and the remaining
		// entries become extras.
		activity.launchRabbitSubActivity(MediaStore.ACTION_IMAGE_CAPTURE, 100, recorder(), capture);
		org.robolectric.shadows.ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(100, forResult.requestCode);
		assertEquals(Uri.parse("file:///photo.png"), forResult.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		assertNull(forResult.intent.getData());

		// The result goes through onActivityResult to the callback registered under code 100.
		shadowOf(activity).receiveResult(forResult.intent, Activity.RESULT_OK, new Intent("taken"));
		assertEquals(List.of("ok taken"), heard);
	}

	@Test
	public void lifecycleReachesRegisteredCallbacksAndPauseSyncsTheEngine()
	{
		ActivityController<MarvelAvengers> controller = Robolectric.buildActivity(MarvelAvengers.class).setup();
		controller.get().registerRabbitActivityCallback(new RabbitActivity.RabbitActivityCallbackIF()
		{
			public void onResume() { heard.add("resume"); }
			public void onPause() { heard.add("pause"); }
			public void onStop() { heard.add("stop"); }
			public void onDestroy() { heard.add("destroy"); }
		});
		int before = Engine.log().size();
		// A player is created so that pausing has music to pause.
		int music = InfcLib.create_audio_player();

		controller.pause();
		assertTrue(InfcLib.aplayers[music].paused); // pause_audio
		controller.resume().pause().stop().destroy();

		// The callback is registered after setup, so the first resume is not heard; the list
		// begins with the first explicit pause.
		assertEquals(List.of("pause", "resume", "pause", "stop", "destroy"), heard);
		// Only log lines added during these lifecycle steps are searched for sync_data.
		assertTrue(Engine.log().subList(before, Engine.log().size()).contains("sync_data"));
		assertTrue(InfcView.ready_to_play == false);
	}
}
