package com.dalmeno.datecamera;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

/** Test shadow: tells whether the last bitmap made through a matrix was flipped left to right. */
@Implements(Bitmap.class)
public class Mirror extends ShadowLegacyBitmap {
	static boolean flipped;

	@Implementation
	protected static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix matrix, boolean filter) {
		float[] point = {1, 0};
		if (matrix != null) matrix.mapVectors(point);
		flipped = point[0] < 0;
		return ShadowLegacyBitmap.createBitmap(source, x, y, width, height, matrix, filter);
	}
}
