/*
 * Runs the detector end to end on a Robolectric activity, with Phone supplying the camera,
 * microphone, bindable services and a local resolver. Tests push frames or audio payloads in and
 * compare the AppListener's event lines. A frame with a symbol yields a detected line and, once
 * resolved, a result or error line, so event counts mark progress. Work from other threads reaches
 * the main looper, so tests wait with Phone.waitFor instead of asserting at once.
 */
package com.talbemex.dis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.sun.net.httpserver.HttpServer;
import com.talbemex.dis.views.DISSpinnerView;
import com.talbemex.disutils.DISPayoffListener;
import com.talbemex.dms.DMSIListener;
import com.talbemex.dms.DMSManager;
import com.talbemex.dms.DMSMessage;
import com.talbemex.dms.DMSPayload;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Initialize, image payload to result, resolver outcomes, uninitialize. */
@RunWith(RobolectricTestRunner.class)
public class DetectionTest
{
	/** A phone without a camera. */
	@Implements(Camera.class)
	public static class NoCamera extends ShadowCamera
	{
		/**
		 * Every open() call throws, so the library finds no usable camera.
		 */
		@Implementation
		protected static Camera open()
		{
			throw new RuntimeException("no camera");
		}
	}

	private final AppListener app = new AppListener();
	private Activity activity;
	private DMSDetectorView view;
	private HttpServer resolver;

	@Before
	public void setUp() throws Exception
	{
		// Phone.setUp comes first, so the services are bindable and the camera has its info before
		// the view exists.
		Phone.setUp();
		// The resolver starts before initialize, so its port is already in the resolverUrl
		// preference.
		resolver = Phone.startResolver();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new DMSDetectorView(activity, null);
		activity.setContentView(view);
		// Creating the surface opens the camera, which show() needs for its preview callback.
		Phone.surface(view, true);
	}

	@After
	public void tearDown()
	{
		view.uninitialize();
		Phone.surface(view, false);
		resolver.stop(0);
	}

	private void start() throws Exception
	{
		assertTrue(view.initialize(activity, "user", "password", Phone.CONFIG, app));
		assertTrue(view.startDetection());
		// A condition that is already true returns after one 10 ms pass of the main looper,
		// letting work posted by initialize run.
		Phone.waitFor(() -> true);
	}

	@Test
	public void qrCodeAndBarcodeFramesAreResolvedToTheirPayoffs() throws Exception
	{
		start();
		Phone.show(BarcodeFormat.QR_CODE, "TBX-QR-0001");
		// Each frame adds two lines: detected, then the resolved result.
		Phone.waitFor(() -> app.events.size() == 2);
		Phone.show(BarcodeFormat.EAN_13, "4006381333931");
		Phone.waitFor(() -> app.events.size() == 4);
		// MediaType prints as QR_CODE or BARCODE, and the payload path joins the reader name and
		// the symbol text.
		assertEquals(Arrays.asList("detected qrcode/TBX-QR-0001",
				"QR_CODE TBX-QR-0001 Spring Catalogue / The new collection / https://example.com/catalogue",
				"detected barcode/4006381333931",
				"BARCODE 4006381333931 Blue Pen / Pens and pencils / https://example.com/pen"), app.events);
	}

	@Test
	public void aBlankFrameReachesNothing() throws Exception
	{
		start();
		// A null format shows an all-white frame with no symbol.
		Phone.show(null, null);
		Phone.waitFor(() -> true);
		assertEquals(Arrays.asList(), app.events);
	}

	@Test
	public void aPayloadTheAppDeclinesIsNotResolved() throws Exception
	{
		app.accept = false;
		start();
		Phone.show(BarcodeFormat.QR_CODE, "TBX-QR-0001");
		// The pause gives any resolve that was started time to answer before the list is checked.
		Thread.sleep(300);
		Phone.waitFor(() -> true);
		assertEquals(Arrays.asList("detected qrcode/TBX-QR-0001"), app.events);
	}

