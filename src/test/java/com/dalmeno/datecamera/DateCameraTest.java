/*
 * Checks that a launch with the tutorial prompt cancelled draws the shot button and a text opening
 * with today's date.
 */
package com.dalmeno.datecamera;

import static org.junit.Assert.assertTrue;

import com.dalmeno.datecamera.host.Start;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateCameraTest {
	@Test
	public void launcherStartDrawsTheMainScreenWithTodaysDate() {
		String screen = Start.screen(Start.launch());
		assertTrue(screen, screen.contains("drawable/shooting"));
		// The space after the date shows that a time follows in the same text.
		assertTrue(screen, screen.contains("text \"" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " "));
	}
}
