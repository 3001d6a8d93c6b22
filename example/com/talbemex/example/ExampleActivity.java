/*
 * Hosts a DMSDetectorView in an activity and ties it to the activity's lifecycle. The view is
 * built and initialized once in onCreate, with the reader config and this activity as its
 * listener. Detection runs between onResume and onPause, and uninitialize runs in onDestroy. The
 * listener callbacks write each identified result, error or warning into the TextView under the
 * camera view.
 */
package com.talbemex.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbemex.dis.DISStatus;
import com.talbemex.dis.DMSDetectorView;
import com.talbemex.dis.interfaces.DISListener;
import com.talbemex.dis.views.DISSpinnerView;
import com.talbemex.dms.DMSPayload;

/**
 * An app's part: the detector view and a spinner on screen, detection while the activity is in
 * front, and each identified result or error shown in a TextView.
 */
public class ExampleActivity extends Activity implements DISListener
{
	/** The reader config; an app gets its own with its resolver account. */
	static final String READER_CONFIG = "{\"readers\":[\"qrcode\",\"barcode\",\"imagewatermark\",\"audiowatermark\"]}";

	private DMSDetectorView mDetector;
	private TextView mResult;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		mDetector = new DMSDetectorView(this, null);
		// Height 0 with weight 1 makes the detector fill whatever height the TextView leaves.
		layout.addView(mDetector, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		mResult = new TextView(this);
		layout.addView(mResult);
		setContentView(layout);

		DISSpinnerView spinner = new DISSpinnerView(this);
		spinner.setSingleImage(android.R.drawable.ic_popup_sync, 12, 30);
		mDetector.initialize(this, "example-user", "example-password", READER_CONFIG, this);
		mDetector.setSpinner(spinner, null);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mDetector.startDetection();
	}

	@Override
	protected void onPause()
	{
		// Detection stops before the platform's pause handling runs, the reverse of the order used
		// in onResume.
		mDetector.stopDetection();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		mDetector.uninitialize();
		super.onDestroy();
	}

	@Override
	public void OnMediaIdentified(MediaType type, String id, String title, String message, String imageURL)
	{
		mResult.setText(type + " " + id + ": " + title);
	}

	@Override
	public void onError(int error)
	{
		mResult.setText(DISStatus.getStatusDescription(error));
	}

	@Override
	public void onWarning(int warning)
	{
		mResult.setText(DISStatus.getStatusDescription(warning));
	}

	@Override
	public boolean OnTalbemexDetected(DMSPayload payload)
	{
		// Returning true lets every detected payload go on to be resolved; the tests show that a
		// false return stops resolving.
		return true;
	}
}
