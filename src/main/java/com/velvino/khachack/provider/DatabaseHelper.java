/*
 * Builds the app's SQLite schema: twelve tables, each made from an SQL string assembled out of
 * SQLConstants fragments and a DatabaseTables name. The constructor does all the work. It opens
 * the database through getWritableDatabase and calls each private create method in turn, so
 * constructing the helper is what creates missing tables, while onCreate and onUpgrade only log.
 * Each create method fills its own StringBuffer and passes the text to execSQL, and no state is
 * shared between them. The unique constraints decide what a repeated insert does: some tables
 * ignore a duplicate key, some replace the old row, and column-level constraints abort the insert.
 */
package com.velvino.khachack.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * SQLiteOpenHelper opens or creates the file given by the constructor's name argument on the first
 * getWritableDatabase call, and stores the version passed in that file.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    
    /**
     * The constructor uses its own name argument, so this file name applies only when a caller
     * passes it.
     */
    public static final String DB_NAME = "gallery_item.db";

    /**
     * If this is passed as the version, raising it makes the base class call onUpgrade, which only
     * logs, so a column added to a create method never reaches a table that already exists.
     */
    public static final int DB_VERSION = 1;
    
    private static final String TAG = DatabaseHelper.class.getSimpleName();
    
    /**
     * Static, so there is one value per process, shared by every instance; this class starts it at
     * false and never writes it.
     */
    public static boolean isTimeLineDbAvailable = false;

    /**
     * Constructing the helper does disk I/O. After the first call, getWritableDatabase returns the
     * already open database, so the file is opened once and onCreate runs before the first table
     * is made. Only SQLiteException is caught; any other exception ends construction and leaves
     * the later tables uncreated.
     */
    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // super only records the arguments, and nothing is opened until the first
        // getWritableDatabase. If the file's stored version is higher than the one passed, the
        // base class's default onDowngrade throws SQLiteException there; each try swallows it, so
        // no table is created.
        super(context, name, factory, version);
        // Each create has its own try block, so a throw skips only that table and every later
        // create still runs.
        /* Tables that already exist make execSQL throw; that failure is ignored */
        try { createTimeLineTable(getWritableDatabase()); } catch (SQLiteException e) {}
        try { createFacebookTable(getWritableDatabase()); } catch (SQLiteException e) {}
        try { createTwitterTable(getWritableDatabase()); } catch (SQLiteException e) {}
        try { createFlickrTable(getWritableDatabase()); } catch (SQLiteException e) {}
        try { createTaggedTable(getWritableDatabase()); } catch (SQLiteException e) {}
        try { createAlbumTable(getWritableDatabase()); } catch (SQLiteException e) {}
        try { createPostersCategoryTable(getWritableDatabase()); } catch (SQLiteException e) {}
        try { createPostersTable(getWritableDatabase()); } catch (SQLiteException e) {}
        try { createCirclesTable(getWritableDatabase()); } catch (SQLiteException e) {}
        try { createCirclesFriendsTable(getWritableDatabase()); } catch (SQLiteException e) {}
        try { createFriendsTable(getWritableDatabase()); } catch (SQLiteException e) {}
        // No statement declares a foreign key or names another table, so the order of these calls
        // can change without effect.
        try { createLikesTable(getWritableDatabase()); } catch (SQLiteException e) {}
	}

    /**
     * The base class calls this inside the first getWritableDatabase when the file has no stored
     * version. It creates nothing, so the schema comes only from the create calls in the
     * constructor that follow.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "In On Create");
    }

    /**
     * The base class calls this when the version passed exceeds the stored one, then stores the
     * new version. Because it only logs and each create fails on an existing table, old tables
     * keep their old columns.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "In On Upgrade");
    }

    /**
     * Creates the table
     * @param database
     */
    private void createTimeLineTable(SQLiteDatabase database) {
    	// CREATE_STR, the table name and START_STR give "create table  TimeLine(", and each
    	// following line adds a name, a type and a separator, for example "_id integer primary
    	// key, ".
    	StringBuffer timeLineQuery = new StringBuffer();
    	timeLineQuery.append(SQLConstants.CREATE_STR);
    	timeLineQuery.append(DatabaseTables.TB_TIMELINE);
    	timeLineQuery.append(SQLConstants.START_STR);
    	// An integer primary key aliases SQLite's rowid, so an insert that omits _id gets the next
    	// row number. The same holds for every table here.
    	timeLineQuery.append("_id" + SQLConstants.DATA_INT_PK + ", ");
    	timeLineQuery.append("timeline_user_id" + SQLConstants.DATA_TEXT + ", ");
    	timeLineQuery.append("timeline_title" + SQLConstants.DATA_TEXT + ", ");
    	timeLineQuery.append("screen_name" + SQLConstants.DATA_TEXT + ", ");
    	timeLineQuery.append("timeline_source" + SQLConstants.DATA_TEXT + ", ");
    	timeLineQuery.append("timeline_profile_url" + SQLConstants.DATA_TEXT + ", ");
    	timeLineQuery.append("timeline_url_small" + SQLConstants.DATA_TEXT + ", ");
    	timeLineQuery.append("timeline_url_thumbnail" + SQLConstants.DATA_TEXT + ", ");
		timeLineQuery.append("timeline_posted_date" + SQLConstants.DATA_TEXT + ", ");
		timeLineQuery.append("timeline_owner" + SQLConstants.DATA_TEXT + ", ");
		timeLineQuery.append("timeline_likes_count" + SQLConstants.DATA_INTEGER + ", ");
		timeLineQuery.append("timeline_comments_count" + SQLConstants.DATA_INTEGER + ", ");
		timeLineQuery.append("timeline_pic_id" + SQLConstants.DATA_TEXT + ", ");
		timeLineQuery.append("message" + SQLConstants.DATA_TEXT + " text, ");
		timeLineQuery.append("timeline_identifier" + SQLConstants.DATA_INTEGER + ", ");
		timeLineQuery.append("posted_time" + SQLConstants.DATA_TEXT + ", ");
		// No space after this comma, but DATA_UNIQUE starts with one, so the text reads "favorited
		// integer, unique (".
		timeLineQuery.append("favorited" + SQLConstants.DATA_INTEGER + ",");
		// This appends the table constraint " unique (timeline_pic_id)on conflict ignore".
		// Inserting a row whose timeline_pic_id is already stored keeps the old row and drops the
		// new one with no error. NULLs count as distinct, so several rows with a null
		// timeline_pic_id are allowed.
		timeLineQuery.append(SQLConstants.DATA_UNIQUE + SQLConstants.START_STR 
				+ "timeline_pic_id" + SQLConstants.END_BRACE
				+ SQLConstants.CONFLICT_STR_IGNORE);
		timeLineQuery.append(SQLConstants.END_STR);
		// execSQL returns nothing and throws SQLiteException when the statement fails, and the
		// constructor catches that.
		database.execSQL(timeLineQuery.toString());
    }

    /**
     * Creates the table
     * @param database 
     */
    private void createFacebookTable(SQLiteDatabase database) {
		StringBuffer fbQuery = new StringBuffer();
		fbQuery.append(SQLConstants.CREATE_STR);
		fbQuery.append(DatabaseTables.TB_FB_ME);
		fbQuery.append(SQLConstants.START_STR);
		fbQuery.append("_id" + SQLConstants.DATA_INT_PK + ", ");
		fbQuery.append("gallery_id" + SQLConstants.DATA_TEXT + ", ");
		fbQuery.append("timeline_user_id" + SQLConstants.DATA_TEXT + ", ");
		fbQuery.append("galler_url" + SQLConstants.DATA_TEXT + ", ");
		fbQuery.append("galler_url_big" + SQLConstants.DATA_TEXT + ", ");
		fbQuery.append("gallery_type" + SQLConstants.DATA_TEXT + ", ");
		fbQuery.append("gallery_count" + SQLConstants.DATA_INTEGER + ", ");
		fbQuery.append("gallery_name" + SQLConstants.DATA_TEXT + ", ");
		fbQuery.append("favorited" + SQLConstants.DATA_INTEGER + ", ");
		// Duplicate gallery_id inserts are ignored. Re-inserting a gallery_id leaves the stored
		// gallery_count and the other fields unchanged, so changing them needs an update.
		fbQuery.append(SQLConstants.DATA_UNIQUE + SQLConstants.START_STR 
				+ "gallery_id" + SQLConstants.END_BRACE
				+ SQLConstants.CONFLICT_STR_IGNORE);
		fbQuery.append(SQLConstants.END_STR);
		database.execSQL(fbQuery.toString());
    }

    /**
     * Creates the table
     * @param database
     */
    private void createTwitterTable(SQLiteDatabase database) {
		// Builds, for example, "create table  Twitter_me(_id integer primary key, image_id text
		// unique , timeline_user_id text, image_url text, image_msg text, favorited integer);".
		StringBuffer twitterQuery = new StringBuffer();
		twitterQuery.append(SQLConstants.CREATE_STR);
		twitterQuery.append(DatabaseTables.TB_TWITTER_ME);
		twitterQuery.append(SQLConstants.START_STR);
		twitterQuery.append("_id" + SQLConstants.DATA_INT_PK + ", ");
		// A column-level unique with no conflict clause uses SQLite's default ABORT. Inserting a
		// duplicate image_id therefore fails with a constraint error instead of being ignored,
		// unless the insert names its own conflict algorithm.
		twitterQuery.append("image_id" + SQLConstants.DATA_TEXT + SQLConstants.DATA_UNIQUE + ", ");
		twitterQuery.append("timeline_user_id" + SQLConstants.DATA_TEXT + ", ");
		twitterQuery.append("image_url" + SQLConstants.DATA_TEXT + ", ");
		twitterQuery.append("image_msg" + SQLConstants.DATA_TEXT + ", ");
		// This is the last column, so no separator is appended before END_STR.
		twitterQuery.append("favorited" + SQLConstants.DATA_INTEGER);
		twitterQuery.append(SQLConstants.END_STR);
		database.execSQL(twitterQuery.toString());
    }    
    
    /**
     * Creates the table
     * @param database
     */
    private void createFlickrTable(SQLiteDatabase database) {
		StringBuffer flickrQuery = new StringBuffer();
		flickrQuery.append(SQLConstants.CREATE_STR);
		flickrQuery.append(DatabaseTables.TB_FLICKR_ME);
		flickrQuery.append(SQLConstants.START_STR);
		flickrQuery.append("_id" + SQLConstants.DATA_INT_PK + ", ");
		// As in the Twitter table, a duplicate stream_id aborts the insert rather than being
		// ignored.
		flickrQuery.append("stream_id" + SQLConstants.DATA_TEXT + SQLConstants.DATA_UNIQUE + ", ");
		flickrQuery.append("timeline_user_id" + SQLConstants.DATA_TEXT + ", ");
		flickrQuery.append("stream_url" + SQLConstants.DATA_TEXT + ",");
		flickrQuery.append("name" + SQLConstants.DATA_TEXT + ",");
		// count has text affinity, so stored numbers compare as strings: "10" sorts before "9".
		flickrQuery.append("count" + SQLConstants.DATA_TEXT + ",");
		flickrQuery.append("image_time" + SQLConstants.DATA_TEXT + ",");
		flickrQuery.append("favorited" + SQLConstants.DATA_INTEGER);
		flickrQuery.append(SQLConstants.END_STR);
		database.execSQL(flickrQuery.toString());
    }    
    
    /**
     * Creates the table
     * @param database
     */
    private void createTaggedTable(SQLiteDatabase database) {
		StringBuffer taggedQuery = new StringBuffer();
		taggedQuery.append(SQLConstants.CREATE_STR);
		taggedQuery.append(DatabaseTables.TB_TAGGED_ME);
		taggedQuery.append(SQLConstants.START_STR);
		taggedQuery.append("_id" + SQLConstants.DATA_INT_PK + ", ");
		// As in the Twitter table, a duplicate image_id aborts the insert.
		taggedQuery.append("image_id" + SQLConstants.DATA_TEXT + SQLConstants.DATA_UNIQUE + ", ");
		taggedQuery.append("timeline_user_id" + SQLConstants.DATA_TEXT + ", ");
		taggedQuery.append("image_url" + SQLConstants.DATA_TEXT + ",");
		taggedQuery.append("tagged_count" + SQLConstants.DATA_TEXT + ",");
		taggedQuery.append("tagged_name" + SQLConstants.DATA_TEXT);
		taggedQuery.append(SQLConstants.END_STR);
		database.execSQL(taggedQuery.toString());
    }   

    /**
     * Creates the album table
     * @param database
     */
    private void createAlbumTable(SQLiteDatabase database) {
		// Only _id is unique, so inserting the same album picture twice yields two rows.
		StringBuffer albumQuery = new StringBuffer();
		albumQuery.append(SQLConstants.CREATE_STR);
		albumQuery.append(DatabaseTables.TB_ALBUM);
		albumQuery.append(SQLConstants.START_STR);
		albumQuery.append("_id" + SQLConstants.DATA_INT_PK + ", ");
		albumQuery.append("timeline_user_id" + SQLConstants.DATA_TEXT + ", ");
		albumQuery.append("album_id" + SQLConstants.DATA_TEXT + ", ");
		albumQuery.append("album_name" + SQLConstants.DATA_TEXT + ", ");
		albumQuery.append("album_pic_id" + SQLConstants.DATA_TEXT + ", ");
		albumQuery.append("album_pic_identifier" + SQLConstants.DATA_INTEGER + ", ");
		albumQuery.append("album_pic_url" + SQLConstants.DATA_TEXT + ", ");
		albumQuery.append("album_pic_url_big" + SQLConstants.DATA_TEXT + ", ");
		albumQuery.append("favorited" + SQLConstants.DATA_INTEGER + ", ");
		albumQuery.append("album_timestamp" + SQLConstants.DATA_TEXT);
		albumQuery.append(SQLConstants.END_STR);
		database.execSQL(albumQuery.toString());
    }   
       
    /**
     * Creates the posters category table
     * @param database
     */
    private void createPostersCategoryTable(SQLiteDatabase database) {
		StringBuffer posterQuery = new StringBuffer();
		posterQuery.append(SQLConstants.CREATE_STR);
		posterQuery.append(DatabaseTables.TB_POSTERS_CATEGORY);
		posterQuery.append(SQLConstants.START_STR);
		posterQuery.append("_id" + SQLConstants.DATA_INT_PK + ", ");
		posterQuery.append("posters_category_identifier" + SQLConstants.DATA_TEXT + ", ");
		posterQuery.append("posters_category_name" + SQLConstants.DATA_TEXT + ", ");
		posterQuery.append("posters_category_url" + SQLConstants.DATA_TEXT + ", ");
		// On conflict replace: inserting an existing posters_category_identifier deletes the old
		// row and inserts the new one. The new row gets a fresh _id unless one is supplied.
		posterQuery.append(SQLConstants.DATA_UNIQUE + SQLConstants.START_STR 
				+ "posters_category_identifier" + SQLConstants.END_BRACE
				+ SQLConstants.CONFLICT_STR_REPLACE);		
		posterQuery.append(SQLConstants.END_STR);
		database.execSQL(posterQuery.toString());
    }
    
    /**
     * Creates the posters table
     * @param database
     */
    private void createPostersTable(SQLiteDatabase database) {
		StringBuffer posterQuery = new StringBuffer();
		posterQuery.append(SQLConstants.CREATE_STR);
		posterQuery.append(DatabaseTables.TB_POSTERS);
		posterQuery.append(SQLConstants.START_STR);
		posterQuery.append("_id" + SQLConstants.DATA_INT_PK + ", ");
		posterQuery.append("posters_category_identifier" + SQLConstants.DATA_TEXT + ", ");
		posterQuery.append("posters_category" + SQLConstants.DATA_TEXT + ", ");
		posterQuery.append("posters_faces_count" + SQLConstants.DATA_INTEGER + ", ");
		posterQuery.append("posters_title" + SQLConstants.DATA_TEXT + ", ");
		posterQuery.append("posters_image_url" + SQLConstants.DATA_TEXT + ", ");
		posterQuery.append("posters_thumb_url" + SQLConstants.DATA_TEXT + ",");
		posterQuery.append("posters_rect" + SQLConstants.DATA_TEXT + ", ");
		// Uniqueness is by posters_image_url alone, not per category, so the same image inserted
		// under two categories keeps only the later row.
		posterQuery.append(SQLConstants.DATA_UNIQUE + SQLConstants.START_STR 
				+ "posters_image_url" + SQLConstants.END_BRACE
				+ SQLConstants.CONFLICT_STR_REPLACE);		
		posterQuery.append(SQLConstants.END_STR);
		database.execSQL(posterQuery.toString());
    }
    
    /**
     * Creates the circles table
     * @param database
     */
    private void createCirclesTable(SQLiteDatabase database) {
		StringBuffer circlesQuery = new StringBuffer();
		circlesQuery.append(SQLConstants.CREATE_STR);
		circlesQuery.append(DatabaseTables.TB_CIRCLES); 
		circlesQuery.append(SQLConstants.START_STR);
		circlesQuery.append("_id" + SQLConstants.DATA_INT_PK + ", ");
		circlesQuery.append("circle_id" + SQLConstants.DATA_TEXT + ", ");
		circlesQuery.append("circle_title" + SQLConstants.DATA_TEXT + ", ");
		circlesQuery.append("circle_friends_count" + SQLConstants.DATA_INTEGER + ", ");
		// DEFAULT plus "0" gives "circle_is_selected integer default 0", so a row inserted without
		// this column reads 0 rather than null.
		circlesQuery.append("circle_is_selected" + SQLConstants.DATA_INTEGER + SQLConstants.DEFAULT + "0" + ", ");
		circlesQuery.append("circle_delete_shown" + SQLConstants.DATA_INTEGER + SQLConstants.DEFAULT + "0" + ", ");
		// Re-inserting an existing circle_id is ignored, so the stored title, count and flags stay
		// as they were.
		circlesQuery.append(SQLConstants.DATA_UNIQUE + SQLConstants.START_STR 
				+ "circle_id" + SQLConstants.END_BRACE
				+ SQLConstants.CONFLICT_STR_IGNORE);
		circlesQuery.append(SQLConstants.END_STR); 
		database.execSQL(circlesQuery.toString()); 
    }
    
    /**
     * Creates the circle friends table
     * @param database
     */
    private void createCirclesFriendsTable(SQLiteDatabase database) {
		// Only _id is unique, so each insert of the same friend adds another row.
		StringBuffer circlesQuery = new StringBuffer();
		circlesQuery.append(SQLConstants.CREATE_STR);
		circlesQuery.append(DatabaseTables.TB_CIRCLE_FRIENDS);
		circlesQuery.append(SQLConstants.START_STR);
		circlesQuery.append("_id" + SQLConstants.DATA_INT_PK + ", ");
		circlesQuery.append("circle_friend_id" + SQLConstants.DATA_TEXT + ", ");
		circlesQuery.append("circle_friend_name" + SQLConstants.DATA_TEXT + ", ");
		circlesQuery.append("circle_friend_tw_id" + SQLConstants.DATA_TEXT + ", ");
		circlesQuery.append("circle_friend_fb_id" + SQLConstants.DATA_TEXT + ", ");
		circlesQuery.append("circle_friend_fl_id" + SQLConstants.DATA_TEXT + ", ");
		circlesQuery.append("circle_friend_primary_id" + SQLConstants.DATA_TEXT + ", ");
		circlesQuery.append("circle_friend_identifier" + SQLConstants.DATA_INTEGER + ", ");
		circlesQuery.append("circle_friend_fb_email_id" + SQLConstants.DATA_TEXT + ", ");
		circlesQuery.append("circle_friend_email_id" + SQLConstants.DATA_TEXT + ", ");
		circlesQuery.append("circle_friend_index" + SQLConstants.DATA_INTEGER + ", ");
		circlesQuery.append("circle_friend_profile_url" + SQLConstants.DATA_TEXT + ", ");
		circlesQuery.append("circle_friend_delete_shown" + SQLConstants.DATA_INTEGER + SQLConstants.DEFAULT + "0" + ", ");
		// circle_id ties a row to a circle by value only. No foreign key is declared, so deleting
		// a circle leaves its rows here.
		circlesQuery.append("circle_id" + SQLConstants.DATA_TEXT);
		circlesQuery.append(SQLConstants.END_STR);
		database.execSQL(circlesQuery.toString());
    } 
    
    /**
     * Creates the friends table
     * @param database
     */
    private void createFriendsTable(SQLiteDatabase database) {
		StringBuffer friendsQuery = new StringBuffer();
		friendsQuery.append(SQLConstants.CREATE_STR);
		friendsQuery.append(DatabaseTables.TB_FRIENDS); 
		friendsQuery.append(SQLConstants.START_STR);
		friendsQuery.append("_id" + SQLConstants.DATA_INT_PK + ", ");
		friendsQuery.append("friend_name" + SQLConstants.DATA_TEXT + ", ");
		friendsQuery.append("friend_profile_url" + SQLConstants.DATA_TEXT + ", ");
		friendsQuery.append("friend_id" + SQLConstants.DATA_TEXT + ", ");
		friendsQuery.append("friend_screenname" + SQLConstants.DATA_TEXT + ", ");
		friendsQuery.append("friend_identifier" + SQLConstants.DATA_INTEGER + ", ");
		friendsQuery.append("friend_username" + SQLConstants.DATA_TEXT + ", ");
		// Duplicate friend_id inserts are ignored, so the table keeps one row per friend_id
		// whatever the other columns hold.
		friendsQuery.append(SQLConstants.DATA_UNIQUE + SQLConstants.START_STR 
				+ "friend_id" + SQLConstants.END_BRACE
				+ SQLConstants.CONFLICT_STR_IGNORE);
		friendsQuery.append(SQLConstants.END_STR); 
		database.execSQL(friendsQuery.toString()); 
    }
    
    /**
     * Creates the likes table
     * @param database
     */
    private void createLikesTable(SQLiteDatabase database) {
		// Only _id is unique, so several rows can share a timeline_pic_id, each with its own
		// favorited value.
		StringBuffer likesQuery = new StringBuffer();
		likesQuery.append(SQLConstants.CREATE_STR);
		likesQuery.append(DatabaseTables.TB_LIKES); 
		likesQuery.append(SQLConstants.START_STR);
		likesQuery.append("_id" + SQLConstants.DATA_INT_PK + ", ");
		likesQuery.append("timeline_pic_id" + SQLConstants.DATA_TEXT + ", ");		
		likesQuery.append("favorited" + SQLConstants.DATA_INTEGER);		
		likesQuery.append(SQLConstants.END_STR); 
		database.execSQL(likesQuery.toString()); 
    }
}
