/*
 * Builds the "more" screen: a vertical list of four grouped tables of clickable rows, each made
 * from a string label and an icon, and acts on taps by matching the tapped row's visible text
 * against string resources. `showTable` builds the tables through `getTable` and `getView`. Every
 * row shares one click listener that hands its label to `Realize`. `changedl` and `changeSize`
 * later rewrite labels in place by walking fixed child indexes, so they depend on the table order
 * and row shapes fixed at build time. The update check posts to `dialogHand`, which shows the
 * new-version dialog on the thread that created the handler in `onCreate`.
 */
package com.weltaria.hotpano;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.weltaria.hotpano.entity.Constants;
import com.weltaria.hotpano.more.AboutActivity;
import com.weltaria.hotpano.more.AboutPanoActivity;
import com.weltaria.hotpano.more.HelpActivity;
import com.weltaria.hotpano.user.AbstractLoginActivity;
import com.weltaria.hotpano.user.AccountService;
import com.weltaria.hotpano.user.IResult;
import com.weltaria.hotpano.user.NetworkWeakAsyncTask;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.UMFeedbackService;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreActivity extends AbstractLoginActivity{
	
	private HotApplication app;
	
	private LinearLayout.LayoutParams layoutParams;
	private LinearLayout ll_main;
	private TableLayout tableLayout;	
	/**
	 * Labels of the first table, in display order. Each label must also be matched in `Realize`,
	 * since taps are routed by comparing text.
	 */
	private static final int[] MORE_ITEMS = { R.string.more_requireandfeedback, R.string.more_invitefriends,  
		R.string.more_followus, R.string.more_giveusreview, R.string.more_help, R.string.more_about };
	private static final int[] LENS_ITEMS = { R.string.more_aboutlens, R.string.more_otherproducts};
	private static int[] LOGOUT_ITEMS = { R.string.more_logout };
	private static final int[] UPDATE_ITEMS = { R.string.more_checkupdate};
	/**
	 * Icons consumed in order by `getTable` across all four tables: 6 + 2 + 1 + 1 = 10 labels, one
	 * icon each, so its order must follow the order of the `showTable` calls.
	 */
	private static final int[] image = {R.drawable.requst,R.drawable.invite,R.drawable.follow,R.drawable.comment,
		R.drawable.help,R.drawable.about,R.drawable.lense,R.drawable.else_producr,R.drawable.login,R.drawable.detect};
	
	/**
	 * Set in `onCreate`, so `getinstance` returns the most recently created instance.
	 */
	private static MoreActivity instance;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Requesting the window feature must happen before `setContentView`, or the framework
		// rejects it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		this.setContentView(R.layout.more);
		app = (HotApplication) getApplication();
		instance = this;
		
		ll_main = (LinearLayout)this.findViewById(R.id.ll_main);

		showTable();
		
		// Created here so that the update task can hand dialog creation back to this activity's
		// thread.
		dialogHand =new Handler(){
			@Override
			public void handleMessage(Message msg) {
				creteDialog();
				super.handleMessage(msg);
			}
		};
	}
	public static MoreActivity getinstance(){
		return instance ;
	}
	public void showTable(){
		
		 layoutParams = 
				new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT ,LayoutParams.WRAP_CONTENT );
		 layoutParams.bottomMargin = 20;
		 layoutParams.topMargin =10 ;
		 // The order of these calls fixes the child indexes that `changedl` reads (index 2 is the
		 // logout table). It also fixes which icons each table receives.
		 ll_main.addView(getTable(MORE_ITEMS,image),layoutParams);
		 ll_main.addView(getTable(LENS_ITEMS,image),layoutParams);
		 ll_main.addView(getTable(LOGOUT_ITEMS,image),layoutParams);
		 ll_main.addView(getTable(UPDATE_ITEMS,image),layoutParams);
	
	}
	
	/**
	 * Never reset, so icons are taken sequentially across tables. For example, the lens table's
	 * two rows get `image[6]` and `image[7]`.
	 */
	private int count = 0; 
	/**
	 * Builds one table with one row per label. Each row holds the view from `getView`, positioned
	 * within the table so it gets the right rounded background.
	 */
	public TableLayout getTable(int[] array,int [] image){
		 tableLayout =new TableLayout(this);
		 tableLayout.setLayoutParams(layoutParams);		
		 tableLayout.setStretchAllColumns(true);
		 for (int i = 0; i < array.length; i++) {
			TableRow tableRow = new TableRow(this);
			View view = getView(array[i], i, array.length,image[count]);
			count++;
			tableRow.addView(view);
			
			tableLayout.addView(tableRow);
		
		};
		return tableLayout;
	}
 /**
  * A table with a single item returns the inflated item itself with the plain selector. Otherwise
  * the item is wrapped in a vertical layout with a 1-pixel black divider under it. For six items,
  * index 0 gets the top selector, index 5 gets the bottom selector with its divider hidden, and
  * indexes 1 to 4 get the center selector.
  */
 public View getView(int msg,int current_Id,int totle_Num,int rid){
	 
	 LinearLayout linearLayout = new LinearLayout(this);
	 LinearLayout.LayoutParams layoutParams = new 
		LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT); 
	 layoutParams.height =1;
	 linearLayout.setOrientation(LinearLayout.VERTICAL);
	 View line = new  View(this);
	 line.setLayoutParams(layoutParams);
	 line.setBackgroundColor(getResources().getColor(R.color.black));
	 
	 	View view = LayoutInflater.from(this).inflate(R.layout.more_item, null);
		// The listener is attached to the inflated item, not the wrapper, so the clicked view
		// always contains `tv_list_item`.
		view.setOnClickListener(listonClicklistener);
		view.setFocusable(true);
		view.setClickable(true);
		TextView textView = (TextView) view.findViewById(R.id.tv_list_item);
		ImageView imageview = (ImageView) view.findViewById(R.id.moreimage);
		imageview.setImageResource(rid);
		textView.setText(getResources().getString(msg));
		if (totle_Num == 1) { // 只有一项
			view.setBackgroundResource(R.drawable.default_selector);
			
		} else {
			if (current_Id == 0) // 位于上端
			{
			
				view.setBackgroundResource(R.drawable.list_top_selector);
			} else if (current_Id == totle_Num - 1) // 位于下端
			{
				view.setBackgroundResource( R.drawable.list_bottom_selector);
				line.setVisibility(View.GONE);
			} else
				// 位于中间
				view.setBackgroundResource(R.drawable.list_center_selector);
			linearLayout.addView(view);
			linearLayout.addView(line);
			view = linearLayout;
		}
		return view;
 }
 /**
  * Dispatches on the label text, so two rows with the same text would run the first matching
  * branch, and text changed at runtime changes the action.
  */
 public void Realize(String str){
		if (str.equals(getResources().getString(R.string.more_requireandfeedback))) {
			UMFeedbackService.setGoBackButtonVisible();
			UMFeedbackService.openUmengFeedbackSDK(MoreActivity.this);
		} 
		else if (str.equals(getResources().getString(R.string.more_invitefriends))) {
			// The `message/rfc822` type narrows the chooser to apps that handle email-style
			// messages.
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			String eamil = getString(R.string.more_tellfriendsemailbody);
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.more_tellfriendsemailsubject));
			intent.putExtra(android.content.Intent.EXTRA_TEXT, eamil);
			intent.setType("message/rfc822");
			startActivity(Intent.createChooser(intent, getString(R.string.more_send)));
		} 
		else if (str.equals(getResources().getString(R.string.more_followus))){
			Intent i = new Intent(MoreActivity.this, AboutActivity.class);
			i.putExtra("type", "gzwm");
			startActivity(i);

		}
		else if (str.equals(getResources().getString(R.string.more_giveusreview))){
			// If no app can open the store link, `startActivity` throws and the user sees a toast
			// instead.
			try
		    {
		        Uri uri = Uri.parse("market://details?id=com.weltaria.hotpano");
		        Intent it = new Intent(Intent.ACTION_VIEW, uri);
		        startActivity(it);
		    }
		    catch (Exception e)
		    {
		        Toast.makeText(this, this.getString(R.string.more_nofindstore), Toast.LENGTH_SHORT).show();
		    }
		}
		else if (str.equals(getResources().getString(R.string.more_help))){
			Intent i = new Intent(MoreActivity.this, HelpActivity.class);
			startActivity(i);
		}
		else if (str.equals(getResources().getString(R.string.more_about))){
			Intent i = new Intent(MoreActivity.this, AboutActivity.class);
			i.putExtra("type", "gy");
			startActivity(i);

		}
		else if (str.equals(getResources().getString(R.string.more_aboutlens))){
			Intent i = new Intent(MoreActivity.this, AboutPanoActivity.class);
			i.putExtra("type", "gyjt");
			startActivity(i);

		}
		else if(str.equals(getResources().getString(R.string.more_otherproducts))){
			Intent i = new Intent(MoreActivity.this, AboutPanoActivity.class);
			i.putExtra("type", "wmdqtcp");
			startActivity(i);

		}
		else if (str.equals(getResources().getString(R.string.more_logout))){
			// Logging out clears all three app flags and then relabels the row through `changedl`,
			// so the same row then offers login.
			app.setOnline(false);
			app.setHotmini(false);
			app.setLm360(false);
			Toast.makeText(this, getString(R.string.more_loginoutsuccess), Toast.LENGTH_SHORT).show();
			changedl();
			// Removes the cached thumbnail in the external `HotPano/Thumbs` folder, if present.
			File file = new File(Environment.getExternalStorageDirectory().toString(), "/HotPano/Thumbs/" + "image"+  ".jpg");
			if (file.exists()) {
				file.delete();
			}
			
			SharedPreferences sp = getSharedPreferences(
					"com.weltaria.hotpano", MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			// Turns off the stored `auto` flag. `commit` writes it synchronously before returning.
			ed.putBoolean("auto", false);
			ed.commit();
		}
		else if (str.equals(getResources().getString(R.string.more_pleaselogin))){
			// Sends a broadcast whose action is `MainTab`'s class name, carrying `id` set to
			// `user`, for whatever receiver is registered on that action.
			Intent intent = new Intent();
			intent.setAction(MainTab.class.getName());
			intent.putExtra("id", "user");
			sendBroadcast(intent);

		}
		else if(str.equals(getResources().getString(R.string.more_checkupdate))){
			new Update(this).execute();
		}
		else if (str.equals(getResources().getString(R.string.more_bigpic))){
			changeSize();
		}
		else if (str.equals(getResources().getString(R.string.more_smallpic))){
			changeSize();
		}
 }

