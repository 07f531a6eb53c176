/*
 * Streams queued PCM sample arrays through one Android AudioTrack on its own thread, treating the
 * track's buffer as a ring of writelength array elements. Control methods are synchronized: they
 * change the queue and flags and interrupt the thread. The thread's loop calls get_write under the
 * lock to plan the next chunk of sample data or silence, then calls execute_write without the lock
 * to write to the track, start, pause or stop it, and set its volume. After the last sample,
 * silence fills the ring up to its wrap point. The track is stopped once its playback head passes
 * everything written, which makes the sequence idle and ready for reuse.
 */
package com.privelio.rabbit;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;

import java.util.LinkedList;

class SampleSequence implements Runnable
{
    /**
     * Worker thread that owns the write loop; control calls interrupt it to cut its sleep short.
     */
    Thread runthread;
    
    AudioTrack track;
    int samplerate;
    int channelformat;
    int sampleformat;
    
    /**
     * Bytes per sample (2 for 16-bit PCM, else 1) and per frame (doubled for stereo); their ratio
     * converts between array elements and frames, e.g. 2/4 for 16-bit stereo.
     */
    int samplebytes;
    int framebytes;
    
    
    /**
     * Pause requested through pause()/resume(); paused records whether execute_write has actually
     * paused the track.
     */
    boolean pause;
    /**
     * True once track.play() has been called after priming the buffer; cleared when the track is
     * stopped.
     */
    boolean played;
    boolean paused;
    /**
     * Set by the constructor and release(), cleared by assign(); while set, a looping sample is
     * dropped at its end instead of repeating.
     */
    boolean released;
    boolean started;
    /**
     * True once silence has been written after the queue ran out; any sample chunk clears it.
     */
    boolean padded;
    
    /**
     * volume is the ramp's target, slew its rate per second and time the uptime millisecond at
     * which the ramp ends; now_vol derives the current level from all three.
     */
    double volume;
    double slew;
    long time;
      
    /**
     * Offset, in array elements, into the sample at the head of the queue.
     */
    int buffercursor;
    /**
     * Position in the ring of writelength elements, kept in [0, writelength) so that no chunk
     * crosses the wrap point.
     */
    int writecursor;
    int writelength;
    /**
     * Elements written since the track was created or last stopped; compared with writelength to
     * start playback and with the playback head to detect the end.
     */
    long wrotelength;
    
    boolean soundservercrashed  = false;
    
    
    SampleSequence(int sr, int ch, int sf)
    {
        samplerate = sr;
        channelformat = ch;
        sampleformat = sf;
        
        samplebytes = (sf == AudioFormat.ENCODING_PCM_16BIT) ? 2 : 1;
        framebytes = samplebytes * ((ch == AudioFormat.CHANNEL_OUT_STEREO) ? 2 : 1);
        
        pause = false;
        paused = false;
        released = true;
        padded = true;
        
        // The thread starts at once and creates the track itself in run(), so track stays null
        // until then.
        runthread = new Thread(this);
        runthread.start();
    }
    
    
    class QueueSample
    {
        SampleRecord sample;
        boolean loops;
    }
    
    LinkedList<QueueSample> queue = new LinkedList<QueueSample>();
    
    synchronized void queue(SampleRecord s, boolean loop)
    {
        QueueSample q = new QueueSample();
        q.sample = s;
        q.loops = loop;
        queue.add(q);
        
        // Wakes the writer, which may be in its long idle sleep, but only once playback has been
        // started.
        if (started) runthread.interrupt();
    }
    
    synchronized void start()
    {
        started = true;
        
        if (!queue.isEmpty()) runthread.interrupt();
    }
    
    /**
     * Stops feeding data at once; with the queue empty, the next get_write pads with silence so
     * the track drains and is stopped.
     */
    synchronized void stop()
    {
        started = false;
        queue.clear();
        buffercursor = 0;
    }
    
    
    /**
     * When the last queued sample loops, every earlier entry is dropped and the cursor jumps to
     * 0.3 s of frames before the loop's end, never backwards. E.g. at 22050 Hz 8-bit mono with
     * framecount 20000 the cursor becomes 20000 - 6615 = 13385. Because released is now set,
     * get_write removes that sample when it finishes.
     */
    synchronized void release()
    {
        released = true;
        
        if (queue.size() > 0 && queue.get(queue.size() - 1).loops)
        {
            while (queue.size() > 1)
            {
                queue.remove(0);
                buffercursor = 0;
            }
            
            // jump close to the end of the looping sample so it finishes soon
            QueueSample w = queue.get(0);
            int backframes = 3 * samplerate / 10;
            int e = Math.max(0, w.sample.framecount - backframes)*samplebytes/framebytes;
            e = Math.max(buffercursor, e);
            buffercursor = e;
        }
    }
    
    
    /**
     * Claims an idle sequence for a new user: clears released and started and resets to full
     * volume with no ramp.
     */
    synchronized void assign()
    {
        released = false;
        started = false;
        volume = 1;
        slew = 0;
        time = SystemClock.uptimeMillis();
    }
    
