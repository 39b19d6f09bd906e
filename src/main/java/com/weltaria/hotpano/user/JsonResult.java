/*
 * Gives typed, path-based reads from a JSON object and wraps nested objects and arrays so that
 * reads can chain. Every getter goes through getData, which walks a dotted key one segment at a
 * time. Parsing failures become EXCEPTION_JSON DataAccessExceptions. Array values are cached per
 * instance, so repeated reads of the same array return the same JsonListResult.
 */
package com.weltaria.hotpano.user;

import java.util.IdentityHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonResult {

    private JSONObject data;
    /**
     * Keyed by array identity, not equality, so each array instance gets its own wrapper.
     */
    private Map<JSONArray,JsonResult> arrayMap;
    private Object bean;

    /**
     * With no wrapped object, every keyed read returns null.
     */
    public JsonResult() {

    }

    public JsonResult(JSONObject obj) {
        data = obj;
    }

    public Object get(String key) throws DataAccessException {
        try {
            return getData(key,data);
        } catch (JSONException e) {
            throw new DataAccessException(DataAccessException.EXCEPTION_JSON, e);
        }
    }

    /**
     * Casts the parsed value, so it returns only values the parser produced as Integer; the
     * Number-based getters below accept any number.
     */
    public Integer getInt(String key) throws DataAccessException {
        try {
            return (Integer) getData(key,data);
        } catch (JSONException e) {
            throw new DataAccessException(DataAccessException.EXCEPTION_JSON, e);
        }
    }
    
    public String toString() {
		return data.toString();
	}
    
    /**
     * This, getFloat and getDouble convert any number, as the parser gives Integer, Long or Double.
     */
    public Long getLong(String key) throws DataAccessException {
    	 try {
             Number n = (Number) getData(key,data);
             return n == null ? null : n.longValue();
         } catch (JSONException e) {
             throw new DataAccessException(DataAccessException.EXCEPTION_JSON, e);
         }
	}
    
    public String getUrl(String key) throws DataAccessException {
		String url=getString( key);
		// Removes every backslash from the value; a null value stays null.
		if(url!=null) url=url.replace("\\", "");
        return url;
	}
    
    public Float getFloat(String key) throws DataAccessException {
   	 try {
            Number n = (Number) getData(key,data);
            return n == null ? null : n.floatValue();
        } catch (JSONException e) {
            throw new DataAccessException(DataAccessException.EXCEPTION_JSON, e);
        }
	}
    
    public Double getDouble(String key) throws DataAccessException {
      	 try {
               Number n = (Number) getData(key,data);
               return n == null ? null : n.doubleValue();
           } catch (JSONException e) {
               throw new DataAccessException(DataAccessException.EXCEPTION_JSON, e);
           }
   	}

    public String getString(String key) throws DataAccessException {
        try {
            return (String) getData(key,data);
        } catch (JSONException e) {
            throw new DataAccessException(DataAccessException.EXCEPTION_JSON, e);
        }
    }
    
    public Boolean getBoolean(String key) throws DataAccessException {
        try {
            return (Boolean) getData(key,data);
        } catch (JSONException e) {
            throw new DataAccessException(DataAccessException.EXCEPTION_JSON, e);
        }
    }

    /**
     * Returns null when the key is absent or JSON null; a present value is cast to the array
     * wrapper.
     */
    public JsonListResult getList(String key) throws DataAccessException {
        try {
            return (JsonListResult) getData(key,data);
        } catch (JSONException e) {
            throw new DataAccessException(DataAccessException.EXCEPTION_JSON, e);
        }
    }
    
    
    protected Object getData(String key, JSONObject data) throws JSONException {
        Object res = null;
        if (data == null) {
        	return res;
        }
        Object obj = null;
        int index = key.indexOf('.');
        // A key without a dot is read here. For "a.b.c" the else branch takes object a, then b,
        // then reads c from it.
        if (index == -1) {
            // Absent keys and JSON nulls both give null instead of an exception.
            if (!data.isNull(key)) {
                res = data.get(key);
                // Arrays are wrapped once and kept in arrayMap by the array itself (keys in different
                // objects may share a last segment), so later calls return the same JsonListResult.
                if (res instanceof JSONArray) {
                    // A new map is empty, so the lookup is skipped for the first array.
                    if (arrayMap == null) {
                        arrayMap = new IdentityHashMap<JSONArray, JsonResult>();
                    } else {
                        obj = arrayMap.get(res);
                        if (obj != null && obj instanceof JsonListResult) {
                            res = obj;
                        }
                    }
                    // Not cached yet, so the array is wrapped and the wrapper is stored under that
                    // same array instance.
                    if (obj == null || !(obj instanceof JsonListResult)) {
                        res = new JsonListResult((JSONArray) data.get(key));
                        arrayMap.put((JSONArray) data.get(key), (JsonListResult) res);
                    }
                } else if (res instanceof JSONObject) {
                    // Nested objects get a fresh wrapper on each read.
                    res = new JsonResult((JSONObject) res);
                }
            }
        } else {
            String preKey = key.substring(0, index);
            String postKey = key.substring(index + 1);
            // getJSONObject throws when a segment is missing or is not an object, so a broken
            // middle path fails, while a missing last segment returns null. The recursion runs on
            // this instance, so deeper arrays are cached in this object's map.
            res = getData(postKey, data.getJSONObject(preKey));
        }
        return res;
    }

}
