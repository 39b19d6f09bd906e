/*
 * Serves as the base for activities that talk to the account service. It stores a logged-in
 * account from a JSON reply both in the application object and in the local user table. It also
 * reads pano IDs and detail URLs out of replies and shows long, centred toasts. app is assigned in
 * onCreate, so saveAccount and saveAccountLens need onCreate to have run first. toast can be
 * called from any thread because it posts to a handler built with the activity.
 */
package com.weltaria.hotpano.user;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

import com.weltaria.hotpano.HotApplication;
import com.weltaria.hotpano.entity.User;
import com.weltaria.hotpano.utils.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AbstractLoginActivity extends Activity {

	private HotApplication app;
	private Toast toast = null;
	/**
	 * Bound to the thread that builds the activity, the main thread, so Runnables posted here may
	 * touch the UI.
	 */
	protected final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (HotApplication) getApplication();
	}

	protected User login(IResult result) {
		return null;

	}

	/**
	 * 保存用户信息，首先保存到全局变量中，然后保存到数据库
	 * 
	 * @throws JSONException
	 */
	protected void saveAccount(String data) throws JSONException {
		// Each value is copied to app and into values under the same key. getInt and getString
		// throw JSONException when a key is missing. In that case fields already set on app stay
		// set, and nothing is written to the database.
		ContentValues values = new ContentValues();
		JSONObject obj = new JSONObject(data);
		app.setPanoCount(obj.getInt("PanoCount"));
		values.put("PanoCount", obj.getInt("PanoCount"));

		app.setFollowerCount(obj.getInt("FollowerCount"));
		values.put("FollowerCount", obj.getInt("FollowerCount"));

		app.setAccountID(obj.getInt("AccountID"));
		values.put("AccountID", obj.getInt("AccountID"));

		app.setNickName(obj.getString("NickName"));
		values.put("NickName", obj.getString("NickName"));

		app.setContactEmail(obj.getString("ContactEmail"));
		values.put("ContactEmail", obj.getString("ContactEmail"));

		app.setHasLensCode(obj.getBoolean("HasLensCode"));
		// The boolean is stored as 1 or 0 in the table.
		if (obj.getBoolean("HasLensCode") == true) {
			values.put("HasLensCode", 1);
		} else {
			values.put("HasLensCode", 0);
		}

		app.setNewCommentCount(obj.getInt("NewCommentCount"));
		values.put("NewCommentCount", obj.getInt("NewCommentCount"));

		app.setCountry(obj.getString("Country"));
		values.put("Country", obj.getString("Country"));

		// ZipCode and State are read with opt, so a missing key gives 0 or "" instead of throwing.
		app.setZipCode(obj.optInt("ZipCode"));
		values.put("ZipCode", obj.optInt("ZipCode"));

		app.setPhoto(obj.getString("Photo"));
		values.put("Photo", obj.getString("Photo"));

		app.setCity(obj.getString("City"));
		values.put("City", obj.getString("City"));

		app.setNewFollowerCount(obj.getInt("NewFollowerCount"));
		values.put("NewFollowerCount", obj.getInt("NewFollowerCount"));

		app.setState(obj.optString("State"));
		values.put("State", obj.optString("State"));

		app.setEmail(obj.getString("Email"));
		values.put("Email", obj.getString("Email"));

		app.setAddress(obj.getString("Address"));
		values.put("Address", obj.getString("Address"));

		app.setGender(obj.getString("Gender"));
		values.put("Gender", obj.getString("Gender"));

		app.setFollowingCount(obj.getInt("FollowingCount"));
		values.put("FollowingCount", obj.getInt("FollowingCount"));

		app.setMobile(obj.getString("Mobile"));
		values.put("Mobile", obj.getString("Mobile"));

		app.setLensCode(obj.getString("LensCode"));
		values.put("LensCode", obj.getString("LensCode"));

		app.setPushToken(obj.getString("PushToken"));
		values.put("PushToken", obj.getString("PushToken"));

		app.setIntro(obj.getString("Intro"));
		values.put("Intro", obj.getString("Intro"));

		app.setVersion(obj.getString("Version"));
		values.put("Version", obj.getString("Version"));

		app.setUserKey(obj.getString("UserKey"));
		values.put("UserKey", obj.getString("UserKey"));

		values.put("PanoLogoType", obj.getInt("PanoLogoType"));
		app.setPanoLogoType(obj.getInt("PanoLogoType"));

		values.put("PanoLogoUrl", obj.getString("PanoLogoUrl"));
		app.setPanoLogoUrl(obj.getString("PanoLogoUrl"));
		// The user key is also kept in a static field of HttpChannel.
		HttpChannel.USERKEY_VALUE = obj.getString("UserKey");
		// A missing list is skipped. LensType "0" sets Hotmini and "1" sets Lm360; any other value
		// is ignored. These flags are only ever set to true here, so an earlier true is never
		// cleared.
		JSONArray jt = obj.optJSONArray("CameraLensList");
		if (jt != null) {
			for (int i = 0; i < jt.length(); i++) {
				JSONObject obj2 = (JSONObject) jt.opt(i);
				if (obj2.getString("LensType").equals("0")) {
					app.setHotmini(true);
					values.put("Hotmini", 1);
				} else if (obj2.getString("LensType").equals("1")) {
					app.setLm360(true);
					values.put("Lm360", 1);
				}
			}
		}
		DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
		helper.getReadableDatabase();
		Cursor c = helper.queryUser();
		// With no stored user yet the values are inserted; otherwise the existing user data is
		// updated.
		if (c.getCount() == 0) {
			helper.insertUser(values);

		} else {
			helper.updateUser(values);
		}
		helper.close();
		c.close();

	}

	protected void saveAccountLens(String data) throws JSONException {
		// Only the first element is read. An empty array makes getJSONObject(0) throw
		// JSONException.
		JSONArray ja = new JSONArray(data);
		JSONObject obj = ja.getJSONObject(0);
		if (obj.getInt("LensType") == 0) {
			app.setHotmini(true);
		} else if (obj.getInt("LensType") == 1) {
			app.setLm360(true);
		}
	}

	/**
	 * For example, {"PanoID":"7"} gives "7". A missing key throws JSONException, which
	 * CreatePanoid catches.
	 */
	protected String getPanoid(String data) throws JSONException {
		JSONObject obj = new JSONObject(data);
		return obj.getString("PanoID");
	}

	protected String getPanoUrl(String data) throws JSONException {
		JSONObject obj = new JSONObject(data);
		return obj.getString("PanoUrl");
	}

	/**
	 * Each call builds a new toast and replaces the toast field, running on the handler's main
	 * thread.
	 */
	public void toast(final String mess) {
		final Activity activity = this;
		handler.post(new Runnable() {
			public void run() {
				toast = Toast.makeText(activity, mess, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});

	}
}
