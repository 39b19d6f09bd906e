/*
 * Stand-in for com.umeng.fb.UMFeedbackService of the umeng feedback SDK, which can't be had.
 * Plain: openUmengFeedbackSDK starts a send chooser for a feedback message instead of umeng's
 * conversation screen; nothing is sent to umeng.
 */
package com.umeng.fb;

import android.content.Context;
import android.content.Intent;

public class UMFeedbackService {

	public static void setGoBackButtonVisible() {
	}

	public static void openUmengFeedbackSDK(Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
		context.startActivity(Intent.createChooser(intent, "Feedback"));
	}
}
