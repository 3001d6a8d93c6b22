/*
 * Binds to the recording service and, once it is connected, sets up and starts microphone capture
 * whose chunks reach the DMS manager through a listener. start() only asks for the bind;
 * onServiceConnected then acts on the service's current state, configuring and starting a fresh
 * recording thread or resuming an existing one. stop() unbinds and releases that thread, and
 * mBound records whether an unbind is owed. The visualizer must be set before the connection
 * arrives, since it is handed to the listener only when that listener is created.
 */
package com.talbemex.dis.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.talbemex.dis.audio.DISAudioService.AudioServiceClientBinder;
import com.talbemex.dis.interfaces.DISIAudioVisualizerListener;
import com.talbemex.disutils.DISDebugLog;
import com.talbemex.dms.DMSIAudioSource;

/**
 * Implements an Audio source to be used with the DMSManager interface  to an
 * instance of the Recognizer.  Recording is done by the bound DISAudioService,
 * whose buffers are passed on through a DISAudioServiceListener.
 */

public class DISAudioSource extends DMSIAudioSource {

    /**
     * Null until onServiceConnected runs; cleared again on disconnect or stop, so every use of it
     * checks for null first.
     */
    private AudioServiceClientBinder mAudioService;
    private DISAudioServiceListener mDMSAudioServiceListener;
    private DISIAudioVisualizerListener mVisualizerListener;

    /**
     * The bind result is only logged; a thrown error sets mErrorMicInit instead of propagating.
     */
    public void start() {
        try {
            // bind to the audio capture service; recording starts once it is connected
            Intent serviceIntent = new Intent(mAppContext, DISAudioService.class);

            boolean success = mAppContext.bindService(serviceIntent, mAudioServiceConnection, Context.BIND_AUTO_CREATE);
            // a bind was requested: stop() unbinds it, connected or not
            mBound = true;
            DISDebugLog.Write("Audio started: " + success);
        } catch (Throwable t) {
            mErrorMicInit = true;
            Log.e(TAG, "Error opening audio capture", t);
        }
    }

    /**
     * Unbinding comes first, then release() through the binder, which stops the recording thread
     * and frees its AudioRecord; if the service never connected, only the unbind happens.
     */
    public void stop() {
        // just make the call to stop the service without stopping any listeners.
        if (null != mAudioServiceConnection) {
            if (mBound) {
                mAppContext.unbindService(mAudioServiceConnection);
                mBound = false;
            }
        }
        if (mAudioService != null) {
            mAudioService.release();
            mAudioService = null;
        }
        Log.v(TAG, "stop--");
    }

    @Override
    public boolean attachToDMS() {
        return super.attachToDMS();
    }

    @Override
    public void detachFromDMS() {
        super.detachFromDMS();
    }

    @Override
    public int getSampleRate() {
        return super.getSampleRate();
    }

    @Override
    public void setSampleRate(int sampleRate) {
        super.setSampleRate(sampleRate);
    }

    @Override
    public int getNumChannels() {
        return super.getNumChannels();
    }

    @Override
    public void setNumChannels(int nChannels) {
        super.setNumChannels(nChannels);
    }

    @Override
    public int getBitsPerSample() {
        return super.getBitsPerSample();
    }

    @Override
    public void setBitsPerSample(int nBits) {
        super.setBitsPerSample(nBits);
    }


    /**
     * Only stored here: a listener that already exists keeps the visualizer it was given when it
     * was built.
     */
    public void setDMSVisualizer(DISIAudioVisualizerListener mDMSVisualizer) {
        this.mVisualizerListener = mDMSVisualizer;
    }


    private static final String TAG = "DMSAudioSource";
    /**
     * Offered to validation as the only candidate rate, so if the device rejects it, initialize
     * returns false and nothing records.
     */
    private int mDesiredSampleRate = 16000; // support 16K recording
    private boolean mErrorMicInit = false;
    private boolean mBound = false;

    private ServiceConnection mAudioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "Service is disconnected");
            // mBound stays true, so a later stop() still unbinds.
            mAudioService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mAudioService = (AudioServiceClientBinder) service;
            Log.i(TAG, "Service has been connected in state: " + mAudioService.getAudioState().name());
            switch (mAudioService.getAudioState()) {
                case UNINITIALIZED: // Service not started.
                    // One channel, one second of buffer: at 16000 Hz the buffer is 2*16000*1 =
                    // 32000 bytes (unless the system minimum is larger), and each read is
                    // 32000*0.0625 = 2000 bytes, matching the listener's 2000-byte chunk.
                    DISAudioConfiguration configuration = new DISAudioConfiguration(1, 1);
                    configuration.setSampleRates(new int[]{mDesiredSampleRate});
                    configuration.preferredSampleRate(mDesiredSampleRate);
                    // On failure no listener is added and recording is not started.
                    if (mAudioService.initialize(configuration)) {
                        mDMSAudioServiceListener = new DISAudioServiceListener(configuration);
                        mDMSAudioServiceListener.setDMSVisualizer(mVisualizerListener);
                        mAudioService.addListener(mDMSAudioServiceListener);
                        mAudioService.startRecording();
                    }
                    break;
                // An existing thread resumes; its listener is already registered from the first
                // connection.
                case INITIALIZED:
                    mAudioService.startRecording();
                    break;
                case STOPPED:
                    mAudioService.startRecording();
                    break;
                // RECORDING and the transitional states are left as they are.
                default:
                    // DO nothing
            }
        }
    };
}
