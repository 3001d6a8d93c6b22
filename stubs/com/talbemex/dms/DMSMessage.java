package com.talbemex.dms;

/**
 * Stand-in for the reader SDK's detection message: the payload one reader found.
 */
public class DMSMessage
{
	private final DMSPayload mPayload;

	public DMSMessage(DMSPayload payload)
	{
		mPayload = payload;
	}

	public DMSPayload getPayload()
	{
		return mPayload;
	}
}
