/*
 * Declares a panorama record of package-private fields with no methods or constructor, so only
 * classes in this package can read or set them directly. Flags such as isVideo and isCollected are
 * ints here, and fishEyeImages is an int array that starts null.
 */
package com.weltaria.hotpano.entity;

public class Pano {
	int panoID;
	String panoName;
	String version;
	String iosVersion;
	String panoSmallUrl;
	String thumbnailUrl;
	String timeAway;
	int numVisit;
	int numRecomment;
	int numComments;
	int numCommentsNew;
	int numFollowerNew;
	String photoUrl;
	String fromWhere;
	int forwardCount;
	String panoDetail;
	int lensType;
	int isNoThumb;
	int devicePitch;
	int lng;
	int lat;
	String panoDisplayName;
	int isFishEyeImages;
	int[] fishEyeImages;
	int playTimeScale;
	int playTime;
	int deviceAvalidMem;
	String deviceName;
	int orientation;
	String nickName;
	int isLocalOrNet;
	String panoDetailUrl;
	String panoModel;
	String panoVideoUrl;
	int isVideo;
	int isCollected;
	int isRecommend;
	String panoUrl;
	int accountID;
	String createTime;

}
