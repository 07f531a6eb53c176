/*
 * Plays queued byte ranges of the book stream through one MediaPlayer, adding software volume
 * ramps, fade-outs and optional end points in seconds. Callers queue items with play_at_end or
 * fade_out_and_play and must call step regularly. step applies the current ramp volume and ends an
 * item on fade-out or at its end point, then kick prepares the next queued item whenever the
 * player is idle. MediaPlayer callbacks move playerstate from preparing to playing and back to
 * idle, and the public methods and callbacks all synchronize on this object.
 */
package com.privelio.rabbit;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.LinkedList;

public class InfcAPlayer
{
	/**
	 * idle has no item, preparing waits for onPrepared, playing and fading have a running item,
	 * and aborting marks a preparation to drop once it finishes.
	 */
	final static int idle_state = 					0;
	final static int preparing_state = 					1;
	final static int playing_state = 					2;
	final static int fading_state = 					3;
	final static int aborting_state = 					4;
	
	class CompleteCallback implements  MediaPlayer.OnCompletionListener
	{
		InfcAPlayer		player;
		CompleteCallback(InfcAPlayer   p) { player = p; }
		public void onCompletion(MediaPlayer mp)
		{
			player._on_complete(mp);
		}
	}
	
	class ErrorCallback implements  MediaPlayer.OnErrorListener
	{
		InfcAPlayer		player;
		ErrorCallback(InfcAPlayer   p) { player = p; }
		public boolean onError(MediaPlayer mp, int what, int extra)
		{
			player.on_error(what,extra);
			return false;	// return false so Android handles callbacks
		}
	}
	
	class PreparedCallback implements  MediaPlayer.OnPreparedListener
	{
		InfcAPlayer		player;
		PreparedCallback(InfcAPlayer   p) { player = p; }
		public void onPrepared(MediaPlayer mp)
		{
			player.on_prepared();
		}
	}
	
	/**
	 * Seconds from the uptime clock, which only moves forward, so ramp timing ignores wall-clock
	 * changes.
	 */
	double get_time()
	{
		return SystemClock.uptimeMillis() * 0.001;
	}
	
	
	// --------------------------------------------------------------------------------------------------------------------------------
	// STEP
	// --------------------------------------------------------------------------------------------------------------------------------
	
	public synchronized void step()
	{
		if (playerstate == playing_state ||
			playerstate == fading_state)
		{
			// process volume ramping

			float dt = (float)Math.max(0.0,  ramptargettime - get_time());
			// The ramp is stored as an end time and a slope: volume is ramptarget plus rampslope
			// times the time still left, so it reaches ramptarget at ramptargettime and stays
			// there.
			float tv = Math.max(0.0f, Math.min(1.0f, ramptarget  + rampslope*dt));
			player.setVolume(tv,tv);
		
			// check for fade end or playlet seek end
			
			if (playerstate == fading_state && tv < 0.01f)
			{
				player.stop();
				player.reset();
				on_complete();
			}
			else if (playingitem.seekend < 1e20)
			{
				// Only a seekend below 1e20 counts as an end point; the position is in
				// milliseconds, hence the 0.001 scale against seconds.
				int position = player.getCurrentPosition();
				if (position * 0.001f >= playingitem.seekend)
				{
					player.stop();
					player.reset();
					on_complete();
				}
			}
		}
		kick();
	}



	// --------------------------------------------------------------------------------------------------------------------------------
	// ONE TIME INIT
	// --------------------------------------------------------------------------------------------------------------------------------
	
	InfcAPlayer()
	{
	}
	
	
	// --------------------------------------------------------------------------------------------------------------------------------
	// PLAY ROUTINE
	// --------------------------------------------------------------------------------------------------------------------------------

	public class PlayPosition
	{
		int		file;
	    double	position;
	    double	duration;
	}

	/**
	 * filestart and filelength are a byte range inside the book stream; seekstart and seekend are
	 * seconds into that item.
	 */
	public class PlayItem
	{
		long		filestart;
		long		filelength;
		boolean		loop;
		double		seekstart;
		double		seekend;
	}
		
