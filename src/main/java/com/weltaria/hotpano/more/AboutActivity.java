/*
 * Picks its layout from the "type" extra: "gy" shows an about screen whose version text is pushed
 * down by a share of the display height, and any other value shows two follow buttons that open
 * web pages. In both cases the button with id left finishes the activity.
 */
package com.weltaria.hotpano.more;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltaria.hotpano.R;
import com.weltaria.hotpano.view.CustomButton;

public class AboutActivity extends Activity {
	
	private Button back;
	private CustomButton fb;
	private CustomButton tw;
	private TextView virsion;
	private RelativeLayout nr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Calling equals on the extra means the launching intent must carry a "type" string.
		if(getIntent().getStringExtra("type").equals("gy")){
			setContentView(R.layout.about);
			initabout();
		}else{
			setContentView(R.layout.focus);
			initCustom();
		}
		// This runs after either branch, so whichever layout was set must contain a Button with id
		// left.
		back = (Button) findViewById(R.id.left);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
	}

	private void initabout() {
		virsion = (TextView) findViewById(R.id.version);
		nr =(RelativeLayout) findViewById(R.id.nr);
		
		// Example: a display 1280 px high gives x = (int) 748.8 = 748 px of top padding.
		int height = getWindowManager().getDefaultDisplay().getHeight();
		int x = (int) (height * 0.585);
		virsion.setPadding(0, x, 0, 0);
	}

	public void initCustom() {
		fb = (CustomButton) findViewById(R.id.facebook);
		tw = (CustomButton) findViewById(R.id.twitter);
		fb.setImageResource(R.drawable.facebook);
		tw.setImageResource(R.drawable.twitter);
		fb.setText(R.string.more_follow);
		tw.setText(R.string.more_follow);

		// Each listener hands its page address to ACTION_VIEW, so the system picks an app to show
		// it.
		fb.setOnClickListener(new View.OnClickListener() {
			

			@Override
			public void onClick(View v) {
				Uri uri = Uri
						.parse("http://www.facebook.com/pages/Sample-Page/100000000000000?ref=hl");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
				

			}
		});

		tw.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("https://twitter.com/#!/Sample_Page");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
				

			}
		});

	}
	@Override
	protected void onDestroy() {
		// nr is only assigned in initabout, so it stays null when the follow layout was shown.
		if(nr!= null){
			nr.setBackgroundDrawable(null);
		}
		super.onDestroy();
	}
}
