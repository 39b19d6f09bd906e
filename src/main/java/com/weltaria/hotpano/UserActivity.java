/*
 * Drives the account screen: one activity swaps among login, register, password retrieval and
 * signed-in profile layouts by broadcasting an intent to its own action with an int "type" extra,
 * which ShowUserReceiver maps to setContentView plus the matching init method. onResume picks the
 * profile or login layout from app.isOnline(). Login, register, profile, photo and password
 * requests run as NetworkWeakAsyncTask subclasses that call AccountService and, on success,
 * broadcast the next layout or update app state and preferences. The profile view shows an avatar
 * from a picked image, memory, a cached file or a download, and lets the user choose between two
 * lens entries stored under "df_pano" and in app.lensType.
 */
package com.weltaria.hotpano;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltaria.hotpano.user.AbstractLoginActivity;
import com.weltaria.hotpano.user.AccountService;
import com.weltaria.hotpano.user.FormFile;
import com.weltaria.hotpano.user.HttpResult;
import com.weltaria.hotpano.user.IResult;
import com.weltaria.hotpano.user.NetworkWeakAsyncTask;
import com.weltaria.hotpano.view.CustomProgressDialog;
import com.weltaria.hotpano.user.CameraCodeActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class UserActivity extends AbstractLoginActivity {

	/**
	 * Preferences holding "account", "password", "auto" and "df_pano"; read by initLogin and
	 * initUser, written by the login and register tasks and the context menu.
	 */
	private SharedPreferences sp;
	private HotApplication app;
	/**
	 * One AccountService is shared by every network task in this activity.
	 */
	private AccountService accountService = new AccountService();

	private EditText edtName;
	private EditText edtPsw;
	private Button btnLoginOk;
	private Button btnrgs, btnpsw;
	private Button btnResLeft;
	private EditText resEmail, resName, resPsw;
	private Button btnResOk;
	private TextView tvEamil;
	private TextView ac1,ac2;
	private ImageButton userImage;
	private EditText username;
	private Button usersave;
	private ImageButton hotmini;
	private ImageButton lm360;
	private ImageView imdf1;
	private ImageView imdf2;

	private EditText getemail;
	private String picturePath;
	/**
	 * PNG bytes of the last picked image, set by onActivityResult; Save starts UpdatePhoto only
	 * while this is non-null, and UpdatePhoto clears it after a successful upload.
	 */
	private byte[] ptoto = null;
	/**
	 * Avatar shown once saved or downloaded: filled by the download runnable or copied from
	 * pickedBitmap on Save, and reused by initUser when the layout is rebuilt.
	 */
	private Bitmap bitmap = null;
	/**
	 * Image picked but not yet saved; initUser prefers it over bitmap and the cached file, so a
	 * layout rebuild before saving still shows the choice.
	 */
	private Bitmap pickedBitmap = null;
	/**
	 * Local copy of the avatar; getHttpBitmap writes it, and whether it exists decides if initUser
	 * downloads at all.
	 */
	File photoFile = new File(Environment.getExternalStorageDirectory().toString(), "/HotPano/Thumbs/image.jpg");
	private CustomProgressDialog dialog;
	private ShowUserReceiver showuserReceiver;
	/**
	 * Set in onCreate and returned by getinstance, so it refers to the most recently created
	 * instance.
	 */
	private static UserActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.app = (HotApplication) this.getApplication();
		sp = getSharedPreferences("com.weltaria.hotpano", Context.MODE_PRIVATE);
		// The receiver filters on the activity's own action, which every screen-switching
		// broadcast in this class uses.
		showuserReceiver = new ShowUserReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.weltaria.hotpano.UserActivity");
		// Only the app's own broadcasts reach it (the flag is there from SDK 33 on).
		if (Build.VERSION.SDK_INT >= 33)
			registerReceiver(showuserReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(showuserReceiver, filter);
		instance = this;
	}

	public static UserActivity getinstance() {
		return instance;
	}

	/**
	 * Binds views of user_login, so it must run right after that layout is set; the name field is
	 * prefilled with the stored "account", or empty when none is stored.
	 */
	private void initLogin() {
		String account = sp.getString("account", "");
		edtName = (EditText) this.findViewById(R.id.username);
		edtPsw = (EditText) this.findViewById(R.id.userpsw);
		btnLoginOk = (Button) this.findViewById(R.id.loginok);
		btnrgs = (Button) this.findViewById(R.id.zhuce);
		btnpsw = (Button) this.findViewById(R.id.mima);
		edtName.setText(account);

		// Type 3 makes the receiver show user_get and call initfind.
		btnpsw.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setAction("com.weltaria.hotpano.UserActivity");
				i.putExtra("type", 3);
				sendBroadcast(i);

			}
		});
		// Type 1 makes the receiver show user_register and call initRegister.
		btnrgs.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setAction("com.weltaria.hotpano.UserActivity");
				i.putExtra("type", 1);
				sendBroadcast(i);

			}
		});
		// After a one-second delay, toggles the soft keyboard if the input method is active, shows
		// the progress dialog and starts LoginTask with email then password, the order doTask
		// reads from params.
		btnLoginOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Handler i = new Handler();
				Runnable r = new Runnable() {

					@Override
					public void run() {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						if (imm.isActive()) {
							imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
						}
						showDialog();
						String curemail = edtName.getText().toString();
						String password = edtPsw.getText().toString();
						new LoginTask(UserActivity.this).execute(curemail, password);

					}
				};
				i.postDelayed(r, 1000);
			}
		});
	}

	/**
	 * Binds views of user_register; back sends type 2 to return to login, and OK waits one second
	 * before RegisterTask gets email, name and password in the order doTask reads them.
	 */
	private void initRegister() {

		btnResLeft = (Button) this.findViewById(R.id.resleft);
		btnResOk = (Button) this.findViewById(R.id.resok);

		resEmail = (EditText) this.findViewById(R.id.resemail);
		resName = (EditText) this.findViewById(R.id.resname);
		resPsw = (EditText) this.findViewById(R.id.respsw);

		btnResLeft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent i = new Intent();
				i.setAction("com.weltaria.hotpano.UserActivity");
				i.putExtra("type", 2);
				sendBroadcast(i);

			}
		});
		btnResOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Handler i = new Handler();
				Runnable r = new Runnable() {

					@Override
					public void run() {
						String email = resEmail.getText().toString();
						String name = resName.getText().toString();
						String password = resPsw.getText().toString();
						new RegisterTask(UserActivity.this).execute(email, name, password);
					}
				};
				i.postDelayed(r, 1000);
			}
		});
	}

	/**
	 * 初始化用户界面
	 */
	private void initUser() {
		ac1=(TextView)findViewById(R.id.panominiac);
		ac2=(TextView)findViewById(R.id.lm360ac);
		tvEamil = (TextView) this.findViewById(R.id.theeamil);
		hotmini = (ImageButton) this.findViewById(R.id.panomini);
		username = (EditText) this.findViewById(R.id.psuedit);
		userImage = (ImageButton) this.findViewById(R.id.psimg);
		usersave = (Button) this.findViewById(R.id.usersave);
		lm360 = (ImageButton) this.findViewById(R.id.lm360);
		imdf1 = (ImageView) findViewById(R.id.panominidf);
		imdf2 = (ImageView) findViewById(R.id.lm360df);
		tvEamil.setText(app.getEmail());
		username.setText(app.getNickName());
		SharedPreferences.Editor ed = sp.edit();
		// The stored choice defaults to 1 when "df_pano" was never written.
		int df = sp.getInt("df_pano", 1);
		// setBackgroundResource
		if (app.isHotmini()) {
			hotmini.setBackgroundResource(R.drawable.hotpano_mini);
			this.registerForContextMenu(hotmini);
		} else {
			hotmini.setBackgroundResource(R.drawable.hotpano_mini_gray);
			ac1.setVisibility(View.VISIBLE);
		}
		if (app.isLm360()) {
			lm360.setBackgroundResource(R.drawable.lm360);
			this.registerForContextMenu(lm360);
		} else {
			lm360.setBackgroundResource(R.drawable.lm360_gray);
			ac2.setVisibility(View.VISIBLE);
		}
		// Lens 0 is chosen only when the stored value is 0 and hotmini is available; otherwise
		// lm360 is chosen, with 1 rewritten, if it is available. Example: stored 0 but only lm360
		// available gives lensType 1, "df_pano" 1 and imdf2 shown; with neither available,
		// lensType and both markers are left as they were.
		if (df == 0 && app.isHotmini()) {
			app.lensType = 0;
			ed.putInt("df_pano", 0);
			ed.commit();
			imdf1.setVisibility(View.VISIBLE);
		} else {
			if (app.isLm360())
			{
				app.lensType = 1;
				ed.putInt("df_pano", 1);
				ed.commit();
				imdf2.setVisibility(View.VISIBLE);
			}
		}

		// An available device opens the context menu registered above; an unavailable one opens
		// CameraCodeActivity instead.
		hotmini.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (app.isHotmini())
					openContextMenu(hotmini);
				else {
					Intent i = new Intent(UserActivity.this,CameraCodeActivity.class);
					startActivity(i);
				}

			}
		});
		lm360.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (app.isLm360())
					openContextMenu(lm360);
				else {
					Intent i = new Intent(UserActivity.this,CameraCodeActivity.class);
					startActivity(i);
				}

			}
		});
		// Opens a content picker for any image type; request code 1 is the one onActivityResult
		// checks.
		userImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, 1);

			}
		});
		// Sends the name only if it differs from app.getNickName(), uploads ptoto only if an image
		// was picked, then promotes pickedBitmap to bitmap so later rebuilds show it.
		usersave.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!app.getNickName().equals(username.getText().toString())) {
					new UpdateProfile(UserActivity.this).execute(username.getText().toString());
				}
				if (ptoto != null)
					new UpdatePhoto(UserActivity.this).execute();
				bitmap = pickedBitmap;
				pickedBitmap=null;
			}
		});
		// Created on the UI thread inside initUser so the download thread can hand its result back
		// to set the image; it must exist before that thread starts below.
		myHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				userImage.setImageBitmap(bitmap);
				super.handleMessage(msg);
			}
		};
		// Avatar source order: pickedBitmap, then bitmap, then decoding the cached file; only when
		// the file is missing is the network fetch started.
		if (photoFile.exists()) {
			if(pickedBitmap==null)
			{
			if (bitmap == null){
				
				userImage.setImageBitmap(BitmapFactory.decodeFile(photoFile.getAbsolutePath()));
			}
			else 
				userImage.setImageBitmap(bitmap);
			}
			else 
				userImage.setImageBitmap(pickedBitmap);
		} else {
			new Thread(runnable).start();
		}

	}

	private Handler myHandler;
	/**
	 * Fetches app.getPhoto() on a worker thread, then sends a message whose handler puts bitmap
	 * onto userImage; the handler does not read arg1.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			bitmap = getHttpBitmap(app.getPhoto());
			Message msg = new Message();
			msg.arg1 = 1;
			myHandler.sendMessage(msg);
		}
	};

	/**
	 * Opens the URL, falling back to a fixed default image if opening fails, decodes it, and
	 * writes it as JPEG quality 90 to photoFile so later visits skip the download. Any exception
	 * is printed and the bitmap decoded so far, possibly null, is returned.
	 */
	private Bitmap getHttpBitmap(String url) {
		Bitmap bitmap = null;
		try {
			URL picture = new URL(url);
			InputStream in;
			try {
				in = picture.openStream();
			} catch (Exception e) {
				URL picture1 = new URL("http://www.images.example/images/def/m/photo.png");
				in = picture1.openStream();
			}
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
			// If decoding returned null, the compress call throws and the outer catch leaves the
			// file unwritten.
			OutputStream fOut = new FileOutputStream(photoFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
			fOut.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Binds views of user_get, reusing the resleft and resok ids of the register layout; back
	 * returns to login and OK sends the typed email to GetTask.
	 */
	private void initfind() {
		btnResLeft = (Button) this.findViewById(R.id.resleft);
		getemail = (EditText) this.findViewById(R.id.getemail);
		btnResOk = (Button) this.findViewById(R.id.resok);
		btnResLeft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent i = new Intent();
				i.setAction("com.weltaria.hotpano.UserActivity");
				i.putExtra("type", 2);
				sendBroadcast(i);

			}
		});
		btnResOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				new GetTask(UserActivity.this).execute(getemail.getText().toString());
			}
		});

	}

	/**
	 * 登陆对话框
	 */
	private void showDialog() {
		// The dialog is created once and reused; the login task dismisses it.
		if (dialog == null) {
			dialog = CustomProgressDialog.createDialog(this);
			dialog.setMessage(getString(R.string.user_login_now));
		}
		this.dialog.show();
	}

	/**
	 * Type 0 marks the app online and shows the profile, 1 register, 2 login, 3 retrieval; a
	 * missing extra (read as -1) or any other value is ignored. Each case sets the layout before
	 * its init method because those methods look up views in the new layout.
	 */
	class ShowUserReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent intent) {
			int type = intent.getIntExtra("type", -1);

			switch (type) {
			case 0:
				app.setOnline(true);
				setContentView(R.layout.user);
				initUser();
				break;
			case 1:
				setContentView(R.layout.user_register);
				initRegister();
				break;
			case 2:
				setContentView(R.layout.user_login);
				initLogin();
				break;
			case 3:
				setContentView(R.layout.user_get);
				initfind();
				break;
			default:
				break;
			}

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs only for the picker started with request code 1 that returned an intent.
		if (requestCode == 1 && resultCode == RESULT_OK && null != data) {
			// The button's current size becomes the target size, so the picked image is stretched
			// to fit it exactly.
			int x = userImage.getWidth();
			int y = userImage.getHeight();
			Log.i("mwh", "" + x + " " + y);
			Uri selectedImage = data.getData();
			// Queries the DATA column for a file path; decodeFile returns null when that path is
			// null or unreadable.
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			picturePath = cursor.getString(columnIndex);
			cursor.close();
			Bitmap bm = BitmapFactory.decodeFile(picturePath);
			if (bm == null) {
				// No file path to read (a cloud or document picker): read the image through its provider.
				try {
					InputStream in = getContentResolver().openInputStream(selectedImage);
					bm = BitmapFactory.decodeStream(in);
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The scaled copy is held until Save and compressed to PNG, for which the quality
			// value is ignored, into ptoto for upload.
			pickedBitmap = scaleImg(bm, x, y);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			pickedBitmap.compress(Bitmap.CompressFormat.PNG, 90, os);
			// scaleImg hands back bm itself when it is already the button's size
			if (bm != pickedBitmap)
				bm.recycle();
			ptoto = os.toByteArray();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Scales each axis independently, so the aspect ratio is not kept: a 1000x500 image into a
	 * 200x200 button gets factors 0.2 and 0.4; filtering is enabled.
	 */
	protected Bitmap scaleImg(Bitmap bm, int newWidth, int newHeight) {
		// 获得图片的宽高
		int width = bm.getWidth();
		int height = bm.getHeight();
		// 计算缩放比例
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		// 得到新的图片
		return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
	}

	@Override
	public void onResume() {
		// The layout is rebuilt on every resume, which also rebinds views, listeners and the
		// handler; online state decides profile or login.
		if (app.isOnline()) {
			setContentView(R.layout.user);
			initUser();
		} else {
			setContentView(R.layout.user_login);
			initLogin();
		}
		Log.i("mwh", this + "");
		super.onResume();
		// Analytics session tracking, paired with the call in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver registered in onCreate.
		unregisterReceiver(showuserReceiver);
	}

	class LoginTask extends NetworkWeakAsyncTask<Object, Void, Void, UserActivity> {

		public LoginTask(UserActivity target) {
			super(target);
		}

		@Override
		protected Void doTask(UserActivity target, Object... params) {
			String email = (String) params[0];
			String password = (String) params[1];
			Log.e("login task", email);
			try {
				IResult result = accountService.login(email, password);
				if (result.getRetState() == HttpResult.SUCCESS) {
					target.saveAccount(result.getData().toString());
					Intent i = new Intent();
					i.setAction("com.weltaria.hotpano.UserActivity");
					i.putExtra("type", 0);
					sendBroadcast(i);
					dialog.dismiss();
					SharedPreferences.Editor ed = sp.edit();
					ed.putString("account", email);
					ed.putString("password", password);
					ed.putBoolean("auto", true);
					ed.commit();
				} else {
					switch (result.getRetState()) {
					default:
						target.toast(result.getMessage());
					}
					dialog.dismiss();
				}
			} catch (Exception e) {
				dialog.dismiss();
			}
			return null;
		}
	}

	class RegisterTask extends NetworkWeakAsyncTask<Object, Void, Void, UserActivity> {

		public RegisterTask(UserActivity target) {
			super(target);

		}

		@Override
		protected Void doTask(UserActivity target, Object... params) {
			String email = (String) params[0];
			String nickname = (String) params[1];
			String password = (String) params[2];
			IResult result = accountService.register(email, nickname, password);
			if (result.getRetState() == HttpResult.SUCCESS) {
				app.setNickName(nickname);
				app.setEmail(email);
				target.toast(getString(R.string.user_register_success));
				Intent i = new Intent();
				i.setAction("com.weltaria.hotpano.UserActivity");
				i.putExtra("type", 0);
				sendBroadcast(i);
				SharedPreferences.Editor ed = sp.edit();
				ed.putString("account", email);
				ed.putString("password", password);
				ed.putBoolean("auto", true);
				ed.commit();
			} else {
				switch (result.getRetState()) {
				default:
					target.toast(result.getMessage());
				}
			}
			target.handler.post(new Runnable() {

				@Override
				public void run() {
				}
			});
			return null;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		// Item ids encode device and action: 1 and 2 for hotmini, 3 and 4 for lm360;
		// onContextItemSelected depends on these values.
		menu.setHeaderTitle(getString(R.string.user_setdefault));
		if (v == hotmini) {
			menu.add(0, 1, 0, getString(R.string.user_setdefault));
			menu.add(0, 2, 0, getString(R.string.btn_cancle));
		} else {
			menu.add(0, 3, 0, getString(R.string.user_setdefault));
			menu.add(0, 4, 0, getString(R.string.btn_cancle));
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		SharedPreferences.Editor ed = sp.edit();
		// 1 makes hotmini the active lens (0) and 3 makes lm360 active (1), each persisting
		// "df_pano" and swapping the markers; 2 and 4 do nothing. True is returned in every case
		// so the selection counts as handled.
		switch (item.getItemId()) {
		case 1:
			app.lensType = 0;
			ed.putInt("df_pano", 0);
			ed.commit();
			imdf1.setVisibility(View.VISIBLE);
			imdf2.setVisibility(View.INVISIBLE);
			break;
		case 3:
			app.lensType = 1;
			ed.putInt("df_pano", 1);
			ed.commit();
			imdf1.setVisibility(View.INVISIBLE);
			imdf2.setVisibility(View.VISIBLE);
			break;
		case 2:
			break;
		case 4:
			break;
		}
		return true;
	}

	class UpdateProfile extends NetworkWeakAsyncTask<Object, Void, Void, UserActivity> {

		public UpdateProfile(UserActivity target) {
			super(target);
		}

		@Override
		protected Void doTask(UserActivity target, Object... params) {
			String name = (String) params[0];
			IResult result = accountService.updateProfile(name, app.getAccountID());
			if (result.getRetState() == HttpResult.SUCCESS) {
				app.setNickName(name);
				target.toast(getString(R.string.user_name_modify));
			} else {
				switch (result.getRetState()) {
				case HttpResult.FAIL:
					target.toast(result.getMessage());
					break;
				default:
					break;
				}
			}
			return null;
		}
	}

	class UpdatePhoto extends NetworkWeakAsyncTask<Object, Void, Void, UserActivity> {

		public UpdatePhoto(UserActivity target) {
			super(target);

		}

		@Override
		protected Void doTask(UserActivity target, Object... params) {
			FormFile ff = new FormFile("123", ptoto, "456");
			IResult result = accountService.updatePhoto(ff, app.getAccountID());
			if (result.getRetState() == HttpResult.SUCCESS) {
				target.toast(getString(R.string.user_pic_modify));
				ptoto = null;
			} else {
				switch (result.getRetState()) {
				case HttpResult.FAIL:
					target.toast(result.getMessage());
					break;
				default:
					break;
				}
			}
			return null;
		}
	}

	class GetTask extends NetworkWeakAsyncTask<Object, Void, Void, UserActivity> {

		public GetTask(UserActivity target) {
			super(target);
		}

		@Override
		protected Void doTask(UserActivity target, Object... params) {
			String email = (String) params[0];
			IResult result = accountService.getPassword(email);
			if (result.getRetState() == HttpResult.SUCCESS) {
				target.toast(getString(R.string.user_sendtoyouremail));
				Intent i = new Intent();
				i.setAction("com.weltaria.hotpano.UserActivity");
				i.putExtra("type", 2);
				sendBroadcast(i);
			} else {
				switch (result.getRetState()) {
				case HttpResult.FAIL:
					target.toast(result.getMessage());
					break;
				default:
					break;
				}
			}
			return null;
		}
	}
}
