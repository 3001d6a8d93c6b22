/*
 * Checks the static dialog helpers of DMSDetectorView and the status texts of DISStatus.
 */
package com.talbemex.dis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Messages and status texts. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest
{
	@Test
	public void errorsAndWarningsShowOneDialogAtATime()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A DMSDetectorView is built on the activity before the static Show methods are used.
		new DMSDetectorView(activity, null);
		// ShowInfo only logs, and an error with an empty title or message shows nothing.
		DMSDetectorView.ShowInfo("Info", "only logged");
		DMSDetectorView.ShowError("", "no title");
		DMSDetectorView.ShowError("No message", "");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		DMSDetectorView.ShowError("Error", "first");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertFalse(shadowOf(dialog).isCancelable());
		// While the error is up, a warning does not replace it; the latest dialog is still titled
		// Error.
		DMSDetectorView.ShowWarning("Warning", "second");
		assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The looper pass runs what the OK click posted; after that, a new warning is shown.
		shadowOf(Looper.getMainLooper()).idle();
		DMSDetectorView.ShowWarning("Warning", "third");
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Warning", shadowOf(warning).getTitle());
		assertFalse(shadowOf(warning).isCancelable());
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void statusCodesHaveTextsAndOthersAFallback()
	{
		assertEquals("Invalid Configuration file", DISStatus.getStatusDescription(DISStatus.DISStatusInvalidConfiguration));
		assertEquals("Unable to connect to resolver", DISStatus.getStatusDescription(600));
		assertEquals("Payload is inactive or not registered", DISStatus.getStatusDescription(601));
		// A code with no text of its own falls back to the generic line with the number, here 700.
		assertEquals("Unknown Status/Error Code: 700", DISStatus.getStatusDescription(DISStatus.DISInternal_Error));
	}
}
