/*
 * Runs the camera side of DMSDetectorView in image-only mode. The camera opens and closes with its
 * surface, frames go through the preview callback, a tap starts a centre focus, and the torch
 * follows flash support. The shadow classes give the camera auto focus modes, or make autoFocus
 * fail outside preview the way a phone does.
 */
package com.talbemex.dis.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.talbemex.dis.AppListener;
import com.talbemex.dis.DMSDetectorView;
import com.talbemex.dis.Phone;
import com.talbemex.dis.views.DISReticuleDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/** The camera view, tap to focus and the torch. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest
{
	/** A camera that can auto focus. */
	@Implements(Camera.Parameters.class)
	public static class AutoFocusParameters extends ShadowCamera.ShadowParameters
	{
		@Implementation
		protected List<String> getSupportedFocusModes()
		{
			// Offers auto and continuous picture focus, so the tap tests can switch between them.
			return Arrays.asList(Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}
	}

	/** A camera that, like a phone's, focuses only while previewing; it counts the cancels. */
	@Implements(Camera.class)
	public static class PhoneCamera extends ShadowCamera
	{
		/**
		 * Static and never reset here, so tests compare it before and after a step.
		 */
		static int cancels;

		@Implementation
		protected void autoFocus(Camera.AutoFocusCallback callback)
		{
			// Calling autoFocus outside a running preview throws, as on a device.
			if( !isPreviewing() )
				throw new RuntimeException("autoFocus failed");
			super.autoFocus(callback);
		}

		@Implementation
		protected void cancelAutoFocus()
		{
			cancels++;
			super.cancelAutoFocus();
		}
	}

	private final AppListener app = new AppListener();
	private Activity activity;
	private DMSDetectorView view;
	private int available;

	@Before
	public void setUp()
	{
		Phone.setUp();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new DMSDetectorView(activity, null);
		view.setNotifyListener(() -> available++);
		activity.setContentView(view);
		view.setImageOnly(true);
		// Initialize comes before the surface exists; each test creates the surface itself, which
		// opens the camera.
		view.initialize(activity, "user", "password", Phone.CONFIG, app);
	}

	@After
	public void tearDown()
	{
		// The surface is destroyed before uninitialize, so the camera is closed first.
		Phone.surface(view, false);
		view.uninitialize();
	}

	@Test
	public void theCameraRunsWhileItsSurfaceExists() throws Exception
	{
		ViewGroup frame = (ViewGroup) view.getChildAt(0);
		assertTrue(frame.getChildAt(1) instanceof DISReticuleDrawable);
		Phone.surface(view, true);
		Camera camera = Phone.camera();
		assertEquals(1, available);
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(90, shadowOf(camera).getDisplayOrientation());
		// Five callback buffers are queued when the preview starts.
		assertEquals(5, shadowOf(camera).getAddedCallbackBuffers().size());

		Phone.show(BarcodeFormat.QR_CODE, "TBX-QR-0001");
		assertEquals(Arrays.asList("detected qrcode/TBX-QR-0001"), app.events);
		// The frame was detected before show returned, and its buffer was queued again, making 6.
		assertEquals(6, shadowOf(camera).getAddedCallbackBuffers().size());

		DISAutoFocusCB focus = ReflectionHelpers.getField(DISCameraWrapper.get(), "mAutoFocusCallback");
		Phone.surface(view, false);
		// Destroying the surface releases the camera, clears its parameters and stops the focus
		// cycle.
		assertTrue(shadowOf(camera).isReleased());
		assertNull(DISCameraWrapper.get().getParameters());
		assertFalse(ReflectionHelpers.<Boolean>getField(focus, "mIsActive"));
	}

	@Test
	@Config(shadows = PhoneCamera.class)
	public void theFocusCycleStartsOnceThePreviewRuns()
	{
		Phone.surface(view, true);
		assertTrue(shadowOf(Phone.camera()).isPreviewing());
		// PhoneCamera throws outside preview, so this request shows that autoFocus came after the
		// preview started.
		assertTrue(shadowOf(Phone.camera()).hasRequestedAutoFocus());
	}

	@Test
	public void aFocusCycleStoppedDuringItsWaitStaysStopped() throws Exception
	{
		Phone.surface(view, true);
		DISAutoFocusCB focus = ReflectionHelpers.getField(DISCameraWrapper.get(), "mAutoFocusCallback");
		focus.onAutoFocus(true, Phone.camera());
		Thread.sleep(100);
		AsyncTask<?, ?, ?> wait = ReflectionHelpers.getField(focus, "mPendingAutoFocusTask");
		synchronized( focus ) // stop() is under way: the wait is cut short before it clears the flag
		{
			// Holding the monitor keeps the callback's synchronized code on other threads waiting;
			// stop() re-enters the lock from this thread.
			wait.cancel(true);
			Thread.sleep(100);
			focus.stop();
		}
		Thread.sleep(200);
		// The cancelled wait must not set mIsActive back once the lock is free.
		assertFalse(ReflectionHelpers.<Boolean>getField(focus, "mIsActive"));
	}

	@Test
	public void aCameraThatFailsToSetUpIsReleasedAndOpensAgain()
	{
		// With no camera info, setup fails and the camera is released, so the field is null.
		ShadowCamera.clearCameraInfo();
		Phone.surface(view, true);
		assertNull(Phone.camera());
		// Phone.setUp adds the info again, and the next surface creation opens a working camera.
		Phone.setUp();
		Phone.surface(view, true);
		assertEquals(90, shadowOf(Phone.camera()).getDisplayOrientation());
	}

	@Test
	public void aCameraClosedWhilePreviewingPreviewsWhenOpenedAgain()
	{
		Phone.surface(view, true);
		// Closing while previewing and then creating the surface again must restart the preview.
		DISCameraWrapper.get().close();
		Phone.surface(view, true);
		assertTrue(shadowOf(Phone.camera()).isPreviewing());
	}

	@Test
	public void theCameraTurnsAgainstTheScreensRotation()
	{
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		Phone.surface(view, true);
		// The back camera's 90 degrees less the screen's 90 gives 0.
		assertEquals(0, shadowOf(Phone.camera()).getDisplayOrientation());
	}

	/** The camera runs in the given focus mode when the app's user touches the camera frame. */
	private Camera tappedInFocusMode(String focusMode)
	{
		Phone.surface(view, true);
		Camera camera = Phone.camera();
		Camera.Parameters params = camera.getParameters();
		params.setFocusMode(focusMode);
		camera.setParameters(params);
		// One ACTION_DOWN at (10, 10) on the camera frame is the whole tap.
		view.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		return camera;
	}

	@Test
	@Config(shadows = AutoFocusParameters.class)
	public void aTouchDownFocusesOnTheCentreOnce()
	{
		Camera camera = tappedInFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		// The tap switches continuous focus to auto for one focus request.
		assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera.getParameters().getFocusMode());
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		// When the focus callback reports, the previous continuous mode is restored.
		assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, camera.getParameters().getFocusMode());
	}

	@Test
	@Config(shadows = {AutoFocusParameters.class, PhoneCamera.class})
	public void aCentreFocusInAutoModeIsKept()
	{
		Camera camera = tappedInFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		int cancels = PhoneCamera.cancels;
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		// In auto mode, the callback must leave focus as it is, with no cancelAutoFocus call.
		assertEquals(cancels, PhoneCamera.cancels);
	}

	@Test
	@Config(shadows = AutoFocusParameters.class)
	public void tapFocusCanBeTurnedOff()
	{
		Phone.surface(view, true);
		view.setTapFocusState(false);
		view.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// With tap focus off, a touch requests no focus.
		assertFalse(shadowOf(Phone.camera()).hasRequestedAutoFocus());
	}

	@Test
	public void theTorchSwitchesTheFlashWhenTheCameraHasOne()
	{
		Phone.surface(view, true);
		Camera camera = Phone.camera();
		// The default shadow camera lists no torch flash mode, so no torch is offered.
		assertFalse(view.isTorchAvailable());
		shadowOf(camera.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
		assertTrue(view.isTorchAvailable());
		view.setTorch(true);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		view.setTorch(false);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

		view.setTorch(true);
		DISCameraWrapper.get().stopPreview();
		DISCameraWrapper.get().startPreview();
		view.setTorch(false);
		// After the preview restarts, setTorch(false) still switches the flash off.
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
	}
}
