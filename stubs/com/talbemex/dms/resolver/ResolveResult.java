package com.talbemex.dms.resolver;

import com.talbemex.dms.imagereader.Payload;

/**
 * Stand-in for the resolver's answer: the payload asked for, and its payoff (null when unknown).
 */
public class ResolveResult
{
	private final Payload mPayload;
	private final StandardPayoff mStandardPayoff;

	ResolveResult(Payload payload, StandardPayoff standardPayoff)
	{
		mPayload = payload;
		mStandardPayoff = standardPayoff;
	}

	public Payload getPayload()
	{
		return mPayload;
	}

	public StandardPayoff getStandardPayoff()
	{
		return mStandardPayoff;
	}
}
