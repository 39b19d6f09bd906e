/*
 * Runs a full-screen help tour. Five locale-specific images are decoded from assets into image
 * views, and an IndictorView sized to the scroll layout's child count and the display width is
 * attached to it. Each onCreate adds one to a use counter in shared preferences. Three buttons,
 * placed by fractions of the display height, leave the tour for MainTab, each with a different
 * follow-up. onDestroy recycles the decoded bitmaps before clearing the views.
 */
package com.weltaria.hotpano.more;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.weltaria.hotpano.MainTab;
import com.weltaria.hotpano.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

@SuppressLint("NewApi")
public class HelpActivity extends Activity {
	
	/**
	 * Assigned to the newest instance in onCreate and reset in that instance's onDestroy.
	 */
	private static HelpActivity objSingleton;
	private ScrollLayout scrollLalyout;
	private IndictorView indictorView;
	public Button button1;
	public Button button2;
	public Button button3;
	private ImageView imagev1;
	private ImageView imagev2;
	private ImageView imagev3;
	private ImageView imagev4;
	private ImageView imagev5;

	public static HelpActivity getInstance() {
		return objSingleton;
	}

	/**
	 * Set in onCreate before initView, which reads every image through it via getAssets(String).
	 */
	private  AssetManager assets = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
		            WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		objSingleton = this;
		setContentView(R.layout.help);
		
		
		
