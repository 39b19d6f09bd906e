/*
 * Robolectric tests of the help pages and of the IndictorView dot row. firstUse sets use_count to
 * 0, so MainTab finishes and starts HelpActivity, which the test then builds from that intent. One
 * test pages through help with swipes and follows each of the three buttons. The rest check the
 * pictures for country CN, and how the dot row measures and draws.
 */
package com.weltaria.hotpano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.weltaria.hotpano.more.AboutPanoActivity;
import com.weltaria.hotpano.more.HelpActivity;
import com.weltaria.hotpano.more.IndictorView;
import com.weltaria.hotpano.more.ScrollLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	private final SharedPreferences sp = RuntimeEnvironment.getApplication()
			.getSharedPreferences("com.weltaria.hotpano", Context.MODE_PRIVATE);

	/**
	 * Five moves spaced evenly from from to to along y 100, within 60 ms, then the lift at to.
	 */
	private static void swipe(View v, float from, float to) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
		for (int i = 1; i <= 5; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
					from + (to - from) * i / 5, 100, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, to, 100, 0));
	}

	private static int page(HelpActivity help) {
		// Reads the private curentCircleNumber, the page the dots mark, counted from 1.
		return ReflectionHelpers.getField(help.findViewById(R.id.indictorView), "curentCircleNumber");
	}

	private HelpActivity firstUse() {
		sp.edit().putInt("use_count", 0).commit();
		MainTab tab = Robolectric.buildActivity(MainTab.class).setup().get();
		assertTrue(tab.isFinishing());
		Intent help = shadowOf(tab).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		return Robolectric.buildActivity(HelpActivity.class, help).setup().get();
	}

	@Test
	public void firstUseShowsPagedHelpAndItsButtonsLeadOn() {
		HelpActivity help = firstUse();
		// After this first use the stored count has risen to 1.
		assertEquals(1, sp.getInt("use_count", 0));
		ScrollLayout pages = help.findViewById(R.id.scorllView);
		assertEquals(5, pages.getChildCount());
		int w = pages.getWidth();
		assertEquals(1, page(help));
		// Moving from 80 % to 20 % of the width goes one page on. The two swipes back show that
		// paging stops at page 1.
		swipe(pages, w * 0.8f, w * 0.2f);
		assertEquals(2, page(help));
		swipe(pages, w * 0.2f, w * 0.8f);
		swipe(pages, w * 0.2f, w * 0.8f);
		assertEquals(1, page(help));

		// the first button: MainTab on the user tab
		help.button1.performClick();
		Intent next = shadowOf(help).getNextStartedActivity();
		MainTab tab = Robolectric.buildActivity(MainTab.class, next).setup().get();
		// Idling the main looper lets the tab switch that MainTab posts run before the tab is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("user", ((TabHost) tab.findViewById(R.id.tabhost)).getCurrentTabTag());
		assertTrue(((RadioButton) tab.findViewById(R.id.radio_button3)).isChecked());
		assertTrue(help.isFinishing());

		// the second: MainTab, and over it the lens page
		help = firstUse();
		help.button2.performClick();
		next = shadowOf(help).getNextStartedActivity();
		assertEquals(AboutPanoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("gyjt", next.getStringExtra("type"));
		// getNextStartedActivity pops in start order, so AboutPanoActivity was started before
		// MainTab.
		assertEquals(MainTab.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());

		// the third: MainTab on the local tab
		help = firstUse();
		help.button3.performClick();
		tab = Robolectric.buildActivity(MainTab.class, shadowOf(help).getNextStartedActivity()).setup().get();
		assertEquals("local", ((TabHost) tab.findViewById(R.id.tabhost)).getCurrentTabTag());
		// The third button starts MainTab only.
		assertNull(shadowOf(help).getNextStartedActivity());
	}

	/** Country CN shows the default help pictures, as the local tab's guide does. */
	@Test
	@Config(qualifiers = "en-rCN")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void countryCnShowsTheDefaultPictures() throws Exception {
		HelpActivity help = firstUse();
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) help.findViewById(R.id.imagev1)).getDrawable();
		// sameAs compares the shown bitmap pixel by pixel with the decoded asset. The NATIVE
		// graphics mode is needed for real decoding.
		assertTrue(shown.getBitmap().sameAs(BitmapFactory.decodeStream(help.getAssets().open("help_1.jpg"))));
	}

	/** Five dots: laid out by their size, the row is as wide as five dots and four gaps. */
	@Test
	public void theDotRowMeasuresItsDotsAndGaps() {
		IndictorView dots = new IndictorView(RuntimeEnvironment.getApplication());
		dots.init(5, 480);
		int any = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		dots.measure(any, any);
		// Example: 5 dots of 12 plus 4 gaps of 50 is 260, and the measured width is that plus 1,
		// 261.
		assertEquals(5 * 12 + 4 * 50 + 1, dots.getMeasuredWidth());
	}

	/** The dots are drawn over the row's background. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theDotsShowOverTheBackground() {
		IndictorView dots = new IndictorView(RuntimeEnvironment.getApplication());
		dots.init(5, 480);
		// A blue background makes the red pixel show that the dot is painted over it.
		dots.setBackgroundColor(Color.BLUE);
		dots.layout(0, 0, 480, 40);
		Bitmap shot = Bitmap.createBitmap(480, 40, Bitmap.Config.ARGB_8888);
		dots.draw(new Canvas(shot));
		// the first dot, the current page's, centred at x 151, y 28
		assertEquals(Color.RED, shot.getPixel(151, 28));
	}
}
