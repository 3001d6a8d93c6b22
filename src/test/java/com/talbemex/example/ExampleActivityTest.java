/*
 * Runs ExampleActivity end to end under Robolectric, using Phone's helpers and a resolver
 * HttpServer. The camera is made to show a QR code, and the test waits until the payoff's title
 * appears in the result view. Teardown runs in reverse order: the surface first, then the
 * activity, then the resolver.
 */
package com.talbemex.example;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.sun.net.httpserver.HttpServer;
import com.talbemex.dis.DMSDetectorView;
import com.talbemex.dis.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Runs the example: the phone's camera shows a QR code and its payoff's title appears. */
@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest
{
	@Test
	public void theCameraShowsAQrCodeAndItsTitleAppears() throws Exception
	{
		Phone.setUp();
		HttpServer resolver = Phone.startResolver();
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		ViewGroup layout = (ViewGroup) controller.get().findViewById(android.R.id.content);
		// The content view's first child holds the detector at index 0 and the result text at
		// index 1; reordering the layout breaks these casts.
		DMSDetectorView detector = (DMSDetectorView) ((ViewGroup) layout.getChildAt(0)).getChildAt(0);
		TextView result = (TextView) ((ViewGroup) layout.getChildAt(0)).getChildAt(1);
		Phone.surface(detector, true);
		Phone.waitFor(() -> true);

		Phone.show(BarcodeFormat.QR_CODE, "TBX-QR-0001");
		Phone.waitFor(() -> result.getText().length() > 0);
		// The text is expected to read as the format, the id, a colon and then the payoff's title.
		assertEquals("QR_CODE TBX-QR-0001: Spring Catalogue", result.getText().toString());

		Phone.surface(detector, false);
		controller.pause().stop().destroy();
		resolver.stop(0);
	}
}