	MediaPlayer				player = new MediaPlayer();
	
	LinkedList <PlayItem>	playqueue = new LinkedList<PlayItem> ();
	PlayItem				playingitem;

	// current state
	int						playerstate = idle_state;
	/**
	 * Counts items that reached playing; fade_out resets it to -1 so the next prepared item
	 * becomes 0.
	 */
	int						currentfile = -1;
	int						currentduration;
	/**
	 * Milliseconds of the last item that ended while playing, else 0; get_play_position reports it
	 * while the next item prepares.
	 */
	int						lastduration = 0;
	/**
	 * Volume each item starts at, kept so items not yet playing pick it up in on_prepared.
	 */
	float					setvolume = 1.0f;
	double					ramptargettime = get_time();
	float					ramptarget = 1.0f;	// what volume are we slewing to
	float					rampslope = 0.0f;

	boolean					paused = false;

	/**
	 * fade_out empties the queue first, so the new item is the only one queued and starts once the
	 * fade ends.
	 */
	public synchronized void fade_out_and_play(long filestart, long filelength, boolean loop, double fadetime, double seekstart, double seekend)
	{
		fade_out(fadetime);
		play_at_end(filestart,filelength,loop,seekstart, seekend);
	}
	
	public synchronized void play_at_end(long filestart, long filelength, boolean loop, double seekstart, double seekend)
	{
		PlayItem item = new PlayItem();
		item.filestart = filestart;
		item.filelength = filelength;
		item.loop = loop;
		item.seekstart = seekstart;
		item.seekend = seekend;
		playqueue.add(item);
	}

	/**
	 * A slew of 1.0/fadetime takes full volume to silence in fadetime seconds; a fadetime of 0
	 * gives infinite slew, so dd is 0 and volume drops at once. A preparing item is marked
	 * aborting so on_prepared discards it.
	 */
	public synchronized void fade_out(double fadetime)
	{
		if (playerstate == playing_state)
		{
			volume_ramp_i(0.0, 1.0/fadetime);
			playerstate = fading_state;
		}
		if (playerstate == preparing_state)
			playerstate = aborting_state;
		currentfile = -1;
		playqueue.clear();
	}
	
	public synchronized void volume_ramp(double vol, double slew)
	{
		setvolume = (float)vol;
		if (playerstate == playing_state)
			volume_ramp_i(vol,slew); 		// else will happen on fadein
	}

	/**
	 * Starts a ramp from the current ramp volume toward vol at slew units per second. From 1.0 to
	 * 0.0 at slew 0.5: dv is 1, dd is 2 s, slope 0.5, and one second in the volume is 0 + 0.5 × 1
	 * = 0.5.
	 */
	void volume_ramp_i(double vol, double slew)
	{
		double	t = get_time();
		if (slew == 0.0)
		{
								
			// Zero slew jumps at once: no time left and no slope, so step uses vol straight away.
			ramptargettime = t;
			rampslope = 0.0f;
		}
		else
		{
			float dt = (float)Math.max(0.0,  ramptargettime - t);
			float tv = Math.max(0.0f, Math.min(1.0f, ramptarget  + rampslope*dt));
			
			float dv = tv-(float)vol;
			float dd = Math.abs(dv)/(float)slew;
			
			ramptargettime = dd + t;
			rampslope= (dd != 0.0f) ? dv/dd : 0.0f;
		}	
		ramptarget = (float)vol;
	}
		
	/**
	 * Lets a looping item finish at its end instead of repeating.
	 */
	public synchronized void release_loop()
	{
		if (playerstate == playing_state)
			player.setLooping(false);
	}
	
	public synchronized boolean is_playing()
	{
		return (playerstate != idle_state);
	}
	
	public synchronized void pause()
	{
		if ((playerstate == playing_state || playerstate == fading_state) && !paused)
			player.pause();
		// paused is recorded even when nothing plays, so an item prepared later waits for resume
		// before starting.
		paused = true;
	}
	
