/*
 * Uploads sets of four images to a cloud panorama-stitching service and reports results through
 * PanoCallback. The constructor checks the app key over the network and sets keyValid and then
 * initialized. Each getPano or getPanoList call uploads four images per panorama under one random
 * guid and takes the pano id from the last upload's reply. pollResult then queries progress until
 * a final state. panoIds, current, total, callback and polling are shared with PanoStarter and
 * PanoPoller, and StopToStitch clears polling to end uploads and polling.
 */
package com.weltaria.online;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PanoUtils
{
	// 保存活动上下文
	private Context context;
	public String IMG_JPG = "jpg";
	/**
	 * Synchronized because getPanoList appends ids on the caller's thread while PanoPoller reads
	 * them on its own thread.
	 */
	List panoIds = Collections.synchronizedList(new ArrayList());
	String currentPanoId = null;
	PanoCallback callback;
	int total;
	int current;
	private String deviceId;
	private Runnable startTask = new PanoStarter(this);
	private Runnable pollTask = new PanoPoller(this);
	/**
	 * Volatile so that a StopToStitch call from another thread is seen by the upload and poll
	 * loops; nothing in this class sets it back to true after the constructor.
	 */
	volatile boolean polling;
	private boolean keyValid;
	private String appKey;
	private String keyParamName;
	private HttpHelper httpHelper;

	private boolean initialized;

	/**
	 * 在程序的Manifest里面配置AppKey（com.weltaria.cloud.API_KEY），未配置时使用默认值
	 */
	public PanoUtils(Context context, String deviceId)
	{
		httpHelper = new HttpHelper();
		keyParamName = "hellokey";
		this.context = context;
		this.deviceId = deviceId;
		polling = true;
		keyValid = false;
		initialized = false;
		// Falls back to a built-in key when the manifest has no such entry or the package lookup
		// fails.
		String keyValue = readMetaData("com.weltaria.cloud.API_KEY");
		if (keyValue != null) {
			appKey = keyValue;
		} else {
			appKey = "123";
		}
		Log.i("pano", "pano KeyValue loaded");

		Map param = new HashMap();
		param.put("action", "checkappkey");

		param.put("appkey", appKey);
		param.put("userid", "userid");
		param.put("username", "username");

		param.put("deviceid", deviceId);
		param.put("customtype", "android");
		param.put("platform", Build.MODEL);// 机型
		param.put("osversion", Build.VERSION.RELEASE);// 系统版本号
		param.put("clientmess", " ");
		param.put("lang", Locale.getDefault().getLanguage());// 当前语言
		param.put("appversion", "1.0");
		try
		{
			String result = httpHelper.postProgress(param);

			Log.i("pano", "pano result = " + result);

			// A null reply, or one without a parsable RetState, leaves keyValid false; only
			// RetState 1 accepts the key.
			String state = result != null ? parseRetState(result) : null;
			if ("1".equals(state)) {
				keyValid = true;
			}
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Set even when the check failed, so getPanoList stops waiting and then relies on
		// keyValid.
		initialized = true;
	}

	public void StopToStitch()
	{
		polling = false;
	}

	public int getAlllength() {
		return total;
	}

	public int getCurrent() {
		return current;
	}

	private String queryProgress(String panoId)
	{
		String result = "";

		Map param = new HashMap();
		param.put(this.keyParamName, this.appKey);
		param.put("action", "panoprogresspano");
		param.put("panoid", panoId);
		try
		{
			result = httpHelper.postProgress(param);
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Needs at least four paths and uses only the first four; each reply overwrites result, so the
	 * pano id comes from the fourth upload's reply.
	 */
	private String uploadImages(String[] picPath, String guid, int panoType, String imgFormat, String x, String y, String version)
	{
		String result = null;
		for (int i = 0; i < 4; ++i) {
			File picFile = new File(picPath[i]);
			Map param = buildUploadParams(i + 1, picFile.getName(), guid, panoType, imgFormat, x, y, version);
			try {
				Log.i("pano", "pano 123");
				result = httpHelper.post(param, picPath[i]);
				Log.i("pano", "pano " + result);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return parsePanoId(result);
	}

	private HashMap buildUploadParams(int index, String fileName, String guid, int panoType, String imgFormat, String x, String y, String version)
	{
		HashMap param = new HashMap();
		// 最后一张图片附带全景信息
		if (index == 4) {
			param.put("panoname", fileName);
			param.put("panodesc", " ");
			param.put("imagetype", String.valueOf(panoType));
			param.put("imagenum", "4");
			param.put("upimagename", fileName);
			param.put("x", x);
			param.put("y", y);
			param.put("direction", "0.00000");
		}
		// HttpHelper.post replaces this hellokey value with its own before sending.
		param.put(this.keyParamName, this.appKey);
		param.put("guid", guid);
		param.put("deviceid", this.deviceId);
		param.put("AppType", "3");
		param.put("OsVersion", Build.VERSION.RELEASE);
		param.put("Platform", Build.MODEL);
		param.put("ClientMess", " ");
		param.put("version", "1.0");
		param.put("Lang", Locale.getDefault().getLanguage());
		param.put("AppName", "HotPano");
		param.put("AppVersion", version);
		// imagecode is the 1-based position, for example the third file of a set goes out as 3.
		param.put("imagecode", String.valueOf(index));

		param.put("imageformat", imgFormat);
		return param;
	}

	/**
	 * Blocks the calling thread until the service reports a state other than 0 or polling is
	 * cleared.
	 */
	final void pollResult(String panoId, int number, PanoCallback callback)
	{
		String strResult = queryProgress(panoId);
		String state;
		// A failed query, which gives a null reply, ends polling for this id without any callback.
		if (strResult != null)
		{
			Log.i("pano", "pano " + strResult);
			state = parseRetState(strResult);
			// 状态为0表示仍在处理中，稍后重新查询
			if (("0".equals(state)) && (this.polling)) {
				try {
					Thread.sleep(4000L);
					pollResult(panoId, number, callback);
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			else if ("1".equals(state)) {
				callback.success(parsePano2kUrl(strResult), parsePano4kUrl(strResult), number);
			} else if ("2".equals(state)) {
				callback.failed(number);
			}
			else if ("3".equals(state)) {
				callback.failed(number);
			}
			else if ("4".equals(state)) {
				callback.failed(number);
			}
			else if ("-1".equals(state)) {
				callback.failed(number);
			}
		}
	}

	/**
	 * A missing key throws JSONException, which is logged and turned into a null result; the two
	 * URL parsers behave the same way.
	 */
	private static String parsePanoId(String json)
	{
		String result = null;
		try {
			JSONObject jsonObject = new JSONObject(json);
			jsonObject = jsonObject.getJSONObject("o");
			if (jsonObject != null) {
				result = jsonObject.getString("panoid");
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	private static String parseRetState(String json) {
		String result = null;
		try {
			JSONObject jsonObject = new JSONObject(json);
			result = jsonObject.getString("RetState");
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	private static String parsePano2kUrl(String json) {
		String result = null;
		try {
			JSONObject jsonObject = new JSONObject(json);
			jsonObject = jsonObject.getJSONObject("o");
			if (jsonObject != null) {
				result = jsonObject.getString("pano2kT1kUrl");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	private static String parsePano4kUrl(String json) {
		String result = null;
		try {
			JSONObject jsonObject = new JSONObject(json);
			jsonObject = jsonObject.getJSONObject("o");
			if (jsonObject != null) {
				result = jsonObject.getString("pano4kT2kUrl");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	private String readMetaData(String key) {
		PackageManager packageManager = this.context.getPackageManager();
		ApplicationInfo applicationInfo = null;
		try {
			// 128 is PackageManager.GET_META_DATA, which is needed for metaData to be filled.
			applicationInfo = packageManager.getApplicationInfo(this.context.getPackageName(), 128);
			if ((applicationInfo != null) && (applicationInfo.metaData != null))
				return (String) applicationInfo.metaData.get(key);
		}
		catch (PackageManager.NameNotFoundException e) {
			return null;
		}
		return null;
	}

	public String getPano(String[] filesPath, int panoType, String x, String y, String version)
	{
		return getPano(filesPath, panoType, this.IMG_JPG, x, y, version);
	}

	/**
	 * Returns the pano id at once; no progress polling or callback happens on this path.
	 */
	public String getPano(String[] filesPath, int panoType, String imgFormat, String x, String y, String version)
	{
		String guid = UUID.randomUUID().toString();
		return uploadImages(filesPath, guid, panoType, imgFormat, x, y, version);
	}

	public void getPano(String[] filesPath, int panoType, PanoCallback callback, String x, String y, String version)
	{
		getPano(filesPath, panoType, this.IMG_JPG, callback, x, y, version);
	}

	/**
	 * Does not wait for initialized or check keyValid; after the four uploads it polls on the
	 * caller's thread, so it returns only after pollResult finishes.
	 */
	public void getPano(String[] filesPath, int panoType, String imgFormat, PanoCallback callback, String x, String y, String version)
	{
		String guid = UUID.randomUUID().toString();
		String result = null;
		for (int i = 0; i < 4; ++i) {
			File picFile = new File(filesPath[i]);
			HashMap map = buildUploadParams(i + 1, picFile.getName(), guid, panoType, imgFormat, x, y, version);

			try {
				result = this.httpHelper.post(map, filesPath[i]);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		this.currentPanoId = parsePanoId(result);
		this.callback = callback;
		this.startTask.run();
	}

	public void getPanoList(String[][] filesPath, int panoType, PanoCallback callback, String[] x, String[] y, String version)
	{
		getPanoList(filesPath, panoType, this.IMG_JPG, callback, x, y, version);
	}

	/**
	 * All sets in one call share a guid, and x[i] and y[i] belong to the i-th set of four paths.
	 * For example, with three sets total is 3: PanoPoller starts once the first set's id is stored
	 * and calls allFinish when current reaches 3.
	 */
	public void getPanoList(String[][] filesPath, int panoType, String imgFormat, PanoCallback callback, String[] x, String[] y, String version)
	{
		String guid = UUID.randomUUID().toString();
		this.callback = callback;

		// 等待初始化完成
		while (!this.initialized);
		total = filesPath.length;
		if (this.keyValid) {
			for (int i = 0; i < filesPath.length; ++i) {
				// Clearing polling skips the remaining sets; a set cut off midway still stores an
				// id parsed from its last reply, or null.
				if (this.polling) {
					String result = null;
					for (int j = 0; j < 4; ++j) {
						if (this.polling) {
							File picFile = new File(filesPath[i][j]);
							HashMap map = buildUploadParams( j + 1,picFile.getName(), guid, panoType, imgFormat, x[i], y[i], version);
							
							try {
								Log.i("pano","pano " + map.toString());
								result = this.httpHelper.post(map, filesPath[i][j]);
								Log.i("pano","pano " + result);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
					}
					this.currentPanoId = result != null ? parsePanoId(result) : null;
					// Ids, including null ones, are appended in upload order, which is the order
					// PanoPoller polls them.
					this.panoIds.add(this.currentPanoId);
					// 第一个全景上传完成后开始轮询结果
					if (i == 0) {
						new Thread(this.pollTask).start();
					}
				}
			}
		}
		else
			callback.allFinish();
	}
}
