/*
 * Tests the user tab and its account rules against the account server: register, login with wrong
 * and right passwords, the profile with photo and nickname edits, password reset, refused
 * registrations, the JSON reply readers and a failing NetworkWeakAsyncTask. open() builds
 * UserActivity and keeps its controller in tab, so register() and the tests can pause and resume
 * the same screen. fill() types pairs of field ids and texts, then taps a button. await() polls a
 * condition while advancing the main looper, because server replies arrive on background threads.
 * register() logs the new account out through a separate MoreActivity, so each test starts from
 * the login form. Gallery stands as the picker's content provider and answers a file path.
 */
package com.weltaria.hotpano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.weltaria.hotpano.user.AccountService;
import com.weltaria.hotpano.user.CameraCodeActivity;
import com.weltaria.hotpano.user.DataAccessException;
import com.weltaria.hotpano.user.HttpResult;
import com.weltaria.hotpano.user.IResult;
import com.weltaria.hotpano.user.JsonResult;
import com.weltaria.hotpano.user.NetworkWeakAsyncTask;
import com.weltaria.hotpano.utils.DatabaseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

/** The user tab, and the account rules it rests on, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class UserTest {

	/**
	 * Cast so tests can read the online flag and nickname the app keeps.
	 */
	final HotApplication app = (HotApplication) RuntimeEnvironment.getApplication();

	/**
	 * Set by open(); register() and the tests pause and resume it to make the screen redraw.
	 */
	ActivityController<UserActivity> tab;

	/** Starts the user tab's screen as its tab does (Robolectric's TabHost starts none). */
	UserActivity open() {
		// The folder is created before the screen is built, since the screen works with it.
		new File(Environment.getExternalStorageDirectory(), "HotPano/Thumbs").mkdirs(); // as AppStart does
		return (tab = Robolectric.buildActivity(UserActivity.class).setup()).get();
	}

	/**
	 * Up to 200 rounds, each advancing the looper clock by 100 ms and sleeping 50 ms, so about 10
	 * s of real time; the final assert reports what was awaited.
	 */
	static void await(String what, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		assertTrue(what, done.getAsBoolean());
	}

	static void awaitToast(String text) throws InterruptedException {
		// Only the latest toast is compared, so an older toast with the same text does not count
		// once another has followed it.
		await("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Types into the fields of the screen and taps the button. */
	static void fill(Activity a, int button, Object... idsAndTexts) {
		// The varargs alternate an Integer id and a String text: (R.id.username, email,
		// R.id.userpsw, "pw") fills two fields. With no pairs the call just taps the button, which
		// is how forms are opened.
		for (int i = 0; i < idsAndTexts.length; i += 2) {
			((EditText) a.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
		}
		a.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String email(String who) {
		// nanoTime makes each address new on every run, so registration never meets an address
		// left by an earlier run.
		return who + System.nanoTime() + "@example.org";
	}

	/** Registers through the register form, which then shows the profile; leaves the account logged out. */
	void register(Activity user, String email, String nick, String password) throws InterruptedException {
		// The first call opens the register form; the second fills and submits it.
		fill(user, R.id.zhuce);
		fill(user, R.id.resok, R.id.resemail, email, R.id.resname, nick, R.id.respsw, password);
		awaitToast(user.getString(R.string.user_register_success));
		await("profile", () -> user.findViewById(R.id.usersave) != null);
		// Logout goes through a separate More screen; it acts on the shared app state, not on this
		// activity.
		MoreTest.tap(Robolectric.buildActivity(MoreActivity.class).setup().get(), R.string.more_logout);
		// Pausing and resuming makes the user tab redraw from the logged-out state.
		tab.pause().resume(); // back on the user tab
	}

	void login(Activity user, String email, String password) {
		fill(user, R.id.loginok, R.id.username, email, R.id.userpsw, password);
	}

	@Test
	public void userTabLogsInRegistersRetrievesAndEditsTheProfile() throws Exception {
		UserActivity user = open();
		assertNotNull(user.findViewById(R.id.loginok));
		String email = email("ann");
		register(user, email, "Ann", "secret1");
		assertNotNull("logged out shows the login form", user.findViewById(R.id.loginok));

		login(user, email, "wrong");
		awaitToast("Wrong account or password");
		assertNotNull(user.findViewById(R.id.loginok));

		login(user, email, "secret1");
		// The profile replaces the login form only after the reply, so this waits for its email
		// field.
		await("profile", () -> user.findViewById(R.id.theeamil) != null);
		assertEquals(email, ((TextView) user.findViewById(R.id.theeamil)).getText().toString());
		assertEquals("Ann", ((TextView) user.findViewById(R.id.psuedit)).getText().toString());
		ImageButton photo = user.findViewById(R.id.psimg);
		// The photo loads in the background; the drawable is a BitmapDrawable with a bitmap only
		// once it has arrived.
		await("photo", () -> photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap() != null);
		assertTrue(app.isOnline());
		assertTrue(app.getSharedPreferences("com.weltaria.hotpano", 0).getBoolean("auto", false));
		// A successful login stores the user row locally, with the email typed.
		Cursor c = new DatabaseHelper(app).queryUser();
		assertTrue(c.moveToFirst());
		assertEquals(email, c.getString(c.getColumnIndex("Email")));
		c.close();

		// a new nickname and a photo picked from the gallery, as big as the photo button
		File picked = new File(app.getCacheDir(), "me.png");
		// The picked image is a PNG the size of the photo button, written to the cache folder.
		try (FileOutputStream out = new FileOutputStream(picked)) {
			Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		user.findViewById(R.id.psimg).performClick();
		// Tapping the photo asks for content with ACTION_GET_CONTENT; no picker runs, so the test
		// delivers the result itself with request code 1.
		Intent pick = shadowOf(user).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		Uri image = Uri.parse("content://media.test/images/1");
		// Registers Gallery under the authority "media.test", so queries on the picked URI reach
		// Gallery.query and get Gallery.path.
		Robolectric.buildContentProvider(Gallery.class).create("media.test");
		Gallery.path = picked.getPath();
		// First case: the provider answers a real file path, which the screen can read the image
		// from.
		user.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(image));
		((EditText) user.findViewById(R.id.psuedit)).setText("Annie");
		user.findViewById(R.id.usersave).performClick();
		awaitToast(user.getString(R.string.user_pic_modify));
		// and one from a picker that gives no file path (a cloud or document provider)
		ShadowToast.reset();
		ShadowBitmapFactory.setAllowInvalidImageData(false); // no file, no bitmap, as on a device
		// Second case: the provider answers a null path, so the image can only come from the input
		// stream registered for the URI on the next line.
		Gallery.path = null;
		shadowOf(app.getContentResolver()).registerInputStream(image, new FileInputStream(picked));
		user.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(image));
		user.findViewById(R.id.usersave).performClick();
		awaitToast(user.getString(R.string.user_pic_modify));
		// Resuming redraws the tab, and the photo shown must still hold a bitmap that has not been
		// recycled.
		tab.pause().resume(); // back on the tab: it shows the photo picked
		assertFalse(((BitmapDrawable) ((ImageButton) user.findViewById(R.id.psimg)).getDrawable()).getBitmap().isRecycled());
		await("nickname saved", () -> "Annie".equals(app.getNickName()));
		// Logging in again straight through AccountService shows the server stored the new
		// nickname and a photo URL.
		IResult again = new AccountService().login(email, "secret1");
		assertEquals("Annie", again.getData().getString("NickName"));
		assertTrue(again.getData().getString("Photo").contains("/files/photo"));

		// a lens that isn't bound opens the lens scan
		user.findViewById(R.id.panomini).performClick();
		// The lens button, with no lens bound to the account, starts the lens scan screen.
		assertEquals(CameraCodeActivity.class.getName(), shadowOf(user).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void forgottenPasswordSendsMailOnlyForAKnownAccount() throws Exception {
		UserActivity user = open();
		String email = email("bob");
		register(user, email, "Bob", "pw");
		// Opens the reset form; an unknown address is refused, and the registered one gets mail
		// and the login form again.
		fill(user, R.id.mima);
		fill(user, R.id.resok, R.id.getemail, "nobody@example.org");
		awaitToast("No account with this email");
		fill(user, R.id.resok, R.id.getemail, email);
		awaitToast(user.getString(R.string.user_sendtoyouremail));
		await("back to login", () -> user.findViewById(R.id.loginok) != null);
	}

	@Test
	public void registeringATakenEmailOrAnEmptyFieldIsRefused() throws Exception {
		UserActivity user = open();
		String email = email("cy");
		register(user, email, "Cy", "pw");
		fill(user, R.id.zhuce);
		// Same email with a new nickname and password: the server refuses it as taken.
		fill(user, R.id.resok, R.id.resemail, email, R.id.resname, "Cy2", R.id.respsw, "pw2");
		awaitToast("This email is already registered");
		// A fresh address with an empty nickname is refused, the form stays, and no one is logged
		// in.
		fill(user, R.id.resok, R.id.resemail, email("dee"), R.id.resname, "", R.id.respsw, "pw");
		awaitToast("Please fill in email, nickname and password");
		assertNotNull("still the register form", user.findViewById(R.id.resemail));
		assertEquals(false, app.isOnline());
	}

	@Test
	public void repliesReadTheirNumbersListsAndArrays() throws Exception {
		// AccountID 7 reads as a Long and as a Double, Rate 1.5 as a float; getList takes a dotted
		// path, so "a.Items" reaches the Items array in object a, with one child, and "b.Items"
		// has two. When Data is an array, toString gives that array's JSON.
		JsonResult data = new HttpResult("{\"RetState\":1,\"Msg\":\"\",\"Data\":{\"AccountID\":7,\"Rate\":1.5,"
				+ "\"a\":{\"Items\":[{\"n\":1}]},\"b\":{\"Items\":[{\"n\":2},{\"n\":3}]}}}").getData();
		assertEquals(Long.valueOf(7), data.getLong("AccountID"));
		assertEquals(Double.valueOf(7), data.getDouble("AccountID"));
		assertEquals(Float.valueOf(1.5f), data.getFloat("Rate"));
		assertEquals(1, data.getList("a.Items").getChilds().size());
		assertEquals(2, data.getList("b.Items").getChilds().size());
		assertEquals("[{\"n\":1}]", new HttpResult("{\"RetState\":1,\"Msg\":\"\",\"Data\":[{\"n\":1}]}").toString());
	}

	@Test
	public void aTaskThatFailsWithoutAListenerReachesItsExceptionHook() throws Exception {
		// A one-element array lets the anonymous task record the exception for the test to read.
		Exception[] seen = new Exception[1];
		// The test object is the target; doTask throws and no listener is set, so the exception
		// must reach handException; get() blocks until the task has finished.
		new NetworkWeakAsyncTask<Object, Void, Void, Object>(this) {
			protected Void doTask(Object target, Object... params) {
				throw new DataAccessException("server down");
			}

			protected void handException(Object target, Exception e) {
				seen[0] = e;
			}
		}.execute().get();
		assertEquals("server down", seen[0].getMessage());
	}

	/** The gallery's content provider: answers the picked image's file path (or none). */
	public static class Gallery extends ContentProvider {
		/**
		 * Static so the test can change what the provider answers between picks.
		 */
		static String path;

		public boolean onCreate() {
			return true;
		}

		/**
		 * Answers one row with the requested columns and a single value, the path, which is null
		 * in the no-file case.
		 */
		public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(columns);
			c.addRow(new Object[] { path });
			return c;
		}

		/**
		 * The remaining methods do nothing; only query and getType are needed to answer the pick.
		 */
		public String getType(Uri uri) {
			return "image/png";
		}

		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}
}
