/*
 * Reads every row of the photo table once in onCreate, keeps those with a usable place as
 * name/place string maps, and shows them with a count. The same list instance backs the adapter
 * and the click handler, so a list position is also an index into panos.
 */
package com.weltaria.hotpano.map;

import java.util.ArrayList;
import java.util.HashMap;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.weltaria.hotpano.R;
import com.weltaria.hotpano.utils.DatabaseHelper;

/**
 * Map screen without a map SDK: lists the panoramas of the photo table that have a place and hands
 * a tapped one's place and name to the device's map program as a geo: URI.
 */
public class BmapActivity extends Activity {

	/**
	 * Each entry holds "name" (the panoName column) and "place" (the stored lat and lng text
	 * joined as "lat,lng").
	 */
	private ArrayList<HashMap<String, String>> panos = new ArrayList<HashMap<String, String>>();

	/**
	 * GmapActivity overrides this, so either layout must contain the title, panocount and list
	 * views.
	 */
	protected int getLayout() {
		return R.layout.bmap;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayout());
		DatabaseHelper helper = new DatabaseHelper(this);
		Cursor c = helper.queryPano();
		while (c.moveToNext()) {
			String lat = c.getString(c.getColumnIndex("lat"));
			String lng = c.getString(c.getColumnIndex("lng"));
			// Rows saved without a location hold null or the default 0,0.
			try {
				// A null column throws NullPointerException and unparsable text throws
				// NumberFormatException; both skip the row. For example lat "0", lng "0" is
				// skipped, while lat "0", lng "12.5" is kept.
				if (Double.parseDouble(lat) == 0 && Double.parseDouble(lng) == 0)
					continue;
			} catch (Exception e) {
				continue;
			}
			HashMap<String, String> pano = new HashMap<String, String>();
			pano.put("name", c.getString(c.getColumnIndex("panoName")));
			// The place is the stored text itself, not the parsed number, so "31.20" stays
			// "31.20".
			pano.put("place", lat + "," + lng);
			panos.add(pano);
		}
		c.close();
		helper.close();
		((TextView) findViewById(R.id.title)).setText(R.string.map_panolist);
		((TextView) findViewById(R.id.panocount)).setText(getString(
				R.string.map_panocount, panos.size()));
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new SimpleAdapter(this, panos,
				android.R.layout.simple_list_item_2, new String[] { "name",
						"place" }, new int[] { android.R.id.text1,
						android.R.id.text2 }));
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				HashMap<String, String> pano = panos.get(position);
				String place = pano.get("place");
				// For place "31.2,121.5" and name "My pano" this opens
				// "geo:31.2,121.5?q=31.2,121.5(My%20pano)". Only the name is encoded.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:"
						+ place + "?q=" + place + "("
						+ Uri.encode(pano.get("name")) + ")")));
			}
		});
	}
}