    /**
     * Idle means no track or a padded one, the track stopped, nothing queued and the sequence
     * released; get_source only hands out sequences in this state.
     */
    synchronized boolean isIdle()
    {
        return ((track == null || (padded)) && !played && queue.isEmpty() && released);
    }
    
    
    synchronized void sound_server_crashed()
    {
        release_track();
    }
    
    /**
     * The level is the target plus slew times the seconds left until time, clamped to 0..1; once
     * time has passed it equals volume.
     */
    double now_vol(long t)
    {
        double dt = Math.max(0, time - t)/1000.;
        double dv = dt * slew;
        return Math.max(0, Math.min(1, volume + dv));
    }
    
    /**
     * Example: heard level 1, v = 0, s = 2 gives dv = 1, time = now + 500 ms and slew = 2, so
     * now_vol reads 1 now, 0.5 after 250 ms and 0 at the end. Before start(), or with s == 0, the
     * new level applies at once.
     */
    synchronized void volume_ramp(double v, double s)
    {
        long now = SystemClock.uptimeMillis();
        // The ramp starts from the volume heard now and reaches v after |dv|/s seconds.
        double dv = now_vol(now) - v;
        volume = v;
        time = now;
        
        if (started && s != 0)
        {
            time = (long)(time + 1000.0*Math.abs(dv)/s);
            
            // Slew takes the sign of dv so that volume + slew * secondsLeft walks back from the
            // heard level to v.
            slew = (dv < 0) ? -s : s;
        }
        else
        {
            slew = 0;
        }
    }
    
    
    /**
     * Only a request: get_write writes nothing while it is set, and execute_write pauses the track
     * on its next pass.
     */
    synchronized void pause()
    {
        pause = true;
        runthread.interrupt();
    }
    
    synchronized void resume()
    {
        pause = false;
        runthread.interrupt();
    }
    
    synchronized void release_track()
    {
        track.release();
    }
    
    
    
    /**
     * Plan for one pass, built under the lock by get_write and carried out by execute_write: a
     * chunk of sample data, a count of zero elements, the pause flag and the current volume.
     */
    class WriteRecord
    {
        boolean paused = false;
        
        SampleRecord sample;
        
        int sampleoffset      = 0;
        int samplelength      = 0;
        int zerolength        = 0;
        
        float volume;
    }
    
    synchronized WriteRecord get_write()
    {
        // A released AudioTrack reports STATE_UNINITIALIZED, so a track released by
        // sound_server_crashed is rebuilt here.
        if (track.getState() == AudioTrack.STATE_UNINITIALIZED) create_track();
        
        WriteRecord w = new WriteRecord();
        w.volume = (float)now_vol(SystemClock.uptimeMillis());
        w.paused = pause;
        
        if (started && !queue.isEmpty() && !pause)
        {
            QueueSample q = queue.get(0);
            
            // A looping head is skipped once anything else is queued behind it, so a newly queued
            // sample ends the loop at its next chunk boundary.
            while (q.loops && queue.size() > 1)
            {
                queue.remove(0);
                q = queue.get(0);
                buffercursor = 0;
            }
            
            w.sample = q.sample;
            w.sampleoffset = buffercursor;
            // The chunk is the smaller of what remains of the sample and the room before the ring
            // wraps; e.g. writelength 26464, writecursor 20000 and 10000 left gives 6464, and
            // writecursor wraps to 0.
            w.samplelength = Math.min((w.sample.framecount*samplebytes/framebytes)-buffercursor, writelength-writecursor);
            
            buffercursor += w.samplelength;
            writecursor += w.samplelength;
            writecursor %= writelength;
            padded = false;
            
            // At the sample's end the cursor restarts; a looping sample stays at the head unless
            // the sequence is released.
            if(buffercursor == w.sample.framecount*samplebytes/framebytes)
            {
                buffercursor = 0;
                if(!q.loops || released)
                    queue.remove(0);
            }
        }

        // nothing left to play: fill the rest of the buffer with silence
        if ((w.samplelength == 0) && queue.isEmpty() && !padded && !pause)
        {
            // Silence runs up to the wrap point, e.g. 6464 elements from writecursor 20000; at
            // cursor 0 the ring is already aligned and none is written, though padded is still
            // set.
            w.zerolength = writelength-writecursor;
            
            if (w.zerolength == writelength) w.zerolength = 0;
            
            writecursor += w.zerolength;
            writecursor %= writelength;
            padded = true;
        }

        
        return w;
    }

