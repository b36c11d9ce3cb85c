/*
 * Builds one content URI for each table that DBProvider serves, all under the authority registered
 * in DBProvider's UriMatcher, so a ContentResolver call on one of them reaches the provider and is
 * routed to a table through getTableName.
 */
package com.velvino.khachack.provider;

import android.net.Uri;

import java.text.MessageFormat;

public class ContentProviderUris {
	/**
	 * MessageFormat.format puts the path into {0}, giving the authority followed by /TimeLine
	 * here; none of the paths contain quotes or braces, so each passes through unchanged.
	 */
	public static final Uri URI_TIMELINE = Uri.parse(MessageFormat.format(
			"content://com.velvino.khachack.provider/{0}",
			"TimeLine"));

	public static final Uri URI_FACEBOOK = Uri.parse(MessageFormat.format(
			"content://com.velvino.khachack.provider/{0}",
			"Facebook_me"));

	public static final Uri URI_TWITTER = Uri.parse(MessageFormat.format(
			"content://com.velvino.khachack.provider/{0}",
			"Twitter_me"));

	public static final Uri URI_FLICKR = Uri.parse(MessageFormat.format(
			"content://com.velvino.khachack.provider/{0}",
			"Flickr_me"));

	public static final Uri URI_TAGGED = Uri.parse(MessageFormat.format(
			"content://com.velvino.khachack.provider/{0}",
			"Tagged_me"));

	public static final Uri URI_ALBUM = Uri.parse(MessageFormat.format(
			"content://com.velvino.khachack.provider/{0}",
			"Album"));
	
	public static final Uri URI_POSTERS = Uri.parse(MessageFormat.format(
			"content://com.velvino.khachack.provider/{0}",
			"Posters"));

	public static final Uri URI_POSTERS_CATEGORY = Uri.parse(MessageFormat.format(
			"content://com.velvino.khachack.provider/{0}",
			"Posters_category"));

	public static final Uri URI_CIRCLES = Uri.parse(MessageFormat.format(
			"content://com.velvino.khachack.provider/{0}",
			"Circles"));

	public static final Uri URI_CIRCLE_FRIENDS = Uri.parse(MessageFormat.format(
			"content://com.velvino.khachack.provider/{0}",
			"CircleFriends"));

	public static final Uri URI_FRIENDS = Uri.parse(MessageFormat.format(
			"content://com.velvino.khachack.provider/{0}",
			"Friends"));

	/**
	 * The path LikesStatus differs from the constant name, and it must stay equal to the string
	 * given to addURI in DBProvider; otherwise match returns NO_MATCH and getTableName returns
	 * null.
	 */
	public static final Uri URI_LIKES = Uri.parse(MessageFormat.format(
			"content://com.velvino.khachack.provider/{0}",
			"LikesStatus"));
}
