/*
 * Holds one panorama entry: its name, time, url, type and lens, an upload flag and two coordinate
 * strings. The values are set once through one of five constructors and read back through getters,
 * with no setters. Fields a constructor does not take keep their defaults: null strings, 0 ints,
 * and false for the flag.
 */
package com.weltaria.hotpano.local;

import android.graphics.Bitmap;

public class PanoView {
	private String panoname;
	private String panotime;
	private String panourl;
	private int type;
	private int lens;
	private boolean isupload;
	private String x;
	private String y;

	public PanoView(String panoname, String panotime, String panoUrl,int type,int lens, boolean isupload, String x, String y) {
		this.panoname = panoname;
		this.panotime = panotime;
		this.panourl = panoUrl;
		this.type = type;
		this.lens = lens;
		this.isupload = isupload;
		this.x = x;
		this.y = y;
	}
	public PanoView(String panoname, String panotime, String panoUrl,int type, int lens, boolean isupload) {
		this.panoname = panoname;
		this.panotime = panotime;
		this.panourl = panoUrl;
		this.type = type;
		this.lens = lens;
		this.isupload = isupload;
	}
	/**
	 * The Bitmap argument is accepted but not stored.
	 */
	public PanoView(String panoname, Bitmap pv1, String panotime,
			String panoUrl,int type,int lens) {
		this.panoname = panoname;
		this.panotime = panotime;
		this.panourl = panoUrl;
		this.type = type;
		this.lens = lens;
	}
	public PanoView(String panoname, String panotime,
			String panoUrl,int type,int lens) {
		this.panoname = panoname;
		this.panotime = panotime;
		this.panourl = panoUrl;
		this.type = type;
		this.lens = lens;
	}
	/**
	 * Only url and lens are set; name, time and coordinates stay null, and type stays 0.
	 */
	public PanoView(String panoUrl,int lens) {
		this.panourl = panoUrl;
		this.lens = lens;
	}
	public String getPanoname() {
		return this.panoname;
	}

	public String getPanotime() {
		return this.panotime;
	}

	public String getPanourl() {
		return this.panourl;
	}
	public int getType() {
		return this.type;
	}
	public int getLens() {
		return this.lens;
	}

	public boolean getisupload() {
		return this.isupload;
	}
	/**
	 * Returns the same field as getisupload.
	 */
	public boolean isIsupload() {
		return this.isupload;
	}
	public String getX() {
		return x;
	}
	public String getY() {
		return y;
	}

}
