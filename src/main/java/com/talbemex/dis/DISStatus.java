/*
 * Defines integer status and error codes grouped by hundreds: type selectors in the 100s, SDK open
 * and close in the 200s, audio source in the 300s, image source in the 400s, source start, attach
 * and detach failures in the 500s, resolver outcomes in the 600s and an internal error at 700.
 * getStatusDescription turns a code into readable text and falls back to a generic message that
 * carries the number.
 */
package com.talbemex.dis;

public class DISStatus
{
	public static final int kStatusNone = 0;
	
	
	//type selectors
	public static final int DISAudioWatermark = 100;
	public static final int DISImageWatermark = 101;
	public static final int DISImageBarcode = 102;
	public static final int DISImageQRCode = 103;
	
	
	public static final int DISSystemStatus = 1;

	
	//open/close status
	public static final int DISStatusClosed = 200;
	public static final int DISStatusOpen = 201;
	public static final int DISStatusMissingLibrary = 202;
	public static final int DISStatusInvalidConfiguration = 203;
	
	public static final int DISAudioStatusOpen = 300;
	public static final int DISAudioStatusClosed = 301;
	public static final int DISImageStatusOpen = 400;
	public static final int DISImageStatusClosed = 401;
	
	public static final int DISFailedToStartImageSource = 500;
	public static final int DISFailedToStartAudioSource = 501;
	public static final int DISFailedToAttachImageSource = 502;
	public static final int DISFailedToAttachAudioSource = 503;
	public static final int DISFailedToDetachImageSource = 504;
	public static final int DISFailedToDetachAudioSource = 505;
	
	/**
	 * 600 means the resolver could not be reached; 601 means it answered but the payload id is
	 * inactive or unregistered.
	 */
	public static final int DISResolveFailure = 600;
	public static final int DISResolveUnknownID = 601;

	public static final int DISInternal_Error = 700;
	
	public static String getStatusDescription(int status_code)
	{
		// Each case returns at once, so no break is needed.
		switch(status_code)
		{
		case DISStatusClosed: return "DIS SDK Closed";
		case DISStatusOpen: return "DIS SDK Open";
		case DISStatusMissingLibrary: return "Missing Native Library";
		case DISStatusInvalidConfiguration: return "Invalid Configuration file";
		
		case DISAudioStatusOpen: return "DISAudio Source Open";
		case DISAudioStatusClosed: return "DISAudio Source Closed";
		case DISImageStatusOpen: return "DIS SDK Image Source Open";
		case DISImageStatusClosed: return "DIS SDK Image Source Closed";
		
		case DISFailedToStartImageSource: return "DIS SDK Failed to Start Image Source";
		case DISFailedToStartAudioSource: return "DIS SDK Failed to Start Audio Source";
		case DISFailedToAttachImageSource: return "DIS SDK Failed to Attach Image Source";
		case DISFailedToAttachAudioSource: return "DIS SDK Faild to Attach Audio Source";
		case DISFailedToDetachImageSource: return "DIS SDK Failed to Detach Image Source";
		case DISFailedToDetachAudioSource: return "DIS SDK Failed to Detach Audio Source";
		
		case DISResolveFailure: return "Unable to connect to resolver";
		case DISResolveUnknownID: return "Payload is inactive or not registered";
		// Codes with no case reach this line, including 0, 1, 100 to 103 and 700; for example 700
		// gives "Unknown Status/Error Code: 700".
		default: return "Unknown Status/Error Code: " + String.valueOf(status_code);
		}
	}
}
