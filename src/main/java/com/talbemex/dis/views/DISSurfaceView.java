/*
 * Hosts the camera preview on a surface and ties the camera's lifetime to that surface. The
 * constructor registers the view as its own surface callback and creates the shared
 * DISCameraWrapper singleton. surfaceCreated opens the camera and starts the preview, sizing it
 * from the parent layout and the display rotation, and surfaceDestroyed stops and closes it. A
 * running flag and an optional DISNotify listener report when the camera becomes available, while
 * a read state is set by callers and by surface changes.
 */
package com.talbemex.dis.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.talbemex.dis.camera.DISCameraWrapper;
import com.talbemex.dis.interfaces.DISNotify;

import java.io.IOException;

public class DISSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private String TAG = "TalbemexSurfaceView";
    private SurfaceHolder mHolder = null;
    private DISNotify mListener;

    public enum ReadState {
        Initializing, Reading, Resolving
    }
    private ReadState mState = ReadState.Initializing;
    private boolean mCameraRunning = false;


	public DISSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);

        mHolder = getHolder();           //  Set up the Surface View
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Skipped in the layout editor, so the camera wrapper is only created at runtime.
        if( !isInEditMode() ) DISCameraWrapper.create();
	}

    public void setReadingState() { mState = ReadState.Reading; }
    public void setState(ReadState state) { mState = state; }
    public void setNotifyListener(DISNotify listener) { mListener = listener; }

    public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
        startCamera();
	}
	
	public void surfaceDestroyed(SurfaceHolder holder) {
        stopCamera();
    }

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// resume Reading after a change in the surface (holder) properties

		mState = ReadState.Reading;
	}

    /**
     * Synchronized together with stopCamera, so an open and a close on this view never interleave.
     */
    public synchronized void startCamera() {
        // Requires the hosting context to be an Activity and the parent to be a ViewGroup, or the
        // casts throw.
        Activity context = (Activity) getContext();
        ViewGroup parent = (ViewGroup) this.getParent();
        int rotation = context.getWindowManager().getDefaultDisplay().getRotation();

        try {
            DISCameraWrapper.get().open(mHolder, parent.getWidth(), parent.getHeight(), parent, rotation);
        } catch (IOException e) {
            Log.e(TAG, "failed to connect Camera", e);
            e.printStackTrace();
        }

        // Still runs after an open failure, since the IOException above is only logged.
        try {
            DISCameraWrapper.get().startPreview();
            DISCameraWrapper.get().getPreviewFrame(null, 0);

            // Set, and the listener notified, only when neither preview call threw.
            mCameraRunning = true;
            if (mListener != null) {
                mListener.onCameraAvailable();
            }
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }

    public synchronized void stopCamera() {
        try {
            DISCameraWrapper.get().stopPreview();
            DISCameraWrapper.get().close();
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
        // Cleared even when stopping or closing threw.
        mCameraRunning = false;
    }

    public boolean isCameraRunning() {
        return mCameraRunning;
    }
}
