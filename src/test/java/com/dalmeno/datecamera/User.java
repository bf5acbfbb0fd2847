package com.dalmeno.datecamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dalmeno.datecamera.host.Start;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helper: what a user does on DateCamera's screen, and what the app leaves behind. */
@SuppressWarnings("unchecked")
final class User {
	private User() {
	}

	/** Taps the middle of the icon that the screen shows for the drawable. */
	static void tap(DateCamera activity, String drawable) {
		Matcher m = Pattern.compile("drawable/" + drawable + " scaled to (\\d+) x (\\d+) with filter true at \\((-?\\d+),(-?\\d+)\\)")
				.matcher(Start.screen(activity));
		if (!m.find()) throw new AssertionError(drawable + " is not on the screen:\n" + Start.screen(activity));
		tapAt(activity, Integer.parseInt(m.group(3)) + Integer.parseInt(m.group(1)) / 2,
				Integer.parseInt(m.group(4)) + Integer.parseInt(m.group(2)) / 2);
	}

	static void tapAt(DateCamera activity, float x, float y) {
		touch(activity, MotionEvent.ACTION_DOWN, x, y);
		touch(activity, MotionEvent.ACTION_UP, x, y);
	}

	static void touch(DateCamera activity, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		View overlay = Start.overlay(activity);
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		overlay.dispatchTouchEvent(event);
		event.recycle();
	}

	static File folder() {
		return new File(Environment.getExternalStorageDirectory(), "DateCamera");
	}

	static File[] files(String prefix) {
		File[] files = folder().listFiles((dir, name) -> name.startsWith(prefix));
		return files == null ? new File[0] : files;
	}

	/** The latest dialog's own view, such as the settings spinner or the note field. */
	static <T extends View> T dialogView() {
		return (T) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		Start.idle(0);
	}

	/** The file paths that the media store lists in the table. */
	static List<String> gallery(Uri table) {
		List<String> paths = new ArrayList<>();
		try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(table, null, null, null, null)) {
			while (cursor.moveToNext()) paths.add(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
		}
		return paths;
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("DALMENO_DATECAMERA", Context.MODE_PRIVATE);
	}

	/** Comes back to the activity, as when the one started above it finishes. */
	static void returnTo(Activity activity) {
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
	}

	static void drag(DateCamera activity, float fromX, float fromY, float toX, float toY) {
		touch(activity, MotionEvent.ACTION_DOWN, fromX, fromY);
		touch(activity, MotionEvent.ACTION_MOVE, toX, toY);
		touch(activity, MotionEvent.ACTION_UP, toX, toY);
	}
}