	public synchronized void resume()
	{
		if ((playerstate == playing_state || playerstate == fading_state) && paused)
			player.start();
		paused = false;
	}


	
	// --------------------------------------------------------------------------------------------------------------------------------
	// CALLBACKS
	// --------------------------------------------------------------------------------------------------------------------------------

	public synchronized void on_prepared()
	{
		if (playerstate == aborting_state)				// did we abort while preparing?
		{
			player.reset();
			on_complete();
		}
		else if (playerstate == idle_state)				// already gone?
			player.reset();
		else
		{
			// Applies the item's loop flag, start offset in milliseconds and volume, flattens the
			// ramp at setvolume, then starts unless paused.
			player.setLooping(playingitem.loop);
			if (playingitem.seekstart != 0)
				player.seekTo((int)(1000.0*playingitem.seekstart));
			player.setVolume(setvolume, setvolume);
			playerstate = playing_state;
			ramptarget = setvolume;
			rampslope = 0.0f;
			currentfile += 1;
			if (!paused) player.start();
			currentduration = player.getDuration();
		}
	} 

	synchronized void on_error(int what, int extra)
	{
		Log.e("privelio", String.format("on_error %d %d",what,extra));
		// Replaces the failed player with a fresh one; the state is set to idle first, so
		// on_complete records lastduration as 0.
		player.reset();
		player.release();
		player = new MediaPlayer();
		playerstate = idle_state;
		on_complete();
		if (what == android.media.MediaPlayer.MEDIA_ERROR_SERVER_DIED)
			InfcLib.sound_server_crashed();
	}
	
	synchronized void on_complete()
	{
		// Only an item that ended while playing keeps its duration; fades, aborts and errors
		// record 0.
		if (playerstate == playing_state)
			lastduration = currentduration;
		else
			lastduration = 0;
		playerstate = idle_state;
		playingitem = null;
	}

	synchronized void _on_complete(MediaPlayer mp)
	{
		on_complete();
	}

	// -----------------------------------------------------------------------------------------------------
	// PLAY
	// -----------------------------------------------------------------------------------------------------
	
		
	void kick()
	{
		// Called from step with the lock held; each pass takes the queue head and prepares it on a
		// fresh MediaPlayer, leaving the loop once a preparation has started.
		while (playerstate == idle_state && !playqueue.isEmpty())
		{
			playingitem = playqueue.get(0);
			playqueue.remove(0);
			InfcLib.StreamOffset	so = null;
			
			try
			{
				playerstate = preparing_state;
				player.reset();
				player.release();		
				player = new MediaPlayer();
				player.setOnPreparedListener(new PreparedCallback(this));
				player.setOnErrorListener(new ErrorCallback(this));
				player.setOnCompletionListener(new CompleteCallback(this));
				so = InfcLib.get_book_stream();
				// The item's range is shifted by the stream's offset in the descriptor;
				// MediaPlayer lets the caller close the descriptor once setDataSource returns, so
				// the stream is closed after prepareAsync.
				player.setDataSource(so.stream.getFD(), playingitem.filestart + so.offset, playingitem.filelength);
				player.setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);
				player.prepareAsync();
				so.stream.close();
				break;
			}
			catch (IOException err)
			{
				player.reset();
				// The item is dropped, so the loop goes on to the next one.
				on_complete();
				try { so.stream.close(); } catch (IOException e) { }
			}
		}
	}
		

	public synchronized PlayPosition get_play_position()
	{
		PlayPosition r = new PlayPosition();
		r.file = currentfile;
		
		// In idle or aborting, file is reported as the next index with zero times; while
		// preparing, the previous item shows as finished, with lastduration as both position and
		// duration.
		if (playerstate == playing_state || playerstate == fading_state)
		{
			r.position = player.getCurrentPosition() * 0.001;
			r.duration = currentduration * 0.001;
		}
		else if (playerstate == idle_state || playerstate == aborting_state)
		{
			r.file += 1;
			r.position = 0.0;
			r.duration = 0.0;
		}
		else
		{
			r.position = lastduration * 0.001;
			r.duration = lastduration * 0.001;
		}
		return r;
	}
}