	@Test
	public void theSameImageIdIsResolvedOnceWithinThreeSeconds() throws Exception
	{
		start();
		Phone.show(BarcodeFormat.QR_CODE, "TBX-QR-0001");
		Phone.waitFor(() -> app.events.size() == 2);
		// Within three seconds, a repeat still reaches OnTalbemexDetected but is not resolved, so
		// only one line is added, giving 3.
		Phone.show(BarcodeFormat.QR_CODE, "TBX-QR-0001");
		Thread.sleep(300);
		Phone.waitFor(() -> true);
		assertEquals(3, app.events.size());
		// After 3 s more, the same id is resolved again, adding detected and result lines for a
		// total of 5, with the same result text as the first time.
		Thread.sleep(3000);
		Phone.show(BarcodeFormat.QR_CODE, "TBX-QR-0001");
		Phone.waitFor(() -> app.events.size() == 5);
		assertEquals(app.events.get(1), app.events.get(4));
	}

	@Test
	public void theSpinnerShowsWhileResolving() throws Exception
	{
		start();
		DISSpinnerView spinner = new DISSpinnerView(activity);
		view.setSpinner(spinner, null);
		// The crosshair is the second child of the view's first child group, after the camera
		// surface.
		View crosshair = ((ViewGroup) view.getChildAt(0)).getChildAt(1);
		Phone.show(BarcodeFormat.QR_CODE, "TBX-QR-0001");
		// The crosshair is already hidden when show returns, before any looper pass.
		assertEquals(View.INVISIBLE, crosshair.getVisibility());
		Phone.waitFor(() -> spinner.getVisibility() == View.VISIBLE);
		// Once the result is in, the spinner hides and the crosshair shows again.
		Phone.waitFor(() -> (app.events.size() == 2) && (spinner.getVisibility() == View.INVISIBLE));
		assertEquals(View.VISIBLE, crosshair.getVisibility());
	}

	@Test
	public void resolverFailuresReachTheAppAsErrors() throws Exception
	{
		start();
		// An id the resolver does not list gives error 601; with the server stopped, the next
		// resolve gives 600.
		Phone.show(BarcodeFormat.QR_CODE, "NOT-REGISTERED");
		Phone.waitFor(() -> app.events.size() == 2);
		resolver.stop(0);
		Phone.show(BarcodeFormat.QR_CODE, "TBX-QR-0001");
		Phone.waitFor(() -> app.events.size() == 4);
		assertEquals(Arrays.asList("detected qrcode/NOT-REGISTERED", "error 601",
				"detected qrcode/TBX-QR-0001", "error 600"), app.events);
	}

	@Test
	public void aBadConfigReachesTheAppAsError203() throws Exception
	{
		// Error 203 reaches the app during initialize itself, with no looper pass.
		view.initialize(activity, "user", "password", "{\"readers\":[\"none\"]}", app);
		assertEquals(Arrays.asList("error 203"), app.events);
	}

