package com.talbemex.dis.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;
import android.util.Log;

import com.talbemex.dis.audio.DISAudioService.DMS_AudioState;

import java.util.List;

/**
 * Runs a polling loop driven by mState. Other threads only change the state, while the loop itself
 * creates, starts, reads and stops the AudioRecord.
 */
public class DISAudioServiceThread extends Thread {
    private static final String TAG = "DMSAudioServiceThread";
    private AudioRecord mRecorder;
    /**
     * volatile so that state changes made by binder calls are seen by the loop.
     */
    private volatile DMS_AudioState mState = DMS_AudioState.UNINITIALIZED;

    private List<DISAudioServiceListenerBase> mListeners;
    private DISAudioConfiguration mConfiguration;

    private void sleepThread(long milliSeconds) {
        try {
            Thread.sleep(milliSeconds);
        } catch (InterruptedException ex) {
            // keep the interrupt, so that the loop sees it and ends after release()
            Thread.currentThread().interrupt();
        }
    }

    public DMS_AudioState getAudioState() {
        synchronized (mState) {
            return mState;
        }
    }

    private void setAudioState(DMS_AudioState state) {
        synchronized (mState) {
            mState = state;
        }
    }

    public DISAudioServiceThread(DISAudioConfiguration configuration, List<DISAudioServiceListenerBase> listeners) {
        // save a reference to the current configuration settings
        mConfiguration = configuration;
        setAudioState(DMS_AudioState.INITIALIZED);

        mListeners = listeners;
    }

    /**
     * Ignored in every state except STOPPED and INITIALIZED.
     */
    public void startRecording() {
        DMS_AudioState state = getAudioState();
        if ((state == DMS_AudioState.STOPPED) || (state == DMS_AudioState.INITIALIZED)) {
            setAudioState(DMS_AudioState.RECORD);
        }
    }

    /**
     * Ignored unless the thread is RECORDING.
     */
    public void stopRecording() {
        if (getAudioState() == DMS_AudioState.RECORDING) {
            setAudioState(DMS_AudioState.STOP);
        }
    }

    /**
     * The recorder is stopped and released on the calling thread, once the loop has ended, so that
     * no read is in progress. It is released even when stop throws an IllegalStateException.
     */
    public void release() {
        setAudioState(DMS_AudioState.UNINITIALIZED);

        try {
            interrupt();
            join();
            if (mRecorder != null) {
                mRecorder.stop();
            }
        } catch (IllegalStateException | InterruptedException ex) {
            // DO nothing
        }
        if (mRecorder != null) {
            mRecorder.release();
        }
    }


    @Override
    public void run() {
        // No Runnable was passed to the Thread constructor, so super.run() does nothing here.
        super.run();
        mRunnable.run();
    }

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // set the priority of the running background thread to high priority
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
            Thread.currentThread().setName("DMSAudioServiceThread");
            boolean isRunning = true;

            int offset = 0;

            // Reads step through this buffer readSize bytes at a time. Example: a 32000-byte
            // buffer with 2000-byte reads gives 16 slots before the offset wraps to 0.
            byte[] audioData = new byte[mConfiguration.getBufferSize()];
            int readSize = mConfiguration.getPeriodicNotificationSize();

            while (isRunning && !Thread.interrupted()) {
                DMS_AudioState state = getAudioState();
                switch (state) {
                    case STOPPED:
                    case INITIALIZED:
                        // Idle polling, so a start request is picked up within about 200 ms.
                        sleepThread(200);
                        break;

                    // startRecording requires permission to be granted.
                    case RECORD:
                        // create the AudioRecord instance on the first pass, start it on the next
                        if (mRecorder == null) {
                            mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                                    mConfiguration.getSampleRate(),
                                    mConfiguration.getChannels(),
                                    AudioFormat.ENCODING_PCM_16BIT,
                                    mConfiguration.getBufferSize());

                        } else {
                            try {
                                mRecorder.startRecording();
                            } catch (IllegalStateException ex) {
                                // sometimes called while permission is not yet granted
                                // just continue the loop until permission is granted
                                Log.e(TAG, "Couldn't get AudioRecord instance");
                                // The state stays RECORD, so the start is retried on the next
                                // pass.
                                break;
                            }
                            setAudioState(DMS_AudioState.RECORDING);
                        }
                        break;

                    // the recorder is active and awaiting new data
                    case RECORDING:
                        // read the next chunk and hand what was read to every listener.
                        int bytesRead = mRecorder.read(audioData, offset, readSize);
                        synchronized (mListeners) {
                            for (int i = 0; i < mListeners.size(); i++) {
                                if (mListeners.get(i) != null && bytesRead > 0) {
                                    mListeners.get(i).onUpdateBuffer(audioData, offset, bytesRead);
                                }
                            }
                        }

                        // increment the offset by the number of bytes read, if the offset gets
                        // incremented past the length of the buffer, reset it.  We only do a
                        // partial read so the offset is only incremented by the readSize.
                        offset +=readSize;
                        // The buffer length must be a multiple of readSize, or the read before the
                        // wrap would run past the end.
                        if (offset >= audioData.length) {
                            offset = 0;
                        }
                        break;

                    case STOP:
                        try {
                            mRecorder.stop();
                        } catch (IllegalStateException e) {
                            // if Mic_permission is denied while stopping
                            setAudioState(DMS_AudioState.UNINITIALIZED);
                            break;
                        }
                        setAudioState(DMS_AudioState.STOPPED);
                        break;
                }
            }
            // Set only once the loop has exited.
            setAudioState(DMS_AudioState.DESTROYED);
        }
    };

}
