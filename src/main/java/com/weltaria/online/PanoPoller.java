/*
 * Runs on the background thread started by PanoUtils.getPanoList and calls allFinish when its loop
 * ends, either because current reached total or because polling was cleared.
 */
package com.weltaria.online;

final class PanoPoller
implements Runnable
{
	private PanoUtils utils;

	PanoPoller(PanoUtils utils)
	{
		this.utils = utils;
	}

	public final void run() {
		while (this.utils.polling && this.utils.current < this.utils.total) {
			try {
				Thread.sleep(3000L);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			// current is set before each poll, so the number passed to the callback is the 1-based
			// list position.
			for (int i = this.utils.current; i < this.utils.panoIds.size(); ++i)
				if (this.utils.polling) {
					this.utils.current = (i + 1);
					this.utils.pollResult((String) this.utils.panoIds.get(i), this.utils.current, this.utils.callback);
				}
		}
		this.utils.callback.allFinish();
	}
}
