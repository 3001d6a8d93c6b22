package com.talbemex.dms;

import android.content.Context;

/**
 * Stand-in for the reader SDK's image source: frames are taken only while it is attached.
 */
public abstract class DMSIImageSource
{
	protected Context mAppContext;
	boolean mAttached;

	public boolean attachToDMS()
	{
		mAttached = true;
		return true;
	}

	public void detachFromDMS()
	{
		mAttached = false;
	}
}
