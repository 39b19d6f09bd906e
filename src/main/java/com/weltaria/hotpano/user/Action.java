/*
 * Holds, as string constants, the action names and parameter keys used with HttpChannel. For two
 * fields the name differs from the value: UpdateUserInfo is "EditProfile" and UpdatePoto is
 * "EditPhoto".
 */
package com.weltaria.hotpano.user;

public class Action {
	public static final String UserInfoByName = "UserInfoByName";
	public static final String UserInfo = "UserInfo";
	public static final String UserMessageBoxList = "UserMessageBoxList";
	public static final String UserSendMessageList = "UserSendMessageList";
	public static final String UserFanList = "UserFanList";
	public static final String UserFollowMessage = "UserFollowMessage";
	public static final String RemoveWbo = "RemoveWbo";
	public static final String BindWbo = "BindWbo";
	public static final String UserTopicList = "UserTopicList";
	/**
	 * AccountService uses this value as the action for updateProfile.
	 */
	public static final String UpdateUserInfo = "EditProfile";
	public static final String UpdatePoto = "EditPhoto";
	public static final String UpdateUserPassword = "UpdateUserPassword";
	public static final String Login = "Login";
	public static final String Register = "Register";
	public static final String ForgotPassword = "ForgotPassword";

	/**
	 * 请求参数
	 * 
	 */
	public class Request {
		/**
		 * Parameter key names used in requests.
		 */
		public static final String HelloKey = "HelloKey";
		public static final String UserKey = "UserKey";
		public static final String Version = "Version";
		public static final String AppType = "AppType";
	}

	/**
	 * 返回参数
	 * 
	 */
	public class Response {
		/**
		 * Key names for the state and message fields of a reply.
		 */
		public static final String RetState = "RetState";
		public static final String Msg = "Msg";
	}

}
