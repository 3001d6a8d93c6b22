/*
 * Checks that writing a new version into the camera settings file restarts a running camera, that
 * an equal version does not, and how KBUtils reads the version. Restarts show up in the notify
 * listener's count and as a new Camera object.
 */
package com.talbemex.dis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;

import com.talbemex.disutils.KBUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/** The camera settings watcher, and KBUtils that it rests on. */
@RunWith(RobolectricTestRunner.class)
public class KBWatcherTest
{
	private final AtomicInteger available = new AtomicInteger();
	private Activity activity;
	private DMSDetectorView view;
	private File kb;

	@Before
	public void setUp()
	{
		Phone.setUp();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The file sits in the app's private camerasettings directory; each test starts without
		// it.
		kb = new File(activity.getDir("camerasettings", Context.MODE_PRIVATE), "CameraSettingsKB_Android.json");
	}

	@After
	public void tearDown()
	{
		if( view != null )
		{
			view.uninitialize();
			Phone.surface(view, false);
		}
	}

	private void startCamera()
	{
		view = new DMSDetectorView(activity, null);
		// The listener is set before the surface exists, so the first camera start counts as 1.
		view.setNotifyListener(available::incrementAndGet);
		activity.setContentView(view);
		view.setImageOnly(true);
		view.initialize(activity, "user", "password", Phone.CONFIG, new AppListener());
		Phone.surface(view, true);
	}

	private void write(String text) throws IOException
	{
		try( FileWriter out = new FileWriter(kb) )
		{
			out.write(text);
		}
	}

	@Test
	public void aNewVersionRestartsTheRunningCamera() throws Exception
	{
		startCamera();
		Camera first = Phone.camera();
		write("{\"version\": \"2\"}");
		// A count of 2 means the camera was started again after the write.
		Phone.waitFor(() -> available.get() == 2);
		assertNotSame(first, Phone.camera());
	}

	@Test
	public void theSameVersionDoesNot() throws Exception
	{
		write("{\"version\": \"1\"}");
		startCamera();
		write("{\"version\": \"1\"}");
		// Moving the timestamp 10 s ahead marks the file as changed even though its version is
		// equal.
		kb.setLastModified(kb.lastModified() + 10000);
		// After 2.5 s, the camera must still have started only once.
		Thread.sleep(2500);
		assertEquals(1, available.get());
	}

	@Test
	public void theVersionIsReadOnlyFromAJsonObjectThatHasOne() throws Exception
	{
		assertNull(KBUtils.getKBVersion(kb.getPath()));
		write("not json");
		assertNull(KBUtils.getKBVersion(kb.getPath()));
		write("{\"settings\": {}}");
		assertNull(KBUtils.getKBVersion(kb.getPath()));
		write("{\"version\": 3}");
		assertEquals("3", KBUtils.getKBVersion(kb.getPath()));
	}
}
