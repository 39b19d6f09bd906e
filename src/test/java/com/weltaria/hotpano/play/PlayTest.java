/*
 * Covers the panorama player and the screens it leads to: renaming, uploading and sharing. It also
 * covers the sphere renderer and the ImageFormat block file. The public helpers sample, login and
 * waitFor set up state that the tests share: files under HotPano, a database row keyed by the
 * thumbnail path, and a logged-in account on the application. recordingGl and drawInNewContext
 * stand in for a GL thread, so a test can count draw calls and read the vertex and texture buffers
 * the renderer passes. upload runs the whole path from player to upload screen to share intent,
 * waiting on the row's isCollected column.
 */
package com.weltaria.hotpano.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.weltaria.hotpano.HotApplication;
import com.weltaria.hotpano.LocalActivity;
import com.weltaria.hotpano.R;
import com.weltaria.hotpano.user.AccountService;
import com.weltaria.hotpano.user.IResult;
import com.weltaria.hotpano.utils.DatabaseHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {

	static HotApplication app() {
		return (HotApplication) RuntimeEnvironment.getApplication();
	}

	/** Waits (at most 10 s) until the condition holds, running the main looper meanwhile. */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		// 200 rounds of 50 ms give the 10 s limit; the main looper is idled again before the final
		// check, so tasks posted at the end are run.
		for (int i = 0; i < 200 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", done.call());
	}

	/** A stitched local panorama as the albums hold it: thumbnail, full image and its row. */
	public static String sample(String name) throws Exception {
		String sd = Environment.getExternalStorageDirectory() + "/HotPano/";
		for (String dir : new String[] { "Thumbs/", "Images/" }) {
			new File(sd + dir).mkdirs();
			// The same asset goes to both Thumbs and Images, so the player and the list both find
			// a file.
			InputStream in = app().getAssets().open("image/sample_1.jpg");
			FileOutputStream out = new FileOutputStream(sd + dir + name + ".jpg");
			out.write(in.readAllBytes());
			out.close();
			in.close();
		}
		ContentValues v = new ContentValues();
		v.put("panoName", name);
		v.put("thumbnailUrl", sd + "Thumbs/" + name + ".jpg");
		// Type 1, unlike the type 0 fish-eye rows, marks a stitched panorama that the list lets
		// play.
		v.put("type", "1");
		v.put("createTime", "2024-05-01 10:00:00");
		v.put("lng", "8.5");
		v.put("lat", "47.3");
		v.put("isCollected", 0);
		DatabaseHelper db = new DatabaseHelper(app());
		db.insert(v);
		db.close();
		// The thumbnail path is the key the database and the player's url extra use.
		return sd + "Thumbs/" + name + ".jpg";
	}

	/** Registers a new account and holds it as logged in. */
	public static void login(String nick) throws Exception {
		// The nanoTime suffix gives each call a new address, so repeated logins in one run
		// register new accounts.
		IResult r = new AccountService().register("play" + System.nanoTime() + "@example.com", nick, "pw");
		assertTrue(r.isSuccess());
		app().setAccountID(r.getData().getInt("AccountID"));
		app().setUserKey((String) r.getData().get("UserKey"));
		app().setOnline(true);
	}

	static String row(String url, String column) {
		DatabaseHelper db = new DatabaseHelper(app());
		Cursor c = db.queryForUrl(url);
		// Null when no row has this thumbnail url.
		String s = c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
		c.close();
		db.close();
		return s;
	}

	static <T extends Activity> T start(Class<T> cls, Intent i) {
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	static Intent next(Activity a, Class<?> cls) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull(i);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/**
	 * The entry recordingGl notes for a glDrawElements call whose count is 32 * 64 * 6 = 12288.
	 */
	static final String DRAW_SPHERE = "glDrawElements" + 32 * 64 * 6;

	/** A GL10 that only notes each call (glDrawElements with its count) and keeps its last arguments. */
	static GL10 recordingGl(final List<String> calls, final Map<String, Object[]> args) {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (o, m, a) -> {
			// a[1] is the count argument of glDrawElements(mode, count, type, indices).
			calls.add(m.getName() + (m.getName().equals("glDrawElements") ? a[1] : ""));
			args.put(m.getName(), a);
			// Writes 5 into the output array so the renderer receives a nonzero texture name.
			if (m.getName().equals("glGenTextures")) {
				((int[]) a[1])[0] = 5;
			}
			return null;
		});
	}

	/** A new GL context (the first, or one after coming back to the player) and one frame drawn in it. */
	static void drawInNewContext(GLSurfaceView.Renderer r, GL10 gl) {
		r.onSurfaceCreated(gl, null);
		// 480x800 matches the size the list is laid out at in the first test.
		r.onSurfaceChanged(gl, 480, 800);
		r.onDrawFrame(gl);
	}

	static void waitLoaded(final Activity player) throws Exception {
		waitFor(() -> player.findViewById(R.id.playdownload).getVisibility() == View.GONE);
	}

	@Test
	public void localPanoramaPlaysAndIsRenamedOrNot() throws Exception {
		String url = sample("Harbour");
		LocalActivity local = start(LocalActivity.class, new Intent());
		ListView list = (ListView) local.findViewById(R.id.locallist);
		// Laying out the list creates its child rows, so one can be tapped.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		tap(list.getChildAt(0));
		Intent i = next(local, PicPlayActivity.class);
		assertEquals(url, i.getStringExtra("url"));
		ActivityController<PicPlayActivity> controller = Robolectric.buildActivity(PicPlayActivity.class, i).setup();
		PicPlayActivity player = controller.get();
		waitLoaded(player);
		TextView title = (TextView) player.findViewById(R.id.title);
		assertEquals("Harbour", title.getText().toString());
		List<String> calls = new ArrayList<String>();
		Map<String, Object[]> args = new HashMap<String, Object[]>();
		GL10 gl = recordingGl(calls, args);
		// The renderer the view holds, driven here on the test thread with the recording GL.
		GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(player.findViewById(R.id.renderView), "mRenderer");
		drawInNewContext(renderer, gl);
		assertEquals(1, Collections.frequency(calls, DRAW_SPHERE));
		// Undragged, the view looks down -z with +x to its right: ahead on the horizon, what lies
		// further right in the image (u) must lie further right on screen (x).
		FloatBuffer v = (FloatBuffer) args.get("glVertexPointer")[3], t = (FloatBuffer) args.get("glTexCoordPointer")[3];
		int ahead = 0;
		for (int k = 0; k + 1 < v.capacity() / 3; k++) {
			// Both vertex k and vertex k + 1 lie on the horizon (y ≈ 0) and ahead (z < -0.5); the
			// loop bound keeps k + 1 inside the buffer.
			if (Math.abs(v.get(3 * k + 1)) < 1e-3 && Math.abs(v.get(3 * k + 4)) < 1e-3 && v.get(3 * k + 2) < -0.5 && v.get(3 * k + 5) < -0.5) {
				ahead++;
				// dx and du must have the same sign, so the image is not mirrored.
				assertTrue((v.get(3 * k + 3) - v.get(3 * k)) * (t.get(2 * k + 2) - t.get(2 * k)) > 0);
			}
		}
		assertTrue(ahead > 0);

		// Paused as if the rename screen covered the player, which is why resume below needs a new
		// GL context.
		controller.pause();
		player.findViewById(R.id.editname).performClick();
		Intent e = next(player, EditNameActivity.class);
		EditNameActivity edit = start(EditNameActivity.class, e);
		EditText name = (EditText) edit.findViewById(R.id.name);
		assertEquals("Harbour", name.getText().toString());
		name.setText("Old harbour");
		edit.findViewById(R.id.right).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		// Hands the rename result to the player, which updates both the title and the database
		// row.
		shadowOf(player).receiveResult(e, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		assertEquals("Old harbour", title.getText().toString());
		assertEquals("Old harbour", row(url, "panoName"));
		// Coming back, the player draws the panorama again in its new GL context.
		controller.resume();
		drawInNewContext(renderer, gl);
		// The texture is generated again in the new context and the sphere is drawn a second time.
		assertEquals(2, Collections.frequency(calls, "glGenTextures"));
		assertEquals(2, Collections.frequency(calls, DRAW_SPHERE));

		player.findViewById(R.id.editname).performClick();
		edit = start(EditNameActivity.class, next(player, EditNameActivity.class));
		((EditText) edit.findViewById(R.id.name)).setText("Never");
		edit.findViewById(R.id.left).performClick();
		// Back discards the typed name: the result is RESULT_CANCELED and the row keeps its old
		// name.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
		assertEquals("Old harbour", row(url, "panoName"));
	}

	/** Uploads from the player; returns the ShareActivity intent once the row is marked uploaded. */
	static Intent upload(String url, boolean isPublic) throws Exception {
		Intent p = new Intent().putExtra("url", url).putExtra("name", "x").putExtra("local", true);
		PicPlayActivity player = start(PicPlayActivity.class, p);
		player.findViewById(R.id.right).performClick();
		final UploadActivity up = start(UploadActivity.class, next(player, UploadActivity.class));
		// The upload button is clickable only once the upload screen has finished its own loading.
		waitFor(() -> up.findViewById(R.id.uploadbtn).isClickable());
		((EditText) up.findViewById(R.id.description)).setText("From the pier");
		((CheckBox) up.findViewById(R.id.checkBox1)).setChecked(isPublic);
		((CheckBox) up.findViewById(R.id.checkBox2)).setChecked(true);
		up.findViewById(R.id.uploadbtn).performClick();
		assertTrue(up.isFinishing());
		// The upload screen finishes at once, so the test waits for the background upload to mark
		// the row as uploaded.
		waitFor(() -> "1".equals(row(url, "isCollected")));
		return next(up, ShareActivity.class);
	}

	@Test
	public void uploadMarksTheRowAndShares() throws Exception {
		login("Uploader");
		String url = sample("Pier");
		Intent s = upload(url, true);
		String link = row(url, "panoDetailUrl");
		// The server's detail link is stored in the row and is also passed to the share screen.
		assertTrue(link.startsWith("http://"));
		assertEquals(link, s.getStringExtra("panourl"));
		assertEquals(url, s.getStringExtra("url"));

		ShareActivity share = start(ShareActivity.class, s);
		String text = ((EditText) share.findViewById(R.id.sharetext)).getText().toString();
		assertTrue(text.endsWith(link));
		share.findViewById(R.id.right).performClick();
		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the share intent, whose text is the edited share text ending with the
		// link.
		assertEquals(text, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		// the uploaded full image is what the community's player downloads
		PicPlayActivity net = start(PicPlayActivity.class,
				new Intent().putExtra("url", link).putExtra("name", "Pier").putExtra("net", true));
		// Loading the link with net set shows that the uploaded image can be downloaded.
		waitLoaded(net);
	}

	@Test
	public void privateUploadStaysOutOfTheCommunity() throws Exception {
		login("Hermit");
		String url = sample("Cellar");
		upload(url, false);
		IResult list = new AccountService().getPanolist(app().getAccountID(), 1, 1000);
		// The account's own list must not hold the private upload's local path.
		assertFalse(list.getJsonArray().contains(url));
	}

	@Test
	public void playerButtonsFollowTheSourceAndTheLogin() throws Exception {
		app().setOnline(false);
		String url = sample("Attic");
		PicPlayActivity p = start(PicPlayActivity.class, new Intent().putExtra("url", url).putExtra("local", false));
		// When local is false, the upload button is hidden while rename stays available.
		assertEquals(View.GONE, p.findViewById(R.id.right).getVisibility());
		assertEquals(View.VISIBLE, p.findViewById(R.id.editname).getVisibility());
		p = start(PicPlayActivity.class, new Intent().putExtra("url", url).putExtra("local", true));
		p.findViewById(R.id.right).performClick();
		// Offline, uploading shows the not-logged-in toast and starts nothing.
		assertEquals(p.getString(R.string.play_nologgin), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(p).getNextStartedActivity());
		p.findViewById(R.id.left).performClick();
		assertTrue(p.isFinishing());
	}

	@Test
	public void sphereUploadsItsImageOnceAndDrawsEveryFrame() throws Exception {
		List<String> calls = new ArrayList<String>();
		GL10 gl = recordingGl(calls, new HashMap<String, Object[]>());
		SphereBody body = new SphereBody(sample("Dome").replace("/Thumbs/", "/Images/"));
		body.render(gl);
		// Before the image is loaded, render draws nothing.
		assertFalse(calls.contains(DRAW_SPHERE));
		final boolean[] done = new boolean[2];
		body.loadResource(new IResourceLoadListener() {
			public void setTotalSize(int totalSize) {
			}

			public void setLoadedSize(int loadedSize) {
			}

			public void compled(IBody b, boolean success) {
				// success is written before the flag, so by the time waitFor sees done[0], done[1]
				// already holds the outcome.
				done[1] = success;
				done[0] = true;
			}

			public boolean isActive() {
				return true;
			}
		});
		waitFor(() -> done[0]);
		assertTrue(done[1]);
		body.render(gl);
		body.render(gl);
		assertEquals(1, Collections.frequency(calls, "glGenTextures"));
		// Two frames, one texture upload and two sphere draws.
		assertEquals(2, Collections.frequency(calls, DRAW_SPHERE));
	}

	@Test
	public void imageFormatReadsBackTheBlocksItWrote() throws Exception {
		File f = File.createTempFile("blocks", ".img");
		// Arguments as the assertions below read them back: block width 64, block height 32, width
		// 128, height 64.
		ImageFormat out = new ImageFormat(f.getPath(), 64, 32, 128, 64);
		for (int i = 0; i < 3; i++) {
			// Blocks of 100, 5100 and 10100 bytes, each with its last byte set to i + 7 and with
			// index 10 + i, so the blocks differ in size, content and index.
			byte[] d = new byte[100 + i * 5000];
			d[d.length - 1] = (byte) (i + 7);
			out.addBlock(new ImageFormat.ImageBlock(d.length, d, 10 + i));
		}
		FileOutputStream fo = new FileOutputStream(f);
		out.output(fo);
		fo.close();

		ImageFormat in = new ImageFormat(f.getPath());
		in.load();
		assertEquals(3, in.getBlockCount());
		assertEquals(64, in.getBlockWidth());
		assertEquals(32, in.getBlockHeight());
		assertEquals(128, in.getWidth());
		assertEquals(64, in.getHeight());
		for (int i = 0; i < 3; i++) {
			assertEquals(10 + i, in.getBlock(i).getIndex());
			// Array hashes compare each block's bytes in a single value.
			assertEquals(java.util.Arrays.hashCode(out.getBlock(i).getData()),
					java.util.Arrays.hashCode(in.getBlock(i).getData()));
		}
	}
}
