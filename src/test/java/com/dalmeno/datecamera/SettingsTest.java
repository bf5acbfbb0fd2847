/*
 * Tests the settings panel, the tutorial, the back key, tap to focus and the permission answer.
 * Controls are tapped by the name of the drawable they are drawn with, and shows looks for that
 * name in Start.screen's report, so a check also proves which icon state is drawn. Camera state is
 * read from the private camera field by reflection, while settings are read back as string
 * preferences.
 */
package com.dalmeno.datecamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.KeyEvent;

import com.dalmeno.datecamera.host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private static boolean shows(DateCamera camera, String drawable) {
		// The trailing space keeps a name from matching a longer one that starts with it.
		return Start.screen(camera).contains("drawable/" + drawable + " ");
	}

	@Test
	public void panelTogglesAreStoredRedrawnAndToldAndATapElsewhereClosesIt() {
		DateCamera camera = Start.launch();
		User.tap(camera, "setting");
		// Each row: the icon to tap while on, the icon drawn once off, the preference key and the
		// toast.
		String[][] toggles = {{"sound_on", "sound_off", "DATECAMERA_SOUND", "Sound off"},
				{"shock_on", "shock_off", "DATECAMERA_VIBRATE", "Vibrate off"},
				{"auto_save", "preview_photo", "DATECAMERA_AUTOSAVE", "Auto-save off: review each photo"},
				{"record_audio", "no_record_audio", "DATECAMERA_RECORDAUDIO", "Record audio off"}};
		for (String[] toggle : toggles) {
			User.tap(camera, toggle[0]);
			assertEquals(toggle[3], ShadowToast.getTextOfLatestToast());
			assertEquals("false", User.prefs().getString(toggle[2], null));
			assertTrue(toggle[1], shows(camera, toggle[1]));
		}
		// Sound is tapped again through its off icon and turns back on.
		User.tap(camera, "sound_off");
		assertEquals("Sound on", ShadowToast.getTextOfLatestToast());
		assertEquals("true", User.prefs().getString("DATECAMERA_SOUND", null));
		// A tap in the middle of the preview, away from the panel, closes it and the shot button
		// is drawn again.
		User.tapAt(camera, 640, 360);
		assertTrue(shows(camera, "shooting"));
	}

	@Test
	public void effectStepsToTheNextOneTheCameraListsAndNamesIt() {
		DateCamera camera = Start.launch();
		User.tap(camera, "setting");
		User.tap(camera, "no_filter");
		// Each tap steps to the next effect the camera lists, none to aqua to mono, and names it
		// in a toast.
		assertEquals("Aqua", ShadowToast.getTextOfLatestToast());
		User.tap(camera, "aqua");
		assertEquals("Mono", ShadowToast.getTextOfLatestToast());
		Camera device = ReflectionHelpers.getField(camera, "camera");
		assertEquals(Camera.Parameters.EFFECT_MONO, device.getParameters().getColorEffect());
		assertTrue(shows(camera, "mono"));
	}

	@Test
	public void torchTurnsOnAndOff() {
		DateCamera camera = Start.launch();
		User.tap(camera, "setting");
		User.tap(camera, "light_off");
		assertEquals("Torch on", ShadowToast.getTextOfLatestToast());
		Camera device = ReflectionHelpers.getField(camera, "camera");
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, device.getParameters().getFlashMode());
		User.tap(camera, "light");
		assertEquals("Torch off", ShadowToast.getTextOfLatestToast());
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, device.getParameters().getFlashMode());
	}

	@Test
	public void cameraWithoutEffectsOrTorchSaysSo() {
		// The value lists are removed through a camera opened and released before launch; the test
		// relies on the app's camera seeing these same parameters.
		Camera device = Camera.open(0);
		Camera.Parameters parameters = device.getParameters();
		parameters.remove("effect-values");
		parameters.remove("flash-mode-values");
		device.release();
		DateCamera camera = Start.launch();
		User.tap(camera, "setting");
		User.tap(camera, "no_filter");
		assertEquals("Cannot set the colour effect.", ShadowToast.getTextOfLatestToast());
		User.tap(camera, "light_off");
		assertEquals("No torch on this camera.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tutorialOpensFromThePanelPagesOnAndEnds() {
		DateCamera camera = Start.launch();
		User.tap(camera, "setting");
		User.tap(camera, "intro");
		// Pages run camera_shoot_introduction, explanation_camera_setting, one more, then
		// camera_save_introduction; next on that last page ends the tutorial.
		assertTrue(shows(camera, "camera_shoot_introduction"));
		User.tap(camera, "next");
		assertTrue(shows(camera, "explanation_camera_setting"));
		User.tap(camera, "prev");
		assertTrue(shows(camera, "camera_shoot_introduction"));
		User.tap(camera, "next");
		User.tap(camera, "next");
		assertTrue(shows(camera, "camera_save_introduction"));
		User.tap(camera, "next");
		assertFalse(shows(camera, "camera_save_introduction"));
		User.tap(camera, "intro");
		// Skip ends the tutorial at once and the intro icon is drawn again.
		User.tap(camera, "skip");
		assertTrue(shows(camera, "intro"));
	}

	@Test
	public void startPromptCancelTurnsTheTutorialOffAndOkKeepsIt() {
		// open leaves the tutorial prompt unanswered, unlike launch.
		Start.open();
		assertEquals("Show the tutorial?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		User.press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("false", User.prefs().getString("DATECAMERA_INTRODUCTION", null));
		assertEquals("The tutorial is off. Open it again from the settings.", ShadowToast.getTextOfLatestToast());

		User.prefs().edit().putString("DATECAMERA_INTRODUCTION", "true").commit();
		// With the preference set back to true a fresh instance asks again; OK starts the first
		// tutorial page and keeps the setting.
		DateCamera camera = Robolectric.buildActivity(DateCamera.class).setup().get();
		User.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(shows(camera, "camera_shoot_introduction"));
		assertEquals("true", User.prefs().getString("DATECAMERA_INTRODUCTION", null));
	}

	@Test
	public void backKeyStepsOutOfReviewThenSettingsThenAsksToExit() {
		DateCamera camera = Start.launch();
		User.tap(camera, "setting");
		User.tap(camera, "auto_save");
		User.tap(camera, "back");
		User.tap(camera, "shooting");
		Start.idle(50);
		assertTrue(shows(camera, "save"));
		// The first back leaves the review screen and restarts the preview.
		camera.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shows(camera, "shooting"));
		assertTrue(shadowOf((Camera) ReflectionHelpers.getField(camera, "camera")).isPreviewing());

		User.tap(camera, "setting");
		camera.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shows(camera, "shooting"));
		// Back from the main screen asks before exiting; OK finishes.
		camera.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Exit DateCamera?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		User.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(camera.isFinishing());
	}

	@Test
	public void tapOnNoButtonFocuses() {
		DateCamera camera = Start.launch();
		Camera device = ReflectionHelpers.getField(camera, "camera");
		// Clears the focus request from the launch so that the check sees only the tap's.
		device.cancelAutoFocus();
		// 640, 300 is a point on the preview with no button.
		User.tapAt(camera, 640, 300);
		assertTrue(((ShadowCamera) shadowOf(device)).hasRequestedAutoFocus());
	}

	@Test
	public void refusedPermissionsSayGrantAndClose() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		DateCamera camera = Robolectric.buildActivity(DateCamera.class, launcher).setup().get();
		String[] asked = shadowOf(camera).getLastRequestedPermission().requestedPermissions;
		assertEquals(4, asked.length);
		// All four permissions are refused; the request code 1 is given directly.
		int[] refused = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
		camera.onRequestPermissionsResult(1, asked, refused);
		assertEquals("Please grant the permissions to use the camera.", ShadowToast.getTextOfLatestToast());
		assertTrue(camera.isFinishing());
	}

	@Test
	public void grantedPermissionsStartAFreshInstanceInPlaceOfThisOne() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		DateCamera camera = Robolectric.buildActivity(DateCamera.class, launcher).setup().get();
		String[] asked = shadowOf(camera).getLastRequestedPermission().requestedPermissions;
		shadowOf(app).grantPermissions(asked);
		// new int[4] holds only zeros, and PERMISSION_GRANTED is 0, so all four count as granted.
		camera.onRequestPermissionsResult(1, asked, new int[4]);
		// A granted answer starts a fresh DateCamera and finishes this one.
		assertEquals(DateCamera.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
		assertTrue(camera.isFinishing());
	}
}
