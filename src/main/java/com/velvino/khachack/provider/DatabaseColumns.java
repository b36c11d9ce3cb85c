/*
 * Holds the column-name strings for the tables DBProvider serves, grouped by source. DBProvider
 * passes projections, selections and ContentValues straight to SQLite without checking them, so a
 * string here that names no column in the target table only fails inside SQLite: insert then
 * returns a null URI, update prints the stack trace and returns 0, and query throws to the caller.
 */
package com.velvino.khachack.provider;

public class DatabaseColumns {

	// ID
	public static final String COLUMN_ID = "_id";
	/**
	 * Apart from message and favorited, every string in this group carries the timeline_ prefix,
	 * so timeline columns do not share names with the other groups below.
	 */
	public static final String COLUMN_MESSAGE = "message";
	public static final String COLUMN_USER_ID = "timeline_user_id";
	public static final String COLUMN_IDENTIFIER = "timeline_identifier";
	public static final String COLUMN_TITLE = "timeline_title";
	public static final String COLUMN_PIC_ID = "timeline_pic_id";
	public static final String COLUMN_IS_FAVORITED = "favorited";
	public static final String COLUMN_URL_SMALL = "timeline_url_small";
	public static final String COLUMN_URL_THUMBNAIL = "timeline_url_thumbnail";
	public static final String COLUMN_PROFILE_URL = "timeline_profile_url";
	public static final String COLUMN_POSTED_DATE = "timeline_posted_date";
	public static final String COLUMN_OWNER = "timeline_owner";
	public static final String COLUMN_SOURCE = "timeline_source";
	public static final String COLUMN_LIKES_COUNT = "timeline_likes_count";
	public static final String COLUMN_COMMENTS_COUNT = "timeline_comments_count";

	/**
	 * COLUMN_TWITTER_URL and COLUMN_TAGGED_URL both hold image_url, and COLUMN_TWITTER_ID and
	 * COLUMN_TAGGED_ID both hold image_id, so in any one cursor or ContentValues each pair names
	 * the same column; editing one string without its twin makes them address two different
	 * columns.
	 */
	public static final String COLUMN_TWITTER_URL = "image_url";
	public static final String COLUMN_TWITTER_ID = "image_id";
	public static final String COLUMN_SCREEN_NAME = "screen_name";
	public static final String COLUMN_POSTED_TIME = "posted_time";
	public static final String COLUMN_TWITTER_IMAGE_MSG = "image_msg";

	/**
	 * These strings do not follow their constant names, for example COLUMN_FB_CREATED_TIME holds
	 * updated_time; renaming a constant leaves the SQL unchanged, while editing a string changes
	 * which column is addressed.
	 */
	public static final String COLUMN_FB_URL = "galler_url";
	public static final String COLUMN_FB_URL_BIG = "galler_url_big";
	public static final String COLUMN_FB_GALLERY_ID = "gallery_id";
	public static final String COLUMN_FB_CREATED_TIME = "updated_time";
	public static final String COLUMN_FB_GALLERY_NAME = "gallery_name";
	public static final String COLUMN_FB_IMAGE_TYPE = "gallery_type";
	public static final String COLUMN_FB_IMAGE_COUNT = "gallery_count";

	/**
	 * COLUMN_FLICKR_TYPE holds image_time, and the name and count strings carry no prefix, so SQL
	 * written against this group has to use those exact bare names.
	 */
	public static final String COLUMN_FLICKR_URL = "stream_url";
	public static final String COLUMN_FLICKR_ID = "stream_id";
	public static final String COLUMN_FLICKR_TYPE = "image_time";
	public static final String COLUMN_FLICKR_NAME = "name";
	public static final String COLUMN_FLICKR_COUNT = "count";

	public static final String COLUMN_TAGGED_NAME = "tagged_name";
	public static final String COLUMN_TAGGED_URL = "image_url";
	public static final String COLUMN_TAGGED_ID = "image_id";
	public static final String COLUMN_TAGGED_COUNT = "tagged_count";

