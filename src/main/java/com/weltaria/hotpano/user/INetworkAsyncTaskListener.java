/*
 * Callbacks that NetworkWeakAsyncTask calls around a task's work, all on the background thread.
 */
package com.weltaria.hotpano.user;

public interface INetworkAsyncTaskListener {

	void beforeAsync();
	
	void handException(Exception ex, Object[] params);
	
	void endAsync(Object data);
}
