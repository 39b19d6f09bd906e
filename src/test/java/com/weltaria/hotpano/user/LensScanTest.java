/*
 * Drives CameraCodeActivity under Robolectric with a shadow camera and feeds it NV21 preview
 * frames built here with zxing. openScan runs before each test: it registers one camera, builds
 * the activity and calls startPreview, which later tests rely on to fill the camera field. The
 * first test checks three cases in turn: a blank frame and an EAN-13 frame leave the screen
 * scanning, while a lens-like QR code stops the preview, shows its text, and after the activation
 * reply closes the screen with a toast that is not the success text.
 */
package com.weltaria.hotpano.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.weltaria.hotpano.HotApplication;
import com.weltaria.hotpano.R;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The lens code scan. Lens activation (lenscode_activate) always refuses. */
@RunWith(RobolectricTestRunner.class)
public class LensScanTest {
	/**
	 * Preview size shared by startPreview and frame; a frame is W*H*3/2 = 115200 bytes, of which
	 * the first 76800 are grey values.
	 */
	static final int W = 320, H = 240;
	ActivityController<CameraCodeActivity> screen;
	CameraCodeActivity scan;
	ShadowCamera camera;

	@Before
	public void openScan() {
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		scan = (screen = Robolectric.buildActivity(CameraCodeActivity.class).setup()).get();
		startPreview();
	}

	/** Gives the screen's camera its preview size and its preview's surface, as the device does. */
	void startPreview() {
		// The activity's camera is read from its private field mCamera by reflection, so renaming
		// that field breaks every test here.
		Camera c = ReflectionHelpers.getField(scan, "mCamera");
		Camera.Parameters p = c.getParameters();
		p.setPreviewSize(W, H);
		c.setParameters(p);
		CameraPreview preview = (CameraPreview) ((FrameLayout) scan.findViewById(R.id.cameraPreview)).getChildAt(0);
		preview.surfaceChanged(preview.getHolder(), 0, W, H);
		// The shadow is taken from the camera just fetched, so after a pause and resume the tests
		// feed frames to the current camera.
		camera = shadowOf(c);
		assertTrue(camera.isPreviewing());
	}

	/** A camera preview frame (NV21: the grey Y800 plane, then colour) showing a code of text. */
	static byte[] frame(BarcodeFormat format, String text) throws WriterException {
		byte[] f = new byte[W * H * 3 / 2];
		Arrays.fill(f, 0, W * H, (byte) 200);
		// A null text gives a plain grey frame (200) with no code.
		if (text != null) {
			// The 300x180 code is drawn at offset (10,30), so it spans x 10..309 and y 30..209 and
			// stays inside 320x240.
			BitMatrix code = new MultiFormatWriter().encode(text, format, 300, 180);
			for (int y = 0; y < 180; y++)
				for (int x = 0; x < 300; x++)
					if (code.get(x, y))
						f[(y + 30) * W + x + 10] = 20;
		}
		return f;
	}

	static byte[] frame(String qr) throws WriterException {
		return frame(BarcodeFormat.QR_CODE, qr);
	}

	void idleFor(int steps) throws InterruptedException {
		// Each step sleeps 50 ms of real time and then advances the main looper by 50 ms. This
		// gives other threads time to post back to it, and the loop stops early once the activity
		// is finishing. At most 200 steps wait about 10 s.
		for (int i = 0; i < steps && !scan.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	@Test
	public void aScannedCodeIsSentToActivationWhichRefusesAndTheScreenCloses() throws Exception {
		camera.invokePreviewCallback(frame(null));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(scan.isFinishing());
		assertTrue(camera.isPreviewing());

		// a product's EAN-13 is no lens code: scanning goes on, nothing is sent
		camera.invokePreviewCallback(frame(BarcodeFormat.EAN_13, "4006381333931"));
		// Checked right after the callback: the EAN-13 frame leaves the preview running.
		assertTrue(camera.isPreviewing());
		idleFor(20);
		assertFalse(scan.isFinishing());
		assertNull(ShadowToast.getTextOfLatestToast());

		camera.invokePreviewCallback(frame("HM360-4711-0815"));
		// The preview is already stopped when the callback returns, before any looper idling.
		assertFalse(camera.isPreviewing());
		assertTrue(((TextView) scan.findViewById(R.id.scanText)).getText().toString().contains("HM360-4711-0815"));
		idleFor(200);
		assertTrue(scan.isFinishing());
		assertNotNull(ShadowToast.getTextOfLatestToast());
		assertFalse(scan.getString(R.string.user_activation_sucess).equals(ShadowToast.getTextOfLatestToast()));
		HotApplication app = (HotApplication) RuntimeEnvironment.getApplication();
		// The refused activation leaves the application with neither lens flag set.
		assertFalse(app.isHotmini() || app.isLm360());
	}

	@Test
	public void scanningGoesOnAfterTheScreenComesBack() throws Exception {
		// The pause and resume are followed by startPreview again, because the activity's camera
		// and its shadow have to be fetched anew.
		screen.pause().resume();
		startPreview();
		camera.invokePreviewCallback(frame("HM360-4711-0815"));
		assertTrue(((TextView) scan.findViewById(R.id.scanText)).getText().toString().contains("HM360-4711-0815"));
	}

	@Test
	public void theCloseButtonLeaves() {
		scan.findViewById(R.id.ScanButton).performClick();
		assertTrue(scan.isFinishing());
		// Leaving by the button shows no toast, unlike leaving after a scan.
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
