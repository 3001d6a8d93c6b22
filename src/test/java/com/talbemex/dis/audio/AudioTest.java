/*
 * Drives the audio classes without the detector view. The configuration is validated on its own,
 * the service is driven through its binder, and the thread is driven directly. The listener is fed
 * reads, and the main looper is run to collect its chunks.
 */
package com.talbemex.dis.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.os.Looper;

import com.talbemex.dis.Phone;
import com.talbemex.dis.audio.DISAudioService.DMS_AudioState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The parts audio detection rests on: the configuration, the service's states, the chunking. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest
{
	@Test
	public void validateSettingsTakesTheFirstRateTheSystemAccepts()
	{
		// A rate of 0 is rejected by the system and skipped.
		DISAudioConfiguration config = new DISAudioConfiguration(new int[]{0, 8000, 16000}, 2, 1);
		assertTrue(config.validateSettings());
		// Rate 0 fails, so 8000, the next entry, is kept.
		assertEquals(8000, config.getSampleRate());
		assertEquals(AudioFormat.CHANNEL_IN_STEREO, config.getChannels());
		// For 8000 Hz stereo with length 1, the test expects a 16000-byte buffer and 1000 bytes
		// per notification.
		assertEquals(16000, config.getBufferSize());
		assertEquals(1000, config.getPeriodicNotificationSize());

		// The system minimum wins over a shorter requested length.
		DISAudioConfiguration noLength = new DISAudioConfiguration(new int[]{16000}, 1, 0);
		assertTrue(noLength.validateSettings());
		assertEquals(AudioFormat.CHANNEL_IN_MONO, noLength.getChannels());
		// With length 0, the buffer is the system minimum.
		assertEquals(noLength.getMinBufferSize(), noLength.getBufferSize());

		assertFalse(new DISAudioConfiguration(new int[]{0}, 1, 1).validateSettings());
	}

	@Test
	public void theServiceRecordsStopsAndReleases() throws Exception
	{
		Phone.setUp();
		DISAudioService audio = Robolectric.setupService(DISAudioService.class);
		DISAudioService.AudioServiceClientBinder service = (DISAudioService.AudioServiceClientBinder) audio.onBind(null);
		// A failed initialize leaves the state UNINITIALIZED.
		assertFalse(service.initialize(new DISAudioConfiguration(new int[]{0}, 1, 1)));
		assertEquals(DMS_AudioState.UNINITIALIZED, service.getAudioState());
		assertTrue(service.initialize(new DISAudioConfiguration(1, 1)));
		DISAudioServiceThread first = ReflectionHelpers.getField(audio, "mRecordingThread");
		assertTrue(service.initialize(new DISAudioConfiguration(1, 1)));
		// A second initialize ends the previous recording thread before it returns.
		assertFalse(first.isAlive());
		assertEquals(DMS_AudioState.INITIALIZED, service.getAudioState());
		service.startRecording();
		// State changes are awaited rather than read at once.
		Phone.waitFor(() -> service.getAudioState() == DMS_AudioState.RECORDING);
		service.stopRecording();
		Phone.waitFor(() -> service.getAudioState() == DMS_AudioState.STOPPED);
		// Recording can start again after a stop.
		service.startRecording();
		Phone.waitFor(() -> service.getAudioState() == DMS_AudioState.RECORDING);
		DISAudioServiceThread recording = ReflectionHelpers.getField(audio, "mRecordingThread");
		service.release(); // no read goes on once it returns
		// release returns only once the recording thread has ended and the state is UNINITIALIZED.
		assertFalse(recording.isAlive());
		assertEquals(DMS_AudioState.UNINITIALIZED, service.getAudioState());
	}

	@Test
	public void aReleasedThreadEndsEvenWhileIdle() throws Exception
	{
		DISAudioConfiguration config = new DISAudioConfiguration(1, 1);
		config.validateSettings();
		DISAudioServiceThread thread = new DISAudioServiceThread(config, new ArrayList<>());
		thread.start();
		Thread.sleep(50);
		// The thread was never told to record, yet release must end it within the 2 s join.
		thread.release();
		thread.join(2000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void theListenerPassesOnWhole2000ByteChunks()
	{
		DISAudioConfiguration config = new DISAudioConfiguration(1, 1);
		config.validateSettings();
		DISAudioServiceListener listener = new DISAudioServiceListener(config);
		List<byte[]> chunks = new ArrayList<>();
		listener.setDMSVisualizer(chunks::add);
		byte[] audio = new byte[3000];
		for( int i = 0; i < audio.length; i++ )
			audio[i] = (byte) i;

		// 1500 bytes are short of a chunk, so nothing is handed over.
		listener.onUpdateBuffer(audio, 0, 1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, chunks.size());
		listener.onUpdateBuffer(audio, 1500, 1500);
		// The second 1500 completes bytes 0 to 1999 as chunk one and leaves 2000 to 2999 over. The
		// next 1000 bytes, 0 to 999, complete chunk two from that remainder plus the new read.
		listener.onUpdateBuffer(audio, 0, 1000);
		// Chunks are counted only after a main looper pass.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, chunks.size());
		assertArrayEquals(Arrays.copyOfRange(audio, 0, 2000), chunks.get(0));
		byte[] second = new byte[2000];
		System.arraycopy(audio, 2000, second, 0, 1000);
		System.arraycopy(audio, 0, second, 1000, 1000);
		assertArrayEquals(second, chunks.get(1));

		// With the handler removed, a full chunk must still be taken without an exception.
		listener.removeActivityHandler(null);
		listener.onUpdateBuffer(audio, 0, 2000);
	}
}
