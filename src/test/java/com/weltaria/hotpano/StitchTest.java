package com.weltaria.hotpano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.weltaria.hotpano.utils.DatabaseHelper;
import com.weltaria.hotpano.view.CustomProgressDialog;
import com.weltaria.online.PanoCallback;
import com.weltaria.online.PanoUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Stitching fish-eye rows through the stitching cloud (the stand-in server). */
@RunWith(RobolectricTestRunner.class)
public class StitchTest {

	private File hot;

	@Before
	public void folders() {
		hot = new File(Environment.getExternalStorageDirectory(), "HotPano");
		for (String d : new String[] { "Thumbs", "Images", "FishEyeImages" }) {
			new File(hot, d).mkdirs();
		}
	}

	/** A type "0" row named name with its four fish-eye parts, leaving out part missing (0: none). */
	private String fishEye(String name, int missing) throws Exception {
		String[] parts = parts(name);
		for (int k = 0; k < 4; k++) {
			if (k + 1 != missing) {
				BufferedImage b = new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = b.createGraphics();
				g.setColor(new Color(0x40 * k, 0x90, 0xff - 0x40 * k));
				g.fillRect(0, 0, 300, 400);
				g.dispose();
				ImageIO.write(b, "jpg", new File(parts[k]));
			}
		}
		String thumb = new File(hot, "Thumbs/" + name + ".jpg").getPath();
		ContentValues v = new ContentValues();
		v.put("panoName", name);
		v.put("thumbnailUrl", thumb);
		v.put("createTime", "2024/05/01 10:00:00");
		v.put("lat", "46.5");
		v.put("lng", "6.6");
		v.put("type", "0");
		v.put("lensType", 1);
		v.put("isCollected", 0);
		v.put("album", -1);
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		db.insert(v);
		db.close();
		return thumb;
	}

	private String[] parts(String name) {
		String[] p = new String[4];
		for (int k = 0; k < 4; k++) {
			p[k] = new File(hot, "FishEyeImages/" + name + "_" + (k + 1) + ".jpg").getPath();
		}
		return p;
	}

	private String type(String thumb) {
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		Cursor c = db.queryForUrl(thumb);
		c.moveToFirst();
		String t = c.getString(c.getColumnIndex("type"));
		c.close();
		db.close();
		return t;
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 2400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}

