package com.weltaria.hotpano.camera;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The camera CameraActivity drives: it previews on the activity's Preview and saves each JPEG
 * shot as HotPano/FishEyeImages/Photo_<time>_<n>.jpg (the first also as the thumbnail
 * HotPano/Thumbs/Photo_<time>.jpg), then reports the shot to the activity on the main thread.
 * After the fourth shot the activity finishes.
 */
public class PanoCamera {
	static PanoCamera m_instance;
	/** When the first shot of the panorama being shot was taken. */
	public Date time;
	private WindowManager windowManager;
	private ContentResolver contentResolver;
	private Camera camera;
	private static final int THUMB_WIDTH = 320;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static PanoCamera instance() {
		if (m_instance == null)
			m_instance = new PanoCamera();
		return m_instance;
	}

	public void setWindowManager(WindowManager windowManager) {
		this.windowManager = windowManager;
	}

	public void setContentResolver(ContentResolver contentResolver) {
		this.contentResolver = contentResolver;
	}

	public void open() {
		if (camera != null)
			return;
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			Log.e("PanoCamera", "camera not available", e);
		}
		if (camera == null)
			return;
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(0, info);
		int degrees = windowManager.getDefaultDisplay().getRotation() * 90;
		camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPictureFormat(ImageFormat.JPEG);
		camera.setParameters(parameters);
		startPreview();
	}

	/** Starts the preview when both the camera and the Preview's surface are there. */
	void startPreview() {
		CameraActivity activity = CameraActivity.instance();
		if (camera == null || activity == null || activity.preview == null || !activity.preview.hasSurface)
			return;
		try {
			camera.setPreviewDisplay(activity.preview.getHolder());
			camera.startPreview();
		} catch (IOException e) {
			Log.e("PanoCamera", "preview failed", e);
		}
	}

	public void release() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void takePicture() {
		if (camera != null)
			camera.takePicture(null, null, jpegCallback);
	}

	private final Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(final byte[] data, Camera c) {
			CameraActivity activity = CameraActivity.instance();
			if (activity == null)
				return;
			// picount is 1 before the first shot, so it is the number of this shot.
			final int n = activity.picount;
			if (n == 1)
				time = new Date();
			c.startPreview();
			final String name = "Photo_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(time);
			new Thread() {
				@Override
				public void run() {
					String root = Environment.getExternalStorageDirectory() + "/HotPano/";
					write(new File(root + "FishEyeImages/" + name + "_" + n + ".jpg"), data);
					if (n == 1)
						writeThumbnail(new File(root + "Thumbs/" + name + ".jpg"), data);
					handler.post(shotSaved);
				}
			}.start();
		}
	};

	private final Runnable shotSaved = new Runnable() {
		@Override
		public void run() {
			CameraActivity activity = CameraActivity.instance();
			if (activity == null)
				return;
			activity.progress.setVisibility(View.GONE);
			activity.canTake = true;
			activity.takePicture();
			if (activity.picount > 4)
				activity.finish();
		}
	};

	/** Writes the shot scaled down to about THUMB_WIDTH pixels wide; a shot that can't be read gets none. */
	private static void writeThumbnail(File file, byte[] jpeg) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
		options.inSampleSize = Math.max(1, options.outWidth / THUMB_WIDTH);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
		if (bitmap == null)
			return;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		bitmap.recycle();
		write(file, out.toByteArray());
	}

	private static void write(File file, byte[] data) {
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(data);
			out.close();
		} catch (IOException e) {
			Log.e("PanoCamera", "cannot write " + file, e);
		}
	}
}
