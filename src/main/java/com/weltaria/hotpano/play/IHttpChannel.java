/*
 * Sends GET and POST requests with form parameters, optionally in a given charset or with FormFile
 * uploads. Results come back as HttpResult and failures as DataAccessException. downLoad instead
 * returns a raw stream and declares no such exception.
 */
package com.weltaria.hotpano.play;

import com.weltaria.hotpano.user.DataAccessException;
import com.weltaria.hotpano.user.FormFile;
import com.weltaria.hotpano.user.HttpResult;

import java.io.InputStream;
import java.util.Map;

public interface IHttpChannel {
	public HttpResult post(String url, Map<String,String> params) throws DataAccessException;
	public HttpResult post(String url, Map<String,String> params,FormFile [] files) throws DataAccessException;
	public HttpResult get(String url, Map<String,String> params) throws DataAccessException;
	public HttpResult post(String url, Map<String,String> params,String charset) throws DataAccessException;
	public HttpResult get(String url, Map<String,String> params,String charset) throws DataAccessException;
	public InputStream downLoad(String url);
}
