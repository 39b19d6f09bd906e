/*
 * Hosts a WebView that loads one of two pages, chosen by the "type" extra. "gyjt" loads the
 * product page, and any other value loads the recommended-apps page and retitles the header.
 * JavaScript is enabled and followed links stay in the same WebView. Two buttons step back and
 * forward through its history, and a third closes the activity.
 */
package com.weltaria.hotpano.more;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.weltaria.hotpano.R;

public class AboutPanoActivity extends Activity{
	
	private WebView web;
	private Button close;
	private Button left;
	private Button right;
	private TextView text;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.web_more);
		web = (WebView) findViewById(R.id.moreweb);
		close = (Button) findViewById(R.id.webleft);
		left = (Button) findViewById(R.id.left);
		right = (Button) findViewById(R.id.right);
		text = (TextView) findViewById(R.id.title);
		
		if(getIntent().getStringExtra("type").equals("gyjt")){
				web.loadUrl("http://www.vendor-site.example/ios_about_product/");
		}else{
			text.setText(R.string.more_otherproducts);
			web.loadUrl("http://www.vendor-site.example/ios_recommend_app/");
		}

		WebSettings websets = web.getSettings();
		websets.setJavaScriptEnabled(true);
		web.requestFocus();
		web.setWebViewClient(new WebViewClient() {
			// Loading the URL into this view and returning true keeps followed links inside the
			// WebView instead of handing them to another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

		left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				web.goBack();

			}
		});
		
		right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				web.goForward();
			}
		});
		
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	

}
