/*
 * Robolectric tests of the launch screen. Each test starts AppStart, waits until it asks for the
 * next activity, and checks where it leads and what it left on storage, in the database and in
 * HotApplication. The cases are set by the preferences that prefs writes: none at all, a
 * registered account with auto login, and an unknown account. The last test then also covers
 * launching with no network.
 */
package com.weltaria.hotpano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.weltaria.hotpano.user.AccountService;
import com.weltaria.hotpano.utils.DatabaseHelper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	private final HotApplication app = (HotApplication) RuntimeEnvironment.getApplication();

	/** Starts AppStart as the launcher does and waits (at most 10 s) for the screen it opens. */
	static Intent launch() throws InterruptedException {
		// setup runs create, start and resume; work posted back to the main looper only runs when
		// the loop below idles it.
		AppStart start = Robolectric.buildActivity(AppStart.class).setup().get();
		Intent next = null;
		// Example: 200 passes of a 50 ms sleep give about 10 s of real time. Each pass also
		// advances the main looper's clock by 100 ms, so delayed posts become due.
		for (int i = 0; i < 200 && next == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			next = shadowOf(start).getNextStartedActivity();
		}
		assertNotNull("AppStart opened nothing", next);
		assertTrue(start.isFinishing());
		return next;
	}

	/**
	 * Writes a use_count of 1, auto true and the credentials; commit writes at once, so AppStart
	 * reads them in the same test.
	 */
	private void prefs(String account, String password) {
		app.getSharedPreferences("com.weltaria.hotpano", Context.MODE_PRIVATE).edit()
				.putInt("use_count", 1).putBoolean("auto", true)
				.putString("account", account).putString("password", password).commit();
	}

	@Test
	public void firstRunCopiesTheSamplesAndOpensMainTab() throws Exception {
		// No preferences are written first, so this launch follows the first-run path.
		Intent next = launch();
		assertEquals(MainTab.class.getName(), next.getComponent().getClassName());
		String sd = Environment.getExternalStorageDirectory() + "/HotPano/";
		assertTrue(new File(sd + "FishEyeImages").isDirectory());
		DatabaseHelper db = new DatabaseHelper(app);
		Cursor c = db.query();
		// The first run leaves exactly two panorama rows, each with its image and thumbnail files
		// checked below.
		assertEquals(2, c.getCount());
		while (c.moveToNext()) {
			String name = c.getString(c.getColumnIndex("panoName"));
			assertEquals("1", c.getString(c.getColumnIndex("type")));
			assertEquals(sd + "Thumbs/" + name + ".jpg", c.getString(c.getColumnIndex("thumbnailUrl")));
			assertTrue(new File(sd + "Images/" + name + ".jpg").length() > 0);
			assertTrue(new File(sd + "Thumbs/" + name + ".jpg").length() > 0);
		}
		c.close();
		db.close();
	}

	@Test
	public void laterRunLogsInWithTheStoredAccount() throws Exception {
		// A fresh address from nanoTime means each run registers a new account.
		String email = "start" + System.nanoTime() + "@example.com";
		assertTrue(new AccountService().register(email, "Walker", "pw1").isSuccess());
		prefs(email, "pw1");
		assertEquals(MainTab.class.getName(), launch().getComponent().getClassName());
		assertTrue(app.isOnline());
		assertEquals("Walker", app.getNickName());
		DatabaseHelper db = new DatabaseHelper(app);
		Cursor c = db.queryUser();
		assertTrue(c.moveToLast());
		assertEquals(email, c.getString(c.getColumnIndex("Email")));
		c.close();
		c = db.query();
		// This later run copies no samples, so the panorama table stays empty.
		assertEquals(0, c.getCount());
		c.close();
		db.close();
	}

	@Test
	public void autoLoginRefusedStaysOfflineAndOfflineRestoresTheStoredUser() throws Exception {
		// This account was never registered, so the auto login is refused.
		prefs("nobody@example.com", "wrong");
		assertEquals(MainTab.class.getName(), launch().getComponent().getClassName());
		assertFalse(app.isOnline());

		ContentValues v = new ContentValues();
		v.put("NickName", "Stored");
		v.put("UserKey", "k1");
		v.put("Lm360", 1);
		DatabaseHelper db = new DatabaseHelper(app);
		db.insertUser(v);
		db.close();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network, so this second launch takes the offline path and restores the user
		// row just inserted.
		shadowOf(cm).setActiveNetworkInfo(null);
		launch();
		assertTrue(app.isOnline());
		assertEquals("Stored", app.getNickName());
		assertEquals("k1", app.getUserKey());
		assertTrue(app.isLm360());
	}
}
