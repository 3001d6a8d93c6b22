package com.talbemex.dms;

import android.content.Context;

/**
 * Stand-in for the reader SDK's audio source: the app's subclass records, and the audio is taken
 * only while it is attached.
 */
public abstract class DMSIAudioSource
{
	protected Context mAppContext;
	boolean mAttached;
	private int mSampleRate = 16000;
	private int mNumChannels = 1;
	private int mBitsPerSample = 16;

	public abstract void start();

	public abstract void stop();

	public boolean attachToDMS()
	{
		mAttached = true;
		return true;
	}

	public void detachFromDMS()
	{
		mAttached = false;
	}

	public int getSampleRate()
	{
		return mSampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		mSampleRate = sampleRate;
	}

	public int getNumChannels()
	{
		return mNumChannels;
	}

	public void setNumChannels(int nChannels)
	{
		mNumChannels = nChannels;
	}

	public int getBitsPerSample()
	{
		return mBitsPerSample;
	}

	public void setBitsPerSample(int nBits)
	{
		mBitsPerSample = nBits;
	}
}
