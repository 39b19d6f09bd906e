/*
 * Screen for editing the name and description of the database record picked by the "url" extra. On
 * creation it fills both fields from the first row returned by queryForUrl. The left button closes
 * without saving. The right button first writes both fields to every row whose thumbnailUrl equals
 * url. It then returns the new name as the "name" extra with RESULT_OK.
 */
package com.weltaria.hotpano.play;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.weltaria.hotpano.R;
import com.weltaria.hotpano.utils.DatabaseHelper;

public class EditNameActivity extends Activity  {
	private Button left;
	private Button right;
	private EditText name;
	private EditText description;

	/**
	 * Used both as the lookup key when loading and as the thumbnailUrl match when saving.
	 */
	private String url ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.edit_name);
		left = (Button) findViewById(R.id.left);
		right = (Button) findViewById(R.id.right);
		name = (EditText) findViewById(R.id.name);
		description = (EditText) findViewById(R.id.description);
		url = getIntent().getStringExtra("url");
		getName(url);
		left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The write happens before the result is set, so the caller already finds the new
				// values stored.
				update();
				Intent intent = new Intent(EditNameActivity.this,PicPlayActivity.class);
				intent.putExtra("name", name.getText().toString());
				EditNameActivity.this.setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
	
	private void getName(String url) {
		DatabaseHelper helper=new DatabaseHelper(getApplicationContext());
		helper.getReadableDatabase();
		
		String panoName=null;
		String des=null;
		Cursor cursor = helper.queryForUrl(url);
		// If no row matches, both values stay null and the fields show empty text.
		if(cursor.moveToFirst()==true){
			panoName=cursor.getString(4);
			des=cursor.getString(41);
		}
		cursor.close();
		helper.close();
		name.setText(panoName);
		description.setText(des);
	}

	private void update() {
		 DatabaseHelper helper=new DatabaseHelper(getApplicationContext());
		 helper.getWritableDatabase();
		 ContentValues values = new ContentValues();
		 values.put("panoName", name.getText().toString());
		 values.put("description", description.getText().toString());
		 // All rows with this thumbnailUrl get the same name and description.
		 helper.update(values, "thumbnailUrl=?", new String[] { url });
		 helper.close();
		
	}
}
