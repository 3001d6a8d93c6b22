/*
 * Holds one process-wide camera, built once by create and fetched by get. open acquires the
 * camera, applies the DMS manager's recommended settings, sets the display rotation and preview
 * surface, and records which focus modes exist. startPreview and getPreviewFrame then feed frames
 * through a ring of five callback buffers to the preview callback, which hands each buffer back
 * through bufferUseComplete. Torch changes stay pending until commitCameraParameter applies them.
 * Focus relies either on continuous picture mode or on a repeating DISAutoFocusCB loop, and a
 * one-shot centre focus is finished in onAutoFocus. stopPreview and close undo this setup.
 */
package com.talbemex.dis.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talbemex.disutils.DISDebugLog;
import com.talbemex.dms.DMSManager;

import java.io.IOException;
import java.util.List;

/**
 * カメラの最小限のラッパー。
 *
 * Keeps reference to an open camera, and starts and stops fetching frames
 * from the camera via camera callback.  Also handles turning off/on torch
 * and initiating autofocus when enabled.
 */
@SuppressWarnings("deprecation")
public final class DISCameraWrapper implements Camera.AutoFocusCallback {
  private static final String TAG = "CameraWrapper";
  private static final int CAM_BUFFERS = 5;

  /**
   * Stays null until create is called; repeated create calls keep the first instance.
   */
  private static DISCameraWrapper mThis = null;
  public static DISCameraWrapper get() { return mThis; }

  public static void create() {
    if (mThis == null) {
      mThis = new DISCameraWrapper();
    }
  }


  /**
   * Last display rotation applied, shared across instances; -1 means none, which forces
   * setRotationToMatchScreen to apply one, and close resets it to -1.
   */
  private static int mCurrentCameraOrientation = -1;
  private Camera mCamera;
  private Camera.Size mOptimalPreviewSize = null;
  private boolean mPreviewing;
  private boolean mAutoFocusing;
  /**
   * setTorch sets this, and commitCameraParameter clears it only after the parameters are written,
   * so a failed write leaves the change pending.
   */
  private boolean mTorchPending = false;
  private boolean mSetTorchMode = false;
  private static Camera.Size mPreviewSize;
  private PixelFormat mPixelFormat = null;
  private int mPreviewFormat;
  private boolean mIsAutoFocusSupported = false;
  private boolean mContinuousPictureSupported = false;
  private boolean mIsNearFocusSupported = false;
  private boolean mCenterFocusTriggered = false;
  private String mLastFocusMode;

  public void cancelAutoFocus() {
    Log.i(TAG, "cancelAutoFocus");
    // Does nothing while no camera is open; any exception from stopping the focus loop is ignored.
    if(mCamera == null){
      return;
    }
    if(null != mAutoFocusCallback) {
      try {
        mAutoFocusCallback.stop();
      }
      catch(Exception ex) {
      }
    }
  }

