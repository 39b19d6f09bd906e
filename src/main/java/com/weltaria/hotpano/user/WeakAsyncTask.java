/*
 * An AsyncTask that holds its target only through a weak reference, so a running task does not
 * keep the target from being collected. Each lifecycle step looks the target up again. Once the
 * target is gone, a step is skipped, or the background step yields null. Subclasses implement the
 * overloads that take the target.
 */
package com.weltaria.hotpano.user;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public abstract class WeakAsyncTask<Params, Progress, Result, WeakTarget>
		extends AsyncTask<Params, Progress, Result> {
	

	protected WeakReference<WeakTarget> mTarget;

	public WeakAsyncTask(WeakTarget target) {

		mTarget = new WeakReference<WeakTarget>(target);

	}

	@Override
	protected final void onPreExecute() {
		WeakTarget target = mTarget.get();
		if (target != null) {
			onPreExecute(target);
		}
	}

	@Override
	protected final Result doInBackground(Params... params) {

		WeakTarget target = mTarget.get();

		return target != null ? doInBackground(target, params) : null;
	}

	@Override
	protected final void onPostExecute(Result result) {

		WeakTarget target = mTarget.get();
		if (target != null) {
			onPostExecute(target, result);
		}
	}

	protected abstract Result doInBackground(WeakTarget target,
			Params... params);

	protected void onPreExecute(WeakTarget target) {
	}

	protected void onPostExecute(WeakTarget target, Result result) {
	}
}
