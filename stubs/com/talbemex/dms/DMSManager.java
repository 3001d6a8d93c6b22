package com.talbemex.dms;

import android.content.Context;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the reader SDK's session manager (the maker's SDK is served by no registry).
 * QR codes and barcodes are read for real with ZXing. No package reads the maker's image or audio
 * watermarks, so this stand-in reports none.
 *
 * The reader config is a JSON object whose "readers" array names the readers to run: "qrcode",
 * "barcode", "imagewatermark", "audiowatermark".
 */
public class DMSManager
{
	private static final Set<String> KNOWN_READERS = Set.of("qrcode", "barcode", "imagewatermark", "audiowatermark");
	private static DMSManager sInstance;

	private final MultiFormatReader mImageReader = new MultiFormatReader();
	private boolean mReadsSymbols = false;
	private DMSIListener mListener;
	private DMSIImageSource mImageSource;
	private DMSIAudioSource mAudioSource;

	public static synchronized DMSManager getInstance()
	{
		if( sInstance == null )
			sInstance = new DMSManager();
		return sInstance;
	}

	/**
	 * @return false when the text is not a JSON object naming at least one known reader
	 */
	public boolean loadReadersConfigFromJSONString(String config)
	{
		Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
		boolean known = false;
		try
		{
			JSONArray readers = new JSONObject(config).getJSONArray("readers");
			for( int i = 0; i < readers.length(); i++ )
			{
				String reader = readers.optString(i);
				known |= KNOWN_READERS.contains(reader);
				if( reader.equals("qrcode") )
					formats.add(BarcodeFormat.QR_CODE);
				else if( reader.equals("barcode") )
					formats.addAll(EnumSet.complementOf(EnumSet.of(BarcodeFormat.QR_CODE)));
			}
		}
		catch( Exception e )
		{
			return false;
		}
		if( !known )
			return false;

		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		mImageReader.setHints(hints);
		mReadsSymbols = !formats.isEmpty();
		return true;
	}

	/**
	 * @param audioSource null in image-only mode
	 */
	public boolean openSession(Context context, DMSIListener listener, DMSIImageSource imageSource, DMSIAudioSource audioSource)
	{
		mListener = listener;
		mImageSource = imageSource;
		mAudioSource = audioSource;
		imageSource.mAppContext = context;
		if( audioSource != null )
			audioSource.mAppContext = context;
		mListener.onStatus(DMSStatus.SESSION_OPEN);
		return true;
	}

	public void closeSession()
	{
		stopAudioSource();
		stopImageSource();
		if( mListener != null )
			mListener.onStatus(DMSStatus.SESSION_CLOSED);
		mListener = null;
		mImageSource = null;
		mAudioSource = null;
	}

	public boolean startImageSource()
	{
		if( mImageSource == null )
			return false;
		mImageSource.attachToDMS();
		mListener.onStatus(DMSStatus.IMAGE_SOURCE_OPEN);
		return true;
	}

	public void stopImageSource()
	{
		if( (mImageSource != null) && mImageSource.mAttached )
		{
			mImageSource.detachFromDMS();
			mListener.onStatus(DMSStatus.IMAGE_SOURCE_CLOSED);
		}
	}

	/**
	 * Starts and attaches the audio source.
	 *
	 * @return false when the session has no audio source
	 */
	public boolean startAudioSource()
	{
		if( mAudioSource == null )
			return false;
		mAudioSource.start();
		mAudioSource.attachToDMS();
		mListener.onStatus(DMSStatus.AUDIO_SOURCE_OPEN);
		return true;
	}

	public void stopAudioSource()
	{
		if( (mAudioSource != null) && mAudioSource.mAttached )
		{
			mAudioSource.stop();
			mAudioSource.detachFromDMS();
			mListener.onStatus(DMSStatus.AUDIO_SOURCE_CLOSED);
		}
	}

	/**
	 * Reads the QR code or barcode in a camera frame (NV21, whose first width * height bytes are
	 * the luminance) while the image source is attached.
	 */
	public void incomingImageBuffer(byte[] nv21, int width, int height)
	{
		if( (mImageSource == null) || !mImageSource.mAttached || !mReadsSymbols )
			return;
		Result result;
		try
		{
			result = mImageReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false))));
		}
		catch( NotFoundException e )
		{
			return; // no symbol in this frame
		}
		if( result.getBarcodeFormat() == BarcodeFormat.QR_CODE )
			mListener.onImageQRCodeDetected(new DMSMessage(new DMSPayload(DMSPayload.QRCODE + "/" + result.getText())));
		else
			mListener.onImageBarcodeDetected(new DMSMessage(new DMSPayload(DMSPayload.BARCODE + "/" + result.getText())));
	}

	/**
	 * Takes the recorded audio while the audio source is attached. No package reads the maker's
	 * audio watermarks, so nothing is reported.
	 */
	public void incomingAudioBufferBytes(byte[] audio, int length)
	{
	}

	public Camera.Parameters getRecommendedCameraSettings(Camera.Parameters params)
	{
		return params;
	}

	/*
	 * The stand-in has one profile and keeps no payload cache: it reports every detection in every
	 * frame, which is what the view asks for (a cache depth of 0, not only new detections).
	 */
	public void setImageProfile(DMSIBase.DMS_PROFILES profile)
	{
	}

	public void setAudioProfile(DMSIBase.DMS_PROFILES profile)
	{
	}

	public void setImagePayloadCacheMaxDepth(int depth)
	{
	}

	public void setAudioPayloadCacheMaxDepth(int depth)
	{
	}

	public void reportNewDetectionsOnly(boolean newOnly)
	{
	}
}
