/*
 * Tests what DateCamera draws over the preview and stamps on photos: date and time formats, text
 * size and colour, the note with its location placeholders, dragging the text, and pictures
 * imported from the gallery. Each test launches through Start, acts with User taps and dialog
 * buttons, then checks the stored string preference and the drawn text that Start.screen reports.
 * StampedText is installed as a shadow so that the text put on a saved picture of a given size can
 * be read through StampedText.last.
 */
package com.dalmeno.datecamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import android.support.v4.content.FileProvider;

import com.dalmeno.datecamera.host.StandInGeocoder;
import com.dalmeno.datecamera.host.Start;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StampedText.class)
public class OverlayTest {
	private static String now(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/** Opens the dialog behind the icon, picks the position in its spinner and answers with the button. */
	private static Spinner choose(DateCamera camera, String icon, int position, int button) {
		User.tap(camera, icon);
		Spinner spinner = User.dialogView();
		spinner.setSelection(position);
		User.press(button);
		return spinner;
	}

	/**
	 * Keeps the screen report from the last drawn text onward, which these tests take as the date
	 * line.
	 */
	private static String dateLine(DateCamera camera) {
		String screen = Start.screen(camera);
		return screen.substring(screen.lastIndexOf("text \""));
	}

	@Test
	public void dateFormatZeroHidesTheDate() {
		DateCamera camera = Start.launch();
		Spinner spinner = choose(camera, "date_format", 0, DialogInterface.BUTTON_POSITIVE);
		assertEquals(22, spinner.getCount());
		assertEquals("0", User.prefs().getString("DATECAMERA_DATEFORMAT", null));
		// Format 0 leaves the date part empty, so the line opens with a quote, a space and then
		// the hour.
		assertTrue(dateLine(camera), dateLine(camera).startsWith("text \" " + now("HH:")));
	}

	@Test
	public void timeFormatIsStoredAndDrawn() {
		DateCamera camera = Start.launch();
		Spinner spinner = choose(camera, "time_format", 4, DialogInterface.BUTTON_POSITIVE);
		assertEquals(9, spinner.getCount());
		assertEquals("4", User.prefs().getString("DATECAMERA_TIMEFORMAT", null));
		// Index 4 gives a 12-hour time with AM or PM after the default yyyy-MM-dd date.
		assertTrue(dateLine(camera), dateLine(camera).startsWith("text \"" + now("yyyy-MM-dd hh:mm a") + "\""));
	}

	@Test
	public void textSizeIsStoredAndDrawnAndCancelKeepsIt() {
		DateCamera camera = Start.launch();
		Spinner spinner = choose(camera, "size", 6, DialogInterface.BUTTON_POSITIVE);
		assertEquals("107", spinner.getItemAtPosition(6));
		assertEquals("6", User.prefs().getString("DATECAMERA_TEXTSIZEIND", null));
		assertTrue(dateLine(camera), dateLine(camera).endsWith(" size 107\n"));
		// Cancel after picking index 0 keeps size 107, both stored and drawn.
		choose(camera, "size", 0, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(dateLine(camera), dateLine(camera).endsWith(" size 107\n"));
	}

	@Test
	public void pickedDateColourIsStoredAndDrawn() {
		DateCamera camera = Start.launch();
		User.tap(camera, "date_color");
		// Which text the picker colours is stored before it starts: "0" for the date here, "1" for
		// the note in the next test.
		assertEquals("0", User.prefs().getString("DATECAMERA_COLORIND", null));
		PickColor picker = Start.next(camera);
		Button red = picker.findViewById(R.id.button_color18);
		assertEquals(0xFFFF0000, ((ColorDrawable) red.getBackground()).getColor());
		red.performClick();
		assertEquals(0xFFFF0000, ((ColorDrawable) picker.findViewById(R.id.imageView_color).getBackground()).getColor());
		picker.findViewById(R.id.button_colordone).performClick();
		assertTrue(picker.isFinishing());
		// The colour is stored as a signed int: 0xFFFF0000 is -65536.
		assertEquals("-65536", User.prefs().getString("DATECAMERA_DATECOLOR", null));
		// The drawn colour is checked only after the camera is brought back to the front.
		User.returnTo(camera);
		assertTrue(dateLine(camera), dateLine(camera).contains(" colour #FFFF0000 "));
	}

	@Test
	public void noteColourDoneWithoutATapKeepsTheStoredColour() {
		DateCamera camera = Start.launch();
		// -256 is 0xFFFFFF00; done with no colour tapped must leave it as it is.
		User.prefs().edit().putString("DATECAMERA_TEXTCOLOR", "-256").commit();
		User.tap(camera, "note_color");
		assertEquals("1", User.prefs().getString("DATECAMERA_COLORIND", null));
		PickColor picker = Start.next(camera);
		picker.findViewById(R.id.button_colordone).performClick();
		assertEquals("-256", User.prefs().getString("DATECAMERA_TEXTCOLOR", null));
	}

	/** The device's last GPS fix, and the place there that the geocoder knows. */
	private static void lastFix(Context context, Address place) {
		// The fix lies near the geocoder's place at 25.04, 121.56, not on it.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(25.0339639);
		fix.setLongitude(121.5644722);
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		place.setLatitude(25.04);
		place.setLongitude(121.56);
		StandInGeocoder.addPlace(place);
	}

	@Test
	public void noteIsStoredWithItsPlaceholdersFromTheLastFix() {
		DateCamera camera = Start.launch();
		Address address = new Address(Locale.US);
		address.setLocality("Taipei");
		address.setAdminArea("Taipei City");
		lastFix(camera, address);
		User.tap(camera, "note");
		EditText note = User.dialogView();
		assertEquals("@city", note.getText().toString());
		note.setText("@where / @loc / @city");
		User.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("@where / @loc / @city", User.prefs().getString("DATECAMERA_TEXTSTR", null));
		// @where becomes the locality, @loc the fix rounded to 3 and 4 decimals (25.0339639 to
		// 25.034, 121.5644722 to 121.5645) and @city the admin area.
		assertTrue(Start.screen(camera), Start.screen(camera).contains("text \"Taipei / 25.034, 121.5645 / Taipei City\""));
	}

	@Test
	public void placeholdersFallBackToTheCountryAndKeepTheirValuesWithoutAFix() {
		DateCamera camera = Start.launch();
		User.tap(camera, "note");
		((EditText) User.dialogView()).setText("[@where|@city]");
		User.press(DialogInterface.BUTTON_POSITIVE);
		// With no fix both placeholders are drawn empty.
		assertTrue(Start.screen(camera).contains("text \"[|]\""));
		Address address = new Address(Locale.US);
		address.setCountryName("Taiwan");
		lastFix(camera, address);
		// Within 3 s of the fix the note is drawn anew; with only a country known, both @where and
		// @city fall back to it.
		Start.idle(3000);
		assertTrue(Start.screen(camera), Start.screen(camera).contains("text \"[Taiwan|Taiwan]\""));
	}

	@Test
	public void draggedTextIsStoredDrawnAndStampedAtItsNewPlace() {
		DateCamera camera = Start.launch();
		// A drag of -100, -20 moves the date from its default (1258, 713) on a 1280 x 720 frame to
		// (1158, 693), and the stamp on the 1280 x 720 photo lands at the same point.
		User.drag(camera, 700, 600, 600, 580);
		assertEquals("-100", User.prefs().getString("DATECAMERA_DRAWTEXTSHIFTX", null));
		assertEquals("-20", User.prefs().getString("DATECAMERA_DRAWTEXTSHIFTY", null));
		assertTrue(dateLine(camera), dateLine(camera).contains(" at (1158, 693) "));
		User.tap(camera, "shooting");
		Start.idle(50);
		assertTrue(StampedText.last(1280, 720).contains(" at (1158, 693) "));
	}

	@Test
	public void dragIsClampedToAQuarterWidthAndHalfTheBanner() {
		DateCamera camera = Start.launch();
		// Asked for a shift of 879, 159, the stored shift is held at 320, a quarter of the 1280
		// width, and at 25.
		User.drag(camera, 400, 560, 1279, 719);
		assertEquals("320", User.prefs().getString("DATECAMERA_DRAWTEXTSHIFTX", null));
		assertEquals("25", User.prefs().getString("DATECAMERA_DRAWTEXTSHIFTY", null));
	}

	/**
	 * A real PNG handed over as a content URI from the app's file provider, as a gallery pick
	 * would give.
	 */
	private static Uri picture(int width, int height) throws IOException {
		File file = new File(User.folder(), "picked.png");
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY), "png", file);
		return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.dalmeno.datecamera.provider", file);
	}

