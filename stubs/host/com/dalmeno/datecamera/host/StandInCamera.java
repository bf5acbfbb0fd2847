/*
 * Stand-in for the camera device (a device is not rebuilt): a Robolectric shadow of android.hardware.Camera,
 * named in robolectric.properties so that the start and every test use it. It offers camera 0 (back) and
 * camera 1 (front), or the cameras added with ShadowCamera.addCameraInfo. Its parameters list picture and
 * preview sizes of two aspects, some of the colour effects, torch among the flash modes, and JPEG as the
 * preview format. takePicture hands the jpeg callback a real JPEG at the picture size that the parameters
 * name; while it previews with a preview callback set, it hands the callback a JPEG frame at the preview size
 * every FRAME_MS of the main looper's clock. What the camera sees is the image file named by the system
 * property datecamera.scene when one is given (not empty), else a plain grey frame.
 */
package com.dalmeno.datecamera.host;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class StandInCamera extends ShadowCamera {
	public static final int FRAME_MS = 100;
	public static final String SCENE = "datecamera.scene";

	@RealObject private Camera camera;
	private Camera.PreviewCallback previewCallback;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable frame = new Runnable() {
		@Override
		public void run() {
			if (previewCallback == null || !isPreviewing() || isReleased()) return;
			Camera.Size size = camera.getParameters().getPreviewSize();
			previewCallback.onPreviewFrame(jpeg(size.width, size.height), camera);
			handler.postDelayed(this, FRAME_MS);
		}
	};

	/** The cameras added with ShadowCamera.addCameraInfo, else a back and a front camera. */
	@Implementation
	protected static int getNumberOfCameras() {
		int added = ShadowCamera.getNumberOfCameras();
		return added > 0 ? added : 2;
	}

	@Implementation
	protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
		if (ShadowCamera.getNumberOfCameras() > 0) {
			ShadowCamera.getCameraInfo(cameraId, info);
		} else {
			info.facing = cameraId == 1 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		}
	}

	@Override
	@Implementation
	protected Camera.Parameters getParameters() {
		Camera.Parameters parameters = super.getParameters();
		if (!"jpeg".equals(parameters.get("preview-format-values"))) {
			parameters.set("picture-size-values", "2592x1944,3264x2448,1280x720,1920x1080,640x480,2560x1440");
			parameters.set("preview-size-values", "1280x720,960x720,640x480,640x360,320x240");
			parameters.set("effect-values", "none,mono,negative,sepia,aqua");
			parameters.set("effect", "none");
			parameters.set("flash-mode-values", "off,auto,torch");
			parameters.set("flash-mode", "off");
			parameters.set("preview-format", "jpeg");
			parameters.set("preview-format-values", "jpeg");
			parameters.setPictureSize(1280, 720);
			parameters.setPreviewSize(640, 360);
		}
		return parameters;
	}

	@Override
	@Implementation
	protected void setPreviewCallback(Camera.PreviewCallback callback) {
		super.setPreviewCallback(callback);
		previewCallback = callback;
		schedule();
	}

	@Override
	@Implementation
	protected void startPreview() {
		super.startPreview();
		schedule();
	}

	@Override
	@Implementation
	protected void stopPreview() {
		super.stopPreview();
		handler.removeCallbacks(frame);
	}

	@Override
	@Implementation
	protected void release() {
		super.release();
		handler.removeCallbacks(frame);
	}

	@Override
	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
		if (shutter != null) shutter.onShutter();
		if (jpeg == null) return;
		final Camera.Size size = camera.getParameters().getPictureSize();
		handler.post(new Runnable() {
			@Override
			public void run() {
				jpeg.onPictureTaken(jpeg(size.width, size.height), camera);
			}
		});
	}

	private void schedule() {
		handler.removeCallbacks(frame);
		if (previewCallback != null && isPreviewing()) handler.postDelayed(frame, FRAME_MS);
	}

	/** What the camera sees, scaled to width x height and encoded as JPEG. */
	static byte[] jpeg(int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		try {
			String scene = System.getProperty(SCENE);
			if (scene != null && !scene.isEmpty()) {
				graphics.drawImage(ImageIO.read(new File(scene)), 0, 0, width, height, null);
			} else {
				graphics.setColor(java.awt.Color.GRAY);
				graphics.fillRect(0, 0, width, height);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "jpeg", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			graphics.dispose();
		}
	}
}
