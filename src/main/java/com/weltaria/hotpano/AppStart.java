/*
 * Launch screen that prepares storage and session state and then opens MainTab. onCreate takes the
 * last cached network location as text coordinates and creates three folders on external storage.
 * onResume reads saved preferences and picks one of three paths. On first run a worker thread
 * copies the bundled sample images using those coordinates. With auto login it signs in on a
 * worker thread. Otherwise it only waits 800 ms through myhandler. Both saveAccount overloads fill
 * the shared HotApplication with user fields: one reads the last stored database row, the other
 * parses a login response and also writes it to the database.
 */
package com.weltaria.hotpano;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.weltaria.hotpano.user.AccountService;
import com.weltaria.hotpano.user.HttpChannel;
import com.weltaria.hotpano.user.IResult;
import com.weltaria.hotpano.utils.DatabaseHelper;
import com.weltaria.hotpano.utils.SDCardUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppStart extends Activity {
	private HotApplication app;
	/**
	 * Holds Double.toString output, or "0.000000" when no location is cached; both values are
	 * passed to SDCardUtil.panoToSdcard for every sample image.
	 */
	private String latitude;
	private String longitude;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appstart);

		app = (HotApplication) this.getApplication();

		LocationManager lm;
		Location location;
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Only an already cached fix is read and no updates are requested, so location is null
		// when the network provider has no fix yet.
		location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		latitude="0.000000";
		longitude="0.000000";
		if (location != null) {
			latitude = Double.toString(location.getLatitude());
			longitude = Double.toString(location.getLongitude());
		}

		// mkdirs also creates the parent HotPano folder, and its return value is ignored, so a
		// failed creation goes unnoticed here.
		File sd_images = new File(Environment.getExternalStorageDirectory().toString()
				+ "/HotPano/Images");
		File sd_fisheyeimages = new File(Environment.getExternalStorageDirectory().toString()
				+ "/HotPano/FishEyeImages");
		File sd_thumbs = new File(Environment.getExternalStorageDirectory().toString()
				+ "/HotPano/Thumbs");
		if (!sd_images.exists()) {
			sd_images.mkdirs();
		}

		if (!sd_fisheyeimages.exists()) {
			sd_fisheyeimages.mkdirs();
		}

		if (!sd_thumbs.exists()) {
			sd_thumbs.mkdirs();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();		
		SharedPreferences settings = getSharedPreferences("com.weltaria.hotpano",
				Activity.MODE_PRIVATE);
		Integer useCount=settings.getInt("use_count", 0);
		final Boolean auto=settings.getBoolean("auto", false);
		final int df=settings.getInt("df_pano", 0);
		final String account=settings.getString("account", "");
		final String password=settings.getString("password", "");
		
		// Any df_pano value other than 1, including the default 0 or a value such as 2, maps to
		// lens type 0.
		if (df==1) {
			app.setLensType(1);
		}else{
			app.setLensType(0);
		}

		// A missing use_count key reads as 0, so a fresh install takes this first-run branch.
		if (useCount == 0) {
			// First run: copy the bundled sample panoramas to the SD card
			Runnable run = new Runnable() {
				@Override
				public void run() {
					try {
						assets = getAssets();
						// list returns bare names relative to the image folder, so each open call
						// adds the "image/" prefix back.
						images = assets.list("image");
						for (int i = 0; i < images.length; i++) {
							InputStream is = assets.open("image/"
									+ images[i].toString());
							SDCardUtil.panoToSdcard(is,
									images[i].toString(), latitude,
									longitude, AppStart.this);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					// This step runs on the worker thread after the copy loop, so MainTab opens
					// only once copying has ended or failed, with no 800 ms delay.
					Intent intent = new Intent(AppStart.this, MainTab.class);
					intent.putExtra("id", 0);
					startActivity(intent);
					AppStart.this.finish();
				}
			};
			Thread thread=new Thread(run);
			thread.start();	
		}else{
			// Login is tried only when auto login is enabled and the app is not already online;
			// every other case goes straight to the delayed handler.
			if (auto && !app.isOnline()) {
				Runnable run = new Runnable() {
					@Override
					public void run() {
						ConnectivityManager cwjManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo info = cwjManager.getActiveNetworkInfo();
						if (info != null && info.isConnected()) {
							try {
								// The network call runs off the main thread, and a successful
								// result's data is handed as JSON text to saveAccount(String).
								IResult result = accountService.login(account, password);
								if (result.isSuccess()) {
									app.setOnline(true);
									saveAccount(result.getData().toString());
								}
							} catch (Exception e) {
								app.setOnline(true);
								saveAccount();
							}
							// Each branch of this thread posts message 1 after 800 ms, so MainTab
							// is opened on the main thread through myhandler.
							myhandler.sendEmptyMessageDelayed(1, 800);
						}else{
							// Offline: restore the last stored account
							app.setOnline(true);
							saveAccount();
							myhandler.sendEmptyMessageDelayed(1, 800);
						}
					}
				};
				Thread thread=new Thread(run);
				thread.start();
			}else{
				myhandler.sendEmptyMessageDelayed(1, 800);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		System.gc();
		super.onDestroy();
	}
	
	/**
	 * Written only by the first-run Runnable and not read anywhere else in this class.
	 */
	private String[] images = null;
	private AssetManager assets = null;
	private AccountService accountService=new AccountService();
	/**
	 * Created during field initialisation on the main thread, so handleMessage runs on the main
	 * thread; it ignores msg.what and always opens MainTab with id 0, then finishes.
	 */
	private Handler myhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Intent intent = new Intent(AppStart.this, MainTab.class);
			intent.putExtra("id", 0);
			startActivity(intent);
			AppStart.this.finish();
		}
	};
	
	/**
	 * Reads only the last row returned by queryUser; when the table is empty nothing on app
	 * changes.
	 */
	public void saveAccount(){
		DatabaseHelper dao = new DatabaseHelper(
				this.getApplicationContext());
		dao.getReadableDatabase();
		Cursor cursor = dao.queryUser();
		if (cursor.moveToLast()) {
			app.setPanoCount(cursor.getInt(cursor
					.getColumnIndex("PanoCount")));
			app.setFollowerCount(cursor.getInt(cursor
					.getColumnIndex("FollowerCount")));
			app.setAccountID(cursor.getInt(cursor
					.getColumnIndex("AccountID")));
			app.setNickName(cursor.getString(cursor
					.getColumnIndex("NickName")));
			app.setContactEmail(cursor.getString(cursor
					.getColumnIndex("ContactEmail")));
			// Any stored value other than 0 counts as having a lens code.
			if (cursor.getInt(cursor
					.getColumnIndex("HasLensCode"))==0) {
				app.setHasLensCode(false);
			}else{
				app.setHasLensCode(true);
			}
			app.setNewCommentCount(cursor.getInt(cursor
					.getColumnIndex("NewCommentCount")));
			app.setCountry(cursor.getString(cursor
					.getColumnIndex("Country")));
			app.setZipCode(cursor.getInt(cursor
					.getColumnIndex("ZipCode")));
			app.setPhoto(cursor.getString(cursor
					.getColumnIndex("Photo")));
			app.setCity(cursor.getString(cursor
					.getColumnIndex("City")));
			app.setNewFollowerCount(cursor.getInt(cursor
					.getColumnIndex("NewFollowerCount")));
			app.setState(cursor.getString(cursor
					.getColumnIndex("State")));
			app.setEmail(cursor.getString(cursor
					.getColumnIndex("Email")));
			app.setAddress(cursor.getString(cursor
					.getColumnIndex("Address")));
			app.setGender(cursor.getString(cursor
					.getColumnIndex("Gender")));
			app.setFollowingCount(cursor.getInt(cursor
					.getColumnIndex("FollowingCount")));
			app.setMobile(cursor.getString(cursor
					.getColumnIndex("Mobile")));
			app.setLensCode(cursor.getString(cursor
					.getColumnIndex("LensCode")));
			app.setPushToken(cursor.getString(cursor
					.getColumnIndex("PushToken")));
			app.setIntro(cursor.getString(cursor
					.getColumnIndex("Intro")));
			app.setVersion(cursor.getString(cursor
					.getColumnIndex("Version")));
			app.setUserKey(cursor.getString(cursor
					.getColumnIndex("UserKey")));
			app.setPanoLogoType(cursor.getInt(cursor
					.getColumnIndex("PanoLogoType")));
			app.setPanoLogoUrl(cursor.getString(cursor
					.getColumnIndex("PanoLogoUrl")));
			// Lm360 and Hotmini are only ever set true here, so a stored 0 leaves whatever value
			// app already holds.
			if (cursor.getInt(cursor
					.getColumnIndex("Lm360"))==1) {
				app.setLm360(true);
			}
			if (cursor.getInt(cursor
					.getColumnIndex("Hotmini"))==1) {
				app.setHotmini(true);
			}
		}
		// The helper is closed before the cursor.
		dao.close();
		cursor.close();
	}
	
	/**
	 * Each field goes both to app and to the row values. get* calls throw JSONException on a
	 * missing key, so a failure partway leaves app partly updated and writes nothing. ZipCode and
	 * State use opt*, giving 0 and "" when absent.
	 */
	protected void saveAccount(String json) throws JSONException {
		ContentValues values = new ContentValues();
		JSONObject obj = new JSONObject(json);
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
		if (obj.getBoolean("HasLensCode")) {
			values.put("HasLensCode", 1);
		}else{
			values.put("HasLensCode", 0);
		}
		app.setNewCommentCount(obj.getInt("NewCommentCount"));
		values.put("NewCommentCount", obj.getInt("NewCommentCount"));
		app.setCountry(obj.getString("Country"));
		values.put("Country", obj.getString("Country"));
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
        // The user key is also stored in the static HttpChannel.USERKEY_VALUE.
        app.setUserKey(obj.getString("UserKey"));
        values.put("PanoLogoType", obj.getInt("PanoLogoType"));
        app.setPanoLogoType(obj.getInt("PanoLogoType"));
        values.put("PanoLogoUrl", obj.getString("PanoLogoUrl"));
        app.setPanoLogoUrl(obj.getString("PanoLogoUrl"));
        values.put("UserKey", obj.getString("UserKey"));
        HttpChannel.USERKEY_VALUE=obj.getString("UserKey");
        
        // One entry with LensType "0" enables only Hotmini, and "1" enables only Lm360. Two
        // entries enable both, whatever their types. Any other length or LensType leaves the flags
        // and both columns untouched, so an update keeps their earlier stored values. Example:
        // [{"LensType":"1"}] sets Hotmini false and Lm360 true, stored as 0 and 1.
        JSONArray jt=obj.optJSONArray("CameraLensList");
        if (jt!=null) {
			if (jt.length()==1) {
				JSONObject obj2 = (JSONObject) jt.opt(0);
				if (obj2.getString("LensType").equals("0")) {
					app.setHotmini(true);
					app.setLm360(false);
					values.put("Hotmini", 1);
					values.put("Lm360", 0);
				}else if (obj2.getString("LensType").equals("1")) {
					app.setHotmini(false);
					app.setLm360(true);
					values.put("Hotmini", 0);
					values.put("Lm360", 1);
				}
			}else if (jt.length()==2) {
				app.setHotmini(true);
				app.setLm360(true);
				values.put("Hotmini", 1);
				values.put("Lm360", 1);
			}
		}
		
		DatabaseHelper dao = new DatabaseHelper(
				this.getApplicationContext());
		// The returned database is not kept; the calls below go through the helper's own methods.
		dao.getReadableDatabase();
		Cursor cursor=dao.queryUser();
		// An empty result inserts the first row and any existing row count takes the update path,
		// so this method never adds a second row by itself.
		if (cursor.getCount()==0) {
			dao.insertUser(values);
		}else{
			dao.updateUser(values);
		}
		dao.close();
		cursor.close();
	}
}
