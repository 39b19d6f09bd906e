/*
 * Defines two account-type codes, 1 and 2, and the string keys for user fields.
 */
package com.weltaria.hotpano.entity;

public class User {
	public final static int TYPE_WOJIA = 1;
	public final static int TYPE_SINA = 2;

	public final static String UserKey = "UserKey";
	
	public final static String WboType = "WboType";
	public final static String NickName = "NickName";
	/**
	 * Email maps to the key Account and SHeadImg to PhotoData, so for these constants the name and
	 * the value differ.
	 */
	public final static String Email = "Account";
	public final static String Info = "Info";
	public final static String UID = "UID";
	public final static String Mobile = "Mobile";
	public final static String RoleID = "RoleID";
	public final static String Addr = "Addr";
	public final static String PassWord = "PassWord";
	public final static String Tel = "Tel";
	public final static String SHeadImg = "PhotoData";
	public static final String MHeadImg = "MHeadImg";
	public static final String BHeadImg = "BHeadImg";
	
}
