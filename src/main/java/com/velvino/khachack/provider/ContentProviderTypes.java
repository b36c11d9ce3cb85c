/*
 * Assigns each content path an integer code that DBProvider's UriMatcher returns on a match and
 * getTableName maps back to a table name, so codes must stay distinct and differ from
 * UriMatcher.NO_MATCH.
 */
package com.velvino.khachack.provider;

class ContentProviderTypes {
	public static final int CONTENT_TIMELINE = 101;
	public static final int CONTENT_FACEBOOK = 102;
	public static final int CONTENT_TWITTER = 103;
	public static final int CONTENT_FLICKR = 104;
	public static final int CONTENT_TAGGED = 105;
	public static final int CONTENT_ALBUM = 106;
	public static final int CONTENT_POSTERS_CATEGORY = 107;
	public static final int CONTENT_POSTERS = 108;
	public static final int CONTENT_CIRCLES = 109;
	public static final int CONTENT_CIRCLE_FRIENDS = 110;
	public static final int CONTENT_FRIENDS = 111;
	public static final int CONTENT_LIKES = 112;
}