  @TargetApi(9)
  public void setRotationToMatchScreen(int previewWidth, int previewHeight, int screenOrientation) {

    if (mCamera == null) {
      return;
    }

    int screenRotationDegrees = 0;

    // Any other value leaves the rotation at 0 degrees.
    switch(screenOrientation){
      case Surface.ROTATION_0:
        screenRotationDegrees = 0;
        break;
      case Surface.ROTATION_90:
        screenRotationDegrees = 90;
        break;
      case Surface.ROTATION_180:
        screenRotationDegrees = 180;
        break;
      case Surface.ROTATION_270:
        screenRotationDegrees = 270;
        break;
    }

    // Without CameraInfo (API 8 and below), a sensor rotation of 90 is assumed.
    int finalCameraRotation = 90;

    if(Build.VERSION.SDK_INT > 8){
      Camera.CameraInfo info = new Camera.CameraInfo();
      Camera.getCameraInfo(0, info);
      // Camera id 0 is always queried. Example with sensor orientation 90: ROTATION_0 gives
      // (90-0+360)%360 = 90, ROTATION_90 gives 0, ROTATION_270 gives (90-270+360)%360 = 180; the
      // +360 keeps the value non-negative before the modulo.
      finalCameraRotation = (info.orientation - screenRotationDegrees + 360) % 360;
    }
    else{
      finalCameraRotation = 90;
    }

    // Acting only on a change avoids repeated preview restarts and new focus loops for the same
    // rotation.
    if(-1==mCurrentCameraOrientation || finalCameraRotation != mCurrentCameraOrientation){

      if (Build.VERSION.SDK_INT > 13) {
        mCamera.setDisplayOrientation(finalCameraRotation);
      }
      else{
        // On older APIs the preview is stopped while the orientation changes; clearing the flag
        // first lets startPreview pass its guard and restart it.
        mPreviewing=false;
        mCamera.stopPreview();
        mCamera.setDisplayOrientation(finalCameraRotation);

        startPreview();
      }

      // Without continuous picture focus, a repeating autofocus callback is used instead. Its
      // constructor already starts one focus; focusing needs a running preview, so without one
      // startPreview starts it again.
      if( false == IsContinuousPictureSupported()){
        mAutoFocusCallback = new DISAutoFocusCB(mCamera);
        if( mAutoFocusCallback != null && mPreviewing){
          mCamera.autoFocus(mAutoFocusCallback);
        }
      }

      mCurrentCameraOrientation = finalCameraRotation;
    }
  }
  DISCameraWrapper() {
    mCamera = null;
    mPreviewing = false;
    mAutoFocusing = false;
    // One preview callback per wrapper, reused for every getPreviewFrame call.
    mPreviewCallback = new DISPreviewCallback();
    mAutoFocusCallback = null;
  }

  public boolean isTorchSupported() {
    // Call only after open, since this reads parameters from mCamera directly.
    Camera.Parameters p = mCamera.getParameters();
    List<String> modes = p.getSupportedFlashModes();
    if (modes == null) {
      return false;
    }
    if (!modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
      return false;
    }
    // A model listed in DISTorchBlacklist can still veto a torch that the hardware reports.
    return DISTorchBlacklist.isSupported(Build.MODEL);
  }

