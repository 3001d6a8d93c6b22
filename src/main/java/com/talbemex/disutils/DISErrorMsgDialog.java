package com.talbemex.disutils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * This class displays an error message dialog
 * <p>
* @hide
 */
public class DISErrorMsgDialog
{

	// member variables
	private boolean mDismissed = false;

	/**
	 * Constructor, takes the parent activity/service context,
	 * the dialog title, the paragraph text of the dialog,
	 * and a boolean that indicates if the dialog is cancellable
	 *
	 * @param context    parent context, most often an activity or application 
	 * @param title      title of the error dialog
	 * @param paragraph  paragraph text of the error dialog
	 * @param cancelable boolean that indicates if the dialog is cancellable
	 */
	@SuppressLint("NewApi")
	public DISErrorMsgDialog(Context context, String title, String paragraph, boolean cancelable)
	{
		try
		{
			// Null or empty context, title or paragraph shows nothing and throws nothing, so
			// Dismissed() then stays false.
			if ((context != null) && (title != null) && (!title.isEmpty()) && (paragraph != null) && (!paragraph.isEmpty()))
			{
				AlertDialog alertDialog = null;
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
				alertDialogBuilder.setTitle(title);
				alertDialogBuilder.setMessage(paragraph)
                .setCancelable(cancelable)
                .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog,int id) {
                          if (dialog != null)
                          {
                                  dialog.dismiss();
                                  // Set only from the OK button; a cancel by back key or outside
                                  // touch does not run this listener and leaves the flag false.
                                  mDismissed = true;
                          }
                }
				});
				alertDialog = alertDialogBuilder.create();

				// Any failure while building or showing is caught below and logged, so the
				// constructor always returns to the caller.
				alertDialog.show();
			}
		}
		catch (Exception ex)
		{
			DISDebugLog.Write("ErrorMsgDialog.constructor" , ex);
		}
	}

	/**
	 * Was dialog dismissed flag
	 * @return boolean flag indicating if the dialog was dismissed
	 */
	public boolean Dismissed()
	{
		return mDismissed;
	}
}
