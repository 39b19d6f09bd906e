package com.weltaria.hotpano.map;

import com.weltaria.hotpano.R;

/**
 * The same panorama place list as BmapActivity, on the gmap layout.
 */
public class GmapActivity extends BmapActivity {

	@Override
	protected int getLayout() {
		return R.layout.gmap;
	}
}