	public static final String COLUMN_ALBUM_ID = "album_id";
	public static final String COLUMN_ALBUM_NAME = "album_name";
	public static final String COLUMN_ALBUM_PIC_ID = "album_pic_id";
	public static final String COLUMN_ALBUM_PIC_URL = "album_pic_url";
	public static final String COLUMN_ALBUM_PIC_URL_BIG = "album_pic_url_big";
	public static final String COLUMN_ALBUM_PIC_IDENTIFIER = "album_pic_identifier";
	public static final String COLUMN_ALBUM_TIMESTAMP = "album_timestamp";

	public static final String COLUMN_POSTERS_CATEGORY_URL = "posters_category_url";
	public static final String COLUMN_POSTERS_CATEGORY_NAME = "posters_category_name";
	public static final String COLUMN_POSTERS_CATEGORY_ID = "posters_category_identifier";
	public static final String COLUMN_POSTERS_TITLE = "posters_title";
	public static final String COLUMN_POSTERS_IMAGE_URL = "posters_image_url";
	public static final String COLUMN_POSTERS_RECT = "posters_rect";
	public static final String COLUMN_POSTERS_FACES_COUNT = "posters_faces_count";
	public static final String COLUMN_POSTERS_CATEGORY = "posters_category";
	public static final String COLUMN_POSTERS_THUMB_URL = "posters_thumb_url";

	public static final String COLUMN_CIRCLE_ID = "circle_id";
	public static final String COLUMN_CIRCLE_TITLE = "circle_title";
	public static final String COLUMN_CIRCLE_IS_SELECTED = "circle_is_selected";
	public static final String COLUMN_CIRCLE_FRIENDS_COUNT = "circle_friends_count";
	public static final String COLUMN_CIRCLE_DELETE_SHOWN = "circle_delete_shown";

	public static final String COLUMN_CIRCLE_FRIEND_PRIMARY_ID = "circle_friend_primary_id";
	public static final String COLUMN_CIRCLE_FRIEND_ID = "circle_friend_id";
	public static final String COLUMN_CIRCLE_FRIEND_NAME = "circle_friend_name";
	public static final String COLUMN_CIRCLE_FRIEND_PROFILE_URL = "circle_friend_profile_url";
	public static final String COLUMN_CIRCLE_FRIEND_IDENTIFIER = "circle_friend_identifier";
	public static final String COLUMN_CIRCLE_FRIEND_EMAIL_ID = "circle_friend_email_id";
	public static final String COLUMN_CIRCLE_FRIEND_INDEX = "circle_friend_index";
	public static final String COLUMN_CIRCLE_FRIEND_DELETE_SHOWN = "circle_friend_delete_shown";
	public static final String COLUMN_CIRCLE_FRIEND_FB_ID = "circle_friend_fb_id";
	public static final String COLUMN_CIRCLE_FRIEND_FB_EMAIL_ID = "circle_friend_fb_email_id";
	public static final String COLUMN_CIRCLE_FRIEND_FL_ID = "circle_friend_fl_id";
	public static final String COLUMN_CIRCLE_FRIEND_TW_ID = "circle_friend_tw_id";

	
	/**
	 * The friend_ strings are separate from the circle_friend_ strings above, so a cursor joining
	 * both keeps them apart, for example friend_id versus circle_friend_id.
	 */
	public static final String COLUMN_FRIEND_NAME = "friend_name";
	public static final String COLUMN_FRIEND_IDENTIFIER = "friend_identifier";
	public static final String COLUMN_FRIEND_USERNAME = "friend_username";
	public static final String COLUMN_FRIEND_PROFILE_URL = "friend_profile_url";
	public static final String COLUMN_FRIEND_SCREENNAME = "friend_screenname";
	public static final String COLUMN_FRIEND_ID = "friend_id";
	

}
