/*
 * Builds the parameters for each account and panorama request and passes them to one HttpChannel,
 * returning its IResult unchanged. Each method fills a string map and turns numeric ids into text
 * with "" + id. The server action is named either by an Action constant or by a literal string.
 * UploadActivity calls createid, uploadPano and updatePanoif in that order, all with the same
 * account ID and user key.
 */
package com.weltaria.hotpano.user;

import java.util.HashMap;
import java.util.Map;

public class AccountService {

	private HttpChannel httpChannel;

	public AccountService() {
		httpChannel = new HttpChannel();
	}

	public IResult login(String email, String password) {

		Map<String, String> params = new HashMap<String, String>();
		params.put("Account", email);
		params.put("PassWord", password);
		return httpChannel.post(Action.Login, params);
	}

	public IResult register(String email, String nickName, String password) {

		Map<String, String> params = new HashMap<String, String>();
		params.put("Account", email);
		params.put("NickName", nickName);
		params.put("PassWord", password);
		return httpChannel.post(Action.Register, params);
	}

	public IResult getPassword(String email) {

		Map<String, String> params = new HashMap<String, String>();
		params.put("Email", email);
		return httpChannel.post(Action.ForgotPassword, params);

	}

	public IResult updateProfile(String name, int id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("NickName", name);
		params.put("DoAccountID", "" + id);
		return httpChannel.post(Action.UpdateUserInfo, params);
	}

	public IResult updatePhoto(FormFile headImg, int id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("DoAccountID", "" + id);
		// Without an image the file array stays null and only the map is posted.
		FormFile[] ff = null;
		if (headImg != null) {
			ff = new FormFile[] { headImg };
		}
		return httpChannel.post(Action.UpdatePoto, params, ff);
	}

	public IResult activate(String code, int id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("lenscode", code);
		params.put("DoAccountID", "" + id);
		return httpChannel.post("lenscode_activate", params);
	}

	public IResult update(String version) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("AppVersion", version);
		return httpChannel.post("AppNewVersion", params);
	}

	public IResult getPanolist(int id, int current, int num) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("DoAccountID", "" + id);
		// Pageindex takes current and Pagesize takes num; results are ordered by ShootTime, newest
		// first.
		params.put("Pagesize", "" + num);
		params.put("Pageindex", "" + current);
		params.put("OrderBy", "ShootTime");
		params.put("OrderByType", "desc");
		return httpChannel.post("PanoList", params);
	}

	public IResult uploadPano(FormFile pano, int id, String key, String panoid) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("DoAccountID", "" + id);
		params.put("PanoID", panoid);
		params.put("UserKey", key);
		params.put("IsVideo", "0");
		FormFile[] ff = null;
		// The file is sent as the only form file. panoid is the ID returned by createid.
		if (pano != null) {
			ff = new FormFile[] { pano };
		}
		return httpChannel.post("UploadPano", params, ff);
	}

	public IResult createid(int id, String key, String localid) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("DoAccountID", "" + id);
		// UploadActivity passes its thumbnail path here.
		params.put("LocalPanoID", localid);
		params.put("UserKey", key);
		params.put("IsVideo", "0");
		return httpChannel.post("CreatePanoID", params);
	}

	public IResult updatePanoif(int id, String key, String panoid, String name, String des, String pub, String lng, String lat) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("DoAccountID", "" + id);
		params.put("UserKey", key);
		params.put("PanoID", panoid);
		params.put("PanoName", name);
		params.put("PanoDetail", des);
		params.put("IsPublic", pub);
		// GisX takes the lng argument and GisY takes the lat argument; callers must keep that
		// argument order.
		params.put("GisX", lng);
		params.put("GisY", lat);
		params.put("IsVideo", "0");
		return httpChannel.post("EditPanoInfo", params);
	}
}
