/*
 * Hosts four activities as tabs (local, communit, user and more), switched by four radio buttons.
 * The tab screen is built only when the stored use_count is at least 1; otherwise HelpActivity
 * starts and this activity finishes. A broadcast whose action is this class's name either switches
 * to the tab named by its id extra or, without an id, hides or shows the radio bar according to
 * its display extra. Both branches then copy the network provider's last known location, when
 * there is one, into the application.
 */
package com.weltaria.hotpano;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.weltaria.hotpano.more.HelpActivity;

public class MainTab extends ActivityGroup implements CompoundButton.OnCheckedChangeListener {

	private RadioButton rbtn1, rbtn2, rbtn3,rbtn4;
	private TabHost mHost;
	private Intent caraIntent, newsIntent, myInfoIntent, aboutIntent;
	private RadioGroup mainRG;
	private HotApplication app;
	private ShowTabReceiver showTabReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (HotApplication) getApplication();
		SharedPreferences sp = getSharedPreferences("com.weltaria.hotpano",
				Context.MODE_PRIVATE);
		Integer useCount = sp.getInt("use_count", 0);
		// SharedPreferences returns 0 when use_count was never stored, so that case takes the help
		// branch.
		if (useCount >= 1) {
			setContentView(R.layout.maintabs);
			rbtn1 = (RadioButton) findViewById(R.id.radio_button1);
			rbtn2 = (RadioButton) findViewById(R.id.radio_button2);
			rbtn3 = (RadioButton) findViewById(R.id.radio_button3);
			rbtn4 = (RadioButton) findViewById(R.id.radio_button4);
			mainRG = (RadioGroup) findViewById(R.id.main_radio);
			initTabs();
			initRadios();
			// setupIntent adds tabs to mHost, which initTabs creates and attaches to the local
			// activity manager, so initTabs must run first.
			setupIntent();

			showTabReceiver = new ShowTabReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(MainTab.class.getName());
			registerReceiver(showTabReceiver, filter);
			// A MainTab started with a tab name opens on it; the broadcast sent with it comes too early.
			if (getIntent().getStringExtra("id") != null) {
				showTabReceiver.onReceive(this, getIntent());
			}
		} else {
			Intent i = new Intent(this, HelpActivity.class);
			startActivity(i);
			finish();
		}
		// 获取本地定位信息
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location location = lm
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (location != null) {
			app.setLat(location.getLatitude());
			app.setLng(location.getLongitude());
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initTabs() {
		mHost = (TabHost) findViewById(R.id.tabhost);
		mHost.setup(getLocalActivityManager());
		caraIntent = new Intent(this, LocalActivity.class);
		newsIntent = new Intent(this, CommunitActivity.class);
		myInfoIntent = new Intent(this, UserActivity.class);
		aboutIntent = new Intent(this, MoreActivity.class);
	}

	@Override
	protected void onDestroy() {
		try {
			// On the help branch showTabReceiver is null and was never registered, so this call
			// throws there; the catch lets onDestroy carry on.
			unregisterReceiver(showTabReceiver);
		} catch (Exception ignored) {
		}
		System.gc();
		super.onDestroy();
	}

	private void initRadios() {
		rbtn1.setOnCheckedChangeListener(this);
		rbtn2.setOnCheckedChangeListener(this);
		rbtn3.setOnCheckedChangeListener(this);
		rbtn4.setOnCheckedChangeListener(this);
	}

	private void setupIntent() {
		// These tags are the ones onCheckedChanged and ShowTabReceiver pass to setCurrentTabByTag,
		// so renaming a tag means changing it in all three places.
		mHost.addTab(buildTabSpec("local", "aaaa", R.drawable.ic_launcher, caraIntent));
		mHost.addTab(buildTabSpec("communit", "aaaa", R.drawable.ic_launcher, newsIntent));
		mHost.addTab(buildTabSpec("user", "bbbbbb", R.drawable.ic_launcher, myInfoIntent));
		mHost.addTab(buildTabSpec("more", "bbbbbb", R.drawable.ic_launcher, aboutIntent));
		
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// A radio group also calls this for the button being unchecked; only the newly checked
		// button switches tabs.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.radio_button1:
				mHost.setCurrentTabByTag("local");
				break;
			case R.id.radio_button2:
				mHost.setCurrentTabByTag("communit");
				break;
			case R.id.radio_button3:
				mHost.setCurrentTabByTag("user");
				break;
			case R.id.radio_button4:
				mHost.setCurrentTabByTag("more");
				break;
			}
		}
	}

	private TabHost.TabSpec buildTabSpec(String tag, String resLabel, final int resIcon,
			final Intent content) {
		return mHost.newTabSpec(tag).setIndicator(resLabel,getResources().getDrawable(resIcon)).setContent(content);
	}

	class ShowTabReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Bundle.getInt returns 0 for a missing display, so an intent with neither extra hides
			// the radio bar.
			String id = intent.getExtras().getString("id");
			int display = intent.getExtras().getInt("display");
			// Checking a radio button also switches the tab through onCheckedChanged. The id
			// "more" has no button here, so only setCurrentTabByTag switches to it.
			if (id != null) {
				if (id.equals("local")) {
					rbtn1.setChecked(true);
				} else if (id.equals("communit")) {
					rbtn2.setChecked(true);
				} else if (id.equals("user")) {
					rbtn3.setChecked(true);
				}
				mHost.setCurrentTabByTag(id);
			} else if (display == 0) {
				mainRG.setVisibility(View.GONE);
			} else if (display == 1) {
				mainRG.setVisibility(View.VISIBLE);
			}
		}
	}
}
