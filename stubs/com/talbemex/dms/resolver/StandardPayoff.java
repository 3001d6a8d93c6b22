package com.talbemex.dms.resolver;

/**
 * Stand-in for the resolver's standard payoff: what the resolver server holds for an id.
 */
public class StandardPayoff
{
	private final String mTitle;
	private final String mSubtitle;
	private final String mContent;
	private final String mCorrelationKey;

	StandardPayoff(String title, String subtitle, String content, String correlationKey)
	{
		mTitle = title;
		mSubtitle = subtitle;
		mContent = content;
		mCorrelationKey = correlationKey;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public String getSubtitle()
	{
		return mSubtitle;
	}

	public String getContent()
	{
		return mContent;
	}

	public String getCorrelationKey()
	{
		return mCorrelationKey;
	}
}
