/*
 * Gives the Robolectric tests a phone: a back camera, a timed microphone, bindable library
 * services and a local resolver. It also has helpers that create the camera surface, push a frame
 * through the open camera's preview callback, and run the main looper until a condition holds.
 * Tests call setUp before building any DMSDetectorView.
 */
package com.talbemex.dis;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.sun.net.httpserver.HttpServer;
import com.talbemex.dis.audio.DISAudioService;
import com.talbemex.dis.camera.DISCameraWrapper;
import com.talbemex.dms.resolver.ResolverService;
import com.talbemex.dms.resolver.server.ResolverServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** What the phone does for the tests: a camera, bound services, surfaces, frames, a resolver. */
public final class Phone
{
	public static final String CONFIG = "{\"readers\":[\"qrcode\",\"barcode\",\"imagewatermark\",\"audiowatermark\"]}";

	/**
	 * Gives the phone a back camera, a microphone that records in real time (16-bit mono at 16 kHz,
	 * each byte the count of bytes recorded before it), and lets bindService reach the library's
	 * two services.
	 */
	public static void setUp()
	{
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			// Bytes handed out so far; its low byte goes into each sample byte, so the values wrap
			// every 256.
			private int mRecorded;

			@Override
			public int readInByteArray(byte[] audio, int offset, int size, boolean blocking)
			{
				try
				{
					// Sleeping size/32 ms paces reads at 32000 bytes a second, that is 16000
					// two-byte samples; a 2000-byte read takes 62 ms.
					Thread.sleep(size / 32);
				}
				catch( InterruptedException e )
				{
					Thread.currentThread().interrupt();
				}
				for( int i = 0; i < size; i++ )
					audio[offset + i] = (byte) mRecorded++;
				return size;
			}
		});
		Camera.CameraInfo info = new Camera.CameraInfo();
		// Orientation 90 is what the camera view applies at screen rotation 0; at ROTATION_90 the
		// tests expect 0.
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		Application app = RuntimeEnvironment.getApplication();
		for( Class<? extends android.app.Service> service : Arrays.asList(ResolverService.class, DISAudioService.class) )
		{
			Intent intent = new Intent(app, service);
			// Each service is created and bound once here; later bindService calls for its intent
			// get that binder.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service),
					Robolectric.setupService(service).onBind(intent));
		}
	}

	/** Starts the resolver stand-in on a free port and points the library at it. */
	public static HttpServer startResolver() throws Exception
	{
		// Port 0 lets the system pick a free port; payoffs come from stubs/payoffs.tsv.
		HttpServer server = ResolverServer.start(Paths.get("stubs/payoffs.tsv"), 0);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("resolverUrl", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
		return server;
	}

	public static SurfaceView surfaceOf(DMSDetectorView view)
	{
		// The camera surface is child 0 of the view's first child group; child 1 is the reticule.
		return (SurfaceView) ((ViewGroup) view.getChildAt(0)).getChildAt(0);
	}

	/** The host creates (or destroys) the camera surface. */
	public static void surface(DMSDetectorView view, boolean created)
	{
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceOf(view)).getFakeSurfaceHolder();
		for( SurfaceHolder.Callback callback : holder.getCallbacks() )
		{
			if( created )
				callback.surfaceCreated(holder);
			else
				callback.surfaceDestroyed(holder);
		}
	}

	public static Camera camera()
	{
		// DISCameraWrapper's private mCamera, which is null while no camera is open.
		return ReflectionHelpers.getField(DISCameraWrapper.get(), "mCamera");
	}

	/** The camera shows a frame: an NV21 640x480 image with the symbol drawn black on white. */
	public static void show(BarcodeFormat format, String text) throws Exception
	{
		// NV21 format: a 640x480 Y plane followed by interleaved chroma at half size, 460800 bytes
		// in all.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		// Y 255 is white and chroma 128 is neutral, so the frame starts plain white.
		Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
		if( format != null )
		{
			BitMatrix symbol = new MultiFormatWriter().encode(text, format, 400, 200);
			for( int y = 0; y < symbol.getHeight(); y++ )
				for( int x = 0; x < symbol.getWidth(); x++ )
					if( symbol.get(x, y) )
						frame[(y + 140) * 640 + x + 120] = 0;
		}
		// The callback runs before show returns, so a detection is already reported afterwards.
		shadowOf(camera()).invokePreviewCallback(frame);
	}

	/** Runs the main looper until the condition holds, for answers from other threads. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Each pass advances the main looper by 10 ms, then sleeps 10 ms of real time so other
		// threads can post; after 5 s the final assert fails with "timed out".
		for( long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10) )
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if( condition.getAsBoolean() )
				return;
		}
		assertTrue("timed out", condition.getAsBoolean());
	}
}
