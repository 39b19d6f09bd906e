/*
 * Checks that the map button of the local tab and of the community tab each open a map screen
 * listing the panoramas that have a place, and that picking one hands its coordinates to a geo
 * intent. rows inserts three panoramas before each test. openMap starts a tab, clicks its button,
 * checks which map class was started and builds that screen from the same intent. The locale
 * decides the community tab's map class.
 */
package com.weltaria.hotpano.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weltaria.hotpano.CommunitActivity;
import com.weltaria.hotpano.LocalActivity;
import com.weltaria.hotpano.R;
import com.weltaria.hotpano.utils.DatabaseHelper;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The map button of the local and community tabs opens the list of located panoramas. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

	@Before
	public void rows() {
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		row(db, "Lake", "46.5", "6.6");
		// Zero coordinates count as no place: the test expects Indoors to be left out, so 2 of the
		// 3 rows are listed.
		row(db, "Indoors", "0.000000", "0.000000");
		row(db, "Peak", "45.8326", "6.8652");
		db.close();
	}

	private void row(DatabaseHelper db, String name, String lat, String lng) {
		ContentValues v = new ContentValues();
		v.put("panoName", name);
		// A path with no file behind it; the map list reads only the rows.
		v.put("thumbnailUrl", "/none/" + name + ".jpg");
		v.put("createTime", "2024/05/01 10:00:00");
		v.put("lat", lat);
		v.put("lng", lng);
		v.put("type", "1");
		v.put("isCollected", "0");
		v.put("album", -1);
		db.insert(v);
	}

	/** Clicks the tab's map button and returns the map screen it starts, checking its class. */
	private Activity openMap(Class<? extends Activity> tab, Class<?> expected) {
		Activity a = Robolectric.buildActivity(tab).setup().get();
		a.findViewById(R.id.localleft).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(expected.getName(), i.getComponent().getClassName());
		// asSubclass lets the map class be given as Class<?> while building it as an activity.
		return Robolectric.buildActivity(expected.asSubclass(Activity.class), i).setup().get();
	}

	@Test
	public void mapButtonsListLocatedPanoramasAndHandOnThePlace() {
		// No Google map classes here: the local tab always opens BmapActivity; the community tab
		// in an English locale opens GmapActivity.
		for (Activity map : new Activity[] { openMap(LocalActivity.class, BmapActivity.class),
				openMap(CommunitActivity.class, GmapActivity.class) }) {
			assertEquals("Panorama places", ((TextView) map.findViewById(R.id.title)).getText().toString());
			assertEquals("2 panoramas with a place",
					((TextView) map.findViewById(R.id.panocount)).getText().toString());
			ListView list = (ListView) map.findViewById(R.id.list);
			ListAdapter ad = list.getAdapter();
			assertEquals(2, ad.getCount());
			int peak = -1;
			// The position is found by name, since the list order is not asserted.
			for (int p = 0; p < ad.getCount(); p++) {
				String name = (String) ((Map<?, ?>) ad.getItem(p)).get("name");
				assertTrue(!name.equals("Indoors"));
				if (name.equals("Peak"))
					peak = p;
			}
			shadowOf(list).performItemClick(peak);
			Intent geo = shadowOf(map).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, geo.getAction());
			// The stored coordinate strings pass unchanged into a geo URI of the form
			// geo:lat,lng?q=lat,lng(name).
			assertEquals("geo:45.8326,6.8652?q=45.8326,6.8652(Peak)", geo.getDataString());
		}
	}

	@Test
	@Config(qualifiers = "en-rCN")
	public void chinaOpensBmapFromCommunity() {
		openMap(CommunitActivity.class, BmapActivity.class);
	}
}
