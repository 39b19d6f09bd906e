/*
 * Lists parameter names as public static Strings, in two groups. The first group is for API
 * requests. The second is for client details sent to the server.
 */
package com.weltaria.hotpano.entity;

public class PanoInfo {

	//Api接口参数
	public static String panoname = "panoname";
	public static String panodesc = "panodesc";
	public static String camerashot = "camerashot";
	public static String imagenum = "imagenum";
	public static String upimagename = "upimagename";
	public static String x = "x";
	public static String y = "y";
	public static String userid = "userid";
	public static String direction = "direction";
	public static String guid = "guid";
	/**
	 * The field named visition holds the key version, so the name and the sent key differ.
	 */
	public static String visition = "version";
	public static String imagecode = "imagecode";
	public static String imagetype = "imagetype";
	
	//向服务器提交的参数
	public static String AppType = "AppType";
	public static String Platform = "Platform";
	public static String OsVersion = "OsVersion";
	public static String ClientMess	= "ClientMess";
}
