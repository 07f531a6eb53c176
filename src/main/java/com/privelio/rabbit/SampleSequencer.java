/*
 * Keeps PCM sample arrays under 1-based integer handles, along with a fixed pool of six
 * SampleSequence players addressed by index. A buffer call stores a sample in the first free slot.
 * On the first call only, it also creates the pool with that sample's rate, channel layout and
 * encoding. A caller takes a free player with get_source, then queues handles on it and starts,
 * ramps, stops or releases it. Pause, resume and the sound-server calls are passed on to every
 * player.
 */
package com.privelio.rabbit;

import android.media.AudioFormat;

import java.util.Vector;

public class SampleSequencer
{
    Vector<SampleRecord> samples = new Vector<SampleRecord>();
    
    
    /**
     * Reuses the first null slot left by destroy_buffer, else appends, and returns slot + 1, so 0
     * never names a buffer; e.g. slots [A, null, C] put the new sample in slot 1 and return 2.
     */
    int buffer(byte data[], int framecount, boolean stereo, int samplerate)
    {
        int i = 0;
        
        for (i = 0; i != samples.size(); i++)
        {
            if (samples.get(i) == null) break;
        }
        if (i == samples.size())
            samples.add(null);
        
        samples.set(i, new SampleRecord());
        samples.get(i).bdata = data;
        samples.get(i).stereo = stereo;
        samples.get(i).framecount = framecount;
        samples.get(i).samplerate = samplerate;
        

        init_format(samplerate, stereo?AudioFormat.CHANNEL_OUT_STEREO:AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_8BIT);
        
        return i+1;
    }
    
    
    /**
     * Same as the byte version, for 16-bit data.
     */
    int buffer(short data[], int framecount, boolean stereo, int samplerate)
    {
        int i = 0;
        
        for (i = 0; i != samples.size(); i++)
        {
            if (samples.get(i) == null) break;
        }
        if (i == samples.size())
            samples.add(null);
        
        samples.set(i, new SampleRecord());
        samples.get(i).sdata = data;
        samples.get(i).stereo = stereo;
        samples.get(i).framecount = framecount;
        samples.get(i).samplerate = samplerate;
        
        
        init_format(samplerate, stereo?AudioFormat.CHANNEL_OUT_STEREO:AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        
        return i+1;
    }

    /**
     * Frees the slot for reuse; a player that already queued the record keeps its own reference to
     * it in its queue entry.
     */
    void destroy_buffer(int b)
    {
        samples.set(b-1, null);
    }
    
    final static int sequence_count = 6;
    


    SampleSequence sequences[] = new SampleSequence[sequence_count];
    
    /**
     * Only the first call creates players; later calls with another format leave the pool as it
     * is, so every player keeps the first buffer's format.
     */
    void init_format(int samplerate, int channels, int sampleformat)
    {   
        if (sequences[0] == null)
        {
            for (int i = 0; i < sequence_count; i++)
            {
                sequences[i] = new SampleSequence(samplerate, channels, sampleformat);
            }
        }
    }
    
    int sequencecursor = 0;
    
    /**
     * Round-robin search starting after the player last handed out, trying each of the six once;
     * e.g. cursor 4 tries 4, 5, 0, 1, 2, 3. The returned player has been claimed with assign; -1
     * means none is idle.
     */
    int get_source()
    {
        for (int i = 0; i < sequence_count; i++)
        {
            int s = sequencecursor;
            sequencecursor = (sequencecursor+1)%sequence_count;
            
            if (sequences[s] != null && sequences[s].isIdle())
            {
                sequences[s].assign();
                return s;
            }
        }
        
        return -1;
    }
    
    /**
     * b is a 1-based handle returned by buffer.
     */
    void queue(int s, int b, boolean loop)
    {
        sequences[s].queue(samples.get(b-1), loop);
    }

    void start(int s)
    {
        sequences[s].start();
    }

    void stop(int s)
    {
        sequences[s].stop();
    }
    void release(int s)
    {
        sequences[s].release();
    }

    /**
     * l is the ramp rate in volume units per second.
     */
    void volume_ramp(int s, double v, double l)
    {
        sequences[s].volume_ramp(v, l);
    }

    
    
    void pause()
    {
        for (int i = 0; i < sequence_count; i++)
        {
            if (sequences[i] != null)
                sequences[i].pause();
        }
    }
    
    void resume()
    {
        for (int i = 0; i < sequence_count; i++)
        {
            if (sequences[i] != null)
                sequences[i].resume();
        }
    }
    
    /**
     * Each player rebuilds its track on its next pass, because a released track reads as
     * uninitialized.
     */
    void sound_server_crashed()
    {
        for (int i = 0; i < sequence_count; i++)
        {
            if (sequences[i] != null)
                sequences[i].sound_server_crashed();
        }
    }
    
    /**
     * Releases every player's track, the same as sound_server_crashed.
     */
    void sound_server_release()
    {
        for (int i = 0; i < sequence_count; i++)
        {
            if (sequences[i] != null)
                sequences[i].release_track();
        }
    }
    

}
