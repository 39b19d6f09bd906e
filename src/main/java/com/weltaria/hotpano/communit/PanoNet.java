/*
 * Holds one panorama record as private fields, each with a plain getter and setter. The fields
 * cover the owner's account ID, nickname and photo, the panorama's names, paths and URLs, and its
 * video paths. They also cover map coordinates, flags and counters. No constructor is declared, so
 * a new instance starts with ints at 0, booleans false, strings null and DevicePitch 0.0 until
 * setters fill it. Each setter stores its argument as given and each getter returns the stored
 * value, with no check or conversion either way.
 */
package com.weltaria.hotpano.communit;

public class PanoNet {
	
	/**
	 * AccountID and PanoID are ints while LocalPanoID is a String, so the server and local
	 * identifiers cannot be compared without conversion.
	 */
	private int AccountID;
	private String NickName;
	private String Photo;
	private int PanoID;
	private String PanoName;
	private String PanoDetail;
	private String PanoUrl;
	private String PanoPath;
	private String PanoPathSmall;
	private String Thumbnail;
	private String PanoModel;
	/**
	 * CreateTime and ShootTime are kept as plain text; nothing here parses or checks their format,
	 * so callers must agree on it.
	 */
	private String CreateTime;
	private String FromWhere;
	/**
	 * The counters are plain ints with no lower bound: a setter accepts any value, negatives
	 * included, and nothing in this class increments them.
	 */
	private int CommentCount;
	private int ForwardCount;
	private int RecommendCount;
	private int CollectCount;
	private int VisitCount;
	private int ShareCount;
	private boolean IsCollected;
	private boolean IsRecommend;
	private boolean IsForward;
	private boolean IsPublic;
	private boolean IsDisplayLocation;
	private boolean IsVideo;
	private String VideoFilePathH;
	private String VideoFilePathL;
	/**
	 * VideoLength is text rather than a number, so any arithmetic on it needs the caller to parse
	 * it first.
	 */
	private String VideoLength;
	/**
	 * Coordinates are kept as Strings, so an unset coordinate reads back as null rather than 0.
	 */
	private String GisX;
	private String GisY;
	/**
	 * Uploaded is an int rather than a boolean, so any int value can be stored, not just 0 or 1.
	 */
	private int Uploaded;
	private String LocalPanoID;
	private String PanoType;
	private String VideoType;
	private String ShootTime;
	/**
	 * DevicePitch is the only double field and reads back as 0.0 when it was never set.
	 */
	private double DevicePitch;
	
	
	public int getAccountID() {
		return AccountID;
	}
	public void setAccountID(int accountID) {
		AccountID = accountID;
	}
	public String getNickName() {
		return NickName;
	}
	public void setNickName(String nickName) {
		NickName = nickName;
	}
	public String getPhoto() {
		return Photo;
	}
	public void setPhoto(String photo) {
		Photo = photo;
	}
	public int getPanoID() {
		return PanoID;
	}
	public void setPanoID(int panoID) {
		PanoID = panoID;
	}
	public String getPanoName() {
		return PanoName;
	}
	public void setPanoName(String panoName) {
		PanoName = panoName;
	}
	public String getPanoDetail() {
		return PanoDetail;
	}
	public void setPanoDetail(String panoDetail) {
		PanoDetail = panoDetail;
	}
	public String getPanoUrl() {
		return PanoUrl;
	}
	public void setPanoUrl(String panoUrl) {
		PanoUrl = panoUrl;
	}
	public String getPanoPath() {
		return PanoPath;
	}
	public void setPanoPath(String panoPath) {
		PanoPath = panoPath;
	}
	public String getPanoPathSmall() {
		return PanoPathSmall;
	}
	public void setPanoPathSmall(String panoPathSmall) {
		PanoPathSmall = panoPathSmall;
	}
	public String getThumbnail() {
		return Thumbnail;
	}
	public void setThumbnail(String thumbnail) {
		Thumbnail = thumbnail;
	}
	public String getPanoModel() {
		return PanoModel;
	}
	public void setPanoModel(String panoModel) {
		PanoModel = panoModel;
	}
	public String getCreateTime() {
		return CreateTime;
	}
	public void setCreateTime(String createTime) {
		CreateTime = createTime;
	}
	public String getFromWhere() {
		return FromWhere;
	}
	public void setFromWhere(String fromWhere) {
		FromWhere = fromWhere;
	}
	public int getCommentCount() {
		return CommentCount;
	}
	public void setCommentCount(int commentCount) {
		CommentCount = commentCount;
	}
	public int getForwardCount() {
		return ForwardCount;
	}
	public void setForwardCount(int forwardCount) {
		ForwardCount = forwardCount;
	}
	public int getRecommendCount() {
		return RecommendCount;
	}
	public void setRecommendCount(int recommendCount) {
		RecommendCount = recommendCount;
	}
	public int getCollectCount() {
		return CollectCount;
	}
	public void setCollectCount(int collectCount) {
		CollectCount = collectCount;
	}
	public int getVisitCount() {
		return VisitCount;
	}
	public void setVisitCount(int visitCount) {
		VisitCount = visitCount;
	}
	public int getShareCount() {
		return ShareCount;
	}
	public void setShareCount(int shareCount) {
		ShareCount = shareCount;
	}
	public String getVideoFilePathH() {
		return VideoFilePathH;
	}
	public void setVideoFilePathH(String videoFilePathH) {
		VideoFilePathH = videoFilePathH;
	}
	public String getVideoFilePathL() {
		return VideoFilePathL;
	}
	public void setVideoFilePathL(String videoFilePathL) {
		VideoFilePathL = videoFilePathL;
	}
	public String getVideoLength() {
		return VideoLength;
	}
	public void setVideoLength(String videoLength) {
		VideoLength = videoLength;
	}
	public String getGisX() {
		return GisX;
	}
	public void setGisX(String gisX) {
		GisX = gisX;
	}
	public String getGisY() {
		return GisY;
	}
	public void setGisY(String gisY) {
		GisY = gisY;
	}
	public int getUploaded() {
		return Uploaded;
	}
	public void setUploaded(int uploaded) {
		Uploaded = uploaded;
	}
	public String getLocalPanoID() {
		return LocalPanoID;
	}
	public void setLocalPanoID(String localPanoID) {
		LocalPanoID = localPanoID;
	}
	public String getPanoType() {
		return PanoType;
	}
	public void setPanoType(String panoType) {
		PanoType = panoType;
	}
	public String getVideoType() {
		return VideoType;
	}
	public void setVideoType(String videoType) {
		VideoType = videoType;
	}
	public String getShootTime() {
		return ShootTime;
	}
	public void setShootTime(String shootTime) {
		ShootTime = shootTime;
	}
	/**
	 * Boolean getters apply the is-prefix to field names that already start with Is, so callers
	 * look for names such as isIsCollected rather than isCollected.
	 */
	public boolean isIsCollected() {
		return IsCollected;
	}
	public void setIsCollected(boolean isCollected) {
		IsCollected = isCollected;
	}
	public boolean isIsRecommend() {
		return IsRecommend;
	}
	public void setIsRecommend(boolean isRecommend) {
		IsRecommend = isRecommend;
	}
	public boolean isIsForward() {
		return IsForward;
	}
	public void setIsForward(boolean isForward) {
		IsForward = isForward;
	}
	public boolean isIsPublic() {
		return IsPublic;
	}
	public void setIsPublic(boolean isPublic) {
		IsPublic = isPublic;
	}
	public boolean isIsDisplayLocation() {
		return IsDisplayLocation;
	}
	public void setIsDisplayLocation(boolean isDisplayLocation) {
		IsDisplayLocation = isDisplayLocation;
	}
	public boolean isIsVideo() {
		return IsVideo;
	}
	public void setIsVideo(boolean isVideo) {
		IsVideo = isVideo;
	}
	public double getDevicePitch() {
		return DevicePitch;
	}
	public void setDevicePitch(double devicePitch) {
		DevicePitch = devicePitch;
	}
	
	
	
}
