/*
 * Drives the panorama upload screen. onCreate fills the form from the local record for the passed
 * url and starts CreatePanoid. CreatePanoid gets a pano ID from the server and then starts
 * UploadPano with the full-size image file. When UploadPano succeeds, it stores the returned
 * detail URL and sends message 0 to the handler, which turns on the upload button. Pressing that
 * button runs UpdatePanoif with the form values; if that succeeds, uploadComplete marks the local
 * row. The tasks share panoid, panourl, lat, lng, ispub and toShare through the activity's fields.
 */
package com.weltaria.hotpano.play;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weltaria.hotpano.HotApplication;
import com.weltaria.hotpano.R;
import com.weltaria.hotpano.user.AbstractLoginActivity;
import com.weltaria.hotpano.user.AccountService;
import com.weltaria.hotpano.user.FormFile;
import com.weltaria.hotpano.user.HttpResult;
import com.weltaria.hotpano.user.IResult;
import com.weltaria.hotpano.user.NetworkWeakAsyncTask;
import com.weltaria.hotpano.utils.DatabaseHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;

public class UploadActivity extends AbstractLoginActivity {

	private HotApplication app;
	private String url;
	private Button left;
	private ProgressBar pross;
	private TextView prosstext;
	private EditText name;
	private EditText description;
	private Button upload;
	private CheckBox check, check2;
	private AccountService accountService = new AccountService();
	/**
	 * panoid stays null until CreatePanoid parses it, and UpdatePanoif then sends it. lat and lng
	 * come from getName. panourl is filled by UploadPano and is read both for the share screen and
	 * by uploadComplete.
	 */
	private String panoid = null, lat, lng, panourl;
	/**
	 * Starts at "1" and changes only when checkBox1 is toggled. It is sent as the IsPublic value.
	 */
	private String ispub = "1";
	private boolean toShare = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload);
		url = getIntent().getStringExtra("url");
		app = (HotApplication) getApplication();

		left = (Button) findViewById(R.id.left);
		pross = (ProgressBar) findViewById(R.id.pross);
		prosstext = (TextView) findViewById(R.id.prosstext);
		name = (EditText) findViewById(R.id.name);
		description = (EditText) findViewById(R.id.description);
		upload = (Button) findViewById(R.id.uploadbtn);
		check = (CheckBox) findViewById(R.id.checkBox1);
		check2 = (CheckBox) findViewById(R.id.checkBox2);
		getName(url);

		left.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		upload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The edit request is only started here; the activity finishes right after,
				// without waiting for its result. A successful result is recorded by
				// uploadComplete.
				new UpdatePanoif(UploadActivity.this).execute(name.getText().toString(), description.getText().toString(), ispub);
				if (toShare) {
					Intent i = new Intent(UploadActivity.this, ShareActivity.class);
					i.putExtra("url", url);
					i.putExtra("panourl", panourl);
					startActivity(i);
					finish();
				} else {
					finish();
				}

			}

		});

		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					ispub = "1";
				} else {
					ispub = "0";
				}

			}
		});
		check2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					toShare = true;
				} else {
					toShare = false;
				}

			}
		});
		// This must come after setOnClickListener, which makes a view clickable again. The button
		// stays inactive until the handler receives message 0 after the file upload.
		upload.setClickable(false);

		// Starts the chain: pano ID request first, then the file upload.
		new CreatePanoid(this).execute(url);
	}

	private void getName(String url) {
		String n = null, d = null;
		DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
		helper.getReadableDatabase();
		Cursor c = helper.queryForUrl(url);
		// If no row matches url, n and d stay null and both fields get null text. lat and lng also
		// stay null for the later edit request.
		if (c.moveToFirst()) {
			// Columns 4 and 41 fill the name and description fields, and columns 33 and 34 give
			// lng and lat.
			n = c.getString(4);
			d = c.getString(41);
			lng = c.getString(33);
			lat = c.getString(34);
		}
		c.close();
		helper.close();

		name.setText(n);
		description.setText(d);

	}

	private void uploadComplete() {

		DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
		helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("isCollected", 1);
		values.put("panoDetailUrl", panourl);

		// The row is matched on thumbnailUrl equal to url, the same url getName looked up. It is
		// flagged collected and given the server's detail URL.
		helper.update(values, "thumbnailUrl=?", new String[] { url });
		helper.close();
	}

	class CreatePanoid extends NetworkWeakAsyncTask<Object, Void, Void, UploadActivity> {

		public CreatePanoid(UploadActivity target) {
			super(target);
		}

		@Override
		protected Void doTask(UploadActivity target, Object... params) {
			// The local url goes to the server as LocalPanoID.
			IResult result = accountService.createid(app.getAccountID(), app.getUserKey(), url);
			if (result.getRetState() == HttpResult.SUCCESS) {

				// 上传原图路径，而不是缩略图
				String url2 = url.replace("/Thumbs/", "/Images/");
				// For example, ".../Thumbs/a.jpg" becomes ".../Images/a.jpg". A path without
				// "/Thumbs/" is uploaded unchanged.
				try {
					panoid = getPanoid(result.getData().toString());
				} catch (JSONException e) {
					// Without a pano ID there is nothing to upload against.
					e.printStackTrace();
					return null;
				}
				// The file upload starts only once panoid is known.
				new UploadPano(UploadActivity.this).execute(url2, panoid);
			} else {
				// Only FAIL shows a toast; any other non-success state ends without a message.
				switch (result.getRetState()) {
				case HttpResult.FAIL: {
					target.toast(result.getMessage());
					break;
				}
				}
			}
			return null;
		}

	}

	class UpdatePanoif extends NetworkWeakAsyncTask<Object, Void, Void, UploadActivity> {

		public UpdatePanoif(UploadActivity target) {
			super(target);
		}

		@Override
		protected Void doTask(UploadActivity target, Object... params) {

			String name = (String) params[0];
			String description = (String) params[1];
			String ispublic = (String) params[2];
			// lng and lat are the values read in getName, or null if no row matched.
			IResult result = accountService.updatePanoif(app.getAccountID(), app.getUserKey(), panoid, name, description, ispublic, lng, lat);
			if (result.getRetState() == HttpResult.SUCCESS) {
				uploadComplete();
			} else {
				switch (result.getRetState()) {
				case HttpResult.FAIL: {
					target.toast(result.getMessage());
					break;
				}
				}
			}
			return null;
		}

	}

	class UploadPano extends NetworkWeakAsyncTask<Object, Void, Void, UploadActivity> {

		public UploadPano(UploadActivity target) {
			super(target);
		}

		@Override
		protected Void doTask(UploadActivity target, Object... params) {

			// This is null if the file cannot be read; see getBytes. Then nothing is sent.
			byte[] ptoto = getBytes((String) params[0]);
			if (ptoto == null) {
				return null;
			}
			String panoid = (String) params[1];
			FormFile ff = new FormFile("123", ptoto, "456");
			IResult result = accountService.uploadPano(ff, app.getAccountID(), app.getUserKey(), panoid);
			if (result.getRetState() == HttpResult.SUCCESS) {
				try {
					panourl = getPanoUrl(result.getData().toString());
				} catch (JSONException e) {
					// A reply without the detail URL is not reported as a finished upload.
					e.printStackTrace();
					return null;
				}

				// This goes to this class's own private handler field, which hides the base
				// class's handler of the same name. Message 0 enables the upload button.
				Message mes = new Message();
				mes.what = 0;
				handler.sendMessage(mes);
			} else {
				switch (result.getRetState()) {
				case HttpResult.FAIL: {
					target.toast(result.getMessage());
					break;
				}
				}
			}
			return null;
		}

	}

	/**
	 * Reads the whole file into memory in 1000-byte chunks. It returns null when the file is
	 * missing or a read fails. An empty file gives a zero-length array, which UploadPano still
	 * sends.
	 */
	public static byte[] getBytes(String filePath) {
		byte[] buffer = null;
		try {
			File file = new File(filePath);
			FileInputStream fis = new FileInputStream(file);
			ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
			byte[] b = new byte[1000];
			int n;
			while ((n = fis.read(b)) != -1) {
				bos.write(b, 0, n);
			}
			fis.close();
			bos.close();
			buffer = bos.toByteArray();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buffer;
	}

	/**
	 * Built while the activity is constructed, so messages are handled on the main thread, where
	 * views may be changed.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 0:

				// Switches the bar from indeterminate to a full, finished bar.
				pross.setIndeterminate(false);
				pross.setProgress(100);
				prosstext.setText(getString(R.string.upload_upsuccess));
				upload.setText(getString(R.string.btn_true));
				upload.setClickable(true);
				break;

			}

			super.handleMessage(msg);
		}

	};
}
