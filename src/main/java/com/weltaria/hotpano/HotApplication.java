/*
 * Holds the signed-in account's profile, its last known place and its lens choices as plain fields
 * on the one Application object, so every screen reads and writes the same values. None of it is
 * saved anywhere; it lasts only as long as the process. Each field starts at Java's default (0,
 * false or null) until a caller sets it. The lens flags are public and also have accessors, and
 * both reach the same state.
 */
package com.weltaria.hotpano;

import android.app.Application;

/**
 * The application: holds the logged-in account, the place and the lenses in memory while the app runs.
 * Every screen casts getApplication() to it.
 */
public class HotApplication extends Application {

	/** the lenses the account holds, and the one in use (0 HotMini, 1 LM360) */
	public boolean hotmini;
	public boolean lm360;
	/**
	 * Any int is accepted. Nothing here keeps it to the two lens codes or checks that the chosen
	 * lens is one the account holds in hotmini or lm360.
	 */
	public int lensType;

	/**
	 * Stays 0 until a login sets it. No check in this class tells a real account from none.
	 */
	private int accountID;
	private String email;
	/**
	 * Degrees, paired with lng. setLat and setLng take any double without a range check, so a
	 * half-set place keeps the other coordinate's old value.
	 */
	private double lat;
	private double lng;
	private String nickName;
	private String panoLogoUrl;
	private String photo;
	/**
	 * Separate from HttpChannel.USERKEY_VALUE, which is what requests actually carry. Setting one
	 * leaves the other unchanged.
	 */
	private String userKey;
	/**
	 * PicPlayActivity reads this before opening the upload screen. It stays false until a caller
	 * marks the account as signed in.
	 */
	private boolean online;
	/**
	 * Only stored and returned here. Nothing in this class reads it for its own logic.
	 */
	private boolean panosize;
	private String address;
	private String city;
	private String contactEmail;
	private String country;
	private int followerCount;
	private int followingCount;
	private String gender;
	private boolean hasLensCode;
	private String intro;
	private String lensCode;
	private String mobile;
	private int newCommentCount;
	private int newFollowerCount;
	private int panoCount;
	private int panoLogoType;
	private String pushToken;
	private String state;
	private String version;
	private int zipCode;

	public boolean isHotmini() {
		return hotmini;
	}

	public void setHotmini(boolean hotmini) {
		this.hotmini = hotmini;
	}

	public boolean isLm360() {
		return lm360;
	}

	public void setLm360(boolean lm360) {
		this.lm360 = lm360;
	}

	public int getLensType() {
		return lensType;
	}

	public void setLensType(int lensType) {
		this.lensType = lensType;
	}

	public int getAccountID() {
		return accountID;
	}

	public void setAccountID(int accountID) {
		this.accountID = accountID;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getPanoLogoUrl() {
		return panoLogoUrl;
	}

	public void setPanoLogoUrl(String panoLogoUrl) {
		this.panoLogoUrl = panoLogoUrl;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getUserKey() {
		return userKey;
	}

	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public boolean isPanosize() {
		return panosize;
	}

	public void setPanosize(boolean panosize) {
		this.panosize = panosize;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setContactEmail(String contactEmail) {
		this.contactEmail = contactEmail;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setFollowerCount(int followerCount) {
		this.followerCount = followerCount;
	}

	public void setFollowingCount(int followingCount) {
		this.followingCount = followingCount;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setHasLensCode(boolean hasLensCode) {
		this.hasLensCode = hasLensCode;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public void setLensCode(String lensCode) {
		this.lensCode = lensCode;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setNewCommentCount(int newCommentCount) {
		this.newCommentCount = newCommentCount;
	}

	public void setNewFollowerCount(int newFollowerCount) {
		this.newFollowerCount = newFollowerCount;
	}

	public void setPanoCount(int panoCount) {
		this.panoCount = panoCount;
	}

	public void setPanoLogoType(int panoLogoType) {
		this.panoLogoType = panoLogoType;
	}

	public void setPushToken(String pushToken) {
		this.pushToken = pushToken;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setZipCode(int zipCode) {
		this.zipCode = zipCode;
	}
}
