package com.dalmeno.datecamera.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import android.support.v4.content.FileProvider;

import com.dalmeno.datecamera.DateCamera;
import com.dalmeno.datecamera.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs the app in its host, Robolectric. DateCamera starts from the launcher intent, the
 * permission prompt is answered with a grant and the tutorial prompt with Cancel, as a user would, and the
 * main screen that comes up is printed: what DemoView drew over the camera preview.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() {
		DateCamera camera = launch();
		idle(1000);
		System.out.println(screen(camera));
	}

	/** Starts DateCamera as {@link #open} does and answers its tutorial prompt with Cancel. */
	public static DateCamera launch() {
		DateCamera camera = open();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(0);
		return camera;
	}

	/** Starts DateCamera from the launcher intent and grants what it asks for. */
	public static DateCamera open() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY,
				Robolectric.setupContentProvider(StandInMediaStore.class));
		ShadowAudioRecord.setSourceProvider(StandInMicrophone::new);
		StandInGeocoder.reset();
		// The host moves its clock on by a frame's time at each frame that it draws, which would put the app's
		// timers out of step with the time that a user waits.
		ShadowChoreographer.setFrameDelay(Duration.ZERO);
		// As on a device, BitmapFactory gives null for data that is no picture.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// FileProvider keeps the roots it resolved in a static cache, and each run in the host has its own
		// external storage folder.
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		DateCamera first = Robolectric.buildActivity(DateCamera.class, intent).setup().get();
		ShadowActivity.PermissionsRequest request = shadowOf(first).getLastRequestedPermission();
		shadowOf(first).getNextStartedActivity(); // the prompt, which the user answers
		shadowOf(app).grantPermissions(request.requestedPermissions);
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
		first.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		return next(first);
	}

	/**
	 * Starts the activity that the given one started last, as the system would: a finishing activity's
	 * surfaces are destroyed, and the new one's surfaces are created at the display's size.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (from.isFinishing()) {
			for (SurfaceHolder.Callback callback : surfaceCallbacks(from)) callback.surfaceDestroyed(((SurfaceView) callback).getHolder());
		}
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			T activity = Robolectric.buildActivity(type, intent).setup().get();
			DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
			for (SurfaceHolder.Callback callback : surfaceCallbacks(activity)) {
				SurfaceHolder holder = ((SurfaceView) callback).getHolder();
				callback.surfaceCreated(holder);
				callback.surfaceChanged(holder, PixelFormat.OPAQUE, metrics.widthPixels, metrics.heightPixels);
			}
			return activity;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The surface views in the activity's camera preview that listen to their own surface. */
	private static List<SurfaceHolder.Callback> surfaceCallbacks(Activity activity) {
		List<SurfaceHolder.Callback> callbacks = new ArrayList<>();
		ViewGroup preview = activity.findViewById(R.id.preview);
		for (int i = 0; preview != null && i < preview.getChildCount(); i++) {
			if (preview.getChildAt(i) instanceof SurfaceHolder.Callback) callbacks.add((SurfaceHolder.Callback) preview.getChildAt(i));
		}
		return callbacks;
	}

	/** Lets the main looper's clock run on, as time passes for a user. */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The overlay view that DateCamera draws its screen on. */
	public static View overlay(DateCamera activity) {
		return ((ViewGroup) activity.findViewById(R.id.DrawLayout)).getChildAt(0);
	}

	/**
	 * What the overlay draws now: the bitmaps as Robolectric records them, then each text with its place and
	 * the colour and size that its paint has at the moment it is drawn.
	 */
	public static String screen(DateCamera activity) {
		final StringBuilder texts = new StringBuilder();
		Canvas canvas = new Canvas() {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.append(String.format("text \"%s\" at (%.0f, %.0f) colour #%08X size %.0f%n",
						text, x, y, paint.getColor(), paint.getTextSize()));
				super.drawText(text, x, y, paint);
			}
		};
		overlay(activity).draw(canvas);
		ShadowLegacyCanvas shadow = Shadow.extract(canvas);
		return shadow.getDescription() + "\n" + texts;
	}
}
