/*
 * Adds network-task plumbing to WeakAsyncTask. Subclasses put their work in doTask, and an
 * optional listener hears the start, the end or the failure. The listener is the one passed in or,
 * failing that, the target when it implements INetworkAsyncTaskListener.
 */
package com.weltaria.hotpano.user;

public abstract class NetworkWeakAsyncTask<Params, Progress, Result, WeakTarget>
		extends WeakAsyncTask<Params, Progress, Result, WeakTarget> {

	private INetworkAsyncTaskListener listener;

	public NetworkWeakAsyncTask(WeakTarget target) {
		super(target);
	}

	public NetworkWeakAsyncTask(WeakTarget target,
			INetworkAsyncTaskListener listener) {
		super(target);
		this.listener = listener;
	}

	@Override
	protected Result doInBackground(WeakTarget target, Params... params) {
		INetworkAsyncTaskListener ls = null;

		if (listener != null) {
			ls = listener;
		} else {
			if (target instanceof INetworkAsyncTaskListener) {
				ls = (INetworkAsyncTaskListener) target;
			}
		}
		// Exceptions from doTask never propagate: they go to the listener, if any, and to
		// handException.
		try {
			if (ls != null) {
				ls.beforeAsync();
			}

			// doTask's result goes only to endAsync. The method always returns null, so
			// onPostExecute receives null.
			Result res = doTask(target, params);

			if (ls != null) {
				ls.endAsync(res);
			}
		} catch (Exception e) {
			if (ls != null) {
				ls.handException(e, params);
			}
			handException(target, e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Hook for subclasses, called on the background thread after the listener's handException.
	 */
	protected void handException(WeakTarget target, Exception e) {

	}

	protected abstract Result doTask(WeakTarget target, Object... params);
}
