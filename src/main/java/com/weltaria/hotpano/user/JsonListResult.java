/*
 * Wraps a JSON array, turning each nested object or array element into a JsonResult or
 * JsonListResult. The raw array is kept for toString.
 */
package com.weltaria.hotpano.user;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonListResult extends JsonResult {

	private List<JsonResult> childs = new ArrayList<JsonResult>();
	private JSONArray array;

	public JsonListResult(JSONArray objs) {
		array = objs;
		try {
			int len = objs.length();
			
			for (int i = 0; i < len; i++) {
				Object o = objs.get(i);
				// Plain values are skipped, so child indices can differ from array indices:
				// [1,{"a":2}] gives one child, at index 0.
				if (o instanceof JSONObject) {
					childs.add(new JsonResult((JSONObject) o));
				} else if (o instanceof JSONArray) {
					childs.add(new JsonListResult((JSONArray) o));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public JsonResult get(int i) {
		return childs.get(i);
	}

	public List<JsonResult> getChilds() {
		return childs;
	}

	public String toString() {
		return array.toString();
	}
}
