/*
 * Gathers shared string constants: key names, two server addresses, a project folder name and a
 * version string. The class is final and has only static final String fields.
 */
package com.weltaria.hotpano.entity;

public final class Constants {

	public static final String SP = "com.weltaria.hotpano";
	public static final String Time = "Time";
	public static final String Content = "Content";
	public static final String Description = "Description";
	public static final String RefContent = "RefContent";
	/**
	 * RefImage holds the key MessageImage, not RefImage, so lookups must go through the constant
	 * rather than its name.
	 */
	public static final String RefImage = "MessageImage";
	public static final String UserName = "UserName";
	public static final String HousingName = "HousingName";
	public static final String UserHead = "UserHead";
	public static final String HousingHead = "HousingHead";
	public static final String Topic = "Topic";
	public static final String Status = "Status";
	public static final String SERVER = "http://api.service.example";
	public static final String PanoSERVER = "http://cloud.partner.example/stitch/pano.ashx";
	public static final String FILE_PROJECT = "HotPano";// 文件存放根目录
	public static final String APP_VERSION = "1.2.0";// 应用的当前版本
}