    /**
     * Not synchronized, so a blocking AudioTrack.write in stream mode does not hold the lock that
     * control calls need. Returns the loop's sleep in milliseconds: 0 after sample data so the
     * next chunk follows at once, 100 while waiting for the end, otherwise a very long sleep that
     * only an interrupt ends.
     */
    long execute_write(WriteRecord r)
    {
        long d = 1000*1000;
        
        if (r.samplelength != 0)
        {
            if(r.sample.bdata != null)
                track.write(r.sample.bdata, r.sampleoffset, r.samplelength);
            else
                track.write(r.sample.sdata, r.sampleoffset, r.samplelength);
                
            wrotelength += r.samplelength;
            d = 0;
        }
        
        if (r.zerolength != 0)
        {
            // Silence must match the track's encoding: byte arrays for 8-bit, short arrays for
            // 16-bit.
            if (samplebytes == 1)
            {
                byte b[] = new byte[r.zerolength];
                for (int i = 0; i < r.zerolength; i++) b[i] = 0;
                
                track.write(b, 0, r.zerolength);
            }
            else
            {
                short b[] = new short[r.zerolength];
                for (int i = 0; i < r.zerolength; i++) b[i] = 0;
                
                track.write(b, 0, r.zerolength);
            }
            
            wrotelength += r.zerolength;
        }
        
        // Playback starts only once a full ring has been written; since padding fills up to the
        // wrap point, even a 1000-element sound reaches 1000 + 25464 = 26464 and starts.
        if (wrotelength >= writelength && !played && !r.paused)
        {
            played = true;
            track.play();
        }
        else if (r.paused && played && !paused)
        {
            paused = true;
            track.pause();
        }
        else if (!r.paused && paused && played)
        {
            paused = false;
            track.play();
        }
        
        // After the padding, poll every 100 ms until the head passes the last written frame, then
        // stop and reset so isIdle can become true.
        if (padded && played && !paused)
        {
            // E.g. 26464 written elements of 16-bit stereo end at frame 13232.
            int playpos = track.getPlaybackHeadPosition();
            
            // The head counts frames and wrotelength array elements.
            if (playpos >= wrotelength*samplebytes/framebytes)
            {
                wrotelength = 0;
                played = false;
                track.stop();
            }
            else
            {
                d = 100;
            }
        }
       
        // Volume is reapplied on every pass, so a ramp advances at the pass rate: each chunk while
        // writing, every 100 ms while draining.
        double v = now_vol(SystemClock.uptimeMillis());
        track.setStereoVolume((float)v, (float)v);
        
        return d;
    }

    /**
     * Sizes the stream buffer to 0.3 s of frames, at least the platform minimum, rounded up to 64
     * bytes; e.g. 44100 Hz 16-bit stereo gives 13230 frames, 52920 bytes, rounded to 52928, so
     * writelength is 26464 shorts.
     */
    synchronized void create_track()
    {
        int writeframes = samplerate * 3 / 10;
        int writebytes = writeframes * framebytes;
        
        int minbytes = android.media.AudioTrack.getMinBufferSize(samplerate, channelformat, sampleformat);
        writebytes = Math.max(writebytes, minbytes);
        
        // round up to a multiple of 64 bytes
        writebytes = (writebytes + 63) & ~63;
        
        writelength = writebytes/samplebytes;
        
        track = new AudioTrack(AudioManager.STREAM_MUSIC, samplerate, channelformat, sampleformat, writebytes, AudioTrack.MODE_STREAM);
        
        // A new track holds nothing, so ring position and counters start over.
        writecursor = 0;
        wrotelength = 0;
        played = false;
    }

    /**
     * Runs at urgent-audio priority; interrupts from control calls only cut the sleep short and
     * the loop continues.
     */
    public void run()
    {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        
        create_track();
        
        while (true)
        {
            WriteRecord r = get_write();
            long delay = execute_write(r);
            try
            {
                Thread.sleep(delay);
            }
            catch (InterruptedException e)
            {
            }
        } 
    }
}
