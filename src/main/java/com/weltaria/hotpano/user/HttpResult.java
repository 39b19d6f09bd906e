/*
 * Parses a server reply of the form {RetState, Msg, Data} and exposes the state, the message, the
 * raw Data text and a wrapped view of Data. An object Data becomes a JsonResult and an array Data
 * a JsonListResult. A plain value or null leaves getData() null.
 */
package com.weltaria.hotpano.user;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpResult implements IResult {
    public static final int SUCCESS = 1;
    public static final int FAIL = 0;
    public static final int ERROR =2;
    public static final int  ERROR_USERKEY=3;

    private String lens;
    private JsonResult result;
    private int retState;
    private String message;
    private Object bean;
    private String array;

    public HttpResult(String jsonString) throws DataAccessException {
        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            // A missing RetState, Msg or Data key throws JSONException here, which becomes an
            // EXCEPTION_JSON DataAccessException.
            retState = jsonObj.getInt("RetState");
            message = jsonObj.getString("Msg");
            // Data is kept as its JSON text, so a JSON null gives the string "null".
            array= jsonObj.get("Data").toString();
            Log.i("HttpResult data", array);
            Object obj = jsonObj.get("Data");
            // JSON null is not Java null but prints as "null", so this check skips it.
            if (obj != null && !obj.toString().equals("null")) {
					if (obj instanceof JSONObject) {
					    result = new JsonResult((JSONObject) obj);
					}else if (obj instanceof JSONArray) {
					    result = new JsonListResult((JSONArray) obj);
					}
			}
            // The server ERROR state (2) is thrown after parsing. It is not a JSONException, so
            // the catch below lets it pass.
            if (retState == ERROR) {
                throw new DataAccessException(DataAccessException.EXCEPTION_SERVER, "Http Server Error");
            }
        }catch (JSONException e) {
            e.printStackTrace();
            throw new DataAccessException(DataAccessException.EXCEPTION_JSON, e);
        }
    }

    public int getRetState() {
        return retState;
    }

    public boolean isSuccess() {
        return retState == SUCCESS;
    }

    public boolean isFail() {
        return retState == FAIL;
    }
    
	public boolean isError() {
        return retState == ERROR;
    }

	public boolean isUserKeyError() {
	    return retState == ERROR_USERKEY;
	}
	
    public String getMessage() {
        return message;
    }
    
    public String  getAppNew() {
        return lens;
    }

    public String getJsonArray() {
		return array;
	}

    public String toString() {
        // Prints the wrapped Data, or "null" when Data was absent, null or a plain value.
        return result != null ? result.toString() : "null";
    }

	@Override
	public JsonResult getData() {
		return result;
	}
}
