/*
 * Tests the file browser that DateCamera's open-file button starts, using real files written into
 * the user folder before the tap. open lays down two JPEGs of different widths, a three-byte video
 * and that video's preview, then takes the browser activity through Start.next. Each test can then
 * tell which file is on screen from the width of the shown bitmap: 40 is DateCamera1217100000.jpg,
 * 30 is DateCamera1217110000.jpg, and the video has the newest name, so it comes up first. click
 * idles the looper 100 ms after each press so that posted work has run before any check.
 */
package com.dalmeno.datecamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.dalmeno.datecamera.host.Start;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
	/**
	 * Writes a real, blank JPEG of the given size, so the browser can decode it and its width
	 * tells which photo is shown.
	 */
	private static File photo(String name, int width, int height) throws IOException {
		File file = new File(User.folder(), name);
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpeg", file);
		return file;
	}

	/**
	 * Three bytes that are no picture; they serve as a video, as a video's preview and as a JPEG
	 * that cannot be decoded.
	 */
	private static File file(String name) throws IOException {
		File file = new File(User.folder(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[] {1, 2, 3});
		}
		return file;
	}

	/** Two photos and a video with its preview, then the browser opened from DateCamera's open-file button. */
	private static showPicture open() throws IOException {
		DateCamera camera = Start.launch();
		photo("DateCamera1217100000.jpg", 40, 20);
		photo("DateCamera1217110000.jpg", 30, 10);
		file("DateCameraVideo1217120000.mp4");
		file("preview1217120000.mp4.jpg");
		User.tap(camera, "selectphoto");
		// The browser's start index is stored as a string before the browser activity is taken;
		// "0" is the newest name.
		assertEquals("0", User.prefs().getString("DATECAMERA_RESIND", null));
		showPicture browser = Start.next(camera);
		Start.idle(100);
		return browser;
	}

	private static void click(showPicture browser, int id) {
		browser.findViewById(id).performClick();
		Start.idle(100);
	}

	/**
	 * Fails unless the image view is visible, which is how these tests tell a photo from the
	 * video.
	 */
	private static int shownWidth(showPicture browser) {
		ImageView image = browser.findViewById(R.id.imageView_main);
		assertEquals(View.VISIBLE, image.getVisibility());
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void openFileWithNoFileShowsNoFile() {
		DateCamera camera = Start.launch();
		User.tap(camera, "selectphoto");
		assertEquals("No file yet.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(camera).getNextStartedActivity());
	}

	@Test
	public void browsesNewestNameFirstWithWrapAround() throws IOException {
		showPicture browser = open();
		VideoView video = browser.findViewById(R.id.videoView_main);
		assertEquals(View.VISIBLE, video.getVisibility());
		assertEquals(View.GONE, browser.findViewById(R.id.imageButton_rotate).getVisibility());
		// The prepared callback is fired by hand because nothing is played in the host; the
		// browser's own media controller must then be showing.
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		MediaController controller = ReflectionHelpers.getField(browser, "mediaController");
		assertTrue(controller instanceof showPicture.MyMediaController);
		assertTrue(controller.isShowing());

		// Next steps to older names: the 30-wide photo, then through the seek bar at index 2 the
		// 40-wide one; next from the last wraps to the video, and previous wraps back.
		click(browser, R.id.imageButton_next);
		assertEquals(30, shownWidth(browser));
		assertEquals(View.VISIBLE, browser.findViewById(R.id.imageButton_rotate).getVisibility());
		((SeekBar) browser.findViewById(R.id.seekBar_picture)).setProgress(2);
		assertEquals(40, shownWidth(browser));
		click(browser, R.id.imageButton_next);
		assertEquals(View.VISIBLE, video.getVisibility());
		click(browser, R.id.imageButton_previous);
		assertEquals(40, shownWidth(browser));
	}

	@Test
	public void deleteAsksThenRemovesTheFileAndTheVideosPreviewAndClosesWhenNoneIsLeft() throws IOException {
		showPicture browser = open();
		click(browser, R.id.imageButton_deleteFile);
		User.press(DialogInterface.BUTTON_NEGATIVE);
		// Cancel keeps all three DateCamera files; the preview JPEG's name has another prefix.
		assertEquals(3, User.files("DateCamera").length);

		click(browser, R.id.imageButton_deleteFile);
		User.press(DialogInterface.BUTTON_POSITIVE);
		// Deleting the video also removes its preview, leaving two files, so the seek bar's
		// maximum drops to 1 and the 30-wide photo is shown.
		assertEquals(0, User.files("DateCameraVideo").length);
		assertEquals(0, User.files("preview").length);
		assertEquals(1, ((SeekBar) browser.findViewById(R.id.seekBar_picture)).getMax());
		assertEquals(30, shownWidth(browser));
		assertFalse(browser.isFinishing());

		click(browser, R.id.imageButton_deleteFile);
		User.press(DialogInterface.BUTTON_POSITIVE);
		// With the last two files gone the browser finishes.
		click(browser, R.id.imageButton_deleteFile);
		User.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, User.files("DateCamera").length);
		assertTrue(browser.isFinishing());
	}

	@Test
	public void returningToAFolderWithNoDateCameraFileLeftClosesTheBrowser() throws IOException {
		showPicture browser = open();
		// The files go while the browser is in the background; on its return it finds none and
		// finishes.
		for (File left : User.files("DateCamera")) assertTrue(left.delete());
		User.returnTo(browser);
		Start.idle(100);
		assertTrue(browser.isFinishing());
	}

	@Test
	public void sharesTheCurrentFileWithItsType() throws IOException {
		showPicture browser = open();
		click(browser, R.id.imageButton_shareFile);
		Intent send = shadowOf(browser).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("video/mp4", send.getType());
		// The stream is a content URI from the app's file provider, carrying a read grant so the
		// receiving app can open it.
		assertEquals("content://com.dalmeno.datecamera.provider/datecamera/DateCameraVideo1217120000.mp4",
				send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		click(browser, R.id.imageButton_next);
		click(browser, R.id.imageButton_shareFile);
		send = shadowOf(browser).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", send.getType());
	}

	@Test
	public void rotateTurnsThePhotoAndOverwritesIt() throws IOException {
		showPicture browser = open();
		click(browser, R.id.imageButton_next);
		click(browser, R.id.imageButton_rotate);
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		// Only the bounds are decoded: the 30 x 10 photo reads 10 x 30, so the turned picture was
		// written over the file.
		BitmapFactory.decodeFile(new File(User.folder(), "DateCamera1217110000.jpg").getPath(), size);
		assertEquals(10, size.outWidth);
		assertEquals(30, size.outHeight);
	}

	@Test
	public void rotateOfAFileThatHoldsNoPictureShowsAnErrorAndLeavesIt() throws IOException {
		DateCamera camera = Start.launch();
		File broken = file("DateCamera0101000000.jpg");
		User.tap(camera, "selectphoto");
		showPicture browser = Start.next(camera);
		Start.idle(100);
		click(browser, R.id.imageButton_rotate);
		assertEquals("Cannot read the file.", ShadowToast.getTextOfLatestToast());
		// The broken file keeps its three bytes after the failed rotate.
		assertEquals(3, broken.length());
	}

	@Test
	public void backClosesTheBrowserWithAVibration() throws IOException {
		showPicture browser = open();
		click(browser, R.id.imageButton_back);
		assertTrue(browser.isFinishing());
		// The back button vibrates for 50 ms.
		assertEquals(50, shadowOf((Vibrator) browser.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}
}
