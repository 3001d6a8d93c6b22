/*
 * Single callback fired each time the camera comes up; the tests count its calls to see restarts.
 */
package com.talbemex.dis.interfaces;

/**
 * Tells the app when the camera surface has a running camera.
 */
public interface DISNotify {
    void onCameraAvailable();
}
