/*
 * Polls the single pano id from getPano as item 1, on whichever thread calls run.
 */
package com.weltaria.online;

final class PanoStarter
implements Runnable
{
	private PanoUtils utils;

	PanoStarter(PanoUtils utils)
	{
		this.utils = utils;
	}

	public final void run() {
		this.utils.pollResult(this.utils.currentPanoId, 1, this.utils.callback);
	}
}
