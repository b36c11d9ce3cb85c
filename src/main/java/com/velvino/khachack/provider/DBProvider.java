package com.velvino.khachack.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * content provider class which provides API methods to access and retrieve data
 * from the local database.
 */
public final class DBProvider extends ContentProvider {

	private DatabaseHelper dbHelper;

	// DATABASE DETAILS
	public static final String DB_NAME = "gallery_item.db";
	/**
	 * Passed to DatabaseHelper as the schema version.
	 */
	public static final int DB_VERSION = 1;

	 /**
	  * Maps each path under the provider authority to a ContentProviderTypes code. getTableName
	  * then turns that code back into a table named the same as the path.
	  */
	 private static final UriMatcher uriMatcher;
	 static {
	 // A URI that matches no path gives NO_MATCH, and getTableName turns that into a null table
	 // name.
	 uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	 uriMatcher.addURI("com.velvino.khachack.provider", "Facebook_me",ContentProviderTypes.CONTENT_FACEBOOK);
	 uriMatcher.addURI("com.velvino.khachack.provider", "TimeLine",	ContentProviderTypes.CONTENT_TIMELINE);
	 uriMatcher.addURI("com.velvino.khachack.provider", "Twitter_me",ContentProviderTypes.CONTENT_TWITTER);
	 uriMatcher.addURI("com.velvino.khachack.provider", "Flickr_me",ContentProviderTypes.CONTENT_FLICKR);
	 uriMatcher.addURI("com.velvino.khachack.provider", "Tagged_me",	ContentProviderTypes.CONTENT_TAGGED);
	 uriMatcher.addURI("com.velvino.khachack.provider", "Album",ContentProviderTypes.CONTENT_ALBUM);
	 uriMatcher.addURI("com.velvino.khachack.provider", "Posters_category",ContentProviderTypes.CONTENT_POSTERS_CATEGORY);
	 uriMatcher.addURI("com.velvino.khachack.provider", "Posters",ContentProviderTypes.CONTENT_POSTERS);
	 uriMatcher.addURI("com.velvino.khachack.provider", "Circles",ContentProviderTypes.CONTENT_CIRCLES);
	 uriMatcher.addURI("com.velvino.khachack.provider", "CircleFriends",ContentProviderTypes.CONTENT_CIRCLE_FRIENDS);
	 uriMatcher.addURI("com.velvino.khachack.provider", "Friends",ContentProviderTypes.CONTENT_FRIENDS);
	 uriMatcher.addURI("com.velvino.khachack.provider", "LikesStatus",ContentProviderTypes.CONTENT_LIKES);
	 }

	/**
	 * Initialize the database helper class on the creation of the provider.
	 */
	@Override
	public boolean onCreate() {
		dbHelper = new DatabaseHelper(getContext(), DB_NAME, null, DB_VERSION);
		return true;
	}

	/**
	 * Deletes the rows that match selection in the URI's table. If anything throws, the exception
	 * is printed and 0 is returned.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		SQLiteDatabase dbWrite = dbHelper.getWritableDatabase();
		int count = 0;
		String table = getTableName(uriMatcher.match(uri));
		try {
			count = dbWrite.delete(table, selection, selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * no MIME type is reported for any URI.
	 */
	@Override
	public String getType(Uri url) {
		return null;
	}

	/**
	 * return the table name for the corresponding type in the matcher.
	 */
	public static String getTableName(int value) {
		// Stays null for any code not listed below, including NO_MATCH.
		String table = null;
		switch (value) {
		case ContentProviderTypes.CONTENT_FACEBOOK:
			table = "Facebook_me";
			break;

		case ContentProviderTypes.CONTENT_TIMELINE:
			table = "TimeLine";
			break;

		case ContentProviderTypes.CONTENT_TWITTER:
			table = "Twitter_me";
			break;

		case ContentProviderTypes.CONTENT_FLICKR:
			table = "Flickr_me";
			break;

		case ContentProviderTypes.CONTENT_TAGGED:
			table = "Tagged_me";
			break;
		case ContentProviderTypes.CONTENT_ALBUM:
			table = "Album";
			break;
		case ContentProviderTypes.CONTENT_POSTERS_CATEGORY:
			table = "Posters_category";
			break;
		case ContentProviderTypes.CONTENT_POSTERS:
			table = "Posters";
			break;
		case ContentProviderTypes.CONTENT_CIRCLES:
			table = "Circles";
			break;
		case ContentProviderTypes.CONTENT_CIRCLE_FRIENDS:
			table = "CircleFriends";
			break;
		case ContentProviderTypes.CONTENT_FRIENDS:
			table = "Friends";
			break;
		case ContentProviderTypes.CONTENT_LIKES:
			table = "LikesStatus";
			break;
		}
		return table;
	}

	/**
	 * fetch all the data from the corresponding URI.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		/**
		 * open the database in read mode.
		 */
		SQLiteDatabase dbRead = dbHelper.getReadableDatabase();

		/**
		 * fetch the table name from the corresponding URI.
		 */
		String table = getTableName(uriMatcher.match(uri));

		/**
		 * query the table for all the data.
		 */
		Cursor cursor = dbRead.query(table, projection, selection,
				selectionArgs, null, null, sortOrder, null);

		// Make sure that potential listeners are getting notified
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	/**
	 * insert operation.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {

		Uri url = null;
		SQLiteDatabase dbWrite = dbHelper.getWritableDatabase();
		long rowId = -1;
		String table = getTableName(uriMatcher.match(uri));

		try {
			rowId = dbWrite.insert(table, null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// SQLiteDatabase.insert returns -1 on failure, so the caller gets null. On success the new
		// row id is appended, for example .../Album/7.
		if (rowId != -1)
			return ContentUris.withAppendedId(uri, rowId);

		return url;
	}

	/**
	 * update operation.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		SQLiteDatabase dbWrite = dbHelper.getWritableDatabase();
		int rows = 0;
		String table = getTableName(uriMatcher.match(uri));

		// An exception here is printed and the method reports 0 rows updated.
		try {
			rows = dbWrite.update(table, values, selection, selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rows;
	}

	/**
	 * All rows go into one transaction. If any insert throws, none of the rows are kept and 0 is
	 * returned.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {

		int numInserted = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String table = getTableName(uriMatcher.match(uri));

		db.beginTransaction();
		try {
			// an empty entry ends the batch; rows inserted so far are still committed
			int inserted = 0;
			for (ContentValues cv : values) {
				if (cv.size() == 0) {
					break;
				}
				// A failed row makes db.insert return -1 rather than throw, so it does not stop
				// the batch or roll it back.
				if (db.insert(table, null, cv) != -1)
					inserted++;
			}
			// The reported count is the number of rows the loop actually inserted.
			numInserted = inserted;
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		return numInserted;
	}
}
