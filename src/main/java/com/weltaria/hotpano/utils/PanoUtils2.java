package com.weltaria.hotpano.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Static helpers of the local albums (deleting and moving panoramas, album ids, resource bitmaps)
 * and of the stitching paths (reading the cloud's JSON answers, fetching and marking the result).
 */
public class PanoUtils2 {

	/**
	 * Deletes the photo row of thumbnailUrl, its thumbnail, its full image and its fish-eye parts.
	 */
	public static void deleteItem(String thumbnailUrl, Context context) {
		DatabaseHelper helper = new DatabaseHelper(context);
		helper.deleteForUrl(thumbnailUrl);
		helper.close();
		new File(thumbnailUrl).delete();
		new File(thumbnailUrl.replace("Thumbs", "Images")).delete();
		if (thumbnailUrl.indexOf(".jpg") != -1) {
			SDCardUtil.deleteFishEye(thumbnailUrl);
		}
	}

	/**
	 * Puts the panorama of thumbnailUrl into the album albumId; -1 is "ungrouped".
	 */
	public static void moveToAlbum(String thumbnailUrl, int albumId,
			Context context) {
		DatabaseHelper helper = new DatabaseHelper(context);
		ContentValues values = new ContentValues();
		values.put("album", albumId);
		helper.updateAlbumforPhoto(values, thumbnailUrl);
		helper.close();
	}

	/**
	 * The _id of the album named name; -2 when there is none, as LocalActivity.refreshList reads it.
	 */
	public static int getAlbumid(String name, Context context) {
		DatabaseHelper helper = new DatabaseHelper(context);
		Cursor c = helper.queryAlbumId(name);
		int id = -2;
		while (c.moveToNext()) {
			id = c.getInt(0);
		}
		c.close();
		helper.close();
		return id;
	}

	/**
	 * Decodes a drawable resource at 2 bytes per pixel.
	 */
	public static Bitmap readBitMap(Resources res, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		InputStream is = res.openRawResource(resId);
		Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * o.panoid of a cloud answer, or null when it has none.
	 */
	public static String getPanoidFromJson(String json) {
		try {
			return new JSONObject(json).getJSONObject("o").getString("panoid");
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * RetState of a cloud answer, or null when it has none.
	 */
	public static String getProFromJson(String json) {
		try {
			return new JSONObject(json).getString("RetState");
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The stitched panorama's URL: the 4k one when big, else the 2k one; null when absent.
	 */
	public static String getUrlFromJson(String json, boolean big) {
		try {
			return new JSONObject(json).getJSONObject("o").getString(
					big ? "pano4kT2kUrl" : "pano2kT1kUrl");
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Opens the image at url over http; throws when it can't be had.
	 */
	public static InputStream getImageStream(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url)
				.openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
		}
		return conn.getInputStream();
	}

	/**
	 * A copy of bitmap with the logo drawable drawn at its bottom centre.
	 */
	public static Bitmap createLogoBitmap(Bitmap bitmap, Resources res,
			int drawableId) {
		Bitmap result = bitmap.copy(bitmap.getConfig(), true);
		Bitmap logo = BitmapFactory.decodeResource(res, drawableId);
		if (logo != null) {
			Canvas canvas = new Canvas(result);
			canvas.drawBitmap(logo, (result.getWidth() - logo.getWidth()) / 2,
					result.getHeight() - logo.getHeight(), null);
			logo.recycle();
		}
		return result;
	}
}
