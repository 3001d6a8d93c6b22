package com.talbemex.dms;

/**
 * Stand-in for the reader SDK's status codes, those this stand-in reports through onStatus.
 */
public class DMSStatus
{
	static final int SESSION_CLOSED = 200;
	static final int SESSION_OPEN = 201;
	static final int AUDIO_SOURCE_OPEN = 300;
	static final int AUDIO_SOURCE_CLOSED = 301;
	static final int IMAGE_SOURCE_OPEN = 400;
	static final int IMAGE_SOURCE_CLOSED = 401;

	public static String getStatusDescription(int status)
	{
		switch( status )
		{
		case SESSION_CLOSED: return "Session closed";
		case SESSION_OPEN: return "Session open";
		case AUDIO_SOURCE_OPEN: return "Audio source attached";
		case AUDIO_SOURCE_CLOSED: return "Audio source detached";
		case IMAGE_SOURCE_OPEN: return "Image source attached";
		case IMAGE_SOURCE_CLOSED: return "Image source detached";
		default: return "Unknown status: " + status;
		}
	}
}