  private void commitCameraParameter() {
    // Applied only while a change is pending and mAutoFocusing is false; otherwise the change
    // stays pending.
    if (mTorchPending && !mAutoFocusing) {
      try {
        Camera.Parameters params = mCamera.getParameters();
        if (mSetTorchMode) {
          params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        } else {
          params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
        mCamera.cancelAutoFocus();
        mCamera.setParameters(params);
        // Reached only if setParameters did not throw; on a RuntimeException the flag stays set.
        mTorchPending = false;
      } catch (RuntimeException e) {
        Log.e(TAG, "Failed to set camera parameters");
        e.printStackTrace();
      }
    }
  }


  private DISAutoFocusCB mAutoFocusCallback;
  private DMSManager dmsMgr = DMSManager.getInstance();

  private final DISPreviewCallback mPreviewCallback;

  @TargetApi(14)
  public void open(SurfaceHolder holder, 
                   int width, 
                   int height, 
                   ViewGroup surface, 
                   int outputRotation) throws IOException {

    Camera.Parameters params;

    // Stored even when the call returns early because a camera is already open.
    mSurface = surface;

    if (mCamera != null) {
      Log.e(TAG, "Attempting to open camera that is already open.");
      return;
    }
    try {
      // Camera.open() returns null when there is no back-facing camera, so id 0 is tried next.
      mCamera = Camera.open();
      if (mCamera == null) {
          mCamera = Camera.open(0);
      }
    } catch (RuntimeException e) {
      Log.e(TAG, "Couldn't acquire camera");
      // Open failures reach callers as IOException, the same type as the setup failures below.
      throw new IOException();
    }
    try {
      params = dmsMgr.getRecommendedCameraSettings(mCamera.getParameters());

      // The preview size is taken from the recommended settings only once; close does not reset
      // it, so later opens reuse it.
      if( null == mOptimalPreviewSize ) {
        mOptimalPreviewSize = params.getPreviewSize();
      }

      if( null != mOptimalPreviewSize ) {
        params.setPreviewSize(mOptimalPreviewSize.width, mOptimalPreviewSize.height);
      }

      if (Build.VERSION.SDK_INT > 7) {
        mPixelFormat = new PixelFormat();
        // Gives the bits per pixel that getPreviewFrame uses for buffer sizes; on API 7 and below
        // mPixelFormat stays null.
        PixelFormat.getPixelFormatInfo(params.getPreviewFormat(), mPixelFormat);
      }

      mCamera.setParameters(params);

      // Rotation is set after the parameters and before the preview display is attached.
      setRotationToMatchScreen(width, height, outputRotation);

      mCamera.setPreviewDisplay(holder);

      // Re-read so the stored format and size are the values the camera accepted.
      params = mCamera.getParameters();
      mPreviewFormat = params.getPreviewFormat();
      mPreviewSize = params.getPreviewSize();

      mIsNearFocusSupported = this.IsNearFocusSupported();
      mContinuousPictureSupported = this.IsContinuousPictureSupported();
      mIsAutoFocusSupported = this.IsAutoFocusSupported();


    } catch (RuntimeException e) {
      Log.e(TAG, "Error accessing camera.");
      // Releases the camera so a later open can start again.
      close();
      throw new IOException();
    }
  }

  static private ViewGroup mSurface = null;//holds the current camera surface

  /**
   * Fits the current preview aspect ratio into a box of at most maxWidth by maxHeight, or returns
   * null when no fit is found. Needs the singleton to exist and a camera to be open.
   */
  private static Point calculateAR(int maxWidth, int maxHeight){
    Camera.Size currPreviewSize = DISCameraWrapper.get().getParameters().getPreviewSize();
    int w = currPreviewSize.width;
    int h = currPreviewSize.height;

    int ret_w;
    int ret_h;

    //Is SurfaceView in Landscape or Portrait Layout?
    boolean isSpaceLandscape = false;
    if(maxWidth > maxHeight){
      isSpaceLandscape = true;
    }

    if(isSpaceLandscape){
      // Landscape example: a 640x480 preview in a 1280x720 space gives width 640/480*720 = 960 and
      // height 720, which fits.
      ret_w = (int)(w/(float)h*maxHeight);
      ret_h = maxHeight;
      if(ret_w > maxWidth){
        int correctSurfaceViewHeight = ret_h;
        ret_w = maxWidth;
        ret_h = (int)(h/(float)w*maxWidth);
        if(ret_h > correctSurfaceViewHeight){
          return null;
        }
      }
    }
    else{
      int correctSurfaceViewHeight = maxHeight;
      // Portrait uses width over height for the vertical size: a 640x480 preview in 720x1280 gives
      // height 640/480*720 = 960 and width 720.
      ret_h = (int)(w/(float)h*maxWidth);
      ret_w = maxWidth;
      if(ret_h > correctSurfaceViewHeight){
        ret_h = correctSurfaceViewHeight;
        ret_w = (int)(h/(float)w*correctSurfaceViewHeight);
        if(ret_w > maxWidth){
          Log.e(TAG, "The camera has a walking stick ratio!?");
          return null;
        }
      }
    }
    return new Point(ret_w, ret_h);
  }

  /**
   * Function to set the layout of the camera preview.
   * Usually called when orientation changes.
   */
  private static void setCameraPreviewLayout(int viewWidth, int viewHeight){

    // Null means no camera is open, and the layout is left unchanged.
    Camera.Parameters params = DISCameraWrapper.get().getParameters();
    if(params == null){
      return;
    }

    Point displaySize = calculateAR(viewWidth, viewHeight);
    if(displaySize == null){
      Log.e(TAG, "Aspect ratio calculation failed!");
      return;
    }

    int gravity = Gravity.TOP;
    // Centred when the fitted height fills the view, otherwise pinned to the top.
    if (viewHeight == displaySize.y){
      gravity = Gravity.CENTER;
    }
    mSurface.setLayoutParams(new FrameLayout.LayoutParams(displaySize.x, displaySize.y, gravity));
  }

  /**
   * Closes the camera driver if still in use.
   */
  public void close() {

    DISDebugLog.i(TAG, "CAM: close");

    if (mCamera != null) {

      mCamera.release();
      mCamera = null;
      mPreviewing = false;
      // Reset so that the next open applies the rotation again.
      mCurrentCameraOrientation = -1;
    }
  }

  /**
   * Asks the camera hardware to begin drawing preview frames to the screen.
   */
  public void startPreview() {
    if (mCamera != null && !mPreviewing) {
      mCamera.startPreview();
      mPreviewing = true;
      // Restarts the focus loop, because stopPreview stops it.
      if (mAutoFocusCallback != null) {
        mAutoFocusCallback.start();
      }
    }
  }

  /**
   * Shared ring of frame buffers, reallocated on every getPreviewFrame call.
   */
  private static byte[][] mCameraBuffers = new byte[CAM_BUFFERS][];

  /**
   * Allocates the callback buffers and starts delivering preview frames
   * to the preview callback.
   */
  public void getPreviewFrame(Handler handler, int message) {
    if (mCamera != null && mPreviewing) {
      // Needs a completed open so that mPreviewSize and mPixelFormat are set.
      mPreviewCallback.setPreviewData(mPreviewFormat, mPreviewSize);

      // NOTE: The calculation of number of bytes for the camera is reflected in
      // the Android API docs for the addCallbackBuffer() API call.
      int bufferSize = (mPreviewSize.width * mPreviewSize.height) * mPixelFormat.bitsPerPixel / 8;

      for (int i = 0; i < CAM_BUFFERS; ++i) {
        mCameraBuffers[i] = new byte[bufferSize];
        // The camera fills one queued buffer per frame and drops frames while none is queued, so
        // each buffer must come back through bufferUseComplete.
        mCamera.addCallbackBuffer(mCameraBuffers[i]);
      }
      
      mCamera.setPreviewCallbackWithBuffer(mPreviewCallback);
    }
  }

  /**
   * @return A byte[] reference to the first internal camera buffer.
   */
  public static byte[] getLatestFrame() {
    // Returns whatever slot 0 currently holds, not a frame chosen by arrival time.
    return mCameraBuffers[0];
  }

  /**
   * @return Dimensions of a frame.
   */
  public static Camera.Size getPreviewSize() {
    return mPreviewSize;
  }

  public void bufferUseComplete(byte[] previewBuffer) {
    // Buffers handed back after stopPreview or close are not queued again.
    if (mCamera != null && mPreviewing && previewBuffer != null) {
      mCamera.addCallbackBuffer(previewBuffer);
    }
  }

  /**
   * Tells the camera to stop drawing preview frames.
   */
  public void stopPreview() {

    DISDebugLog.i(TAG, "CAM: stopPreview");

    if (mCamera != null && mPreviewing) {
      mPreviewing = false;

      // The focus loop stops before the preview does, since focusing needs a running preview.
      cancelAutoFocus();
      mCamera.stopPreview();
      // Clears the frame callback so no further buffers are delivered.
      mCamera.setPreviewCallback(null);
      // The torch is switched off with the preview, so the next setTorch(true) counts as a change.
      setTorch(false);
      mTorchPending = false;
    }
  }

  public Camera.Parameters getParameters() {

    if(mCamera != null) {
      return mCamera.getParameters();
    }

    return null;
  }

  public void setTorch(boolean on) {

    DISDebugLog.i(TAG, "CAM: setTorch");
    // Only a real change marks the torch pending; setting the same value again does nothing.
    if (mSetTorchMode != on) {
      mSetTorchMode = on;
      mTorchPending = true;
      commitCameraParameter();
    }
  }

  public boolean hasContinousMode(){
    boolean ret = false;

    if(mCamera != null){
      Camera.Parameters params = getParameters();
      String focusMode = params.getFocusMode();
      // True for any focus mode other than auto, such as macro or continuous; false while no
      // camera is open.
      if(focusMode != null && focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) == false){
        ret = true;
      }
    }
    return ret;
  }

