/*
 * Runs a repeating autofocus loop on one camera. start marks the loop active and asks the camera
 * to focus. Each completion callback, while the loop is active, launches a background task that
 * sleeps 1.5 seconds and then calls start again. stop cancels the camera's focus and any pending
 * task, and clears the active flag, which ends the loop. Every method that reads or writes the
 * flag locks this instance, so the task's check-and-restart cannot interleave with stop.
 */
package com.talbemex.dis.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

/**
 * Autofocus callback that keeps re-triggering autofocus after a short delay
 * for as long as it is active.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
final class DISAutoFocusCB implements Camera.AutoFocusCallback {
  private static final String TAG = DISAutoFocusCB.class.getSimpleName();
  private static final long AUTOFOCUS_WAIT_MS = 1500L;

  private final boolean mDoAutoFocus = true;
  private final Camera mCamera;
  private AsyncTask<Object, Object, Object> mPendingAutoFocusTask;
  private boolean mIsActive;

  DISAutoFocusCB(Camera camera) {
    this.mCamera = camera;
    start();
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private static <T> void executeAsyncTask(AsyncTask<T, ?, ?> task, T... args) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      // The thread pool lets the sleeping task run beside other AsyncTasks rather than waiting in
      // the serial queue that execute uses on these API levels.
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    } else {
      task.execute(args);
    }
  }

  @SuppressLint("NewApi")
  @Override
  public synchronized void onAutoFocus(boolean success, Camera theCamera) {
    if (mIsActive) {
      mPendingAutoFocusTask = new AutoFocusTask();
      executeAsyncTask(mPendingAutoFocusTask, (Object[]) null);
    }
  }

  synchronized void start() {
    mIsActive = true;
    try {
      mCamera.autoFocus(this);
    } catch (RuntimeException re) {
      // Camera is apparently in a bad state; punt
      Log.w(TAG, "Unexpected exception during focusing", re);
    }
  }

  synchronized void stop() {
    try {
      mCamera.cancelAutoFocus();
    } catch (RuntimeException re) {
      // Camera is apparently in a bad state; punt
      Log.w(TAG, "Unexpected exception during focus cancelling", re);
    }
    if (mPendingAutoFocusTask != null) {
      mPendingAutoFocusTask.cancel(true);
      mPendingAutoFocusTask = null;
    }
    mIsActive = false;
  }

  private final class AutoFocusTask extends AsyncTask<Object, Object, Object> {
    @Override
    protected Object doInBackground(Object... voids) {
      try {
        // cancel(true) in stop interrupts this sleep early, and the active check below then skips
        // the restart.
        Thread.sleep(AUTOFOCUS_WAIT_MS);
      } catch (InterruptedException ie) {
        // continue
      }
      synchronized (DISAutoFocusCB.this) {
        if (mIsActive) {
          start();
        }
      }
      return null;
    }
  }
}
