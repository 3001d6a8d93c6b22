package com.talbemex.dis.audio;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.talbemex.dis.interfaces.DISIAudioVisualizerListener;
import com.talbemex.dms.DMSManager;

/**
 * Listener for the audio service thread.  Collects the recorded audio into
 * fixed size chunks and passes each chunk on to the DMSManager and to the
 * optional audio visualizer.
 */
public class DISAudioServiceListener implements DISAudioServiceListenerBase {
    private static final String TAG = "DMSAudioServiceListener";
    DMSManager dmsMgr = null;

    // private member fields are internal to the service
    private DISAudioConfiguration mConfig;
    private int mBufXferLength;
    private int mBufSize;

    private byte[] mInternalBuffer;
    private byte[] mXferBuffer;
    private int mBufOffset;
    private DISIAudioVisualizerListener mAudioVisualizer;

    /**
     * Each transfer chunk holds one notification period of 16-bit audio. Example: 16000 * 0.0625 *
     * 2 = 2000 bytes.
     */
    public DISAudioServiceListener(DISAudioConfiguration config) {
        mConfig = config;
        // the buffer size required is the number of samples that would over
        // the periodic notification time left shifted by one to the number of
        // bytes required  (sample rate times the number of seconds gives the
        // number of samples.  each sample is 16 bits or 2 bytes.
        mBufXferLength = (int) (config.mSampleRate * mConfig.getPeriodicNotificationSecs() * 2);
        mXferBuffer = new byte[mBufXferLength];
        // Twice the chunk size leaves room for one more read on top of a partial chunk. Each call
        // may therefore pass at most mBufXferLength bytes.
        mBufSize = 2 * mBufXferLength;
        mInternalBuffer = new byte[mBufSize];
        mBufOffset = 0;

        dmsMgr = DMSManager.getInstance();
    }

    public void setDMSVisualizer(DISIAudioVisualizerListener mDMSVisualizer) {
        this.mAudioVisualizer = mDMSVisualizer;
    }

    /**
     * A Handler built with no arguments is bound to the Looper of the creating thread. DMSManager
     * and the visualizer are therefore called on that thread, not on the recording thread.
     */
    private final class ListenHandler extends Handler {
        // messages types used for communicating with the recognition activity
        public static final int RECEIVE_BUFFERS = 3;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case RECEIVE_BUFFERS:
                    Bundle bundle = msg.getData();
                    byte[] incomingAudioBuffer = bundle.getByteArray("audio");
                    // The array length is always mBufXferLength.
                    dmsMgr.incomingAudioBufferBytes(incomingAudioBuffer, incomingAudioBuffer.length);
                    if (mAudioVisualizer != null) {
                        mAudioVisualizer.onAudioData(incomingAudioBuffer);
                    }
                    break;
            }
        }
    }

    @Override
    public void onUpdateBuffer(byte[] buffer, int startIndex, int bytesRead) {
        // copy the data out right away so the recording thread's buffer
        // can be reused for the next read.
        System.arraycopy(buffer, startIndex, mInternalBuffer, mBufOffset, bytesRead);
        mBufOffset += bytesRead;
        // At most one chunk is sent per call. Any excess stays in the internal buffer for the next
        // call.
        if (mBufOffset >= mBufXferLength) {
            System.arraycopy(mInternalBuffer, 0, mXferBuffer, 0, mBufXferLength);
            if (mBufOffset > mBufXferLength) {
                // Moves the leftover bytes to the front so the next chunk starts at index 0.
                System.arraycopy(mInternalBuffer, mBufXferLength, mInternalBuffer, 0, mBufOffset - mBufXferLength);
            }
            mBufOffset -= mBufXferLength;
            // with the handler removed the chunk is dropped and recording goes on
            if (mListenActivityHandler == null) {
                return;
            }

            Message message = mListenActivityHandler.obtainMessage(ListenHandler.RECEIVE_BUFFERS);
            Bundle data = new Bundle();
            // each message gets its own copy: the next chunk is built before this one is handled
            data.putByteArray("audio", mXferBuffer.clone());
            message.setData(data);
            mListenActivityHandler.sendMessage(message);
        }
    }

    private ListenHandler mListenActivityHandler = new ListenHandler();

    public void setActivityHandler(ListenHandler handler) {
        mListenActivityHandler = handler;
    }

    public void removeActivityHandler(ListenHandler handler) {
        mListenActivityHandler = null;
    }
}
