/*
 * Callback for recorded audio, one byte array per call; the tests receive 2000-byte chunks.
 */
package com.talbemex.dis.interfaces;

/**
 * Receives each chunk of recorded audio, e.g. to draw it.
 */
public interface DISIAudioVisualizerListener {
    void onAudioData(byte[] audio);
}
