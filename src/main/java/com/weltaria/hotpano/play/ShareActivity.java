/*
 * Shows the thumbnail, pre-fills an editable text of the share string and the link, and on the
 * right button sends that text through a chooser as plain text.
 */
package com.weltaria.hotpano.play;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.weltaria.hotpano.R;

/**
 * Shares an uploaded panorama. Extras: "url" (the thumbnail path) and "panourl" (its link). The
 * message, editable, goes to the system's send chooser.
 */
public class ShareActivity extends Activity {
	private EditText text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share);
		text = (EditText) findViewById(R.id.sharetext);
		ImageView img = (ImageView) findViewById(R.id.shareimg);
		// decodeFile returns null for a missing or unreadable file, which leaves the image empty.
		img.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("url")));
		text.setText(getString(R.string.play_sharetext) + " " + getIntent().getStringExtra("panourl"));

		((Button) findViewById(R.id.left)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		((Button) findViewById(R.id.right)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent send = new Intent(Intent.ACTION_SEND);
				send.setType("text/plain");
				// Sends the text as edited at the moment of the tap, not the text first filled in.
				send.putExtra(Intent.EXTRA_TEXT, text.getText().toString());
				startActivity(Intent.createChooser(send, getString(R.string.play_share)));
			}
		});
	}
}