  /**
   * <pre>
   * Method to check if a specific focus mode is supported
   * by the camera.
   * </pre>
   * @param focusMode A focus mode to look for. One of Camera.Parameters.FOCUS_MODE_...
   * @return Whether the camera supports the given focus mode.
   */
  public boolean IsFocusModeSupported(String focusMode){

    boolean isFocusModeSupported = false;

    try{
      // A null or empty mode, or no open camera, gives false.
      if(mCamera != null && focusMode != null && focusMode.isEmpty() == false){
        Camera.Parameters params = mCamera.getParameters();
        if(params != null){
          List<String> supportedFocusModes = params.getSupportedFocusModes();

          // A missing or empty list gives false, and exceptions are logged and also give false.
          if (supportedFocusModes != null && supportedFocusModes.size() > 0) {
            isFocusModeSupported = supportedFocusModes.contains(focusMode);
          }
        }
      }
    }
    catch(Exception ex){
      DISDebugLog.Write("CameraWrapper.IsFocusModeSupported", ex);
    }

    return isFocusModeSupported;
  }

  /**
   * @return Whether the camera supports setting focus to the near end.
   */
  public boolean IsNearFocusSupported(){
    return this.IsFocusModeSupported(Camera.Parameters.FOCUS_MODE_MACRO);
  }

