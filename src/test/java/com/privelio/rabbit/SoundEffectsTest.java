/*
 * Tests the sound-effect side of InfcLib: numbered sample buffers, sample sources backed by the
 * SampleSequence objects of a SampleSequencer, and how pausing the activity holds them back. Each
 * test replaces InfcLib.samplesequencer, and a ShadowAudioTrack listener copies every written
 * chunk whose first byte is non-zero into written. Tests wait on that list through await because
 * the feeder threads write on their own schedule. Each sample is filled with one byte value, so a
 * chunk shows which buffer it came from.
 */
package com.privelio.rabbit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;

import com.privelio.marvelavengers.MarvelAvengers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SoundEffectsTest
{
	/**
	 * The listener adds from feeder threads while the test thread reads, hence a copy-on-write
	 * list.
	 */
	private final List<byte[]> written = new CopyOnWriteArrayList<byte[]>();
	private ActivityController<MarvelAvengers> controller;

	@Before
	public void start()
	{
		controller = Robolectric.buildActivity(MarvelAvengers.class).setup();
		InfcLib.samplesequencer = new SampleSequencer(); // a new process for each test
		// Chunks starting with zero are silence and are ignored.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> { if (data[0] != 0) written.add(data); });
	}

	private static byte[] sample(int frames, int value)
	{
		// Returns a byte array of length frames, every byte set to value.
		byte[] b = new byte[frames];
		Arrays.fill(b, (byte)value);
		return b;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException
	{
		// Polls for up to about five seconds, then asserts, so a condition that never holds fails
		// the test.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void buffersAndSourcesAreHandedOutAndReused()
	{
		// Buffer ids start at 1 and byte and short buffers share one numbering; the freed id 1 is
		// handed out again before 3.
		assertEquals(1, InfcLib.create_buffer_b(sample(100, 1), 100, false, 8000));
		assertEquals(2, InfcLib.create_buffer_s(new short[100], 100, false, 8000));
		InfcLib.destroy_buffer(1);
		assertEquals(1, InfcLib.create_buffer_b(sample(100, 1), 100, false, 8000));
		assertEquals(3, InfcLib.create_buffer_b(sample(100, 1), 100, false, 8000));

		// Source ids run from 0; a released id returns only after 2 to 5 are taken, and once all
		// six are in use the call gives -1.
		assertEquals(0, InfcLib.create_sample_source());
		assertEquals(1, InfcLib.create_sample_source());
		InfcLib.release_sample_source(0);
		assertEquals(2, InfcLib.create_sample_source());
		assertEquals(3, InfcLib.create_sample_source());
		assertEquals(4, InfcLib.create_sample_source());
		assertEquals(5, InfcLib.create_sample_source());
		assertEquals(0, InfcLib.create_sample_source());
		assertEquals(-1, InfcLib.create_sample_source());
	}

	@Test
	public void aQueuedSampleIsWrittenAndPlayedAndLoopsAreCutShort() throws Exception
	{
		int once = InfcLib.create_buffer_b(sample(200, 7), 200, false, 8000);
		int loop = InfcLib.create_buffer_b(sample(8000, 9), 8000, false, 8000);
		int s = InfcLib.create_sample_source();
		// Kept so that the same sequence can be checked after its source is released and created
		// again.
		SampleSequence sequence = InfcLib.samplesequencer.sequences[s];
		InfcLib.queue_sample_buffer(s, once, false);
		InfcLib.start_sample_source(s);
		await(() -> !written.isEmpty());
		// The first non-silent chunk is the whole 200-byte buffer.
		assertArrayEquals(sample(200, 7), written.get(0));
		InfcLib.release_sample_source(s);
		await(sequence::isIdle);

		s = InfcLib.create_sample_source();
		sequence = InfcLib.samplesequencer.sequences[s];
		InfcLib.queue_sample_buffer(s, loop, true);
		InfcLib.start_sample_source(s);
		// More than three chunks show that the looping buffer repeats; releasing the source cuts
		// the loop short and lets it go idle.
		await(() -> written.size() > 3);
		InfcLib.release_sample_source(s);
		await(InfcLib.samplesequencer.sequences[s]::isIdle);

		// Stopping a source empties its queue, including a buffer queued just before.
		InfcLib.queue_sample_buffer(s, once, false);
		InfcLib.stop_sample_source(s);
		assertTrue(sequence.queue.isEmpty());

		// stopped as its first stretch is written, a sample gives way to the next from its start
		int t = InfcLib.create_sample_source();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> { if (data[0] == 5) InfcLib.stop_sample_source(t); });
		InfcLib.queue_sample_buffer(t, InfcLib.create_buffer_b(sample(20000, 5), 20000, false, 8000), false);
		written.clear();
		InfcLib.start_sample_source(t);
		// Waits until the first stretch is written and the stop has emptied the queue.
		await(() -> !written.isEmpty() && InfcLib.samplesequencer.sequences[t].queue.isEmpty());
		InfcLib.queue_sample_buffer(t, once, false);
		InfcLib.start_sample_source(t);
		await(() -> written.size() > 1);
		// Chunk 0 is the first stretch of the value-5 sample; chunk 1 is the next buffer, written
		// whole from its start.
		assertArrayEquals(sample(200, 7), written.get(1));
	}

	@Test
	public void aStereoSampleEndsAndItsSourceTurnsIdle() throws Exception
	{
		// The true argument marks the buffer as stereo.
		int stereo = InfcLib.create_buffer_b(sample(400, 3), 400, true, 8000);
		int s = InfcLib.create_sample_source();
		InfcLib.queue_sample_buffer(s, stereo, false);
		InfcLib.start_sample_source(s);
		InfcLib.release_sample_source(s);
		await(InfcLib.samplesequencer.sequences[s]::isIdle);
	}

	@Test
	public void volumeRampsFromTheVolumeHeardNow()
	{
		InfcLib.create_buffer_b(sample(10, 1), 10, false, 8000);
		int s = InfcLib.create_sample_source();
		SampleSequence sequence = InfcLib.samplesequencer.sequences[s];
		InfcLib.volume_ramp_sample_source(s, 0.8, 0);
		// A ramp with zero time sets the volume at once.
		assertEquals(0.8, sequence.now_vol(SystemClock.uptimeMillis()), 1e-9);
		InfcLib.start_sample_source(s);
		InfcLib.volume_ramp_sample_source(s, 0.0, 2.0); // 0.4 s to silence
		assertEquals(0.8, sequence.now_vol(SystemClock.uptimeMillis()), 1e-9);
		// Halfway through the 400 ms ramp, the volume is about 0.4.
		assertEquals(0.4, sequence.now_vol(SystemClock.uptimeMillis() + 200), 1e-2);
		assertEquals(0.0, sequence.now_vol(SystemClock.uptimeMillis() + 400), 1e-9);
	}

	@Test
	public void pauseHoldsBackSoundEffectsUntilResumeAndPausesMusicAndAServerDeathReleasesTracks() throws Exception
	{
		// The renderer is read from the view by reflection and given a surface size before any
		// sound is set up.
		GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(shadowOf(controller.get()).getContentView(), "mRenderer");
		renderer.onSurfaceChanged(FrameLoopTest.gl, 1024, 600);
		int loop = InfcLib.create_buffer_b(sample(4000, 9), 4000, false, 16000);
		for (SampleSequence sequence : InfcLib.samplesequencer.sequences)
			await(() -> sequence.track != null); // each feeder thread makes its track
		// Every file-descriptor source is named book, so the 3000 ms media info applies to the
		// stretch the player opens.
		DataSource.setFileDescriptorTransform((fd, offset) -> "book");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("book"), new ShadowMediaPlayer.MediaInfo(3000, 0));
		int h = InfcLib.create_audio_player();
		InfcLib.play_at_end(h, 0, 1000, false, 0, 1e30);
		InfcLib.infc_pulse();
		shadowOf(Looper.getMainLooper()).idle();
		int s = InfcLib.create_sample_source();
		AudioTrack track = InfcLib.samplesequencer.sequences[s].track;
		InfcLib.queue_sample_buffer(s, loop, true);
		InfcLib.start_sample_source(s);
		await(() -> track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);

		// Pausing the activity pauses the track, lets no chunk be written for 200 ms and pauses
		// the music player.
		controller.pause();
		await(() -> track.getPlayState() == AudioTrack.PLAYSTATE_PAUSED);
		written.clear();
		Thread.sleep(200);
		assertTrue(written.isEmpty());
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(InfcLib.aplayers[h].player).getState());
		// Resuming restarts the writes, the track and the music player.
		controller.resume();
		await(() -> !written.isEmpty());
		await(() -> track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
		InfcLib.stop_sample_source(s);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(InfcLib.aplayers[h].player).getState());

		// Sequence 1 has nothing queued, yet a server-died error on the music player leaves its
		// track uninitialized.
		AudioTrack idle = InfcLib.samplesequencer.sequences[1].track;
		shadowOf(InfcLib.aplayers[h].player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		assertEquals(AudioTrack.STATE_UNINITIALIZED, idle.getState());
	}
}
