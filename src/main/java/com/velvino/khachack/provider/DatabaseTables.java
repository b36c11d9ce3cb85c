/*
 * Names of the twelve tables DatabaseHelper creates, one constant each, placed right after "create
 * table" in each create method.
 */
package com.velvino.khachack.provider;

/**
 * Holds the constants for the database tables such as names. 
 */
public class DatabaseTables {
	public static final String TB_TIMELINE = "TimeLine";
	public static final String TB_FB_ME = "Facebook_me";
	public static final String TB_TWITTER_ME = "Twitter_me";
	public static final String TB_FLICKR_ME = "Flickr_me";
	public static final String TB_TAGGED_ME = "Tagged_me";
	public static final String TB_ALBUM = "Album";
	public static final String TB_POSTERS_CATEGORY = "Posters_category";
	public static final String TB_POSTERS = "Posters";
	public static final String TB_CIRCLES = "Circles";
	public static final String TB_CIRCLE_FRIENDS = "CircleFriends";
	public static final String TB_FRIENDS = "Friends";
	/**
	 * TB_LIKES names a table called LikesStatus, so queries should use the constant rather than a
	 * name inferred from it.
	 */
	public static final String TB_LIKES = "LikesStatus";

}
