package com.weltaria.hotpano.local;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.weltaria.hotpano.AppStart;
import com.weltaria.hotpano.LocalActivity;
import com.weltaria.hotpano.MainTab;
import com.weltaria.hotpano.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocalScratchTest {
	@Test
	public void explore() throws Exception {
		Robolectric.buildActivity(AppStart.class).setup();
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		System.out.println("started: " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		RuntimeEnvironment.getApplication().getSharedPreferences("com.weltaria.hotpano", Context.MODE_PRIVATE).edit().putInt("use_count", 1).commit();
		Robolectric.buildActivity(LocalActivity.class).setup().get();
		LocalActivity local = LocalActivity.getinstance();

		for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
		ListView list = local.list;
		System.out.println("count=" + list.getAdapter().getCount() + " children=" + list.getChildCount() + " w=" + list.getWidth());
		for (int i = 0; i < list.getChildCount(); i++) {
			View r = list.getChildAt(i);
			System.out.println(((TextView) r.findViewById(R.id.panoname)).getText() + " | " + ((TextView) r.findViewById(R.id.panotime)).getText() + " | " + ((TextView) r.findViewById(R.id.panoupload)).getText() + " | " + ((ImageView) r.findViewById(R.id.panoimage)).getDrawable());
		}
		System.out.println("help=" + local.findViewById(R.id.localhelp).getVisibility());
		local.findViewById(R.id.swtitle).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		System.out.println("popup=" + pw + " showing=" + (pw != null && pw.isShowing()));
		ListView pl = (ListView) pw.getContentView().findViewById(R.id.list);
		System.out.println("popup count=" + pl.getAdapter().getCount() + " children=" + pl.getChildCount());
	}
}
