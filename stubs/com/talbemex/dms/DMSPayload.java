package com.talbemex.dms;

import com.talbemex.dms.imagereader.Payload;

/**
 * Stand-in for the reader SDK's payload. Its path is the type, a slash, then the id, e.g.
 * "qrcode/ABC-123".
 */
public class DMSPayload extends Payload
{
	static final String AUDIO = "audio";
	static final String BARCODE = "barcode";
	static final String QRCODE = "qrcode";

	public DMSPayload(String cpmPath)
	{
		super(cpmPath);
	}

	public String getPayloadId()
	{
		return getCpmPath().substring(getCpmPath().indexOf('/') + 1);
	}

	public boolean isAudio()
	{
		return getCpmPath().startsWith(AUDIO + "/");
	}

	public boolean isBarCode()
	{
		return getCpmPath().startsWith(BARCODE + "/");
	}

	public boolean isQRCode()
	{
		return getCpmPath().startsWith(QRCODE + "/");
	}
}
