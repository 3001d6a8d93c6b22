package com.talbemex.dis.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.util.Log;

/**
 * Represents the audio configuration of the DISAudioService.   The AudioConfiguration
 * class must be instantiated and then used with a DMSAudioService instance to configure the
 * service.
 *
 */
public class DISAudioConfiguration {
    private static final String TAG = "AudioConfiguration";

    // sample rates to test with the system, in order of preference
    int[] mDefaultSampleRates = new int[]{16000, 8000, 11025, 22050, 44100, 48000};
    private int[] mRequestedSampleRates;
    private int mRequestedChannels;
    private int mRequestedBufferLength;

    // the following members are calculated from the properties above and are
    // returned to the caller upon a call to getSampleRate et al()  to fetch the
    // players configuration
    int mSampleRate = 0;
    int mMinBufferSize = 0;
    int mChannels = 0;
    int mBufferSize;
    int mPeriodicNotificationSize;
    final float mPeriodicNotificationSeconds = .0625F;


    /**
     * Uses the default rate list. numChannels of 1 selects mono and any other value selects
     * stereo. bufferLength is in seconds of 16-bit audio, so at 16000 Hz a length of 1 asks for
     * 32000 bytes.
     */
    public DISAudioConfiguration(int numChannels, int bufferLength) {
        // the user did not specify a prefered sample rate, use the default list
        mRequestedChannels = numChannels;
        mRequestedSampleRates = mDefaultSampleRates;
        mRequestedBufferLength = bufferLength;
    }

    /**
     * The array is stored by reference, not copied. It is searched in order, and the first rate
     * the system accepts wins.
     */
    public void setSampleRates(int[] sampleRates) {
        mRequestedSampleRates = sampleRates;
    }

    /**
     * validateSettings overwrites this value with the rate it finds, so it only stands if
     * validation is never run or finds nothing.
     */
    public void preferredSampleRate(int rate) {
        mSampleRate = rate;
    }

    public DISAudioConfiguration(int[] desiredSampleRates, int numChannels, int bufferLength) {
        mRequestedSampleRates = desiredSampleRates;
        mRequestedChannels = numChannels;
        mRequestedBufferLength = bufferLength;
    }


    /**
     * given the array of requested sample rates, find the first sample rate the system
     * supports and derive the buffer sizes for that record configuration.
     *
     * @return true if a good buffer size and sample rate are determined, false if no suitable
     * configuration can be found.
     */
    public boolean validateSettings() {
        // Any channel count other than 1 is treated as stereo.
        int channelConfig = mRequestedChannels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;

        // search through the array of acceptable sampling rates for the minimum buffer size to
        // have a sane setting for the minimal buffer size
        for (int i = 0; i < mRequestedSampleRates.length; i++) {
            // test to find the minimum buffer size for this format.
            int tmpBufSize = AudioRecord.getMinBufferSize(mRequestedSampleRates[i], channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            // AudioRecord.ERROR ends the whole search with false. ERROR_BAD_VALUE only skips this
            // rate and tries the next one.
            if (tmpBufSize == AudioRecord.ERROR) {
                Log.e(TAG, "Call to getMinBufferSize failed");
                return false;
            } else if (tmpBufSize != AudioTrack.ERROR_BAD_VALUE) { // ERROR_BAD_VALUE means one of the settings specified is likely wrong
                mMinBufferSize = tmpBufSize;
                // use the most recently found settings
                mSampleRate = mRequestedSampleRates[i];
                mChannels = channelConfig;

                // the buffer holds at least the requested length of 16-bit samples,
                // but never less than the system minimum.
                if(mMinBufferSize < (2 * mSampleRate * mRequestedBufferLength)) {
                    mBufferSize = 2 * mSampleRate * mRequestedBufferLength;
                } else {
                    mBufferSize = mMinBufferSize;
                }

                // set the periodic notification rate for the streaming update to be 1/16 of the buffer size
                if (mPeriodicNotificationSeconds > mRequestedBufferLength) {
                    mPeriodicNotificationSize = mRequestedBufferLength;
                } else {
                    // Example: 32000 * 0.0625 = 2000 bytes, which is 1/16 of the buffer.
                    mPeriodicNotificationSize = (int) (mBufferSize * mPeriodicNotificationSeconds);
                }
                Log.i(TAG, "notification size is: " + mPeriodicNotificationSize);
                // Later rates in the list are never tried once one succeeds.
                return true;
            }
        }
        // Reached on an empty list or when every rate is rejected. The derived fields then keep
        // their previous values.
        return false;
    }

    public int getChannels() {
        return mChannels;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getMinBufferSize() {
        return mMinBufferSize;
    }

    public int getBufferSize() {
        return mBufferSize;
    }

    public int getPeriodicNotificationSize() {
        return mPeriodicNotificationSize;
    }

    /**
     * return the time span which describes the frequency in seconds how often the
     * registered listeners are updated during recording
     *
     * @return the notification period in seconds
     */
    public float getPeriodicNotificationSecs() {
        return mPeriodicNotificationSeconds;
    }
}