@Override
	public void onResume() {
		// Refreshes the login row on every return to the screen, so a login state changed
		// elsewhere shows up.
		changedl();
		super.onResume();
		MobclickAgent.onResume(this);
	}
	/**
	 * The logout table has one item, so `getView` placed the inflated item directly in the row.
	 * Its root is cast to `RelativeLayout`, and its third child is taken as the label.
	 */
	public void changedl(){
			TableLayout tb = (TableLayout)ll_main.getChildAt(2);
			TableRow tr = (TableRow)tb.getChildAt(0);
			RelativeLayout rl = (RelativeLayout)tr.getChildAt(0);
			TextView txt1 = (TextView)rl.getChildAt(2); 
			if (!app.isOnline()) {
				txt1.setText(getResources().getString(R.string.more_pleaselogin));
			} else {
				txt1.setText(getResources().getString(R.string.more_logout));
			}
			 
	}
	public void changeSize(){
		TableLayout tb = (TableLayout)ll_main.getChildAt(3);
		TableRow tr = (TableRow)tb.getChildAt(1);
		LinearLayout l2 = (LinearLayout)tr.getChildAt(0);
		RelativeLayout rl = (RelativeLayout)l2.getChildAt(0);
		
		TextView txt1 = (TextView)rl.getChildAt(2); 
		// Flips the shared size flag. When the flag is true, the label becomes the small-picture
		// text and the flag turns false, and the reverse.
		if (app.isPanosize()) {
			txt1.setText(getResources().getString(R.string.more_smallpic));
			app.setPanosize(false);
		} else {
			txt1.setText(getResources().getString(R.string.more_bigpic));
			app.setPanosize(true);
		}
		 
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Throws `JSONException` if the reply is not JSON or lacks a key. Fields read before the
	 * failing key keep their new values.
	 */
	public void getAppNew(String result) throws JSONException{
		
		JSONObject obj = new JSONObject(result);
		version = obj.getString("Version");
		apkurl = obj.getString("ApkURL");
		updateInfo = obj.getString("UpdateInfo");
	}
	
	private String version;
	private String apkurl;
	private String updateInfo;
	private Handler dialogHand;
	
	/**
	 * Not cancelable by back or outside taps. "Download now" opens `apkurl` with whatever app
	 * handles that URI, and "later" just closes the dialog.
	 */
	public void creteDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.more_newversion)).setMessage(updateInfo)
				.setCancelable(false).setPositiveButton(getString(R.string.more_download_now), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(
										Intent.ACTION_VIEW, Uri.parse(apkurl));

								startActivity(intent);
							}
						}).setNegativeButton(getString(R.string.more_download_later),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.cancel();
							}
						});

		
		builder.show();
	}
	
	private AccountService accountService = new AccountService();
	
	class Update extends NetworkWeakAsyncTask<Object, Void,Void, MoreActivity> {

		public Update(MoreActivity target) {
			super(target);
		}

		@Override
		protected Void doTask(MoreActivity target, Object... params) {
			String code =Constants.APP_VERSION;
			
			// Sends the installed version string and parses the reply's string form as JSON into
			// `version`, `apkurl` and `updateInfo`.
			IResult result = accountService.update(code);
				try {
					getAppNew(result.toString());
				} catch (JSONException e) {
					// A reply that is not JSON or lacks a field holds no release to compare.
					e.printStackTrace();
					return null;
				}
				// Compares major.minor as a number from the first three characters, then the
				// character at index 4. For example, installed "1.2.3" against "1.3.0" gives 1.2 <
				// 1.3, so the dialog appears. Against "1.2.5", the majors are equal and 3 < 5, so
				// the dialog appears too.
				if(Double.valueOf(code.substring(0, 3))<Double.valueOf(version.substring(0, 3)) ){
					
					// The dialog goes through `dialogHand` rather than being built here, so it is
					// created on the handler's thread.
					dialogHand.sendMessage(new Message());
					
				}else if(Double.parseDouble(code.substring(0, 3))==Double.parseDouble(version.substring(0, 3))
						&&Double.valueOf(code.substring(4, 5))<Double.valueOf(version.substring(4, 5))){
					
					dialogHand.sendMessage(new Message());
					
				}else{
				// Equal or older server versions end here with a toast saying this is the latest
				// version.
				toast(getString(R.string.more_isthelaestversion));
				}

			return null;
		}
	}
	
	View.OnClickListener listonClicklistener =  new  View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// `v` is the inflated item, so its label is found directly, including after `changedl`
			// or `changeSize` rewrote it.
			TextView tv = (TextView) v.findViewById(R.id.tv_list_item);
			
			 Realize(tv.getText().toString());	
			
		}
	};
	
}