	/** Imports the picture as a user picks it in the gallery, then shoots; the saved photo. */
	private static File importAndShoot(DateCamera camera, Uri picked) {
		User.tap(camera, "search_photo");
		Intent pick = shadowOf(camera).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
		shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		assertTrue(Start.screen(camera).contains("drawable/return_shooting "));
		User.tap(camera, "shooting");
		// The share and video files have other prefixes, so only a saved photo matches here.
		return User.files("DateCamera1")[0];
	}

	@Test
	public void importedPictureIsStampedAtTheMovedTextAndSavedLikeAPhoto() throws IOException {
		DateCamera camera = Start.launch();
		User.drag(camera, 700, 600, 600, 580);
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(importAndShoot(camera, picture(640, 360)).getPath(), size);
		assertEquals(640, size.outWidth);
		// The photo keeps the import's 640 width, and the moved date stands at (579, 347) on it
		// instead of its place on a 1280 x 720 frame.
		assertTrue(StampedText.last(640, 360), StampedText.last(640, 360).contains(" at (579, 347) "));
	}

	@Test
	public void largeImportIsSampledDownAgainstTheDisplayLimits() throws IOException {
		DateCamera camera = Start.launch();
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		// An 8000 x 4500 import is saved at 4000 x 2250, half each way.
		BitmapFactory.decodeFile(importAndShoot(camera, picture(8000, 4500)).getPath(), size);
		assertEquals(4000, size.outWidth);
		assertEquals(2250, size.outHeight);
	}

	@Test
	public void cancelledPickReturnsToTheCamera() {
		DateCamera camera = Start.launch();
		User.tap(camera, "search_photo");
		// A cancelled pick with no data puts the search_photo icon back.
		shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertTrue(Start.screen(camera).contains("drawable/search_photo "));
	}
}
