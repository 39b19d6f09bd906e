/*
 * Sends form posts to one fixed stitching endpoint and returns the response body as text. post
 * builds a multipart body with the file under userfile and each map entry as a text part, adding
 * hellokey and the panoimgup action. postProgress sends the map as a UTF-8 URL-encoded form with
 * only hellokey added. Both write into the caller's map, use a new client per call, and return
 * null on a non-200 status or on any exception while sending.
 */
package com.weltaria.online;

import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpHelper
{
	private String url = "http://cloud.stitchservice.example/stitch/pano.ashx";

	/**
	 * Map values must be Strings: a non-String value throws ClassCastException from the loop,
	 * which is outside the try, so it reaches the caller.
	 */
	public String post(Map map, String filePath) throws UnsupportedEncodingException
	{
		map.put("hellokey", "YOUR_HELLO_KEY");
		map.put("action", "panoimgup");
		HttpPost httpRequest = new HttpPost(url);
		File file = new File(filePath);
		MultipartEntity mpe = new MultipartEntity();
		FileBody fb = new FileBody(file);
		mpe.addPart("userfile", fb);
		for (Iterator iterator = map.entrySet().iterator(); iterator
				.hasNext();)
		{
			Map.Entry me = (Map.Entry) iterator.next();
			StringBody sb = new StringBody((String) me.getValue());
			mpe.addPart((String) me.getKey(), sb);
		}

		String strResult = null;
		try {
			httpRequest.setEntity(mpe);

			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(httpRequest);

			// Only status 200 yields a body; any other status is logged and null is returned.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				strResult = EntityUtils.toString(httpResponse.getEntity());
			else
				Log.i("pano", "\ufffd\ufffd\ufffd\ufffd\ufffd\ucce3");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
		return strResult;
	}

	/**
	 * Unlike post, no action is added, so the caller's map must carry it; an existing hellokey
	 * entry is overwritten.
	 */
	public String postProgress(Map map) throws UnsupportedEncodingException
	{
		map.put("hellokey", "YOUR_HELLO_KEY");
		HttpPost httpRequest = new HttpPost(url);
		List params = new ArrayList();
		for (Iterator iterator = map.entrySet().iterator(); iterator
				.hasNext();)
		{
			Map.Entry me = (Map.Entry) iterator.next();
			BasicNameValuePair bn = new BasicNameValuePair((String) me.getKey(),
					(String) me.getValue());
			params.add(bn);
		}
		String strResult = null;
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(httpRequest);

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				strResult = EntityUtils.toString(httpResponse.getEntity());
			else
				Log.i("pano", "\ufffd\ufffd\ufffd\ufffd\ufffd\ucce3");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
		return strResult;
	}
}
