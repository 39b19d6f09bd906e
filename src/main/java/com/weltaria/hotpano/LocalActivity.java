/*
 * Shows the panoramas recorded in a local database as a list, lets the user filter it by album,
 * and in edit mode delete, copy or move the selected rows. It also sends unstitched fisheye
 * captures (type 0) to an online stitching service and saves the stitched image it returns.
 * Database queries fill dataArray, and PanoViewAdapter draws from that same list, so each reload
 * must be followed by notifyDataSetChanged. Worker threads never touch views directly for list
 * updates: they post to the updateview handler, where 0 reloads the list, 1 sets the dialog
 * percentage, 2 sets the "n/N" job label and 3 ends a batch. keepRunning, nowPano, isPiliang and
 * progressDialog are shared between the UI thread and the stitching threads, and every cancel path
 * clears keepRunning.
 */
package com.weltaria.hotpano;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weltaria.hotpano.camera.CameraActivity;
import com.weltaria.hotpano.entity.PanoInfo;
import com.weltaria.hotpano.local.EditAlbumActivity;
import com.weltaria.hotpano.local.PanoView;
import com.weltaria.hotpano.map.BmapActivity;
import com.weltaria.hotpano.map.GmapActivity;
import com.weltaria.hotpano.play.PicPlayActivity;
import com.weltaria.hotpano.user.AbstractLoginActivity;
import com.weltaria.hotpano.utils.AsyncImageLoader;
import com.weltaria.hotpano.utils.AsyncImageLoader.ImageCallback;
import com.weltaria.hotpano.utils.DatabaseHelper;
import com.weltaria.online.HttpHelper;
import com.weltaria.hotpano.utils.PanoUtils2;
import com.weltaria.hotpano.utils.SDCardUtil;
import com.weltaria.hotpano.view.CustomProgressDialog;
import com.weltaria.online.PanoCallback;
import com.weltaria.online.PanoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

@SuppressLint("NewApi")
public class LocalActivity extends AbstractLoginActivity {
	/**
	 * Wraps dataArray itself rather than a copy, so clearing and refilling dataArray and then
	 * calling notifyDataSetChanged is enough to redraw the list.
	 */
	private PanoViewAdapter adapter;
	/**
	 * Created inside the PanoViewAdapter constructor, so it stays null until the adapter has been
	 * built in onCreate.
	 */
	private AsyncImageLoader asyncImageLoader;
	private RelativeLayout swtitle, bottonbar;
	private LinearLayout cusButton, pingnow;
	private TextView localtitle, title, picount, pingcount;
	private ImageButton localleft, videobt, camerabt;
	private ImageView help, albumsw, cancleP;
	private ImageView buttom_bg;
	private HotApplication app;
	private DatabaseHelper helper;
	/**
	 * Set when the album editor is opened from the album popup; onResume then reloads the album
	 * names once and clears it.
	 */
	private boolean refashAlbum = false;
	/**
	 * Network kind from isConnect (0 none, 1 mobile, 2 wifi); only the no-argument creteDialog
	 * stores it here.
	 */
	public int state;
	public ListView list;
	/**
	 * Rebuilt from scratch by each getFileDirfordb call, so a position is only valid until the
	 * next reload.
	 */
	public List<PanoView> dataArray = new ArrayList<PanoView>();
	/**
	 * Selection flag per list position, parallel to dataArray; getView grows it on demand and
	 * leaving edit mode empties it.
	 */
	public List<Boolean> iselect = new ArrayList<Boolean>();
	/**
	 * Filter choices: "all" and "ungrouped" come first, then the album names from the database.
	 */
	public List<String> albumlist = new ArrayList<String>();
	/**
	 * Move targets: the same as albumlist minus the "all" entry, since a row cannot be moved into
	 * "all".
	 */
	public List<String> albumlist2 = new ArrayList<String>();
	public boolean isedit = false;
	/**
	 * Number of rows ticked in edit mode; its move from 0 to 1 and back decides whether delete,
	 * save and move are clickable.
	 */
	private int selected = 0;
	/**
	 * Title restored when edit mode is left through the edit button or a move; the album filter
	 * code sets it.
	 */
	private String localname;
	private RelativeLayout titlebar;
	private PopupWindow mPopupWindow;
	private Button bedit, save, delete, move;
	private CustomProgressDialog progressDialog = null;
	private ListView mListView;
	/**
	 * Count of type 0 rows from the last database load; it sizes the batch arrays in
	 * onlinePh(boolean) and decides whether the batch button is shown.
	 */
	private int fishcount = 0;
	/**
	 * -1 means no stitching job is running; otherwise it holds the row index or batch job number
	 * being worked on, and the camera and video buttons refuse to start while it is not -1.
	 */
	public int nowPano = -1;
	private Thread phThread;
	private String DevID;
	/**
	 * Set to 1 by the camera button and 2 by the video button just before CameraActivity starts.
	 */
	public int init = 0;
	/**
	 * Built on the UI thread in onCreate, so messages sent from the stitching threads are handled
	 * on the main thread.
	 */
	public Handler update;
	/**
	 * Set in onCreate and handed out by getinstance.
	 */
	private static LocalActivity instance;
	private PanoUtils utils;
	private Handler handler;
	/**
	 * Written by the UI thread's cancel handlers and read by the stitching threads between steps.
	 */
	private boolean keepRunning;
	/**
	 * The batch job posted to handler; kept so the dialog's cancel can remove it if it has not
	 * started yet.
	 */
	private Runnable batchPh;
	/**
	 * Looper thread that runs batchPh; replaced on every batch start.
	 */
	private HandlerThread thread;
	private List<Integer> phIntegers = new ArrayList<Integer>();// 记录要拼接的编号
	private List<String> phUrls = new ArrayList<String>();// the thumbnail url of each job

	/**
	 * True while a batch runs; cleared when the batch ends (message 3) or when the sequential
	 * onlinePh() loop returns.
	 */
	private boolean isPiliang = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById below, or every lookup returns null.
		setContentView(R.layout.local);
		app = (HotApplication) this.getApplication();
		helper = new DatabaseHelper(getApplicationContext());
		instance = this;

		list = (ListView) findViewById(R.id.locallist);
		localleft = (ImageButton) findViewById(R.id.localleft);
		bedit = (Button) findViewById(R.id.localright);
		localtitle = (TextView) findViewById(R.id.title);
		bottonbar = (RelativeLayout) findViewById(R.id.bottom_bar);
		titlebar = (RelativeLayout) findViewById(R.id.title_bar);
		swtitle = (RelativeLayout) findViewById(R.id.swtitle);
		save = (Button) findViewById(R.id.save);
		delete = (Button) findViewById(R.id.delete);
		move = (Button) findViewById(R.id.moveal);
		cancleP = (ImageView) findViewById(R.id.pingxx);

