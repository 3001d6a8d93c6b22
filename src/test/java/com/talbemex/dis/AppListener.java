/*
 * Test listener that appends one text line per library callback to events, in call order, so a
 * test can compare the whole sequence at once.
 */
package com.talbemex.dis;

import com.talbemex.dis.interfaces.DISListener;
import com.talbemex.dms.DMSPayload;

import java.util.ArrayList;
import java.util.List;

/** The app's listener: records what the library tells it, one line each. */
public class AppListener implements DISListener
{
	public final List<String> events = new ArrayList<>();
	/**
	 * Value returned from OnTalbemexDetected; setting it to false makes the library skip
	 * resolving.
	 */
	public boolean accept = true;

	@Override
	public void OnMediaIdentified(MediaType type, String id, String title, String message, String imageURL)
	{
		events.add(type + " " + id + " " + title + " / " + message + " / " + imageURL);
	}

	@Override
	public void onError(int error)
	{
		events.add("error " + error);
	}

	@Override
	public void onWarning(int warning)
	{
		events.add("warning " + warning);
	}

	@Override
	public boolean OnTalbemexDetected(DMSPayload payload)
	{
		events.add("detected " + payload.getCpmPath());
		return accept;
	}
}
