/*
 * Builds a dialog with the CustomProgressDialog theme and the customprogressdialog content.
 * Callers then set the message and progress, and reach the two buttons, by looking those views up
 * in that content. Use createDialog, because the lookups only find views once setContentView has
 * run.
 */
package com.weltaria.hotpano.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weltaria.hotpano.R;

/**
 * A progress dialog with its own layout: a message, a progress bar and two buttons.
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static CustomProgressDialog createDialog(Context context) {
		CustomProgressDialog dialog = new CustomProgressDialog(context,
				R.style.CustomProgressDialog);
		// Must come before any setter or getter, or their lookups have no layout to search.
		dialog.setContentView(R.layout.customprogressdialog);
		return dialog;
	}

	/**
	 * Returns this, so the message can be chained straight after createDialog.
	 */
	public CustomProgressDialog setMessage(String strMessage) {
		TextView tvMsg = (TextView) findViewById(R.id.id_tv_loadingmsg);
		if (tvMsg != null) {
			tvMsg.setText(strMessage);
		}
		return this;
	}

	/**
	 * The value goes to ProgressBar.setProgress, which keeps it within zero and the bar's maximum.
	 */
	public void setProcess(int process) {
		ProgressBar bar = (ProgressBar) findViewById(R.id.id_process);
		if (bar != null) {
			bar.setProgress(process);
		}
	}

	public Button getButtonCancle() {
		return (Button) findViewById(R.id.cancle);
	}

	public Button getButtonOk() {
		return (Button) findViewById(R.id.dialogok);
	}
}