		videobt = (ImageButton) findViewById(R.id.video);
		camerabt = (ImageButton) findViewById(R.id.camera);
		help = (ImageView) findViewById(R.id.localhelp);
		albumsw = (ImageView) findViewById(R.id.albumSwitch);
		buttom_bg = (ImageView) findViewById(R.id.button_bg);
		cusButton = (LinearLayout) findViewById(R.id.piliang);
		pingnow = (LinearLayout) findViewById(R.id.pingnow);
		picount = (TextView) findViewById(R.id.picount);
		pingcount = (TextView) findViewById(R.id.pingcount);
		title = (TextView) findViewById(R.id.title);

		// Building the adapter also creates asyncImageLoader, which the stitching methods use, so
		// this must come before any of them run.
		adapter = new PanoViewAdapter(LocalActivity.this, dataArray, list);
		list.setAdapter(adapter);

		// The locale picks the guide image: a "zh" language or "CN" country gets home_help,
		// anything else home_help_es.
		String lan = Locale.getDefault().getLanguage();
		String country = Locale.getDefault().getCountry();
		// 引导提示
		SharedPreferences sp = getSharedPreferences("com.weltaria.hotpano",
				Context.MODE_PRIVATE);
		// The guide overlay is shown only while this counter is 0; it is stored as 1 right away,
		// so the guide appears on the first visit only.
		Integer local_count = sp.getInt("local_count", 0);
		if (local_count == 0) {
			if (lan.equals("zh") || country.equals("CN")) {
				help.setBackgroundResource(R.drawable.home_help);
			} else {
				help.setBackgroundResource(R.drawable.home_help_es);
			}

			help.setVisibility(View.VISIBLE);
			Editor editor = sp.edit();
			sp.getInt("local_count", 0);
			editor.putInt("local_count", ++local_count);
			editor.commit();
		}

		// The handler must exist before any code that can post to it, such as exitEdit or a
		// stitching thread.
		update = new updateview();
		// Album names are loaded once here; later visits reload them only when refashAlbum was
		// set.
		getAlbumfordb();

