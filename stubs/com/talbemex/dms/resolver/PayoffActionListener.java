package com.talbemex.dms.resolver;

import android.content.Context;

/**
 * Stand-in for the resolver SDK's payoff listener: subclasses bind the ResolverService into
 * mResolver and receive its answers.
 */
public abstract class PayoffActionListener implements ResolverService.OnResolvedListener
{
	protected Context mContext;
	protected ResolverService mResolver;

	public PayoffActionListener(Context context)
	{
		mContext = context;
	}

	/**
	 * Called with each resolved standard payoff; the app's subclass acts on it.
	 */
	public void onStandardPayoffResolved(ResolveResult result)
	{
	}
}
