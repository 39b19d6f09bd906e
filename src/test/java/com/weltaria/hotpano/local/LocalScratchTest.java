package com.weltaria.hotpano.local;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.weltaria.hotpano.AppStart;
import com.weltaria.hotpano.LocalActivity;
import com.weltaria.hotpano.R;
import com.weltaria.hotpano.utils.SDCardUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "h1600dp")
public class LocalScratchTest {
	static void idle() throws Exception { for (int i = 0; i < 10; i++) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); Thread.sleep(30); } }
	static String sd() { return Environment.getExternalStorageDirectory().toString(); }
	static void pano(String name, int color) throws Exception {
		Bitmap b = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888); b.eraseColor(color);
		ByteArrayOutputStream o = new ByteArrayOutputStream(); b.compress(Bitmap.CompressFormat.JPEG, 90, o);
		SDCardUtil.panoToSdcard(new ByteArrayInputStream(o.toByteArray()), name + ".jpg", "1.0", "2.0", RuntimeEnvironment.getApplication());
	}
	static void dump(LocalActivity local) {
		ListView list = local.list;
		System.out.println("title=" + ((TextView) local.findViewById(R.id.title)).getText() + " count=" + list.getAdapter().getCount() + " children=" + list.getChildCount());
		for (int i = 0; i < list.getChildCount(); i++) {
			View r = list.getChildAt(i);
			System.out.println("  " + ((TextView) r.findViewById(R.id.panoname)).getText() + " | " + ((TextView) r.findViewById(R.id.panoupload)).getText() + " | sel=" + r.findViewById(R.id.select).getVisibility() + " del=" + r.findViewById(R.id.panodel).getVisibility());
		}
	}
	static void touch(View row, float x0, float x1) {
		long t = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 10, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, 10, 0));
	}
	static ListView popupList() throws Exception {
		idle();
		PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView pl = (ListView) pw.getContentView().findViewById(R.id.list);
		String s = ""; for (int i = 0; i < pl.getAdapter().getCount(); i++) s += pl.getAdapter().getItem(i) + ",";
		System.out.println("popup showing=" + pw.isShowing() + " items=" + s);
		return pl;
	}
	@Test
	public void explore() throws Exception {
		Robolectric.buildActivity(AppStart.class).setup();
		for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
		RuntimeEnvironment.getApplication().getSharedPreferences("com.weltaria.hotpano", Context.MODE_PRIVATE).edit().putInt("use_count", 1).commit();
		pano("Lake", Color.BLUE); pano("Forest", Color.GREEN); pano("Desert", Color.YELLOW);
		ActivityController<LocalActivity> c = Robolectric.buildActivity(LocalActivity.class).setup();
		LocalActivity local = c.get();
		idle();
		dump(local);
		// edit mode, select 2 rows
		local.findViewById(R.id.localright).performClick(); idle();
		touch(local.list.getChildAt(0), 10, 12); touch(local.list.getChildAt(2), 10, 12);
		dump(local);
		// save
		new File(sd() + "/DCIM/Camera").mkdirs();
		local.findViewById(R.id.save).performClick(); idle();
		System.out.println("toast=" + ShadowToast.getTextOfLatestToast() + " dcim=" + Arrays.toString(new File(sd() + "/DCIM/Camera").list()));
		dump(local);
		// move with nothing selected
		local.findViewById(R.id.localright).performClick(); idle();
		local.findViewById(R.id.moveal).performClick(); idle();
		System.out.println("popup after empty move=" + shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
		// groups: open the album popup -> edit groups
		local.findViewById(R.id.localright).performClick(); idle();
		local.findViewById(R.id.swtitle).performClick();
		ListView pl = popupList();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnedit).performClick(); idle();
		Intent ei = shadowOf(local).getNextStartedActivity();
		System.out.println("started " + ei);
		ActivityController<EditAlbumActivity> ec = Robolectric.buildActivity(EditAlbumActivity.class, ei).setup();
		EditAlbumActivity ea = ec.get(); idle();
		ea.list.getChildAt(0).findViewById(R.id.jian).performClick(); idle();
		ea.list.getChildAt(1).findViewById(R.id.editname).performClick(); idle();
		System.out.println("album rows=" + ea.list.getChildCount());
		((EditText) ea.list.getChildAt(0).findViewById(R.id.editname)).setText("Trips");
		((EditText) ea.list.getChildAt(1).findViewById(R.id.editname)).setText("Trips");
		ea.findViewById(R.id.right).performClick(); idle();
		System.out.println("toast=" + ShadowToast.getTextOfLatestToast() + " finishing=" + ea.isFinishing());
		((EditText) ea.list.getChildAt(1).findViewById(R.id.editname)).setText("Home");
		ea.findViewById(R.id.right).performClick(); idle();
		System.out.println("finishing=" + ea.isFinishing());
		c.pause().resume(); idle();
		// move 1 into Trips
		local.findViewById(R.id.localright).performClick(); idle();
		touch(local.list.getChildAt(0), 10, 12);
		local.findViewById(R.id.moveal).performClick();
		pl = popupList();
		pl.performItemClick(pl.getChildAt(1), 1, 0); idle();
		System.out.println("toast=" + ShadowToast.getTextOfLatestToast());
		dump(local);
		local.findViewById(R.id.swtitle).performClick();
		pl = popupList();
		pl.performItemClick(pl.getChildAt(2), 2, 0); idle();
		dump(local);
		local.findViewById(R.id.swtitle).performClick();
		pl = popupList();
		pl.performItemClick(pl.getChildAt(1), 1, 0); idle();
		dump(local);
		// delete selected in edit mode
		local.findViewById(R.id.localright).performClick(); idle();
		touch(local.list.getChildAt(0), 10, 12);
		local.findViewById(R.id.delete).performClick(); idle();
		dump(local);
		// swipe delete
		touch(local.list.getChildAt(0), 10, 120); idle();
		dump(local);
		local.list.getChildAt(0).findViewById(R.id.panodel).performClick(); idle();
		dump(local);
		System.out.println("thumbs=" + Arrays.toString(new File(sd() + "/HotPano/Thumbs").list()) + " images=" + Arrays.toString(new File(sd() + "/HotPano/Images").list()));
		// remove group, then save
		local.findViewById(R.id.swtitle).performClick(); popupList();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnedit).performClick(); idle();
		ea = Robolectric.buildActivity(EditAlbumActivity.class, shadowOf(local).getNextStartedActivity()).setup().get(); idle();
		System.out.println("album rows=" + ea.list.getChildCount());
		ea.list.getChildAt(0).findViewById(R.id.jian).performClick(); idle();
		((EditText) ea.list.getChildAt(0).findViewById(R.id.editname)).setText("Family");
		ea.findViewById(R.id.right).performClick(); idle();
		System.out.println("finishing=" + ea.isFinishing());
		c.pause().resume(); idle();
		local.findViewById(R.id.swtitle).performClick(); pl = popupList();
		pl.performItemClick(pl.getChildAt(2), 2, 0); idle();
		dump(local);
		System.out.println("db albums: " + android.database.DatabaseUtils.dumpCursorToString(new com.weltaria.hotpano.utils.DatabaseHelper(local).queryAlbum()));
		// tap a stitched row
		local.list.getChildAt(0); touch(local.list.getChildAt(0), 10, 12);
		System.out.println("play=" + shadowOf(local).getNextStartedActivity());
	}
}
