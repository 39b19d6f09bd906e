/*
 * Every request passes through withRequestFields, which merges the common fields with the caller's
 * parameters. toUrl resolves an action name against the server. Requests are sent as a URL-encoded
 * form, a multipart form with file parts, or a query string. execute then sends the request on a
 * new DefaultHttpClient, reads the body as text and turns a non-200 status or an IOException into
 * DataAccessException. downLoad shares only toUrl and returns the raw stream instead.
 */
package com.weltaria.hotpano.user;

import android.util.Log;

import com.weltaria.hotpano.entity.Constants;
import com.weltaria.hotpano.play.IHttpChannel;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Talks to the app's server (Constants.SERVER): the url given is the action name, the request
 * goes to SERVER/action with the common request fields added, and the reply becomes an
 * HttpResult. Any failure of the request is a DataAccessException.
 */
public class HttpChannel implements IHttpChannel {

	/**
	 * Used by the overloads that take no charset, and always for multipart text parts.
	 */
	private static final String CHARSET = "UTF-8";
	/**
	 * Sent as the hello-key field with every request.
	 */
	private static final String HELLO_KEY = "YOUR_HELLO_KEY";
	/**
	 * Sent as the app-type field with every request.
	 */
	private static final String APP_TYPE = "3";
	/** Set by saveAccount when an account logs in. */
	public static String USERKEY_VALUE = "";

	public HttpResult post(String url, Map<String, String> params) throws DataAccessException {
		return post(url, params, CHARSET);
	}

	public HttpResult post(String url, Map<String, String> params, FormFile[] files) throws DataAccessException {
		// Without files, this falls back to a plain URL-encoded form post.
		if (files == null) {
			return post(url, params);
		}
		Charset cs = Charset.forName(CHARSET);
		// Text fields are encoded as UTF-8 parts, and the file parts follow them in array order.
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, cs);
		try {
			for (Map.Entry<String, String> e : withRequestFields(params).entrySet()) {
				entity.addPart(e.getKey(), new StringBody(e.getValue(), cs));
			}
		} catch (IOException e) {
			throw new DataAccessException(DataAccessException.EXCEPTION_UNSUPPORT_ENCODE, e);
		}
		for (FormFile f : files) {
			// Each file part is named by its form field and carries its file name.
			entity.addPart(f.getFormName(), new ByteArrayBody(f.getData(), f.getFileName()));
		}
		HttpPost request = new HttpPost(toUrl(url));
		request.setEntity(entity);
		return new HttpResult(execute(request, CHARSET));
	}

	public HttpResult get(String url, Map<String, String> params) throws DataAccessException {
		return get(url, params, CHARSET);
	}

	public HttpResult post(String url, Map<String, String> params, String charset) throws DataAccessException {
		HttpPost request = new HttpPost(toUrl(url));
		try {
			request.setEntity(new UrlEncodedFormEntity(toPairs(withRequestFields(params)), charset));
		} catch (IOException e) {
			throw new DataAccessException(DataAccessException.EXCEPTION_UNSUPPORT_ENCODE, e);
		}
		return new HttpResult(execute(request, charset));
	}

	public HttpResult get(String url, Map<String, String> params, String charset) throws DataAccessException {
		// Builds "url?field=value&field=value". URLEncoder turns "a b&c" into "a+b%26c". The field
		// order follows the HashMap and is not fixed.
		StringBuilder query = new StringBuilder(toUrl(url));
		char sep = '?';
		try {
			for (Map.Entry<String, String> e : withRequestFields(params).entrySet()) {
				query.append(sep).append(URLEncoder.encode(e.getKey(), charset)).append('=')
						.append(URLEncoder.encode(e.getValue(), charset));
				sep = '&';
			}
		} catch (IOException e) {
			throw new DataAccessException(DataAccessException.EXCEPTION_UNSUPPORT_ENCODE, e);
		}
		return new HttpResult(execute(new HttpGet(query.toString()), charset));
	}

	/**
	 * The body of a plain GET of url, or null when it can't be had.
	 */
	public InputStream downLoad(String url) {
		// The caller must close the returned stream. For a non-200 status it returns null.
		try {
			HttpResponse response = new DefaultHttpClient().execute(new HttpGet(toUrl(url)));
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return response.getEntity().getContent();
			}
		} catch (Exception e) {
			Log.e("HttpChannel", "download " + url, e);
		}
		return null;
	}

	private String toUrl(String url) {
		// A URL starting with "http" (including https) passes through unchanged. An action such as
		// "login" becomes SERVER + "/login".
		return url.startsWith("http") ? url : Constants.SERVER + "/" + url;
	}

	private Map<String, String> withRequestFields(Map<String, String> params) {
		// A new map, so the caller's map is left untouched.
		Map<String, String> all = new HashMap<String, String>();
		all.put(Action.Request.HelloKey, HELLO_KEY);
		all.put(Action.Request.UserKey, USERKEY_VALUE);
		all.put(Action.Request.Version, Constants.APP_VERSION);
		all.put(Action.Request.AppType, APP_TYPE);
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				// A null value (e.g. an unknown place) is sent empty.
				all.put(e.getKey(), e.getValue() == null ? "" : e.getValue());
			}
		}
		return all;
	}

	private List<NameValuePair> toPairs(Map<String, String> params) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> e : params.entrySet()) {
			pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
		}
		return pairs;
	}

	private String execute(HttpUriRequest request, String charset) throws DataAccessException {
		try {
			HttpResponse response = new DefaultHttpClient().execute(request);
			HttpEntity entity = response.getEntity();
			// The body is read before the status check, so it is consumed whichever way the call
			// ends. A response without an entity yields "".
			String body = entity == null ? "" : EntityUtils.toString(entity, charset);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				// A non-200 reply is reported with its status code and URI and no body.
				throw new DataAccessException(DataAccessException.EXCEPTION_SERVER,
						"HTTP " + response.getStatusLine().getStatusCode() + " from " + request.getURI());
			}
			return body;
		} catch (IOException e) {
			throw new DataAccessException(DataAccessException.EXCEPTION_IO, e);
		}
	}
}
