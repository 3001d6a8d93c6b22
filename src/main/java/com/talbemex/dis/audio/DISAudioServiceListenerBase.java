/*
 * Callback for each audio read, giving bytesRead new bytes in buffer starting at startIndex.
 */
package com.talbemex.dis.audio;

/**
 * Receives the buffers read by the DISAudioServiceThread.
 */
public interface DISAudioServiceListenerBase {
    void onUpdateBuffer(byte[] buffer, int startIndex, int bytesRead);
}
