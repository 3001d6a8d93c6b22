package com.talbemex.dms;

/**
 * Stand-in for the reader SDK's base interface (the maker's SDK is served by no registry).
 */
public interface DMSIBase
{
	/** Detection profiles; the stand-in stores the one chosen. */
	enum DMS_PROFILES
	{
		MEDIUM
	}
}
