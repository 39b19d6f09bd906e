/*
 * Tracks whether its drawing surface exists, which PanoCamera.startPreview checks before attaching
 * the camera. The preview therefore starts on whichever comes last: the camera opening or the
 * surface being created.
 */
package com.weltaria.hotpano.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The SurfaceView of the camera layout that shows PanoCamera's preview once its surface exists.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {
	boolean hasSurface;

	public Preview(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		PanoCamera.instance().startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so a later PanoCamera.open() does not attach the camera to a surface that is
		// gone. A running preview is not stopped here.
		hasSurface = false;
	}
}
