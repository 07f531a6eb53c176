/*
 * Plain field holder: stereo flag, sample rate, two sample arrays, frame count.
 */
package com.privelio.rabbit;

class SampleRecord
{
	boolean stereo;
	int samplerate;
	short[] sdata;
	byte[] bdata;
	int framecount;
};
