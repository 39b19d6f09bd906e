/*
 * Shows a paged list of panoramas fetched through AccountService, and lets the user open one,
 * start the camera, or open a map. GetPanolist calls getPanolist off the main thread with a
 * Boolean: true asks for page 1 and overwrites the head of dataArray, while false asks for
 * CURRENTPAGE and appends it. A page that comes is posted to the main thread into saveData, which
 * merges it into dataArray and triggers handler message 0. That message notifies PanoNetAdapter
 * and restores the footer. dataArray is the very list the adapter reads, so changes reach the rows
 * only through notifyDataSetChanged.
 */
package com.weltaria.hotpano;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weltaria.hotpano.camera.CameraActivity;
import com.weltaria.hotpano.communit.PanoNet;
import com.weltaria.hotpano.map.BmapActivity;
import com.weltaria.hotpano.map.GmapActivity;
import com.weltaria.hotpano.play.PicPlayActivity;
import com.weltaria.hotpano.user.AbstractLoginActivity;
import com.weltaria.hotpano.user.AccountService;
import com.weltaria.hotpano.user.HttpResult;
import com.weltaria.hotpano.user.IResult;
import com.weltaria.hotpano.user.NetworkWeakAsyncTask;
import com.weltaria.hotpano.utils.AsyncImageLoader;
import com.weltaria.hotpano.utils.AsyncImageLoader.ImageCallback;
import com.weltaria.hotpano.view.CustomProgressDialog;
import com.weltaria.hotpano.view.MyListView;
import com.weltaria.hotpano.view.MyListView.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class CommunitActivity extends AbstractLoginActivity {

	private HotApplication app;
	private AsyncImageLoader asyncImageLoader;
	private ImageButton videobt, camerabt, localleft, localright;
	public MyListView list;
	private PanoNetAdapter adapter;
	private AccountService accountService = new AccountService();
	private CustomProgressDialog progressDialog = null;
	/**
	 * Set to 1 by the camera button and 2 by the video button just before CameraActivity starts.
	 */
	public int init = 0;

	/**
	 * Page size sent with every request; CURRENTPAGE is 1-based, advances when the footer is
	 * tapped and steps back when the page asked for does not come.
	 */
	private int PanolistNum = 10;
	private int CURRENTPAGE = 1;
	private TextView moreTextView; // 加载更多
	private LinearLayout loadProgressBar; // 加载中View
	/**
	 * Shared with PanoNetAdapter by reference, so an edit here shows up in the rows on the
	 * adapter's next refresh.
	 */
	public List<PanoNet> dataArray = new ArrayList<PanoNet>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.community);
		app = (HotApplication) getApplication();
		videobt = (ImageButton) findViewById(R.id.video);
		camerabt = (ImageButton) findViewById(R.id.camera);
		localleft = (ImageButton) findViewById(R.id.localleft);
		localright = (ImageButton) findViewById(R.id.localright);
		list = (MyListView) findViewById(R.id.locallist);

		camerabt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// && binds tighter than ||, so the camera opens only when the app is online and at
				// least one of hotmini or lm360 is true; in any other case a toast shows instead.
				if (!app.isOnline() || !app.hotmini && !app.lm360) {
					toast(getString(R.string.local_nolensbinded));
				} else {
					init = 1;
					Intent i = new Intent(CommunitActivity.this,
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
				// Same check as the camera button; the only difference is that this button records
				// init as 2.
				if (!app.isOnline() || !app.hotmini && !app.lm360) {
					toast(getString(R.string.local_nolensbinded));
				} else {
					init = 2;
					Intent i = new Intent(CommunitActivity.this,
							CameraActivity.class);
					startActivity(i);
					overridePendingTransition(R.anim.new_dync_in_from_right,
							R.anim.new_dync_out_to_left);
				}
			}
		});

		localleft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String lan = Locale.getDefault().getLanguage();
				String country = Locale.getDefault().getCountry();
				// Language "zh" or country "CN" opens BmapActivity; every other locale opens
				// GmapActivity.
				if (lan.equals("zh") || country.equals("CN")) {
					Intent i = new Intent(CommunitActivity.this,
							BmapActivity.class);
					startActivity(i);
				} else {
					Intent i = new Intent(CommunitActivity.this,
							GmapActivity.class);
					startActivity(i);
				}
			}
		});
		localright.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A replace request asks for page 1 and leaves CURRENTPAGE alone, so after pages 1
				// to 3 have been appended the footer's next tap still asks for page 4.
				showDialog();
				new GetPanolist(CommunitActivity.this).execute(true);
			}
		});
		list.setonRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {

				// The one-second sleep runs on a background thread and GetPanolist is only started
				// there. So onPostExecute ends the refresh animation about a second after the
				// pull, before the new first page arrives; that page reaches the list later
				// through saveData.
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						new GetPanolist(CommunitActivity.this).execute(true);
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						adapter.notifyDataSetChanged();
						list.onRefreshComplete();
					}

				}.execute();
			}
		});
		// The adapter gets dataArray itself, so saveData's edits show once notifyDataSetChanged
		// runs.
		adapter = new PanoNetAdapter(this, dataArray, list);
		list.setAdapter(adapter);
		// The first load is an append of page 1, since CURRENTPAGE starts at 1 and dataArray is
		// empty. addPageMore runs right after in this same main-thread call, so moreTextView
		// exists before any posted page can reach handler.
		new GetPanolist(CommunitActivity.this).execute(false);
		addPageMore();
	}

	/**
	 * Builds the footer row: a text that starts the next page, and a spinner row shown while that
	 * page loads. Handler message 0 swaps them back.
	 */
	private void addPageMore() {
		View view = LayoutInflater.from(CommunitActivity.this).inflate(
				R.layout.list_page_load, null);
		moreTextView = (TextView) view.findViewById(R.id.more_id);
		loadProgressBar = (LinearLayout) view.findViewById(R.id.load_id);
		moreTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Example: with pages 1 and 2 shown, a tap raises CURRENTPAGE to 3 and requests
				// page 3 as an append.
				CURRENTPAGE++;
				moreTextView.setVisibility(View.GONE);
				loadProgressBar.setVisibility(View.VISIBLE);
				new GetPanolist(CommunitActivity.this).execute(false);
			}
		});

		list.addFooterView(view);
	}

	private void showDialog() {
		// Built once and reused; the replace path of saveData dismisses it, and so does a request
		// whose page does not come.
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog
					.createDialog(CommunitActivity.this);
			progressDialog.setMessage(getString(R.string.communit_download));
		}
		progressDialog.show();
	}

	/**
	 * Runs one getPanolist request per instance, with params[0] choosing replace (true) or append
	 * (false). doTask runs off the main thread and hands a page that came to the main thread;
	 * onPostExecute cleans up when none came.
	 */
	class GetPanolist extends
			NetworkWeakAsyncTask<Object, Void, Void, CommunitActivity> {

		/** Whether this request appends a page, and whether its page came. */
		private boolean append, loaded;

		public GetPanolist(CommunitActivity target) {
			super(target);
		}

		@Override
		protected Void doTask(CommunitActivity target, Object... params) {
			IResult result;
			// params[0] must be a Boolean; every caller here passes true or false through execute.
			Boolean replace = (Boolean) params[0];
			append = !replace;
			if (replace) {
				result = accountService.getPanolist(app.getAccountID(), 1,
						PanolistNum);
			} else {
				result = accountService.getPanolist(app.getAccountID(),
						CURRENTPAGE, PanolistNum);
			}
			// 1 is success, and 0 shows the returned message; any other state shows nothing. For
			// every state but 1, onPostExecute puts the footer and the dialog back.
			if (result.getRetState() == HttpResult.SUCCESS) {
				loaded = true;
				// The page goes into dataArray on the main thread, where the list view reads it.
				target.runOnUiThread(new Runnable() {
					public void run() {
						try {
							if (replace) {
								saveData(result.getJsonArray(), true);
							} else {
								saveData(result.getJsonArray());
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			} else {

				switch (result.getRetState()) {
				case HttpResult.FAIL:
					target.toast(result.getMessage());
					break;

				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(CommunitActivity target, Void nothing) {
			// A page that did not come, whether the request failed or its state was not 1: the
			// dialog and the footer's spinner go, and the footer's next tap asks for that page
			// again.
			if (!loaded) {
				if (append) {
					CURRENTPAGE--;
				}
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// sendEmptyMessage queues message 0 on the main thread, which brings back the
				// footer text and hides the spinner even though no data changed.
				handler.sendEmptyMessage(0);
			}
		}

	};

	// appends a page of panoramas to the list
	public void saveData(String str) throws JSONException {
		// 实例化一个GSON对象
		Gson son = new Gson();
		// 将json字符串转换为List<PanoNet>类型的对象
		List<PanoNet> list = son.fromJson(str,
				new TypeToken<List<PanoNet>>() {
				}.getType());
		// Gson turns the JSON array into PanoNet objects, which are appended in the order
		// received. With 10 rows shown and a page of 10, dataArray grows to 20; an empty array
		// adds nothing but still restores the footer.
		for (int i = 0; i < list.size(); i++) {
			dataArray.add(list.get(i));
		}

		// This clears only the parsed page list; its objects stay referenced from dataArray.
		list.clear();
		// saveData runs on the main thread, so the list view is told of the change at once,
		// before it can lay out again.
		Message mes = new Message();
		mes.what = 0;
		handler.handleMessage(mes);
	}

	// replaces the first entries of the list with the first page
	public void saveData(String str, boolean update) throws JSONException {
		// 实例化一个GSON对象
		Gson son = new Gson();
		// 将json字符串转换为List<PanoNet>类型的对象
		List<PanoNet> list = son.fromJson(str,
				new TypeToken<List<PanoNet>>() {
				}.getType());
		// Positions that already exist are overwritten and the rest are appended. With 20 rows and
		// a first page of 10, rows 0-9 are replaced and rows 10-19 kept; with 4 rows, 4 are
		// replaced and 6 added. dataArray never shrinks here.
		for (int i = 0; i < list.size(); i++) {
			if (i < dataArray.size()) {
				dataArray.set(i, list.get(i));
			} else {
				dataArray.add(list.get(i));
			}
		}
		list.clear();
		// This dismisses the dialog that showDialog put up before a replace request.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		Message mes = new Message();
		mes.what = 0;
		// handleMessage is called directly, so the adapter refresh and footer reset finish before
		// saveData returns instead of waiting in the queue.
		handler.handleMessage(mes);
	}

	// 消息处理
	private Handler handler = new Handler() {
		public void handleMessage(Message message) {
			// Only message 0 is acted on; it comes both from saveData's direct calls and from
			// onPostExecute's sendEmptyMessage. Any other what value just reaches
			// super.handleMessage.
			switch (message.what) {
			case 0:
				// 更新界面
				adapter.notifyDataSetChanged();
				// Restores the footer after both append and replace loads, and after a page
				// that did not come.
				moreTextView.setVisibility(View.VISIBLE);
				loadProgressBar.setVisibility(View.GONE);
				break;
			}
			super.handleMessage(message);

		}
	};

	/**
	 * Holds the five views of one row and is stored as the row's tag, so a recycled row skips
	 * findViewById.
	 */
	static class ViewHolder {
		private TextView panoname;
		private TextView panouser;
		private ImageView panoimage;
		private TextView panotime;
		private TextView panocount;
	}

	/**
	 * Binds dataArray entries to pano_item3 rows and opens the tapped panorama in PicPlayActivity.
	 * Thumbnails come from AsyncImageLoader, whose callback finds the target ImageView by its URL
	 * tag.
	 */
	class PanoNetAdapter extends BaseAdapter {
		private Context mContext;
		private List<PanoNet> PanoViews;
		private Button curDel_btn;

		private PanoNet panoview;
		LayoutInflater layoutInflater;
		ViewHolder viewCache;
		private float ux;
		private float x;
		private ListView listview;

		public PanoNetAdapter(Context context, List<PanoNet> PanoViews,
				ListView list) {
			mContext = context;
			this.PanoViews = PanoViews;
			listview = list;
			layoutInflater = LayoutInflater.from(context);
			// The constructor also creates the activity's asyncImageLoader, which getView uses for
			// every row.
			asyncImageLoader = new AsyncImageLoader(context);
		}

		public int getCount() {
			// Counts the live dataArray, so the count follows saveData's edits.
			return PanoViews.size();
		}

		public Object getItem(int position) {
			return 0;
		}

		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.pano_item3, null);
				viewCache = new ViewHolder();
				viewCache.panoname = (TextView) convertView
						.findViewById(R.id.panoname);
				viewCache.panouser = (TextView) convertView
						.findViewById(R.id.panouser);
				viewCache.panoimage = (ImageView) convertView
						.findViewById(R.id.panoimage);
				viewCache.panotime = (TextView) convertView
						.findViewById(R.id.panotime);
				viewCache.panocount = (TextView) convertView
						.findViewById(R.id.panocount);

				convertView.setTag(viewCache);
			} else {
				viewCache = (ViewHolder) convertView.getTag();
				// A recycled row is blanked first, so no text or image from its previous panorama
				// lingers while this one is bound.
				this.resetViewHolder(viewCache);
			}

			panoview = PanoViews.get(position);
			viewCache.panoname.setText(panoview.getPanoName());
			viewCache.panouser.setText(panoview.getNickName());
			viewCache.panocount.setText(panoview.getVisitCount() + "");
			// The thumbnail URL becomes the ImageView's tag. When the image arrives later,
			// findViewWithTag finds the row still showing that URL. If the row has since been
			// reused for another panorama, the lookup returns null and the drawable is dropped.
			viewCache.panoimage.setTag(panoview.getThumbnail());
			Drawable cachedImage = asyncImageLoader.loadDrawable(
					panoview.getThumbnail(), new ImageCallback() {
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							ImageView imageViewByTag = (ImageView) listview
									.findViewWithTag(imageUrl);
							if (imageViewByTag != null) {
								imageViewByTag.setImageDrawable(imageDrawable);
							}
						}
					}, true);
			// A null return shows the placeholder until the callback sets the loaded image.
			if (cachedImage == null) {
				viewCache.panoimage.setImageResource(R.drawable.defalut);
			} else {
				viewCache.panoimage.setImageDrawable(cachedImage);
			}
			viewCache.panotime.setText(panoview.getShootTime());
			convertView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {

					Intent i = new Intent(CommunitActivity.this,
							PicPlayActivity.class);
					// position is captured per bind and the entry is read at click time. The
					// extras carry the panorama path as url, its name, and net set to true.
					i.putExtra("url", PanoViews.get(position).getPanoPath());
					i.putExtra("name", PanoViews.get(position).getPanoName());
					i.putExtra("net", true);
					startActivity(i);

				}

			});

			return convertView;
		}

		protected void resetViewHolder(ViewHolder p_ViewHolder) {
			viewCache.panoname.setText(null);
			viewCache.panouser.setText(null);
			viewCache.panoimage.setImageDrawable(null);
			viewCache.panotime.setText(null);
			viewCache.panocount.setText(null);
		}
	}

}
