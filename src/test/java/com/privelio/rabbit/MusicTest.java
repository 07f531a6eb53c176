/*
 * Checks InfcLib's music players under Robolectric. Before each test, MarvelAvengers is started,
 * the count of players in use is reset, and ShadowMediaPlayer is told about one stretch of the
 * packaged book.mp3 asset so that a player can prepare it. Players are driven by handle through
 * play_at_end, fades and volume ramps, and their effects show only after pulseAfter advances the
 * main looper and runs infc_pulse. The tests read back the MediaPlayer state, the play position
 * and the limit set by max_aplayers.
 */
package com.privelio.rabbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.privelio.marvelavengers.MarvelAvengers;

import java.io.IOException;
import java.time.Duration;
import java.util.MissingResourceException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicTest
{
	/**
	 * Where book.mp3 starts inside the package file; data sources are keyed by absolute offset, so
	 * each stretch is named by adding its relative start to this value.
	 */
	private long bookOffset;

	@Before
	public void startWithABookThatPlays() throws Exception
	{
		Robolectric.setupActivity(MarvelAvengers.class);
		InfcLib.used_aplayers = 0; // a new process for each test
		bookOffset = InfcLib.rabbitactivity.getAssets().openFd("book.mp3").getStartOffset();
		// the host knows one stretch of the book: 1000 bytes from byte 100, 3 s long
		DataSource.setFileDescriptorTransform((fd, offset) -> "book@" + offset);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("book@" + (bookOffset + 100)), new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	private static MediaPlayer player(int handle)
	{
		// The MediaPlayer behind a handle can be replaced when a new stretch starts, so tests read
		// it again after each step rather than keeping it.
		return InfcLib.aplayers[handle].player;
	}

	private static void pulseAfter(Duration d)
	{
		// The clock is moved first so that fades and positions see the time pass, then the pulse
		// lets InfcLib act, and the final idle runs the callbacks it posted, such as prepare
		// listeners.
		shadowOf(Looper.getMainLooper()).idleFor(d);
		InfcLib.infc_pulse();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playsAStretchOfTheBookAndFadesOut()
	{
		int h = InfcLib.create_audio_player();
		assertFalse(InfcLib.is_playing(h));
		// The true argument asks for looping, which release_loop later turns off.
		InfcLib.play_at_end(h, 100, 1000, true, 0, 1e30);
		pulseAfter(Duration.ZERO);

		assertEquals(State.STARTED, shadowOf(player(h)).getState());
		assertTrue(InfcLib.is_playing(h));
		pulseAfter(Duration.ofMillis(1500));
		InfcAPlayer.PlayPosition at = InfcLib.get_play_position(h);
		// Times are in seconds: 1500 ms after the start, the position is 1.5 of a 3.0 s stretch.
		assertEquals(1.5, at.position, 0.01);
		assertEquals(3.0, at.duration, 0.01);

		InfcLib.release_loop(h);
		assertFalse(player(h).isLooping());
		InfcLib.volume_ramp(h, 0.5, 0);
		InfcLib.fade_out(h, 1.0); // from 0.5 at 1.0 a second: silent after 0.5 s
		// After 250 ms the volume has only fallen to about 0.25, so the player still counts as
		// playing; after 550 ms in all it is silent, stopped and back in IDLE.
		pulseAfter(Duration.ofMillis(250));
		assertTrue(InfcLib.is_playing(h));
		pulseAfter(Duration.ofMillis(300));
		assertFalse(InfcLib.is_playing(h));
		assertEquals(State.IDLE, shadowOf(player(h)).getState());
	}

	@Test
	public void fadeOutAndPlayStartsTheNextStretchAfterTheFade()
	{
		int h = InfcLib.create_audio_player();
		InfcLib.play_at_end(h, 100, 1000, false, 0, 1e30);
		pulseAfter(Duration.ZERO);
		MediaPlayer first = player(h);
		InfcLib.fade_out_and_play(h, 100, 1000, false, 0.5, 1.0, 1e30);
		pulseAfter(Duration.ofMillis(600));

		// After the fade, the first player has been released (END), and the handle now holds a new
		// MediaPlayer that has started the next stretch.
		assertEquals(State.END, shadowOf(first).getState());
		assertEquals(State.STARTED, shadowOf(player(h)).getState());
		assertEquals(1000, player(h).getCurrentPosition());
	}

	@Test
	public void errorsReturnThePlayerToIdleAndTheSeventeenthPlayerIsRefused()
	{
		int h = InfcLib.create_audio_player();
		InfcLib.play_at_end(h, 100, 1000, false, 0, 1e30);
		pulseAfter(Duration.ZERO);
		// A media error alone is enough to mark the handle as not playing.
		shadowOf(player(h)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertFalse(InfcLib.is_playing(h));
		// a stretch that cannot be read gives way to the next
		ShadowMediaPlayer.addException(DataSource.toDataSource("book@" + (bookOffset + 50)), new IOException("unreadable"));
		InfcLib.play_at_end(h, 50, 1000, false, 0, 1e30);
		InfcLib.play_at_end(h, 100, 1000, false, 0, 1e30);
		pulseAfter(Duration.ZERO);
		assertEquals(State.STARTED, shadowOf(player(h)).getState());

		// Creates players until the limit is reached; one more creation must throw
		// MissingResourceException.
		while (InfcLib.used_aplayers < InfcLib.max_aplayers)
			InfcLib.create_audio_player();
		try
		{
			InfcLib.create_audio_player();
			fail();
		}
		catch (MissingResourceException expected)
		{
		}
	}
}
