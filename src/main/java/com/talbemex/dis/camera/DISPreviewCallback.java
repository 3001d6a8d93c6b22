package com.talbemex.dis.camera;

import android.hardware.Camera;

import com.talbemex.disutils.DISDebugLog;
import com.talbemex.dms.DMSManager;

/**
 * A class to handle DMS preview frames
 * by passing each camera buffer to the
 * DMS manager.
 */
public class DISPreviewCallback implements Camera.PreviewCallback{

	private static final String TAG = "PreviewCallback";
	public static String PREVIEW_IMAGE_FILENAME = "TalbemexPreviewFrameImage.jpg";

	private class PreviewData{
		public Camera.Size mPreviewSize;
		public int mPreviewFormat;
	}

	DMSManager mDmsMgr = null;
	
	/**
	 * Static, so each new callback replaces the shared data. setPreviewData must run before frames
	 * arrive, because onPreviewFrame reads the size.
	 */
	private static PreviewData mPreviewData = null;

	/**
	 * A simple constructor to init local wrapper
	 */
	public DISPreviewCallback(){
		mPreviewData = new PreviewData();
		mDmsMgr = DMSManager.getInstance();
	}

	/**
	 * Method to init PreviewCallback member variables 
	 * with config data from the camera.
	 * @param previewFormat
	 * @param previewSize
	 */
	public void setPreviewData(int previewFormat, Camera.Size previewSize){
		mPreviewData.mPreviewSize = previewSize;
		mPreviewData.mPreviewFormat = previewFormat;

		DISDebugLog.Write("Preview size: " + previewSize.width + "x" + previewSize.height);
	}

	/**
	 * Android Camera Callback
	 * Hands the frame data to the DMS manager and returns
	 * the buffer to the camera for reuse.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera){

		// The buffer holds no dimensions, so the size is passed with it.
		mDmsMgr.incomingImageBuffer(data, mPreviewData.mPreviewSize.width, mPreviewData.mPreviewSize.height);
		// This puts the buffer back in the camera queue. Without it the buffers run out and frames
		// stop arriving.
		DISCameraWrapper.get().bufferUseComplete(data);
	}
}