		// An IOException from any asset read stops initView at that point, so later views and
		// listeners are left unset.
		try {
			assets = getAssets();
			initView();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// 记录使用次数
		SharedPreferences sp = getSharedPreferences("com.weltaria.hotpano", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// A missing key reads as 0, so the first run stores 1; commit writes synchronously.
		int c = sp.getInt("use_count", 0);
		int nc = c + 1;
		editor.putInt("use_count", nc);
		editor.commit();
		
		
		
		
	}
	
	
	private void initView() throws IOException {
		scrollLalyout = (ScrollLayout) findViewById(R.id.scorllView);
		indictorView = (IndictorView) findViewById(R.id.indictorView);
		button1 = (Button) findViewById(R.id.button1);
		button2 = (Button) findViewById(R.id.button2);
		button3 = (Button) findViewById(R.id.button3);
		imagev1 = (ImageView) findViewById(R.id.imagev1);
		imagev2= (ImageView) findViewById(R.id.imagev2);
		imagev3= (ImageView) findViewById(R.id.imagev3);
		imagev4= (ImageView) findViewById(R.id.imagev4);
		imagev5= (ImageView) findViewById(R.id.imagev5);
		
		String lan =  Locale.getDefault().getLanguage();//获取语言
		String country =  Locale.getDefault().getCountry();//获取国家
		
		// Default images are used when the language is "zh" or the country is "CN";
		// every other locale gets the ...es.jpg set.
		if(!lan.equals("zh") && !country.equals("CN")){
			// Example: en_US reaches this branch, while zh_TW (language zh) and en_CN (country CN)
			// both take the else branch.
			Bitmap bm = null;
			bm = getAssets("help_1es.jpg");
			imagev1.setImageBitmap(bm);
			
			bm = getAssets("help_2es.jpg");
			imagev2.setImageBitmap(bm);
			
			bm = getAssets("help_3es.jpg");
			imagev3.setImageBitmap(bm);
			
			bm = getAssets("help_4es.jpg");
			imagev4.setImageBitmap(bm);
			
			bm = getAssets("help_5es.jpg");
			imagev5.setImageBitmap(bm);
			
		}else{
			
			Bitmap bm = null;
			bm = getAssets("help_1.jpg");
			imagev1.setImageBitmap(bm);
			
			bm = getAssets("help_2.jpg");
			imagev2.setImageBitmap(bm);
			
			bm = getAssets("help_3.jpg");
			imagev3.setImageBitmap(bm);
			
			bm = getAssets("help_4.jpg");
			imagev4.setImageBitmap(bm);
			
			bm = getAssets("help_5.jpg");
			imagev5.setImageBitmap(bm);
		}

		
		Display dis = getWindowManager().getDefaultDisplay();
		// One dot per child of the scroll layout, laid out across the full display width.
		indictorView.init(scrollLalyout.getChildCount(), dis.getWidth());
		
		int height = getWindowManager().getDefaultDisplay().getHeight();
		RelativeLayout.LayoutParams heightp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		RelativeLayout.LayoutParams heightp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		RelativeLayout.LayoutParams heightp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		// Each button fills the parent minus its margins. On a 1000 px display that leaves stacked
		// bands at 400–530, 530–650 and 650–790 px, that is 130, 120 and 140 px tall.
		int x = (int) (height * 0.4);
		int y = (int) (height * 0.53);
		int z = (int) (height * 0.65);
		Log.i("mwh", "x" + x +"y" + y +"z" + z);
		heightp1.setMargins(0, x, 0,  (int) (height * 0.47));
		heightp2.setMargins(0,y, 0, (int) (height * 0.35));
		heightp3.setMargins(0, z, 0, (int) (height * 0.21));
		button1.setLayoutParams(heightp1);
		button2.setLayoutParams(heightp2);
		button3.setLayoutParams(heightp3);
		
		
		button1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// MainTab gets id user in its start intent, and the broadcast whose action is
				// MainTab's class name carries the same id to any receiver registered for that
				// action.
				Intent i=new Intent(HelpActivity.this,MainTab.class);
				i.putExtra("id", "user");
				startActivity(i);
				Intent intent = new Intent();
				intent.setAction(MainTab.class.getName());
				intent.putExtra("id", "user");
				sendBroadcast(intent);
				
				finish();
				
			}
		});
		
		button2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i=new Intent(HelpActivity.this,MainTab.class);
				startActivity(i);
				
				// Started after MainTab, so the product page opens above it, and finish then drops
				// the help screen.
				Intent i2 = new Intent(HelpActivity.this, AboutPanoActivity.class);
		        i2.putExtra("type", "gyjt");
		        startActivity(i2);
		        finish();
			}
		});
		
		button3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i=new Intent(HelpActivity.this,MainTab.class);
				startActivity(i);
				// The start intent here carries no extra; the id local travels only in the
				// broadcast.
				Intent intent = new Intent();
				intent.setAction(MainTab.class.getName());
				intent.putExtra("id", "local");
				sendBroadcast(intent);
				finish();
			}
		});
		scrollLalyout.setIndictorView(indictorView);
	}
	
	@Override
	protected void onDestroy() {
		// Each cast assumes the view still holds the BitmapDrawable set in initView. recycle frees
		// the pixel memory at once.
		BitmapDrawable bd = (BitmapDrawable) imagev1.getDrawable();   
		bd.getBitmap().recycle();
		
		BitmapDrawable bd2 = (BitmapDrawable) imagev2.getDrawable();   
		bd2.getBitmap().recycle();
		
		BitmapDrawable bd3 = (BitmapDrawable) imagev3.getDrawable();   
		bd3.getBitmap().recycle();
		
		BitmapDrawable bd4 = (BitmapDrawable) imagev4.getDrawable();   
		bd4.getBitmap().recycle();
		
		BitmapDrawable bd5 = (BitmapDrawable) imagev5.getDrawable();   
		bd5.getBitmap().recycle();
		
		// Clearing the images after recycling keeps the views from drawing recycled bitmaps.
		imagev1.setImageResource(0);
		imagev2.setImageResource(0);
		imagev3.setImageResource(0);
		imagev4.setImageResource(0);
		imagev5.setImageResource(0);
		
		// Only the registered instance clears the reference. An older instance destroyed after a
		// newer onCreate therefore leaves the newer one reachable.
		if (objSingleton == this) {
			objSingleton = null;
		}
		System.gc();
		
		super.onDestroy();
	}
	
	/**
	 * Opens the named asset, decodes it and closes the stream. A missing file makes open throw
	 * IOException, which propagates up to onCreate.
	 */
	public  Bitmap getAssets(String fileName) throws IOException{
        InputStream is=assets.open(fileName);
        Bitmap bmp= BitmapFactory.decodeStream(is);
        is.close();
        return bmp;
    }
}
