package com.talbemex.dms;

/**
 * Stand-in for the reader SDK's session listener: what the readers report.
 */
public interface DMSIListener
{
	void onStatus(int status);
	void onAudioWatermarkDetected(DMSMessage msg);
	void onImageWatermarkDetected(DMSMessage msg);
	void onImageBarcodeDetected(DMSMessage msg);
	void onImageQRCodeDetected(DMSMessage msg);
	void onError(int errorCode);
	void onWarning(int warningCode);
}
