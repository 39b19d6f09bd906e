/*
 * Drives every row of the More tab and checks what each row does. tap() finds the TextView whose
 * text equals the row's string, clicks its parent row, drains the main looper and returns the next
 * activity intent the tab started. The first test walks the rows in turn: share and market
 * intents, the follow, about and web pages built from the returned intents, then logout and the
 * login prompt broadcast. The second posts a release to the server and expects the update dialog
 * to offer its APK. The third swaps the account service so the reply holds no version.
 */
package com.weltaria.hotpano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.weltaria.hotpano.entity.Constants;
import com.weltaria.hotpano.more.AboutActivity;
import com.weltaria.hotpano.more.AboutPanoActivity;
import com.weltaria.hotpano.more.HelpActivity;
import com.weltaria.hotpano.user.AccountService;
import com.weltaria.hotpano.user.HttpResult;
import com.weltaria.hotpano.user.IResult;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Each row of the More tab does its work. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	/**
	 * JUnit makes a new instance for each test, so these fields give every test its own freshly
	 * set-up MoreActivity.
	 */
	final HotApplication app = (HotApplication) RuntimeEnvironment.getApplication();
	final ActivityController<MoreActivity> tab = Robolectric.buildActivity(MoreActivity.class).setup();
	final MoreActivity more = tab.get();

	/**
	 * Depth-first search that returns the first TextView whose text equals the given string
	 * exactly, or null when none does.
	 */
	static TextView find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return (TextView) v;
		}
		// The instanceof test in the loop condition stops the loop at once for a view that is not
		// a group.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = find(((ViewGroup) v).getChildAt(i), text);
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	/** Taps the row that reads the string and returns the screen it opened, if any. */
	static Intent tap(MoreActivity more, int text) {
		((View) find(more.findViewById(R.id.ll_main), more.getString(text)).getParent()).performClick();
		// Click handlers may post work to the main looper; idle() runs it before the started
		// intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity removes the intent it returns, so each tap sees only what it
		// started, and null when it started nothing.
		return shadowOf(more).getNextStartedActivity();
	}

	Intent tap(int text) {
		return tap(more, text);
	}

	@Test
	public void everyRowDoesItsWork() throws Exception {
		// The feedback row opens a chooser; the invite row's chooser wraps an ACTION_SEND whose
		// text is the invite body.
		assertEquals(Intent.ACTION_CHOOSER, tap(R.string.more_requireandfeedback).getAction());
		Intent send = tap(R.string.more_invitefriends).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(more.getString(R.string.more_tellfriendsemailbody), send.getStringExtra(Intent.EXTRA_TEXT));

		Intent follow = tap(R.string.more_followus);
		// The intent the follow row returned is used to build the page, so the page gets the
		// extras the row put in.
		AboutActivity page = Robolectric.buildActivity(AboutActivity.class, follow).setup().get();
		page.findViewById(R.id.twitter).performClick();
		assertTrue(shadowOf(page).getNextStartedActivity().getData().toString().startsWith("https://twitter.com/"));
		page.findViewById(R.id.facebook).performClick();
		assertTrue(shadowOf(page).getNextStartedActivity().getData().toString().startsWith("http://www.facebook.com/"));

		// The review row opens a market: URI.
		assertEquals("market", tap(R.string.more_giveusreview).getData().getScheme());
		assertEquals(HelpActivity.class.getName(), tap(R.string.more_help).getComponent().getClassName());

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, tap(R.string.more_about)).setup().get();
		assertEquals(more.getString(R.string.app_version), ((TextView) about.findViewById(R.id.version)).getText());
		// The left button on the about page finishes it.
		about.findViewById(R.id.left).performClick();
		assertTrue(about.isFinishing());

		// Arrays line up by index: the row more_aboutlens must open a WebView whose loaded URL
		// contains "ios_about_product" and whose title repeats the row text.
		String[] pages = { "ios_about_product", "ios_recommend_app" };
		int[] rows = { R.string.more_aboutlens, R.string.more_otherproducts };
		for (int i = 0; i < 2; i++) {
			AboutPanoActivity web = Robolectric.buildActivity(AboutPanoActivity.class, tap(rows[i])).setup().get();
			assertTrue(shadowOf((WebView) web.findViewById(R.id.moreweb)).getLastLoadedUrl().contains(pages[i]));
			assertEquals(more.getString(rows[i]), ((TextView) web.findViewById(R.id.title)).getText().toString());
		}

		app.setOnline(true);
		// Pausing and resuming lets the tab redraw from the online flag, so the logout row is
		// there for the next tap to find.
		tab.pause().resume();
		tap(R.string.more_logout);
		assertEquals(more.getString(R.string.more_loginoutsuccess), ShadowToast.getTextOfLatestToast());
		assertFalse(app.isOnline());
		// Logging out also clears the "auto" preference; the default true makes the assert fail if
		// the key is still set to true or absent.
		assertFalse(more.getSharedPreferences("com.weltaria.hotpano", 0).getBoolean("auto", true));
		tap(R.string.more_pleaselogin);
		// The last broadcast sent is the one the login row just sent, asking MainTab to show the
		// "user" tab.
		Intent toTab = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals(MainTab.class.getName(), toTab.getAction());
		assertEquals("user", toTab.getStringExtra("id"));
	}

	@Test
	public void checkForUpdateOffersOnlyANewerRelease() throws Exception {
		// Before any release is posted, the check ends with the latest-version toast; awaitToast
		// polls because the reply comes on a background thread.
		tap(R.string.more_checkupdate);
		UserTest.awaitToast(more.getString(R.string.more_isthelaestversion));

		// Posts a form-encoded release record with version 1.2.1, an APK URL and update text, so
		// the next check finds a release to offer.
		HttpURLConnection post = (HttpURLConnection) new URL(Constants.SERVER + "/standin/release").openConnection();
		post.setDoOutput(true);
		post.getOutputStream().write("Version=1.2.1&ApkURL=http%3A%2F%2Fapi.service.example%2Fhotpano.apk&UpdateInfo=Faster"
				.getBytes(StandardCharsets.UTF_8));
		assertEquals(200, post.getResponseCode());
		tap(R.string.more_checkupdate);
		// The dialog appears only once the server reply has been handled, so this polls for it.
		UserTest.await("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Faster", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://api.service.example/hotpano.apk", shadowOf(more).getNextStartedActivity().getDataString());
	}

	/** A reply that holds no version ends the check without offering or claiming anything. */
	@Test
	public void aReplyWithoutAVersionEndsTheCheck() {
		// Replaces the activity's private accountService so update() answers at once, without the
		// network, with RetState 1 and an empty Data object.
		ReflectionHelpers.setField(more, "accountService", new AccountService() {
			@Override
			public IResult update(String version) {
				return new HttpResult("{\"RetState\":1,\"Msg\":\"\",\"Data\":{}}");
			}
		});
		// doTask is called directly on the test thread rather than run as a task; idle() then runs
		// anything it posted.
		more.new Update(more).doTask(more);
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric clears the latest dialog and toast between tests, so null means this check
		// showed neither.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
