package com.talbemex.dis.audio;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Bound service that records audio on a background thread and hands the
 * recorded buffers to the registered listeners.
 */
public class DISAudioService extends Service {
    private static final String TAG = "DMSAudioService";

    // private member fields are internal to the service
    private List<DISAudioServiceListenerBase> mListeners = Collections.synchronizedList(new ArrayList<DISAudioServiceListenerBase>());
    private DISAudioConfiguration mConfiguration;

    // the actual thread in which recording is happening , needs to be visible to the binder client
    private DISAudioServiceThread mRecordingThread;

    public enum DMS_AudioState {
        UNINITIALIZED,
        INITIALIZED,
        RECORD,
        RECORDING,
        STOP,
        STOPPED,
        DESTROY,
        DESTROYED,
    }

    public DISAudioService() {
        super();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class AudioServiceClientBinder extends Binder {
        public DMS_AudioState getAudioState() {
            if (mRecordingThread != null) {
                return mRecordingThread.getAudioState();
            }

            return DMS_AudioState.UNINITIALIZED;
        }

        /**
         * Nothing changes unless validation succeeds. On success any earlier thread is released and
         * a new recording thread is built from this configuration.
         */
        public boolean initialize(DISAudioConfiguration configuration) {
            boolean success = configuration.validateSettings();
            if (success) {
                release();
                mConfiguration = configuration;
                startThread();
            }
            return success;
        }

        /**
         * With no thread, one is built from the configuration of the last successful initialize.
         */
        public void startRecording() {
            if (mRecordingThread == null) {
                startThread();
            }
            mRecordingThread.startRecording();
        }

        /**
         * Requires a live thread. It only takes effect while the thread is RECORDING.
         */
        public void stopRecording() {
            mRecordingThread.stopRecording();
        }

        /**
         * Dropping the thread makes getAudioState report UNINITIALIZED again, and the next
         * startRecording builds a fresh thread.
         */
        public void release() {
            if (mRecordingThread != null) {
                mRecordingThread.release();
                mRecordingThread = null;
            }
        }

        public void addListener(DISAudioServiceListenerBase listener) {
            mListeners.add(listener);
        }

        public void removeListener(DISAudioServiceListenerBase listener) {
            mListeners.remove(listener);
        }
    }

    /**
     * The thread shares the live listener list, so listeners added after this call still receive
     * buffers.
     */
    private void startThread() {
        mRecordingThread = new DISAudioServiceThread(mConfiguration, mListeners);
        mRecordingThread.start();
    }

    private final IBinder mBinder = new AudioServiceClientBinder();
}
