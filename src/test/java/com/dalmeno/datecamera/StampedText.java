package com.dalmeno.datecamera;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** Test shadow: keeps each text drawn on a canvas, with its place, the canvas size, its colour and size. */
@Implements(Canvas.class)
public class StampedText extends ShadowLegacyCanvas {
	static final List<String> drawn = new ArrayList<>();
	@RealObject private Canvas canvas;

	@Override
	@Implementation
	protected void drawText(String text, float x, float y, Paint paint) {
		super.drawText(text, x, y, paint);
		drawn.add(String.format("\"%s\" at (%.0f, %.0f) on %dx%d colour #%08X size %.0f", text, x, y,
				canvas.getWidth(), canvas.getHeight(), paint.getColor(), paint.getTextSize()));
	}

	/** The last text drawn on a canvas of the given size. */
	static String last(int width, int height) {
		for (int i = drawn.size() - 1; i >= 0; i--) if (drawn.get(i).contains(" on " + width + "x" + height + " ")) return drawn.get(i);
		return null;
	}
}