	private static boolean toasted(int id) {
		return ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(id));
	}

	/** The batch button asks the cloud for the app key, is refused, and the batch ends. */
	@Test
	public void batchIsRefusedByTheAppKeyCheck() throws Exception {
		String a = fishEye("Batch1", 0), b = fishEye("Batch2", 0);
		LocalActivity local = Robolectric.buildActivity(LocalActivity.class).setup().get();
		View pending = local.findViewById(R.id.pingnow);
		local.findViewById(R.id.piliang).performClick();
		assertEquals(View.VISIBLE, pending.getVisibility());
		waitFor(() -> pending.getVisibility() == View.GONE);
		assertEquals(-1, local.nowPano);
		assertEquals("0", type(a));
		assertEquals("0", type(b));
		assertTrue(new File(parts("Batch1")[3]).exists());
	}

	/** The cancel icon, tapped before the cloud has answered the batch, ends it at once. */
	@Test
	public void batchIsCancelledAtOnce() throws Exception {
		fishEye("Quick", 0);
		LocalActivity local = Robolectric.buildActivity(LocalActivity.class).setup().get();
		local.findViewById(R.id.piliang).performClick();
		local.findViewById(R.id.pingxx).performClick();
		assertEquals(View.GONE, local.findViewById(R.id.pingnow).getVisibility());
		assertEquals(View.VISIBLE, local.findViewById(R.id.piliang).getVisibility());
		assertEquals(-1, local.nowPano);
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Single: creteDialog(index) asks (not on Wi-Fi), stitches, saves and clears the parts. */
	@Test
	public void singleStitchSavesThePanorama() throws Exception {
		String thumb = fishEye("Single", 0);
		LocalActivity local = Robolectric.buildActivity(LocalActivity.class).setup().get();
		local.creteDialog(0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitFor(() -> toasted(R.string.local_stitchsuccess) && local.nowPano == -1);
		assertEquals("1", type(thumb));
		assertTrue(new File(thumb).exists());
		assertTrue(new File(thumb.replace("Thumbs", "Images")).exists());
		for (String p : parts("Single")) {
			assertFalse(new File(p).exists());
		}
	}

	/** Single, error path: without its last part the upload gets no answer, and the stitch fails. */
	@Test
	public void singleStitchWithoutItsLastPartFails() throws Exception {
		String thumb = fishEye("NoLast", 4);
		LocalActivity local = Robolectric.buildActivity(LocalActivity.class).setup().get();
		local.creteDialog(0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> toasted(R.string.local_stitchfailed) && local.nowPano == -1);
		assertEquals("0", type(thumb));
		assertTrue(new File(parts("NoLast")[0]).exists());
	}

	/** Single, on the Wi-Fi of a device without a mobile radio: it starts at once; cancel stops it. */
	@Test
	public void singleStitchOnWifiStartsAtOnceAndIsCancelled() throws Exception {
		String thumb = fishEye("Wifi", 0);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		LocalActivity local = Robolectric.buildActivity(LocalActivity.class).setup().get();
		local.creteDialog(0);
		CustomProgressDialog progress = (CustomProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		progress.getButtonCancle().performClick();
		assertFalse(progress.isShowing());
		assertEquals(-1, local.nowPano);
		// longer than the worker's wait between two progress calls
		Thread.sleep(6000);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(toasted(R.string.local_stitchsuccess));
		assertEquals("0", type(thumb));
		assertTrue(new File(parts("Wifi")[0]).exists());
	}

	/** Sequential (onlinePh(), which nothing in the app starts): a row is stitched and saved;
	 * a row that lacks a part fails and stops the run before the next row. One stitched row a run:
	 * the list the worker walks is reloaded on the main thread after each success. */
	@Test
	public void sequentialStitchStopsAtAFailedPanorama() throws Exception {
		String whole = fishEye("Whole", 0);
		LocalActivity local = Robolectric.buildActivity(LocalActivity.class).setup().get();
		local.onlinePh();
		waitFor(() -> toasted(R.string.local_stitchsuccess) && local.nowPano == -1);
		assertEquals("1", type(whole));
		assertTrue(new File(whole.replace("Thumbs", "Images")).exists());

		String later = fishEye("Later", 0), broken = fishEye("Broken", 2);
		local.getFileDirfordb();
		local.onlinePh();
		waitFor(() -> toasted(R.string.local_stitchfailed) && local.nowPano == -1);
		assertEquals("0", type(broken));
		assertFalse(new File(broken.replace("Thumbs", "Images")).exists());
		assertTrue(new File(parts("Broken")[0]).exists());
		assertEquals("0", type(later));
		assertTrue(new File(parts("Later")[0]).exists());
	}

	/** getPano uploads the parts and gives the panoid, or through the callback both URLs. */
	@Test
	public void onlineClientStitches() throws Exception {
		fishEye("Client", 0);
		PanoUtils utils = new PanoUtils(RuntimeEnvironment.getApplication(), "device-1");
		assertNotNull(utils.getPano(parts("Client"), 1, "46.5", "6.6", "1.2.0"));
		List<String> got = new ArrayList<String>();
		utils.getPano(parts("Client"), 1, new Calls(got), "46.5", "6.6", "1.2.0");
		assertEquals(1, got.size());
		assertTrue(got.get(0), got.get(0).matches("success http://.*2k.* http://.*4k.* 1"));
	}

	/** getPano's error paths: a missing part gets no answer, yet the panorama is sent and fails; StopToStitch
	 * ends the polling. */
	@Test
	public void onlineClientFailsAndStops() throws Exception {
		fishEye("Gap", 3);
		fishEye("Stopped", 0);
		PanoUtils utils = new PanoUtils(RuntimeEnvironment.getApplication(), "device-1");
		assertNotNull(utils.getPano(parts("Gap"), 1, "46.5", "6.6", "1.2.0"));
		List<String> got = new ArrayList<String>();
		utils.getPano(parts("Gap"), 1, new Calls(got), "46.5", "6.6", "1.2.0");
		assertEquals("[failed 1]", got.toString());
		got.clear();
		utils.StopToStitch();
		utils.getPano(parts("Stopped"), 1, new Calls(got), "46.5", "6.6", "1.2.0");
		assertTrue(got.toString(), got.isEmpty());
	}

	private static class Calls implements PanoCallback {
		private final List<String> got;

		Calls(List<String> got) {
			this.got = got;
		}

		public void success(String url2k, String url4k, int number) {
			got.add("success " + url2k + " " + url4k + " " + number);
		}

		public void failed(int number) {
			got.add("failed " + number);
		}

		public void allFinish() {
			got.add("allFinish");
		}
	}
}
