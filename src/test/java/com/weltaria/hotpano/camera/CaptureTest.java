/*
 * Drives the capture screen under Robolectric by sending it rotation-vector events and clicking
 * its buttons. It then checks the shot counter, the files written under HotPano on external
 * storage and the row that reaches the local tab. openCapture starts the local tab before the
 * capture screen, so the tab is alive to receive a finished panorama. hold sets the pose, idle and
 * awaitCount advance the main looper, and shootFirst takes the first shot that every test builds
 * on.
 */
package com.weltaria.hotpano.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.weltaria.hotpano.LocalActivity;
import com.weltaria.hotpano.R;
import com.weltaria.hotpano.local.PanoView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

/** Capture. Lens activation always refuses, so the capture screen is started directly. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
	final Context app = RuntimeEnvironment.getApplication();
	final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	/**
	 * A rotation-vector sensor that openCapture registers with the shadow sensor manager; hold
	 * sends every pose through it.
	 */
	final Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
	LocalActivity local;
	ActivityController<CameraActivity> controller;
	CameraActivity camera;
	/**
	 * The counter view, which shows text of the form taken/4.
	 */
	TextView count;

	@Before
	public void openCapture() {
		// Registers a camera with id 0 so the capture screen finds one to open.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		shadowOf(sensors).addSensor(rotation);
		local = Robolectric.buildActivity(LocalActivity.class).setup().get();
		controller = Robolectric.buildActivity(CameraActivity.class).setup();
		camera = controller.get();
		count = camera.findViewById(R.id.textnum);
		// Runs the work the screen posted while starting.
		idle(0);
	}

	/** The phone held upright and turned so that the capture reads yaw y; level, or lying flat. */
	void hold(double y, boolean level) {
		// Worked through for y = -150: -(y + 180) is -30 degrees, so half is -15 degrees, giving c
		// ≈ 0.683 and s ≈ -0.183; because 2c² + 2s² = 1, q stays a unit quaternion.
		double half = Math.toRadians(-(y + 180)) / 2, a = Math.sqrt(.5);
		float c = (float) (Math.cos(half) * a), s = (float) (Math.sin(half) * a);
		// Rotation-vector values run x, y, z, w, so {0, 0, 0, 1} is the identity pose, with the
		// phone lying flat.
		float[] q = level ? new float[] { c, s, s, c } : new float[] { 0, 0, 0, 1 };
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, q).build());
	}

	void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	void awaitCount(String text) throws InterruptedException {
		// Up to 200 rounds of 20 ms real sleep, about 4 s, so work off the main thread can
		// progress before the queued main-looper tasks run; if the text never matches, the assert
		// reports what was shown.
		for (int i = 0; i < 200 && !text.contentEquals(count.getText()); i++) {
			Thread.sleep(20);
			idle(0);
		}
		assertEquals(text, count.getText().toString());
	}

	String shootFirst() throws InterruptedException {
		View shutter = camera.findViewById(R.id.buttonClick);
		hold(-150, false);
		// The shutter stays disabled while the phone lies flat and becomes clickable only once it
		// is level.
		assertFalse(shutter.isClickable());
		hold(-150, true);
		assertTrue(shutter.isClickable());
		shutter.performClick();
		awaitCount("1/4");
		// Read after the first shot, because the capture time names every file of this panorama:
		// the parts name_1 to name_4 and the thumbnail.
		return "Photo_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(PanoCamera.instance().time);
	}

	File file(String dir, String name) {
		return new File(Environment.getExternalStorageDirectory(), "HotPano/" + dir + "/" + name + ".jpg");
	}

	@Test
	public void fourLevelShotsAQuarterTurnApartMakeAFishEyeRow() throws InterruptedException {
		String name = shootFirst();
		for (int shot = 2; shot <= 4; shot++) {
			// Shots 2 to 4 are taken at yaw -60, 30 and 120, a quarter turn after the previous
			// shot each time.
			hold(-150 + 90 * (shot - 1), true);
			// The pose must be held: after 900 ms the counter still shows the previous shot, and
			// the next shot comes only after a further 100 ms.
			idle(900);
			assertEquals(shot - 1 + "/4", count.getText().toString());
			idle(100);
			awaitCount(shot + "/4");
		}
		assertTrue(camera.isFinishing());
		controller.pause().stop().destroy();
		for (int shot = 1; shot <= 4; shot++)
			assertTrue(file("FishEyeImages", name + "_" + shot).exists());
		assertTrue(file("Thumbs", name).exists());
		// Runs what was posted to the local tab, so its list holds the new panorama first, with
		// type 0 as the unstitched fish-eye rows have in the albums test.
		idle(0);
		PanoView row = local.dataArray.get(0);
		assertEquals(name, row.getPanoname());
		assertEquals(0, row.getType());
	}

	@Test
	public void leavingEarlyAsksAndDiscardingDeletesTheParts() throws InterruptedException {
		String name = shootFirst();
		assertTrue(file("FishEyeImages", name + "_1").exists());
		// Leaving before all four shots asks first, and the dialog's negative button discards the
		// parts.
		camera.findViewById(R.id.left).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertTrue(camera.isFinishing());
		assertFalse(file("FishEyeImages", name + "_1").exists());
		assertFalse(file("Thumbs", name).exists());
		// Counted before the teardown, so a row added while the screen closes would show up as a
		// change.
		int rows = local.dataArray.size();
		controller.pause().stop().destroy();
		idle(0);
		assertEquals(rows, local.dataArray.size());
	}

	/** A shot waiting for the pose to be held is dropped when the screen closes. */
	@Test
	public void closingWhileAShotWaitsDropsIt() throws InterruptedException {
		shootFirst();
		// Turns to the second pose and closes before the hold time has passed; idling 1000 ms
		// afterwards, beyond the 900 + 100 ms wait, must not take the shot.
		hold(-60, true);
		controller.pause().stop().destroy();
		idle(1000);
		assertEquals("1/4", count.getText().toString());
	}

	/** Country CN shows the default shooting tips, as the local tab's guide does. */
	@Test
	@Config(qualifiers = "en-rCN")
	public void countryCnShowsTheDefaultTips() {
		camera.findViewById(R.id.right).performClick();
		AnimationDrawable tips = (AnimationDrawable) camera.findViewById(R.id.camera_help).getBackground();
		assertEquals(R.drawable.panorama_shooting_tips_1, shadowOf(tips.getFrame(0)).getCreatedFromResId());
	}
}
