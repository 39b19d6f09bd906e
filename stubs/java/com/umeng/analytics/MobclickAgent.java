/*
 * Stand-in for com.umeng.analytics.MobclickAgent of the umeng analytics SDK, which can't be had.
 * Plain: it records nothing and sends nothing; it lets the app's onResume/onPause calls run.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