		camerabt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refuses while a stitching job is active, and also when the app is offline or
				// neither lens flag is set; only then does it open the camera in photo mode.
				if (nowPano != -1) {
					toast(getString(R.string.local_unfinished_tasks));
				} else if (!app.isOnline() || !(app.hotmini || app.lm360)) {
					toast(getString(R.string.local_nolensbinded));
				} else {
					init = 1;
					Intent i = new Intent(LocalActivity.this,
							CameraActivity.class);
					startActivity(i);
					overridePendingTransition(R.anim.new_dync_in_from_right,
							R.anim.new_dync_out_to_left);
				}
			}
		});

		videobt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same checks as the camera button, but opens the camera with init set to 2.
				if (nowPano != -1) {
					toast(getString(R.string.local_unfinished_tasks));
				} else if (!app.isOnline() || !(app.hotmini || app.lm360)) {
					toast(getString(R.string.local_nolensbinded));
				} else {
					init = 2;
					Intent i = new Intent(LocalActivity.this,
							CameraActivity.class);
					startActivity(i);
					overridePendingTransition(R.anim.new_dync_in_from_right,
							R.anim.new_dync_out_to_left);
				}
			}
		});

		help.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the background drops the guide image as well as hiding the view.
				help.setBackgroundDrawable(null);
				help.setVisibility(View.GONE);
			}
		});

		localleft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Class.forName probes for the maps library: if it loads, a Chinese locale gets
				// BmapActivity and any other locale GmapActivity; if the lookup throws,
				// BmapActivity is used.
				String lan = Locale.getDefault().getLanguage();
				String country = Locale.getDefault().getCountry();
				Intent i;
				try {
					Class.forName("com.google.android.maps.MapActivity");
					if (lan.equals("zh") || country.equals("CN")) {
						i = new Intent(LocalActivity.this, BmapActivity.class);
						startActivity(i);
					} else {
						i = new Intent(LocalActivity.this, GmapActivity.class);
						startActivity(i);
					}
				} catch (Exception e) {
					i = new Intent(LocalActivity.this, BmapActivity.class);
					startActivity(i);
				}

			}
		});
		swtitle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The album popup is blocked during edit mode, so the filter cannot change while
				// rows are ticked.
				if (!isedit) {
					showPopupList();
				}
			}
		});
		bedit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles edit mode and broadcasts to the MainTab action with display 1 when
				// leaving and 0 when entering; leaving restores the album title and clears the
				// selection flags, entering shows "0 selected" and hides the capture and map
				// controls.
				Intent intent = new Intent();
				intent.setAction(MainTab.class.getName());
				if (isedit) {
					intent.putExtra("display", 1);
					LocalActivity.this.sendBroadcast(intent);
					bedit.setText(getString(R.string.play_edit));
					isedit = false;
					adapter.notifyDataSetChanged();
					localtitle.setText(localname);
					bottonbar.setVisibility(View.GONE);
					// The first pass empties iselect and the size check then ends the loop, so
					// this clears the list once.
					for (int i = 0; i < iselect.size(); i++) {
						iselect.clear();
					}
					localleft.setClickable(true);
					videobt.setVisibility(View.VISIBLE);
					camerabt.setVisibility(View.VISIBLE);
					albumsw.setVisibility(View.VISIBLE);
				} else {
					intent.putExtra("display", 0);
					LocalActivity.this.sendBroadcast(intent);
					bedit.setText(getString(R.string.btn_cancle));
					isedit = true;
					adapter.notifyDataSetChanged();
					localtitle.setText(getString(R.string.local_selectedcount,
							0));
					bottonbar.setVisibility(View.VISIBLE);
					// The count is reset on entry so the title and button state start at zero.
					selected = 0;
					localleft.setClickable(false);
					videobt.setVisibility(View.GONE);
					camerabt.setVisibility(View.GONE);
					albumsw.setVisibility(View.GONE);
				}
			}
		});
		delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each ticked row is deleted through its thumbnail url; positions map straight
				// into dataArray because no reload happens until exitEdit.
				for (int i = 0; i < iselect.size(); i++) {
					if (iselect.get(i).booleanValue()) {
						PanoUtils2.deleteItem(dataArray.get(i).getPanourl(),
								LocalActivity.this);
					}
				}
				// Edit mode is left only if something was ticked, so pressing delete with no
				// selection keeps the user in edit mode.
				if (selected != 0) {
					exitEdit();
				}
			}
		});
		save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int i = 0; i < iselect.size(); i++) {
					if (iselect.get(i).booleanValue()) {
						String url = dataArray.get(i).getPanourl();
						// Derives the full image path and the gallery target from the thumbnail
						// path, e.g. ".../HotPano/Thumbs/a.jpg" gives source
						// ".../HotPano/Images/a.jpg" and target ".../DCIM/Camera/a.jpg".
						String path = url.replace("Thumbs", "Images");
						String path2 = url.replace("/HotPano/Thumbs/",
								"/DCIM/Camera/");
						copyFile(path, path2);
					}

				}
				if (selected != 0) {
					exitEdit();
				}
			}
		});
		move.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The move popup opens only when at least one row is ticked.
				if (selected != 0) {
					showPopupMove();
				}
			}
		});
		cusButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Leaves edit mode first so the list is in normal mode while the batch runs.
				if (isedit) {
					Intent intent = new Intent();
					intent.setAction(MainTab.class.getName());
					intent.putExtra("display", 1);
					LocalActivity.this.sendBroadcast(intent);
					bedit.setText(getString(R.string.play_edit));
					isedit = false;

					adapter.notifyDataSetChanged();

					localtitle.setText(getString(R.string.local));
					bottonbar.setVisibility(View.GONE);
					for (int i = 0; i < iselect.size(); i++) {
						iselect.clear();
					}
					localleft.setClickable(true);
					videobt.setVisibility(View.VISIBLE);
					camerabt.setVisibility(View.VISIBLE);
					albumsw.setVisibility(View.VISIBLE);
				}
				// Swaps the batch button for the pending-count bar and starts the batch at once,
				// without the network check done by creteDialog.
				pingnow.setVisibility(View.VISIBLE);
				cusButton.setVisibility(View.INVISIBLE);
				onlinePh(true);

			}
		});

		cancleP.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops the worker at its next keepRunning check and tells PanoUtils to stop. The
				// pending-count bar is swapped back for the batch button.
				keepRunning = false;
				nowPano = -1;
				if (utils != null) {
					utils.StopToStitch();
				}
				cusButton.setVisibility(View.VISIBLE);
				pingnow.setVisibility(View.GONE);
			}
		});

		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The device id is passed to PanoUtils when a batch starts.
		DevID = tm.getDeviceId();
	}

	public void exitEdit() {
		// Returns to normal mode: broadcasts display 1, empties the selection, and posts message 0
		// so the list reloads on the UI thread.
		Intent intent = new Intent();
		intent.setAction(MainTab.class.getName());
		intent.putExtra("display", 1);
		LocalActivity.this.sendBroadcast(intent);
		bedit.setText(getString(R.string.play_edit));
		isedit = false;

		// Uses the plain "local" title rather than localname, unlike the edit button's exit path.
		localtitle.setText(getString(R.string.local));
		bottonbar.setVisibility(View.GONE);
		iselect.clear();
		update.sendEmptyMessage(0);
		localleft.setClickable(true);
		videobt.setVisibility(View.VISIBLE);
		camerabt.setVisibility(View.VISIBLE);
		albumsw.setVisibility(View.VISIBLE);
		buttom_bg.setVisibility(View.VISIBLE);
		// The action buttons are disabled again to match a zero selection.
		delete.setClickable(false);
		save.setClickable(false);
		move.setClickable(false);

	}

	/**
	 * Checks the network before stitching a single row: no connection shows a toast, mobile data
	 * asks for confirmation, wifi starts the job directly. The local state shadows the field, so
	 * the field is left unchanged here.
	 */
	public void creteDialog(final int index) {
		int state = isConnect(LocalActivity.this);

		if (state == 0) {
			Toast.makeText(LocalActivity.this,
					getString(R.string.local_nonetwork), Toast.LENGTH_LONG)
					.show();
		} else if (state == 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					LocalActivity.this);
			builder.setMessage(getString(R.string.local_isnotwifi))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.local_stitch),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									onlinePh(index);
								}
							})
					.setNegativeButton(getString(R.string.local_nostitch),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			builder.show();
		} else if (state == 2) {
			onlinePh(index);
		}

	}

	/**
	 * Same network gate as the single-row version, but starts the batch and records the network
	 * kind in the state field.
	 */
	public void creteDialog() {

		state = isConnect(LocalActivity.this);

		if (state == 0) {
			Toast.makeText(LocalActivity.this,
					getString(R.string.local_nonetwork), Toast.LENGTH_LONG)
					.show();
		} else if (state == 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					LocalActivity.this);
			builder.setMessage(getString(R.string.local_isnotwifi))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.local_stitch),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									onlinePh(true);
								}
							})
					.setNegativeButton(getString(R.string.local_nostitch),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			builder.show();
		} else if (state == 2) {
			onlinePh(true);
		}
	}

	// 获取网络状态
	public static int isConnect(Context context) {
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected()) {
					if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
						return 1;
					} else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
						return 2;
					}
				}
			}
		} catch (Exception e) {
			Log.v("error", e.toString());
		}
		return 0;
	}

	/**
	 * Stitches one row on a new thread: uploads its four fisheye parts, polls the server until the
	 * job is done, downloads the result and saves it under the row's name.
	 */
	public void onlinePh(final int i) {
		// The dialog is shown first so its cancel button is wired before the job starts.
		showDialog();
		int lens = dataArray.get(i).getLens();
		String url = dataArray.get(i).getPanourl();
		// Example: ".../Thumbs/p.jpg" becomes ".../FishEyeImages/p.jpg" and then the prefix
		// ".../FishEyeImages/p_", to which "1.jpg" to "4.jpg" are added.
		String url2 = url.replace("Thumbs", "FishEyeImages");
		String url3 = url2.substring(0, url2.indexOf(".jpg")) + "_";
		// One random id shared by all four uploads of this job.
		final String uuid = UUID.randomUUID().toString();
		// The 7 skips "Thumbs" plus the following separator, so ".../Thumbs/p.jpg" gives "p.jpg".
		final String name = url.substring(url.indexOf("Thumbs") + 7,
				url.length());
		// keepRunning true means the job may keep going. Every cancel path sets it false, and the
		// worker checks it before each upload, in the polling loop, and before the download.
		keepRunning = true;
		asyncImageLoader.setChangeUrl(url);
		nowPano = i;
		phThread = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpHelper helper = new HttpHelper();
				HashMap<String, String> params2 = new HashMap<String, String>();
				String Result = null;
				try {
					// Progress goes 0, 25, 50, 75 before each part. Result keeps the reply to the
					// last post made, which is where the poll reads the pano id from. After a
					// cancel the posts are skipped but the progress messages are still sent.
					for (int k = 1; k <= 4; k++) {
						Message msg = new Message();
						msg.what = 1;
						msg.arg1 = (k - 1) * 25;
						update.sendMessage(msg);
						HashMap params = getMap(url, k, uuid, lens);
						if (keepRunning) {
							Result = helper.post(params, url3 + k + ".jpg");
						}
					}
					// Polls every 5 s while status is "0". On "1" the loop exits with keepRunning
					// still true, so the result is downloaded. On "2", "3", "4" or "-1" keepRunning
					// is cleared, so nothing is saved and the dialog just closes.
					while (keepRunning) {
						String panoid = PanoUtils2.getPanoidFromJson(Result);
						String pro = null;
						params2.put("action", "panoprogress");
						params2.put("panoid", panoid);
						pro = helper.postProgress(params2);
						String s = PanoUtils2.getProFromJson(pro);
						if (!(s.equals("0"))) {
							if (s.equals("1")) {
								break;
							} else if (s.equals("2")) {
								keepRunning = false;
								break;
							} else if (s.equals("3")) {
								keepRunning = false;
								break;
							} else if (s.equals("4")) {
								keepRunning = false;
								break;
							} else if (s.equals("-1")) {
								keepRunning = false;
								break;
							}
						}
						Thread.sleep(5000);
					}
					// Reached with keepRunning true only when status "1" ended the poll and no
					// cancel came in.
					if (keepRunning) {
						// The download goes to a fixed temp file and is decoded as RGB_565; copy
						// makes a mutable bitmap for saving, and the decoded original is recycled
						// right after.
						boolean IsPanoSize = app.isPanosize();
						InputStream is = PanoUtils2.getImageStream(PanoUtils2
								.getUrlFromJson(Result, IsPanoSize));
						File file = new File(Environment
								.getExternalStorageDirectory().toString(),
								"/HotPano/test.jpg");
						OutputStream fOut = new FileOutputStream(file);
						int BUFFER_SIZE = 1 * 1024;
						byte[] buf = new byte[BUFFER_SIZE];
						int size = 0;
						while ((size = is.read(buf)) != -1) {
							fOut.write(buf, 0, size);
						}
						fOut.close();
						is.close();
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inPreferredConfig = Bitmap.Config.RGB_565;
						Bitmap bt = BitmapFactory.decodeFile(
								file.getAbsolutePath(), opts);
						Bitmap bitmap = bt
								.copy(Bitmap.Config.RGB_565, true);
						bt.recycle();
						SDCardUtil.panoToSdcard(bitmap, name, LocalActivity.this);
						bitmap.recycle();
						// Message 0 reloads the list so the row shows as stitched; the dialog is
						// then set to 100.
						update.sendEmptyMessage(0);
						Message msg = new Message();
						msg.what = 1;
						msg.arg1 = 100;
						update.sendMessage(msg);
						toast(getString(R.string.local_stitchsuccess));
						SDCardUtil.deleteFishEye(url);
						System.gc();
					}
				} catch (Exception e) {
					e.printStackTrace();
					update.sendEmptyMessage(0);
					toast(getString(R.string.local_stitchfailed));
				}
				// The dialog is closed and nowPano reset whether the job succeeded, failed or was
				// cancelled.
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				nowPano = -1;
			}
		});
		phThread.start();
	}

	/**
	 * Stitches every type 0 row one after another on a single thread, using the same upload, poll
	 * and download steps as the single-row version, and adds the logo before saving.
	 */
	public void onlinePh() {
		showDialog();
		keepRunning = true;
		isPiliang = true;
		phThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Counts the jobs actually started, for the "p/N" label.
				int p = 0;
				for (int n = 0; n < dataArray.size(); n++) {
					// Rows already stitched are skipped.
					if (dataArray.get(n).getType() != 0) {
						continue;
					}
					nowPano = n;
					// A dialog that exists but is hidden means OK was pressed, so the list is
					// refreshed to show which row is being worked on.
					if (progressDialog != null
							&& !progressDialog.isShowing()) {
						adapter.notifyDataSetChanged();
					}
					// After a cancel the remaining rows are still walked through but nothing is
					// sent for them.
					if (!keepRunning) {
						continue;
					}
					Message msg2 = new Message();
					msg2.what = 2;
					msg2.arg1 = ++p;
					update.sendMessage(msg2);

					int lens = dataArray.get(n).getLens();
					String url = dataArray.get(n).getPanourl();
					String url2 = url.replace("Thumbs", "FishEyeImages");
					String url3 = url2.substring(0, url2.indexOf(".jpg"))
							+ "_";
					String uuid = UUID.randomUUID().toString();
					String name = url.substring(
							url.indexOf("Thumbs") + 7, url.length());
					HttpHelper helper = new HttpHelper();
					HashMap<String, String> params2 = new HashMap<String, String>();
					try {
						String Result = null;
						for (int k = 1; k <= 4; k++) {
							Message msg = new Message();
							msg.what = 1;
							msg.arg1 = (k - 1) * 25;
							update.sendMessage(msg);
							HashMap params = getMap(url, k, uuid, lens);
							if (keepRunning) {
								Result = helper.post(params, url3 + k + ".jpg");
							}
						}
						while (keepRunning) {
							String pro = null;
							String panoid = PanoUtils2
									.getPanoidFromJson(Result);
							params2.put("action", "panoprogress");
							params2.put("panoid", panoid);
							pro = helper.postProgress(params2);
							String s = PanoUtils2.getProFromJson(pro);
							// Unlike the single-item path, every known non-"0" status ends polling
							// with keepRunning still true, so a download is always attempted next.
							if (!(s.equals("0"))) {
								if (s.equals("1")) {
									break;
								} else if (s.equals("2")) {
									break;
								} else if (s.equals("3")) {
									break;
								} else if (s.equals("4")) {
									break;
								} else if (s.equals("-1")) {
									break;
								}
							}
							Thread.sleep(5000);
						}
						if (keepRunning) {
							boolean IsPanoSize = app.isPanosize();
							InputStream is = PanoUtils2.getImageStream(PanoUtils2
									.getUrlFromJson(Result, IsPanoSize));
							String sdcard = Environment
									.getExternalStorageDirectory().toString();
							File file = new File(sdcard, "/HotPano/test.jpg");
							OutputStream fOut = new FileOutputStream(file);
							int BUFFER_SIZE = 1 * 1024;
							byte[] buf = new byte[BUFFER_SIZE];
							int size = 0;
							while ((size = is.read(buf)) != -1) {
								fOut.write(buf, 0, size);
							}
							fOut.close();
							is.close();
							BitmapFactory.Options opts = new BitmapFactory.Options();
							opts.inPreferredConfig = Bitmap.Config.RGB_565;
							Bitmap bt = BitmapFactory.decodeFile(
									file.getAbsolutePath(), opts);
							Bitmap bitmap = bt
									.copy(Bitmap.Config.RGB_565, true);
							bt.recycle();
							Resources res = getResources();
							// The stitched bitmap gets the default logo drawn on it before it is
							// saved under the row's name.
							Bitmap bmp = PanoUtils2.createLogoBitmap(bitmap, res,
									R.drawable.logo);
							SDCardUtil.panoToSdcard(bmp, name,
									LocalActivity.this);
							bmp.recycle();

							update.sendEmptyMessage(0);
							Message msg = new Message();
							msg.what = 1;
							msg.arg1 = 100;
							update.sendMessage(msg);
							toast(getString(R.string.local_stitchsuccess));
							SDCardUtil.deleteFishEye(url);
							System.gc();
						}
					} catch (Exception e) {
						e.printStackTrace();
						update.sendEmptyMessage(0);
						toast(getString(R.string.local_stitchfailed));
						// The first failure ends the whole loop, so later rows are not attempted.
						break;
					}
				}
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				// Clears batch state here because this path never sends message 3.
				isPiliang = false;
				nowPano = -1;
			}
		});
		phThread.start();
	}

	/**
	 * Starts a batch of all type 0 rows through PanoUtils on a looper thread and handles its
	 * per-job callbacks. Requires a non-empty dataArray whose type 0 count still equals fishcount;
	 * the batch button is hidden when that count is 0.
	 */
	public void onlinePh(boolean batch) {
		isPiliang = true;
		nowPano = 0;
		keepRunning = true;

		phIntegers.clear();
		phUrls.clear();
		int k = 0;
		// One row of four part paths per pending capture, plus its two coordinates; k fills
		// exactly fishcount rows when the list has not changed since it was loaded.
		String[][] urls = new String[fishcount][4];
		String[] xs = new String[fishcount];
		String[] ys = new String[fishcount];
		// The lens type of the first list row is sent for the whole batch.
		int lensType = dataArray.get(0).getLens();
		for (int i = 0; i < dataArray.size(); i++) {
			if (dataArray.get(i).getType() == 0) {
				String url = dataArray.get(i).getPanourl();
				// Appending "0" turns, for example, "30.1" into "30.10".
				String x = dataArray.get(i).getX() + "0";
				String y = dataArray.get(i).getY() + "0";
				String base = getName(url);
				urls[k][0] = base + "1" + ".jpg";
				urls[k][1] = base + "2" + ".jpg";
				urls[k][2] = base + "3" + ".jpg";
				urls[k][3] = base + "4" + ".jpg";
				xs[k] = x;
				ys[k] = y;
				// phIntegers holds the dataArray index of each job, and phUrls its url, which
				// downLoadPano reads at the 1-based job number from PanoCallback (num - 1): the
				// list is reloaded after each success, so its indices do not last.
				phIntegers.add(new Integer(i));
				phUrls.add(url);
				k++;
			}
		}
		// The label starts at "1/N" before the first callback arrives.
		pingcount.setText(getString(R.string.local_nowprocess, "1" + "/"
				+ phIntegers.size()));
		batchPh = new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = 2;
				msg.arg1 = 1;
				update.sendMessage(msg);
				// PanoUtils is created on the looper thread. success downloads and saves the job's
				// image, failed only reports and moves the label on, and allFinish posts message 3
				// to end the batch.
				utils = new PanoUtils(LocalActivity.this, DevID);
				utils.getPanoList(urls, lensType, new PanoCallback() {
					@Override
					public void success(String url2k, String url4k, int num) {
						// Results that arrive after a cancel are dropped without being saved.
						if (keepRunning) {
							nowPano = num;
							downLoadPano(url2k, url4k, num);
							update.sendEmptyMessage(0);
							// The label moves to the next job only while one remains. Example:
							// with 3 jobs, success 3 sends no label update.
							if (num < phIntegers.size()) {
								Message msg = new Message();
								msg.what = 2;
								msg.arg1 = num + 1;
								update.sendMessage(msg);
							}
							toast(getString(R.string.local_stitchsuccessnum,
									num));
						}
					}

					@Override
					public void failed(int num) {
						// A failure moves the label to the next job and reloads the list, whether
						// or not the batch was cancelled.
						toast(getString(R.string.local_stitchfailednum, num));
						Message msg = new Message();
						msg.what = 2;
						msg.arg1 = num + 1;
						update.sendMessage(msg);
						update.sendEmptyMessage(0);

					}

					@Override
					public void allFinish() {
						Message msg = new Message();
						msg.what = 3;
						update.sendMessage(msg);
					}

				}, xs, ys, "1.2.0");
			}
		};
		// The batch runnable runs on its own looper thread, so the PanoUtils calls stay off the UI
		// thread. The previous batch's thread, done with its runnable, is quit first.
		if (thread != null) {
			thread.quit();
		}
		thread = new HandlerThread("MyThread");
		thread.start();
		handler = new Handler(thread.getLooper());
		handler.post(batchPh);
	}

	

	private String getName(String url) {
		// Same path change as in onlinePh, e.g. ".../Thumbs/p.jpg" gives ".../FishEyeImages/p_".
		String url2 = url.replace("Thumbs", "FishEyeImages");
		return url2.substring(0, url2.indexOf(".jpg")) + "_";
	}

	/**
	 * num is 1-based. url2k is read as the stitched image url. Any error is only logged, so one bad
	 * download does not stop the batch.
	 */
	private void downLoadPano(String url2k, String url4k, int num) {
		try {
			// The job's url comes from phUrls by its 1-based number, so the saved name matches the
			// capture even after the list has been reloaded.
			String url = phUrls.get(num - 1);
			String name = url.substring(url.indexOf("Thumbs") + 7,
					url.length());
			asyncImageLoader.setChangeUrl(url);

			// Decodes straight from the stream as RGB_565, with no temp file, and copies it to a
			// mutable bitmap for the logo step.
			InputStream is = PanoUtils2.getImageStream(url2k);

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			Bitmap bt = BitmapFactory.decodeStream(is, null, opts);
			is.close();
			Bitmap bitmap = bt.copy(Bitmap.Config.RGB_565, true);
			bt.recycle();

			Resources res = getResources();
			Bitmap bmp = null;
			// If the app's pano logo url contains "lesung_logo", the ceilinglogolesun8 drawable is
			// used; otherwise the default logo.
			if (app.getPanoLogoUrl() != null
					&& app.getPanoLogoUrl().indexOf("lesung_logo") != -1) {
				bmp = PanoUtils2.createLogoBitmap(bitmap, res,
						R.drawable.ceilinglogolesun8);
			} else {
				bmp = PanoUtils2.createLogoBitmap(bitmap, res,
						R.drawable.logo);
			}

			SDCardUtil.panoToSdcard(bmp, name, LocalActivity.this);
			bitmap.recycle();
			bmp.recycle();
			// The fisheye parts are removed only after the stitched image has been saved.
			SDCardUtil.deleteFishEye(url);
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void showDialog() {
		// An existing dialog is reused, and its listeners are rebound on every call.
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(LocalActivity.this);
			progressDialog.setMessage(getString(R.string.local_stitchnow));
		}
		// Cancel clears keepRunning and removes batchPh only if it has not started yet. A running
		// job ends at its next keepRunning check.
		progressDialog.getButtonCancle().setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (progressDialog != null) {
							keepRunning = false;
							progressDialog.dismiss();
							progressDialog = null;
							nowPano = -1;
							if (handler != null) {
								handler.removeCallbacks(batchPh);
							}
							adapter.notifyDataSetChanged();
						}
					}
				});
		// OK only hides the dialog: keepRunning stays true and progressDialog stays set, so the
		// job continues and later progress still reaches the hidden dialog.
		progressDialog.getButtonOk().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (progressDialog != null) {
					progressDialog.dismiss();
					adapter.notifyDataSetChanged();
				}
			}
		});
		progressDialog.show();
	}

	/**
	 * Builds the form fields for upload part i of the row matching url in the database; if no row
	 * matches, an empty map is returned.
	 */
	public HashMap getMap(String url, int i, String uuid, int lens) {
		HashMap params = new HashMap();
		helper.getReadableDatabase();
		Cursor c = helper.queryForUrl(url);

		try {
			// Only part 4 carries the description fields: name, description, lens, a part count of
			// "4", coordinates, user id and a fixed direction. Note that x receives lat and y
			// receives lng.
			if (c.moveToFirst()) {
				String name = c
						.getString(c.getColumnIndex("panoName"));
				String description = c
						.getString(c
								.getColumnIndex("description"));
				// A null description becomes " ", so after the extra space below it is sent as two
				// spaces.
				if (description == null)
					description = " ";
				String lng = c.getString(c
						.getColumnIndex("lng"));
				String lat = c.getString(c
						.getColumnIndex("lat"));

				if (i == 4) {
					params.put(PanoInfo.panoname, name);
					params.put(PanoInfo.panodesc, description + " ");
					params.put(PanoInfo.camerashot, "" + lens);
					params.put(PanoInfo.imagenum, "4");
					params.put(PanoInfo.upimagename, name);
					params.put(PanoInfo.x, lat);
					params.put(PanoInfo.y, lng);
					params.put(PanoInfo.userid, app.getAccountID() + "");
					params.put(PanoInfo.direction, "0.00000");
				}
				// Every part carries the job id, the app type, the OS release, the device model
				// and its own part number, so the server can group the four parts.
				params.put(PanoInfo.guid, uuid);
				params.put(PanoInfo.AppType, "3");
				params.put(PanoInfo.OsVersion, Build.VERSION.RELEASE);
				params.put(PanoInfo.Platform, Build.MODEL);
				params.put(PanoInfo.ClientMess, " ");
				params.put(PanoInfo.visition, "1.0");
				params.put(PanoInfo.imagecode, i + "");
				params.put(PanoInfo.imagetype, "jpg");
			}
		} catch (Exception e) {
			// A failure part-way returns whatever fields were already added; the cursor is still
			// closed in finally.
			return params;
		} finally {
			c.close();
		}
		return params;
	}

	/**
	 * Reloads every row into dataArray, recounts the pending captures and sets the title to "all".
	 */
	public void getFileDirfordb() {
		dataArray.clear();
		fishcount = 0;
		localname = getString(R.string.local_all);
		boolean isupload;
		helper.getReadableDatabase();
		Cursor c = helper.query();
		while (c.moveToNext()) {
			isupload = true;
			String name = c.getString(c
					.getColumnIndex("panoName"));
			String url = c.getString(c
					.getColumnIndex("thumbnailUrl"));
			String time = c.getString(c
					.getColumnIndex("createTime"));
			String x = c.getString(c.getColumnIndex("lat"));
			String y = c.getString(c.getColumnIndex("lng"));
			// type is stored as text and parsed, so a non-numeric value throws
			// NumberFormatException out of this method.
			int type = Integer.parseInt(c.getString(c
					.getColumnIndex("type")));
			int lens = c.getInt(c.getColumnIndex("lensType"));
			int load = c.getInt(c
					.getColumnIndex("isCollected"));
			// isCollected equal to 1 is turned into isupload false, which the adapter shows as
			// "uploaded".
			if (load == 1) {
				isupload = false;
			}
			if (type == 0) {
				fishcount++;
			}
			dataArray.add(new PanoView(name, time, url, type, lens, isupload,
					x, y));
		}
		c.close();
		// The batch button is hidden when nothing is waiting; otherwise it shows the waiting
		// count.
		if (fishcount == 0) {
			cusButton.setVisibility(View.GONE);
		} else {
			cusButton.setVisibility(View.VISIBLE);
			picount.setText(getString(R.string.local_haswaitingforprocessing,
					fishcount));
		}
	}

	/**
	 * Same load as the no-argument version, limited to one album id (-1 for ungrouped); it leaves
	 * localname for the caller to set.
	 */
	public void getFileDirfordb(int id) {
		dataArray.clear();
		fishcount = 0;
		boolean isupload;
		helper.getReadableDatabase();
		Cursor c = helper.query(id);
		while (c.moveToNext()) {
			isupload = true;
			String name = c.getString(c
					.getColumnIndex("panoName"));
			String url = c.getString(c
					.getColumnIndex("thumbnailUrl"));
			String time = c.getString(c
					.getColumnIndex("createTime"));
			String x = c.getString(c.getColumnIndex("lat"));
			String y = c.getString(c.getColumnIndex("lng"));
			int type = Integer.parseInt(c.getString(c
					.getColumnIndex("type")));
			int lens = c.getInt(c.getColumnIndex("lensType"));
			int load = c.getInt(c
					.getColumnIndex("isCollected"));
			if (load == 1) {
				isupload = false;
			}
			if (type == 0) {
				fishcount++;
			}
			dataArray.add(new PanoView(name, time, url, type, lens, isupload,
					x, y));
		}
		c.close();
		if (fishcount == 0) {
			cusButton.setVisibility(View.GONE);
		} else {
			cusButton.setVisibility(View.VISIBLE);
			picount.setText(getString(R.string.local_haswaitingforprocessing,
					fishcount));
		}
	}

	/**
	 * Rebuilds both album lists, putting the fixed entries first; column 1 of the album query is
	 * taken as the album name.
	 */
	public void getAlbumfordb() {
		albumlist.clear();
		albumlist2.clear();
		albumlist.add(getString(R.string.local_all));
		albumlist.add(getString(R.string.local_ungrouped));
		albumlist2.add(getString(R.string.local_ungrouped));

		helper.getReadableDatabase();
		Cursor c = helper.queryAlbum();
		while (c.moveToNext()) {
			String name = c.getString(1);
			albumlist.add(name);
			albumlist2.add(name);
		}
		c.close();
	}

	public static LocalActivity getinstance() {
		return instance;
	}

	/**
	 * The first selection enables the action buttons and hides the overlay image covering them.
	 */
	public void addSelect() {
		selected++;
		localtitle.setText(getString(R.string.local_selectedcount,
				selected));
		if (selected == 1) {
			delete.setClickable(true);
			save.setClickable(true);
			move.setClickable(true);
			buttom_bg.setVisibility(View.GONE);
		}
	}

	/**
	 * Dropping back to zero selected disables the action buttons and shows the overlay again.
	 */
	public void minSelect() {
		selected--;
		localtitle.setText(getString(R.string.local_selectedcount,
				selected));
		if (selected == 0) {
			delete.setClickable(false);
			save.setClickable(false);
			move.setClickable(false);
			buttom_bg.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	public void onResume() {

		// Every return to this screen reloads the full list of all rows.
		getFileDirfordb();
		if (refashAlbum) {
			getAlbumfordb();
			refashAlbum = false;
		}
		adapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	public void onPause() {

		super.onPause();
	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The adapter's list is the same object as dataArray, so its clear is a repeat; the
		// adapter and list references are then dropped.
		helper.close();
		dataArray.clear();
		iselect.clear();
		adapter.PanoViews.clear();
		adapter = null;
		list = null;
		System.gc();
		super.onDestroy();
	}

	/**
	 * Copies the file in 1444-byte chunks and shows the target path when done; a missing source
	 * file does nothing and shows no message. It runs on the UI thread when called from the save
	 * button.
	 */
	public void copyFile(String oldPath, String newPath) {
		try {
			File oldfile = new File(oldPath);
			if (oldfile.exists()) { // 文件存在时
				InputStream inStream = new FileInputStream(oldPath); // 读入原文件
				FileOutputStream fs = new FileOutputStream(newPath);
				byte[] buffer = new byte[1444];
				int byteread = 0;
				while ((byteread = inStream.read(buffer)) != -1) {
					fs.write(buffer, 0, byteread);
				}
				inStream.close();
				fs.close();
				Toast.makeText(LocalActivity.this,
						getString(R.string.play_savehascomplete) + "(" + newPath
								+ ")", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Toast.makeText(LocalActivity.this, getString(R.string.play_saveerror),
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}

	}

	/**
	 * Shows the move targets in a popup two-thirds as wide as the title bar and five bars tall;
	 * for example, a 720x96 title bar gives a 480x480 popup.
	 */
	private void showPopupMove() {

		View layout = LayoutInflater.from(LocalActivity.this).inflate(
				R.layout.simple_list, null);
		int width, height;
		width = titlebar.getWidth();
		height = titlebar.getHeight();
		Button albumedit = (Button) layout.findViewById(R.id.btnedit);
		albumedit.setText(getString(R.string.btn_cancle));
		mListView = (ListView) layout.findViewById(R.id.list);
		mListView.setAdapter(new ArrayAdapter<String>(LocalActivity.this,
				R.layout.simple_expandable_list_item, albumlist2));
		mPopupWindow = new PopupWindow(layout, (int) (width / 1.5), height * 5,
				true);
		mPopupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.album_edit_bg));
		mPopupWindow.setClippingEnabled(true);

		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowId) {
				mPopupWindow.dismiss();
				// "ungrouped" moves the ticked rows to album id -1; any other name is looked up to
				// its id first.
				if (albumlist2.get(position).equals(
						getString(R.string.local_ungrouped))) {
					for (int i = 0; i < iselect.size(); i++) {
						if (iselect.get(i).booleanValue()) {
							PanoUtils2.moveToAlbum(
									dataArray.get(i).getPanourl(), -1,
									LocalActivity.this);
						}
					}
				} else {
					int id = PanoUtils2.getAlbumid(albumlist2.get(position)
							.toString(), LocalActivity.this);
					for (int i = 0; i < iselect.size(); i++) {
						if (iselect.get(i).booleanValue()) {
							PanoUtils2.moveToAlbum(
									dataArray.get(i).getPanourl(), id,
									LocalActivity.this);
						}
					}
				}
				// After moving, edit mode is left and the list is reloaded for the album named in
				// the title.
				Intent intent = new Intent();
				intent.setAction(MainTab.class.getName());
				intent.putExtra("display", 1);
				LocalActivity.this.sendBroadcast(intent);
				bedit.setText(getString(R.string.play_edit));
				isedit = false;

				localtitle.setText(localname);
				bottonbar.setVisibility(View.GONE);
				for (int i = 0; i < iselect.size(); i++) {
					iselect.clear();
				}
				localleft.setClickable(true);
				videobt.setVisibility(View.VISIBLE);
				camerabt.setVisibility(View.VISIBLE);
				albumsw.setVisibility(View.VISIBLE);
				toast(getString(R.string.local_movecomplete));
				refreshList();
			}
		});
		albumedit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
			}
		});
		int[] pos = new int[2];
		bottonbar.getLocationOnScreen(pos);
		int offsetX = 0, offsetY = 0;
		// Offsetting by the bottom bar's height places the popup just above that bar.
		offsetY = bottonbar.getHeight();
		mPopupWindow.showAtLocation(bottonbar, Gravity.BOTTOM
				| Gravity.CENTER_HORIZONTAL, offsetX, offsetY);

	}

	/**
	 * Opens the album filter popup under the title bar; the arrow points up while it is open and
	 * down again when it is dismissed.
	 */
	private void showPopupList() {
		albumsw.setBackgroundResource(R.drawable.arrow_up);
		View layout = LayoutInflater.from(LocalActivity.this).inflate(
				R.layout.simple_list, null);
		int width, height;
		width = titlebar.getWidth();
		height = titlebar.getHeight();
		Button albumedit = (Button) layout.findViewById(R.id.btnedit);
		mListView = (ListView) layout.findViewById(R.id.list);
		mListView.setAdapter(new ArrayAdapter<String>(LocalActivity.this,
				R.layout.simple_expandable_list_item, albumlist));
		mPopupWindow = new PopupWindow(layout, (int) (width / 1.5), height * 5,
				true);
		mPopupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.album_edit_bg));
		mPopupWindow.setClippingEnabled(true);
		mPopupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				albumsw.setBackgroundResource(R.drawable.arrow_down);
			}
		});
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowId) {
				// Picking an entry sets the title and reloads the list for it, and refreshList()
				// later relies on that title text.
				title.setText(albumlist.get(position));
				mPopupWindow.dismiss();
				refreshList(position);

			}
		});
		albumedit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				// Marks the album names for reload, so onResume picks up any changes made in
				// EditAlbumActivity.
				refashAlbum = true;
				Intent i = new Intent(LocalActivity.this,
						EditAlbumActivity.class);
				startActivity(i);
			}
		});
		int[] pos = new int[2];
		titlebar.getLocationOnScreen(pos);
		int offsetX = 0, offsetY = 0;
		// The popup's top sits at the title bar's screen y plus its height, directly below the
		// bar.
		offsetY = pos[1] + titlebar.getHeight();
		mPopupWindow.showAtLocation(titlebar, Gravity.TOP
				| Gravity.CENTER_HORIZONTAL, offsetX, offsetY);

	}

	/**
	 * Maps a filter entry to a query: "all" loads everything, "ungrouped" loads album -1, and any
	 * other name is turned into its id.
	 */
	public void refreshList(int position) {

		if (albumlist.get(position).equals(getString(R.string.local_all))) {
			getFileDirfordb();
		} else if (albumlist.get(position).equals(
				getString(R.string.local_ungrouped))) {
			getFileDirfordb(-1);
			localname = getString(R.string.local_ungrouped);
		} else {
			helper.getWritableDatabase();
			Cursor c = helper.queryAlbumId(albumlist.get(position));
			// If no album matches the name, id stays -2; if several match, the last row's id is
			// used.
			int id = -2;
			while (c.moveToNext()) {
				id = c.getInt(0);
			}
			c.close();
			getFileDirfordb(id);
			localname = albumlist.get(position);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Same mapping as refreshList(int), keyed by the current title text; the named-album branch
	 * leaves localname as it was.
	 */
	public void refreshList() {
		String t = title.getText().toString();
		if (t.equals(getString(R.string.local_all))) {
			getFileDirfordb();
		} else if (t.equals(getString(R.string.local_ungrouped))) {
			getFileDirfordb(-1);
			localname = getString(R.string.local_ungrouped);
		} else {
			helper.getWritableDatabase();
			Cursor c = helper.queryAlbumId(t);
			int id = -2;
			while (c.moveToNext()) {
				id = c.getInt(0);
			}
			c.close();
			getFileDirfordb(id);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Runs on the UI thread. 0 reloads all rows, 1 sets the dialog percentage from arg1, 2 sets
	 * the label to "arg1/N" with N the batch job count, and 3 hides the batch bar and clears the
	 * batch state.
	 */
	class updateview extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				getFileDirfordb();
				adapter.notifyDataSetChanged();
				break;
			case 1:
				if (progressDialog != null) {
					progressDialog.setProcess(msg.arg1);
				}
				break;
			case 2:
				pingcount.setText(getString(R.string.local_nowprocess, msg.arg1
						+ "/" + phIntegers.size()));
				break;
			case 3:
				pingnow.setVisibility(View.GONE);
				isPiliang = false;
				nowPano = -1;
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * List adapter over the activity's dataArray; it builds the image loader and handles taps,
	 * swipes and selection for each row.
	 */
	class PanoViewAdapter extends BaseAdapter {
		LayoutInflater layoutInflater;
		private Context mContext;
		private List<PanoView> PanoViews;
		private PanoView panoview;
		private Button curDel_btn;
		private ListView listview;
		ViewHolder viewCache;
		/**
		 * The x positions of the last touch-down and touch-up, shared by all rows.
		 */
		private float x, ux;

		public PanoViewAdapter(Context context, List<PanoView> PanoViews,
				ListView list) {
			this.mContext = context;
			this.PanoViews = PanoViews;
			listview = list;
			layoutInflater = LayoutInflater.from(mContext);
			asyncImageLoader = new AsyncImageLoader(context);
		}

		public int getCount() {

			return PanoViews.size();
		}

		public Object getItem(int i) {
			// Returns placeholders; every row lookup goes through the position instead.
			return 0;
		}

		public long getItemId(int i) {
			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// View holder pattern: a new row keeps its views in its tag, and a recycled row is
			// cleared first so no earlier row's state shows through.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.pano_item, null);
				viewCache = new ViewHolder();
				viewCache.panoname = (TextView) convertView
						.findViewById(R.id.panoname);
				viewCache.panoimage = (ImageView) convertView
						.findViewById(R.id.panoimage);
				viewCache.panotime = (TextView) convertView
						.findViewById(R.id.panotime);
				viewCache.panoup = (TextView) convertView
						.findViewById(R.id.panoupload);
				viewCache.panodel = (Button) convertView
						.findViewById(R.id.panodel);
				viewCache.fisheye = (TextView) convertView
						.findViewById(R.id.fisheye);
				viewCache.panobg = (ImageView) convertView
						.findViewById(R.id.item_bg);
				viewCache.panoselect = (ImageView) convertView
						.findViewById(R.id.select);

				convertView.setTag(viewCache);
			} else {
				viewCache = (ViewHolder) convertView.getTag();
				resetViewHolder(viewCache);
			}

			panoview = PanoViews.get(position);
			// iselect holds an entry for each position drawn, rows below the first screen too.
			while (iselect.size() <= position) {
				iselect.add(false);
			}
			viewCache.panoname.setText(panoview.getPanoname());
			// The thumbnail url is set as the image view's tag, so a late image callback finds
			// only the view still showing that url; a recycled view is no longer found.
			viewCache.panoimage.setTag(panoview.getPanourl());
			Drawable cachedImage = asyncImageLoader.loadDrawable(
					panoview.getPanourl(), new ImageCallback() {
						@Override
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							ImageView imageViewByTag = (ImageView) listview
									.findViewWithTag(imageUrl);
							if (imageViewByTag != null) {
								imageViewByTag.setImageDrawable(imageDrawable);
							}
						}
					});
			if (cachedImage == null) {
				viewCache.panoimage.setImageResource(R.drawable.defalut);
			} else {
				viewCache.panoimage.setImageDrawable(cachedImage);
			}

			viewCache.panotime.setText(panoview.getPanotime());
			// Unstitched rows show "not stitched"; other rows show "uploaded" only when isupload
			// is false, and otherwise keep the text set by resetViewHolder, or the layout's own
			// text on a newly inflated row.
			if (panoview.getType() == 0) {
				viewCache.panoup.setText(getString(R.string.local_nostitch));
			} else {
				if (!panoview.getisupload()) {
					viewCache.panoup.setText(getString(R.string.local_uploaded));
				}
			}

			if (!isedit) {
				viewCache.panoselect.setVisibility(View.GONE);
			} else {
				// Only ticked rows get their mark and background turned on; unticked rows keep the
				// hidden state from the reset.
				if (isedit == true && iselect.get(position).booleanValue()) {
					viewCache.panoselect.setVisibility(View.VISIBLE);
					viewCache.panobg.setVisibility(View.VISIBLE);
				}
			}

			// On release, a horizontal move of more than 20 pixels reveals the delete button (e.g.
			// down at 100, up at 130). A shorter move toggles the tick in edit mode, or opens the
			// player for a stitched row outside edit mode. Returning true takes every touch event,
			// so taps on unstitched rows outside edit mode do nothing.
			convertView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					ViewHolder holder = (ViewHolder) v.getTag();
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						x = event.getX();
						if (holder.panodel != null) {
							holder.panodel.setVisibility(View.GONE);
						}
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						ux = event.getX();
						if (holder.panodel != null) {
							if (Math.abs(x - ux) > 20) {
								holder.panodel.setVisibility(View.VISIBLE);
								curDel_btn = holder.panodel;
							} else if (isedit
									&& !iselect.get(position).booleanValue()) {
								holder.panoselect.setVisibility(View.VISIBLE);
								holder.panobg.setVisibility(View.VISIBLE);
								iselect.set(position, true);
								addSelect();

							} else if (isedit
									&& iselect.get(position).booleanValue()) {
								holder.panoselect.setVisibility(View.GONE);
								holder.panobg.setVisibility(View.GONE);
								iselect.set(position, false);
								minSelect();
							} else if (!isedit
									&& PanoViews.get(position).getType() != 0) {
								Intent i = new Intent(LocalActivity.this,
										PicPlayActivity.class);
								i.putExtra("url", PanoViews.get(position)
										.getPanourl());
								i.putExtra("name", PanoViews.get(position)
										.getPanoname());
								i.putExtra("local", PanoViews.get(position)
										.getisupload());
								i.putExtra("net", false);
								startActivity(i);
							}
						}
					}
					return true;
				}
			});
			// Hides the revealed button, deletes the row, and posts message 0 so the list reloads
			// on the UI thread.
			viewCache.panodel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (curDel_btn != null) {
						curDel_btn.setVisibility(View.GONE);
					}
					PanoUtils2.deleteItem(PanoViews.get(position).getPanourl(),
							mContext);
					update.sendEmptyMessage(0);
				}
			});
			return convertView;
		}

		/**
		 * Works on viewCache, which getView has just set to the holder passed in.
		 */
		protected void resetViewHolder(final ViewHolder viewHolder) {
			viewCache.panoname.setText(null);
			viewCache.panoimage.setImageDrawable(null);
			viewCache.panotime.setText(null);
			viewCache.panoup.setText(getString(R.string.local_unuploaded));
			viewCache.panodel.setVisibility(View.GONE);
			viewCache.fisheye.setVisibility(View.GONE);
			viewCache.fisheye.setText(getString(R.string.local_taptostitch));
			viewCache.panobg.setVisibility(View.GONE);
			viewCache.panoselect.setVisibility(View.GONE);
		}

	}

	/**
	 * Cached views of one row, stored as the row view's tag.
	 */
	static class ViewHolder {
		private TextView panoname, panotime, panoup, fisheye;
		private ImageView panoimage, panoselect, panobg;
		private Button panodel;

	}
}
