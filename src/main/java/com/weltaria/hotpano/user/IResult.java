/*
 * Read access to a parsed server reply: state checks, the message, the raw Data text and the
 * wrapped Data.
 */
package com.weltaria.hotpano.user;

public interface IResult {
	int getRetState();
	boolean isSuccess();
	boolean isFail();
	boolean isError();
	boolean isUserKeyError();
	String getMessage();
	String  getAppNew();
	JsonResult getData();
	String getJsonArray();
}
