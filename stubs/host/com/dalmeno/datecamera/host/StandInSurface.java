/*
 * Stand-in for the display's surfaces (the window system is not rebuilt): a Robolectric shadow of
 * android.view.SurfaceView, named in robolectric.properties. Robolectric's own surface holder keeps its
 * callbacks but never calls them; this one tells them that the surface is created, then changed to the
 * display's size, when the view is attached to its window, and that it is destroyed when it is detached.
 */
package com.dalmeno.datecamera.host;

import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class StandInSurface extends ShadowSurfaceView {
	@RealObject private SurfaceView view;

	@Override
	@Implementation
	protected void onAttachedToWindow() {
		FakeSurfaceHolder holder = getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
		DisplayMetrics metrics = view.getResources().getDisplayMetrics();
		holder.emitSurfaceChanged(PixelFormat.OPAQUE, metrics.widthPixels, metrics.heightPixels);
	}

	@Implementation
	protected void onDetachedFromWindow() {
		FakeSurfaceHolder holder = getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceDestroyed(holder);
	}
}
