/*
 * Reads the whole camera settings file as UTF-8 text, parses it as one JSON object, and returns
 * its version entry as a string, or null on any failure; the failure is logged through
 * DISDebugLog.
 */
package com.talbemex.disutils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

/**
 * Reads the camera settings knowledge base (CameraSettingsKB_Android.json).
 */
public class KBUtils
{
	/**
	 * @param path path of the camera settings file
	 * @return its "version", or null when the file is missing, unreadable, not JSON or has none
	 */
	public static String getKBVersion(String path)
	{
		try( FileInputStream in = new FileInputStream(path) )
		{
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for( int n; (n = in.read(buffer)) > 0; )
				text.write(buffer, 0, n);
			
			JSONObject kb = new JSONObject(text.toString("UTF-8"));
			// isNull covers both an absent key and a JSON null; a number such as 3 comes back as
			// "3".
			return kb.isNull("version") ? null : kb.getString("version");
		}
		catch( Exception e )
		{
			DISDebugLog.Write("KBUtils.getKBVersion", e);
			return null;
		}
	}
}
