package com.talbemex.dms;

/**
 * Stand-in for the reader SDK's base interface (the maker's SDK is served by no registry).
 */
public interface DMSIBase
{
	/** Detection profiles; the stand-in has only the one the view chooses. */
	enum DMS_PROFILES
	{
		MEDIUM
	}
}
