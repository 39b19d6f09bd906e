package com.weltaria.hotpano.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Loads list thumbnails off the main thread: a local file path, or an http URL when loadDrawable
 * is called with net true. Loaded images are cached by url; the callback runs on the main thread.
 */
public class AsyncImageLoader {
	private Context mContext;
	private HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	private Handler handler = new Handler(Looper.getMainLooper());

	public AsyncImageLoader(Context context) {
		mContext = context;
	}

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	public Drawable loadDrawable(String imageUrl, ImageCallback imageCallback) {
		return loadDrawable(imageUrl, imageCallback, false);
	}

	/**
	 * Returns the cached image, or null after starting a load that calls back when done. A
	 * failed load calls back nothing, so the caller's placeholder stays.
	 */
	public Drawable loadDrawable(final String imageUrl,
			final ImageCallback imageCallback, final boolean net) {
		synchronized (imageCache) {
			SoftReference<Drawable> ref = imageCache.get(imageUrl);
			if (ref != null && ref.get() != null) {
				return ref.get();
			}
		}
		new Thread() {
			@Override
			public void run() {
				Bitmap bitmap = net ? loadFromUrl(imageUrl) : SDCardUtil
						.getLoacalBitmap(imageUrl, mContext);
				if (bitmap == null) {
					return;
				}
				final Drawable drawable = new BitmapDrawable(
						mContext.getResources(), bitmap);
				synchronized (imageCache) {
					imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						imageCallback.imageLoaded(drawable, imageUrl);
					}
				});
			}
		}.start();
		return null;
	}

	/**
	 * Drops the cached image of url, so a new image written at that path is read again.
	 */
	public void setChangeUrl(String url) {
		synchronized (imageCache) {
			imageCache.remove(url);
		}
	}

	private Bitmap loadFromUrl(String imageUrl) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(imageUrl)
					.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			InputStream is = conn.getInputStream();
			Bitmap bitmap = SDCardUtil.loadBitmap(is);
			conn.disconnect();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
