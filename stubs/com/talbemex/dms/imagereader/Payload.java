package com.talbemex.dms.imagereader;

/**
 * Stand-in for the reader SDK's payload path, as the resolver hands it back.
 */
public class Payload
{
	private final String mCpmPath;

	public Payload(String cpmPath)
	{
		mCpmPath = cpmPath;
	}

	public String getCpmPath()
	{
		return mCpmPath;
	}
}
