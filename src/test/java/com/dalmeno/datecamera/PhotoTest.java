/*
 * Tests taking photos: auto-save, the review screen, the self-timer, the resolution setting, the
 * front camera and the interstitial after the second save. The step before each test sets the
 * static save count adCnt to 0 and empties StampedText's record, so every test begins at the first
 * save with nothing stamped. A shot is a tap on the shot icon and a 50 ms idle, after which files
 * are looked up in the user folder and in the gallery list for the images content URI.
 */
package com.dalmeno.datecamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Spinner;

import com.dalmeno.datecamera.host.Start;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StampedText.class)
public class PhotoTest {
	@Before
	public void firstSave() {
		ReflectionHelpers.setStaticField(DateCamera.class, "adCnt", 0);
		StampedText.drawn.clear();
	}

	private static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	private static BitmapFactory.Options size(File photo) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(photo.getPath(), options);
		return options;
	}

	@Test
	public void autoSavedShotIsStampedAtTheLowSizeRegisteredAndRestarts() throws Exception {
		DateCamera camera = Start.launch();
		User.tap(camera, "shooting");
		Start.idle(50);
		File[] photos = User.files("DateCamera");
		assertEquals(1, photos.length);
		// The name is DateCamera with ten digits, and the default picture size is 1280 x 720.
		assertTrue(photos[0].getName(), photos[0].getName().matches("DateCamera\\d{10}\\.jpg"));
		assertEquals(1280, size(photos[0]).outWidth);
		assertEquals(720, size(photos[0]).outHeight);
		String date = StampedText.last(1280, 720);
		// The date is stamped at (1258, 713) on a 1280 x 720 frame.
		assertTrue(date, date.startsWith("\"" + today() + " ") && date.contains(" at (1258, 713) "));
		assertEquals("Saved: " + photos[0].getName(), ShadowToast.getTextOfLatestToast());
		assertEquals(photos[0].getCanonicalPath(), User.gallery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).get(0));
		// After an auto-save the activity finishes and starts DateCamera again.
		assertTrue(camera.isFinishing());
		assertEquals(DateCamera.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void secondTapWhileCapturingTakesNoSecondPicture() {
		DateCamera camera = Start.launch();
		User.tap(camera, "shooting");
		// The second tap comes while the first capture is under way, so only one picture is
		// registered.
		User.tap(camera, "shooting");
		Start.idle(50);
		assertEquals(1, User.gallery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size());
	}

	@Test
	public void reviewScreenSharesSavesOrDiscards() throws IOException {
		DateCamera camera = Start.launch();
		User.tap(camera, "setting");
		// Auto-save off sends each shot to a review screen instead of a file.
		User.tap(camera, "auto_save");
		assertEquals("false", User.prefs().getString("DATECAMERA_AUTOSAVE", null));
		User.tap(camera, "back");
		User.tap(camera, "shooting");
		Start.idle(50);
		assertEquals(0, User.files("DateCamera1").length);

		User.tap(camera, "share_file");
		// Sharing writes the shot to DateCameraShare.jpg and wraps a send intent with its content
		// URI in a chooser; that file decodes at 1280 wide.
		assertTrue(new File(User.folder(), "DateCameraShare.jpg").exists());
		Intent chooser = shadowOf(camera).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content://com.dalmeno.datecamera.provider/datecamera/DateCameraShare.jpg", shared.toString());
		try (InputStream in = camera.getContentResolver().openInputStream(shared)) {
			assertEquals(1280, BitmapFactory.decodeStream(in).getWidth());
		}

		User.tap(camera, "save");
		assertEquals(1, User.files("DateCamera1").length);
		// Save restarts the activity; the next shot is dropped with back, so one file stays and
		// the activity finishes.
		camera = Start.next(camera);

		User.tap(camera, "shooting");
		Start.idle(50);
		User.tap(camera, "back");
		assertEquals(1, User.files("DateCamera1").length);
		assertTrue(camera.isFinishing());
	}

	@Test
	public void selfTimerCountsDownOverTheShotButtonThenShoots() {
		DateCamera camera = Start.launch();
		User.tap(camera, "setting");
		User.tap(camera, "time_off");
		assertEquals("Timer 2 s", ShadowToast.getTextOfLatestToast());
		User.tap(camera, "back");
		User.tap(camera, "shooting");
		Start.idle(0);
		// The 2 s timer shows dig2 from 0 to 999 ms, dig1 from 1000 to 1999 ms and shoots at 2000
		// ms, as the idles below step over each edge.
		assertTrue(Start.screen(camera).contains("drawable/dig2 scaled to 111 x 111 with filter true at (1142,184)"));
		Start.idle(999);
		assertTrue(Start.screen(camera).contains("drawable/dig2 "));
		Start.idle(1);
		assertTrue(Start.screen(camera).contains("drawable/dig1 "));
		Start.idle(999);
		assertTrue(Start.screen(camera).contains("drawable/dig1 "));
		assertEquals(0, User.files("DateCamera").length);
		Start.idle(1);
		assertEquals(1, User.files("DateCamera").length);
	}

	@Test
	public void resolutionChoiceIsStoredAndSizesThePictureAndAMatchingPreview() {
		DateCamera camera = Start.launch();
		User.tap(camera, "setting");
		User.tap(camera, "low");
		Spinner sizes = User.dialogView();
		assertEquals("3264x2448", sizes.getItemAtPosition(0));
		// The size list starts at 3264x2448 and preselects 1280x720.
		assertEquals("1280x720", sizes.getSelectedItem());
		sizes.setSelection(1);
		User.press(DialogInterface.BUTTON_POSITIVE);
		Camera.Parameters parameters = ReflectionHelpers.getField(camera, "cameraParameters");
		assertEquals("1", User.prefs().getString("DATECAMERA_RESOLUTION", null));
		// Index 1 gives a 2592-wide picture and a 960-wide preview to match it.
		assertEquals(2592, parameters.getPictureSize().width);
		assertEquals(960, parameters.getPreviewSize().width);

		User.tap(camera, "high");
		((Spinner) User.dialogView()).setSelection(5);
		User.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(640, parameters.getPreviewSize().width);
		assertEquals(480, parameters.getPreviewSize().height);
		User.tap(camera, "back");
		User.tap(camera, "shooting");
		Start.idle(50);
		assertEquals(640, size(User.files("DateCamera")[0]).outWidth);
		String date = StampedText.last(640, 480);
		assertTrue(date, date.contains(" at (629, 475) "));
	}

	@Test
	@Config(shadows = Mirror.class)
	public void cameraSwitchRestartsWithTheFrontCameraWhosePhotoIsMirrored() {
		DateCamera camera = Start.launch();
		User.tap(camera, "setting");
		User.tap(camera, "camera_switch");
		assertEquals("true", User.prefs().getString("DATECAMERA_FRONTCAMERA", null));
		camera = Start.next(camera);
		assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
		// Cleared after the restart so that only the shot's own matrix is judged.
		Mirror.flipped = false;
		User.tap(camera, "shooting");
		Start.idle(50);
		assertTrue(Mirror.flipped);
		assertEquals(1, User.files("DateCamera1").length);
	}

	@Test
	public void singleCameraCannotSwitch() {
		// Camera info is added for id 0 before launch; the switch then gives only a toast.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		DateCamera camera = Start.launch();
		User.tap(camera, "setting");
		User.tap(camera, "camera_switch");
		assertEquals("This device has only one camera.", ShadowToast.getTextOfLatestToast());
		assertFalse(camera.isFinishing());
	}

	@Test
	public void interstitialAfterTheSecondSaveRestartsWhenClosed() {
		DateCamera camera = Start.launch();
		User.tap(camera, "shooting");
		Start.idle(50);
		camera = Start.next(camera);
		// The restarted instance has started nothing yet; after its save two activities are
		// started, the second being the restart the message names.
		assertNull(shadowOf(camera).getNextStartedActivity());
		User.tap(camera, "shooting");
		Start.idle(50);
		assertNotNull(shadowOf(camera).getNextStartedActivity());
		assertNotNull("the closed ad's restart", shadowOf(camera).getNextStartedActivity());
	}
}
