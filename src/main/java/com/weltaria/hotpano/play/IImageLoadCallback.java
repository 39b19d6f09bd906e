/*
 * Receives a loaded image for a URL and local path as a Bitmap or ImageFormat, plus size progress
 * and an isActive check.
 */
package com.weltaria.hotpano.play;

import android.graphics.Bitmap;

public interface IImageLoadCallback {
	public void imageLoaded(Bitmap bitmap,String url,String path);
	public void imageForamtLoaded(ImageFormat imageFormat,String url,String path);
	public boolean isActive();
	public void setTotalSize(int size);
	public void setLoadedSize(int size);
}
