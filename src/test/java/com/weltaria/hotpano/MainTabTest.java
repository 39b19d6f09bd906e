/*
 * Checks that the main tab host changes screen when its radio buttons are tapped and when a
 * broadcast names a tab, and that a broadcast can hide and show the radio bar. Robolectric does
 * not start the tabs' activities, so screen() reads which activity the current tab's intent names.
 * Each broadcast uses MainTab's class name as its action and is followed by draining the main
 * looper, so the receiver has run before the asserts.
 */
package com.weltaria.hotpano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTabTest {

	/** The screen the current tab shows (Robolectric's TabHost keeps the tab's intent unstarted). */
	private static String screen(TabHost host) {
		// The TabHost shadow gives the current TabSpec, and that spec's shadow gives its content
		// intent; the intent's component class name tells which screen the tab holds.
		return shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent().getComponent().getClassName();
	}

	@Test
	public void radioButtonsAndBroadcastSwitchTabsAndTheBar() {
		Context app = RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so the count is stored before MainTab is built below.
		app.getSharedPreferences("com.weltaria.hotpano", Context.MODE_PRIVATE).edit()
				.putInt("use_count", 1).commit();
		MainTab tab = Robolectric.buildActivity(MainTab.class).setup().get();
		TabHost host = tab.findViewById(R.id.tabhost);
		assertEquals(LocalActivity.class.getName(), screen(host));

		// The three arrays line up by index: for i = 1, tapping radio_button3 must select tag
		// "user" showing UserActivity.
		int[] radios = { R.id.radio_button2, R.id.radio_button3, R.id.radio_button4 };
		String[] tags = { "communit", "user", "more" };
		Class<?>[] screens = { CommunitActivity.class, UserActivity.class, MoreActivity.class };
		for (int i = 0; i < 3; i++) {
			((RadioButton) tab.findViewById(radios[i])).performClick();
			assertEquals(tags[i], host.getCurrentTabTag());
			assertEquals(screens[i].getName(), screen(host));
		}

		Intent show = new Intent(MainTab.class.getName());
		show.putExtra("id", "local");
		app.sendBroadcast(show);
		// Broadcast delivery is queued on the main looper; idle() runs the receiver before the tag
		// is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("local", host.getCurrentTabTag());
		// Switching by broadcast must also check the matching radio, so bar and tab agree.
		assertTrue(((RadioButton) tab.findViewById(R.id.radio_button1)).isChecked());

		View bar = tab.findViewById(R.id.main_radio);
		// Extra "display" 0 hides the bar (GONE) and 1 shows it again.
		app.sendBroadcast(new Intent(MainTab.class.getName()).putExtra("display", 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, bar.getVisibility());
		app.sendBroadcast(new Intent(MainTab.class.getName()).putExtra("display", 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, bar.getVisibility());
	}
}
