/*
 * Static wrappers over android.util.Log under the fixed tag DIS.
 */
package com.talbemex.disutils;

import android.util.Log;

/**
 * Debug log of the DIS layer, written to android.util.Log.
 */
public class DISDebugLog
{
	private static final String TAG = "DIS";

	public static void Write(String msg)
	{
		Log.d(TAG, msg);
	}

	public static void Write(String title, String msg)
	{
		Log.d(TAG, title + ": " + msg);
	}

	/**
	 * Logs at error level with the exception's stack trace, unlike the debug-level overloads.
	 */
	public static void Write(String where, Exception e)
	{
		Log.e(TAG, where, e);
	}

	public static void i(String tag, String msg)
	{
		Log.i(tag, msg);
	}
}