	@Test
	@Config(shadows = NoCamera.class)
	public void withNoCameraTheDialogsOkFinishesTheActivity() throws Exception
	{
		view.initialize(activity, "user", "password", Phone.CONFIG, app);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The test expects a dialog with this title; its OK button finishes the activity.
		assertEquals("Camera Detection", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.waitFor(activity::isFinishing);
	}

	@Test
	public void withNoListenerResolverFailuresShowDialogs() throws Exception
	{
		view.initialize(activity, "user", "password", Phone.CONFIG, app);
		// A payoff listener started with a null listener reports resolver failures as dialogs.
		DISPayoffListener payoffs = new DISPayoffListener(activity);
		payoffs.start(activity, "user", "password", null);
		Phone.waitFor(() -> payoffs.getResolver() != null);
		// The first pass hits an unregistered id; the server is then stopped, so the second pass
		// gets a network failure.
		for( String title : Arrays.asList("Unknown Resolve Error", "Network Error") )
		{
			payoffs.getResolver().resolve(new DMSPayload("qrcode/NOT-REGISTERED"));
			Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(title, shadowOf(dialog).getTitle());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowAlertDialog.reset();
			resolver.stop(0);
		}
		payoffs.stop(activity);
	}

	@Test
	public void withNoResolverAddressSetTheDefaultIsAskedOverHttps() throws Exception
	{
		// With the preference removed, the resolver's address must begin with the https scheme.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().remove("resolverUrl").commit();
		start();
		// Reads the private fields mActionListener and mResolverUrl by name, so renaming them
		// breaks this test.
		DISPayoffListener payoffs = ReflectionHelpers.getField(view, "mActionListener");
		assertTrue(ReflectionHelpers.<String>getField(payoffs.getResolver(), "mResolverUrl").startsWith("https://"));
	}

	@Test
	public void stopDetectionBeforeTheServicesConnectUnbindsBoth() throws Exception
	{
		view.initialize(activity, "user", "password", Phone.CONFIG, app);
		// No looper pass runs between start and stop, so neither service connection has been
		// delivered yet; the test still expects both bindings to be gone.
		view.startDetection();
		view.stopDetection();
		assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void imageOnlyLeavesAudioOut() throws Exception
	{
		// setImageOnly is set before initialize; the test expects startDetection to report false
		// in that mode.
		view.setImageOnly(true);
		view.initialize(activity, "user", "password", Phone.CONFIG, app);
		assertFalse(view.startDetection());
	}

	@Test
	public void uninitializeStopsReading() throws Exception
	{
		start();
		view.uninitialize();
		Phone.show(BarcodeFormat.QR_CODE, "TBX-QR-0001");
		Phone.waitFor(() -> true);
		assertEquals(Arrays.asList(), app.events);
		// Two unbound connections, one for each service that Phone.setUp makes bindable.
		assertEquals(2, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void recordedAudioReachesTheAppIn2000ByteChunksUntilStopped() throws Exception
	{
		List<byte[]> chunks = new ArrayList<>();
		view.initialize(activity, "user", "password", Phone.CONFIG, app);
		view.setVisualizerListener(chunks::add);
		assertTrue(view.startDetection());
		// At 16 kHz 16-bit mono, a 2000-byte read takes about 62 ms, so three chunks arrive well
		// within the 5 s wait.
		Phone.waitFor(() -> chunks.size() >= 3);
		for( int i = 0; i < chunks.size(); i++ )
		{
			assertEquals(2000, chunks.get(i).length);
			// Phone's microphone writes a running byte count, so chunk i starts with (byte) (i *
			// 2000); chunk 1 starts with -48, which is 2000 - 2048. This shows that no bytes are
			// lost or reordered.
			assertEquals((byte) (i * 2000), chunks.get(i)[0]);
		}
		view.stopDetection();
		Thread.sleep(100); // a read in progress still ends
		// One looper pass hands over chunks already posted; after that, the count must stay fixed
		// over another 200 ms.
		Phone.waitFor(() -> true);
		int recorded = chunks.size();
		Thread.sleep(200);
		Phone.waitFor(() -> true);
		assertEquals(recorded, chunks.size());
	}

	@Test
	public void anAudioPayloadIsResolvedOnceUntilADifferentOneComes() throws Exception
	{
		start();
		// Takes the DMSManager singleton's private mListener by name and feeds it audio payloads
		// directly.
		DMSIListener reader = ReflectionHelpers.getField(DMSManager.getInstance(), "mListener");
		reader.onAudioWatermarkDetected(new DMSMessage(new DMSPayload("audio/TBX-AUDIO-0001")));
		Phone.waitFor(() -> app.events.size() == 2);
		// A repeat of the last audio payload is detected but not resolved, while a different one
		// is. So the count goes to 5 after the repeat plus NOT-REGISTERED, then to 7 when the
		// first id comes back.
		reader.onAudioWatermarkDetected(new DMSMessage(new DMSPayload("audio/TBX-AUDIO-0001")));
		reader.onAudioWatermarkDetected(new DMSMessage(new DMSPayload("audio/NOT-REGISTERED")));
		Phone.waitFor(() -> app.events.size() == 5);
		reader.onAudioWatermarkDetected(new DMSMessage(new DMSPayload("audio/TBX-AUDIO-0001")));
		Phone.waitFor(() -> app.events.size() == 7);
		assertEquals(Arrays.asList("detected audio/TBX-AUDIO-0001",
				"AUDIO TBX-AUDIO-0001 Morning Show / Radio advert / https://example.com/show",
				"detected audio/TBX-AUDIO-0001", "detected audio/NOT-REGISTERED", "error 601",
				"detected audio/TBX-AUDIO-0001", app.events.get(1)), app.events);
	}
}