  /**
   * @return Whether the camera supports auto focus.
   */
  public boolean IsAutoFocusSupported(){
    return this.IsFocusModeSupported(Camera.Parameters.FOCUS_MODE_AUTO);
  }

  /**
   * @return Whether continuous picture mode is supported
   */
  @SuppressLint("InlinedApi")
  public boolean IsContinuousPictureSupported(){
    return this.IsFocusModeSupported(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
  }

  public void SetFocusMode(String focusMode){
    try{
      // Unsupported modes are ignored without error.
      if(focusMode != null && focusMode.isEmpty() == false && this.IsFocusModeSupported(focusMode) &&  mCamera != null){
        Camera.Parameters params = getParameters();
        if(params!=null){
          params.setFocusMode(focusMode);
          mCamera.setParameters(params);
        }
      }
    }
    catch(Exception ex){
      DISDebugLog.Write("CameraWrapper.SetFocusMode", ex);
    }

  }

  public void TriggerAutoFocus(){
    try{
      // mIsAutoFocusSupported is set only by open, so before the first open nothing happens.
      if(mIsAutoFocusSupported && mCamera != null){
        mCamera.cancelAutoFocus();
        // The result arrives in this class's onAutoFocus.
        mCamera.autoFocus(this);
      }
    }
    catch(Exception ex){
      DISDebugLog.Write("CameraWrapper.TriggerAutoFocus", ex);
    }

  }
  public void TriggerCenterFocus(){
    try{
      if(mIsAutoFocusSupported && mCamera != null){
        mCamera.cancelAutoFocus();
        // Tells onAutoFocus to restore mLastFocusMode once this one-shot focus completes.
        mCenterFocusTriggered = true;

        Camera.Parameters params = mCamera.getParameters();
        mLastFocusMode = params.getFocusMode();
        this.SetFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        mCamera.autoFocus(this);
      }
    }
    catch(Exception ex){
      DISDebugLog.Write("CameraWrapper.TriggerAutoFocus", ex);
    }
  }

  public void onAutoFocus(boolean success, Camera camera){
    try{
      if(mCamera != null){
        DISDebugLog.i(TAG, "onAutoFocus, result: " + success);
        // In auto mode a cancel would move the lens back to its default position and lose this focus.
        if(!Camera.Parameters.FOCUS_MODE_AUTO.equals(mCamera.getParameters().getFocusMode()))
          mCamera.cancelAutoFocus();

        if(mCenterFocusTriggered){
          // The flag is cleared before the second focus request, so its callback does not restore
          // the mode again.
          mCenterFocusTriggered = false;
          this.SetFocusMode(mLastFocusMode);
          mCamera.autoFocus(this);
        }
      }
    }
    catch(Exception ex){
      DISDebugLog.Write("CameraWrapper.onAutoFocus", ex);
    }
  }
}
