/*
 * Receives total and loaded size as progress, then the body and whether loading succeeded.
 */
package com.weltaria.hotpano.play;

public interface IResourceLoadListener {
	public void setTotalSize(int totalSize);
	public void setLoadedSize(int loadedSize);
	public void compled(IBody body,boolean success);
	public boolean isActive();
}
