/*
 * Drives DateCamera's video recording as a user would, under Robolectric with the StampedText
 * shadow logging every text drawn on a canvas. The record helper launches the activity, can turn
 * sound off in the settings, records for about a second and then stops. It then checks the toast,
 * the gallery row, the preview image and that exactly one video exists, and opens the mp4 with
 * FFmpegFrameGrabber for the caller to inspect and stop. Other tests cover leaving the screen
 * while recording and a save folder that cannot be written.
 */
package com.dalmeno.datecamera;

import static org.junit.Assert.*;

import android.provider.MediaStore;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dalmeno.datecamera.host.Start;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StampedText.class)
public class VideoTest {
	/** Lets the recording run in steps of 100 ms: the microphone runs on the wall clock, the preview on the looper's. */
	private static void recordFor(int steps) throws InterruptedException {
		// Each step moves the looper clock 100 ms for preview frames, then sleeps 100 ms of wall
		// time for the microphone reads, so 10 steps make about one second.
		for (int i = 0; i < steps; i++) {
			Start.idle(100);
			Thread.sleep(100);
		}
	}

	/** Records about a second as a user taps, then reads the mp4 back. */
	private static FFmpegFrameGrabber record(boolean audio) throws Exception {
		DateCamera camera = Start.launch();
		// Going through settings, record_audio and back turns sound off before recording starts.
		if (!audio) {
			User.tap(camera, "setting");
			User.tap(camera, "record_audio");
			User.tap(camera, "back");
		}
		User.tap(camera, "start");
		recordFor(10);
		assertTrue(Start.screen(camera), Start.screen(camera).matches("(?s).*text \"00:\\d\\d\" at \\(640, 83\\) colour #FFFFFFFF.*"));
		User.tapAt(camera, 1190, 340); // where the shot button was: ignored while recording
		User.tap(camera, "stop");
		// Once stop returns, the audio thread must have ended; it is only checked when sound was
		// on.
		if (audio) assertFalse(((Thread) ReflectionHelpers.getField(camera, "audioThread")).isAlive());
		File[] videos = User.files("DateCameraVideo");
		assertEquals(1, videos.length);
		assertEquals("Saved: " + videos[0].getName(), ShadowToast.getTextOfLatestToast());
		assertEquals(videos[0].getCanonicalPath(), User.gallery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).get(0));
		assertTrue(new File(User.folder(), videos[0].getName().replace("DateCameraVideo", "preview") + ".jpg").exists());
		// The tap where the shot button was must not have saved a photo.
		assertEquals(0, User.files("DateCamera1").length);
		FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(videos[0]);
		grabber.start();
		return grabber;
	}

	@Test
	public void recordingWithAudioHasStampedFramesAtThePreviewSizeAndSound() throws Exception {
		FFmpegFrameGrabber grabber = record(true);
		assertEquals(1280, grabber.getImageWidth());
		assertEquals(720, grabber.getImageHeight());
		assertEquals(1, grabber.getAudioChannels());
		// 1280x720 is the recorded frame size, so the last text drawn at that size is the stamp on
		// the video, which must start with today's date.
		assertTrue(StampedText.last(1280, 720).startsWith("\"" + new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
		int frames = 0;
		while (grabber.grabImage() != null) frames++;
		grabber.stop();
		assertTrue("frames " + frames, frames > 1);
	}

	@Test
	public void leavingWhileRecordingFinishesTheVideo() throws Exception {
		DateCamera camera = Start.launch();
		User.tap(camera, "start");
		recordFor(5);
		// The activity is destroyed without tapping stop, yet the audio thread must end and the
		// video must still hold at least one readable frame.
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(camera);
		assertFalse(((Thread) ReflectionHelpers.getField(camera, "audioThread")).isAlive());
		FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(User.files("DateCameraVideo")[0]);
		grabber.start();
		assertNotNull(grabber.grabImage());
		grabber.stop();
	}

	@Test
	public void recordingThatCannotBeWrittenSaysSoAndStops() throws Exception {
		DateCamera camera = Start.launch();
		// Replacing the DateCamera folder with a plain file of the same name makes saving fail, so
		// the app must show the error toast and the start icon again.
		assertTrue(User.folder().delete() && User.folder().createNewFile());
		User.tap(camera, "start");
		Start.idle(100);
		assertEquals("Cannot save the file.", ShadowToast.getTextOfLatestToast());
		assertTrue(Start.screen(camera), Start.screen(camera).contains("drawable/start"));
	}

	@Test
	public void recordingWithoutAudioHasNoAudioStream() throws Exception {
		FFmpegFrameGrabber grabber = record(false);
		assertEquals(0, grabber.getAudioChannels());
		grabber.stop();
	}
}
