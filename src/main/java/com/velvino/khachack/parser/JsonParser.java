/*
 * Turns Graph API JSON responses (comments, likes, albums, photos, news feed, user profile and
 * friends) into the app's model lists. It also records each response's next-page link in the
 * FacebookHelper singleton so that later requests can continue paging. Each parse method reads its
 * input through shared scratch fields and fills a result list held as a field, so one instance
 * cannot parse two responses at once. The list getters return those same field lists, which later
 * calls may clear or replace. After clear(), parseNewsFeed and the 832 tab clear null lists in
 * place, so they need a fresh instance.
 */
package com.velvino.khachack.parser;

import android.content.Context;
import android.util.Log;

import com.velvino.khachack.helper.FacebookHelper;
import com.velvino.khachack.helper.SavedPreferences;
import com.velvino.khachack.model.CommentsModel;
import com.velvino.khachack.model.FriendsModel;
import com.velvino.khachack.model.LikesModel;
import com.velvino.khachack.model.TimelinePhotoModel;
import com.velvino.khachack.model.UserModel;
import com.velvino.khachack.sbdownloadmanager.vo.GalleryItem;
import com.velvino.khachack.sbdownloadmanager.vo.MediaItem;
import com.velvino.khachack.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

	private Context mContext;
	private JSONObject jObj;
	private TimelinePhotoModel photo;
	private JSONArray jDataArray;
	private JSONObject idObject;
	private JSONObject jMsgObject;
	private MediaItem mMediaItem;
	private FriendsModel friendsModel;
	private JSONObject jFriendObject;
	private String profileUrl, imageUrl;
	private JSONArray jArr;
	private GalleryItem mGalleryItems;

	private String id;
	private String name;
	private String username, email, location;
	private static Date parsedDate;
	private JSONObject jsoObject;

	/**
	 * JSON keys of the Graph API responses; ID and NAME also key the nested "from" and "location"
	 * objects.
	 */
	final String DATA = "data";
	final String ID = "id";
	final String MESSAGE = "message";
	final String FROM = "from";
	final String NAME = "name";
	final String PICTURE = "picture";
	final String UPDATED_TIME = "updated_time";
	final String CREATED_TIME = "created_time";
	final String COMMENTS = "comments";
	final String COUNT = "count";
	final String OBJECT_ID = "object_id";
	final String COVER_PHOTO = "cover_photo";
	final String PHOTOS = "photos";
	final String SOURCE = "source";
	final String LIKES = "likes";
	final String PAGING = "paging";
	final String PREVIOUS = "previous";
	final String NEXT = "next";
	final String USERNAME = "username";

	private ArrayList<TimelinePhotoModel> photoList;
	private ArrayList<MediaItem> mMedia;
	private ArrayList<GalleryItem> mGallery;
	private ArrayList<FriendsModel> friendsList;
	private ArrayList<CommentsModel> commentsList;
	private ArrayList<LikesModel> tempDataSet;
	private LikesModel mLikes;
	private CommentsModel comments;
	private JSONObject photosObject;
	private JSONArray dataArray;
	private JSONObject pagingObj;

	public JsonParser() {

		photoList = new ArrayList<TimelinePhotoModel>();
		mMedia = new ArrayList<MediaItem>();
		mGallery = new ArrayList<GalleryItem>();
		friendsList = new ArrayList<FriendsModel>();
		dataArray = null;
		pagingObj = null;

	}

	public ArrayList<TimelinePhotoModel> getPhotoList() {
		return photoList;
	}

	public void setPhotoList(ArrayList<TimelinePhotoModel> photoList) {
		this.photoList = photoList;
	}

	public ArrayList<MediaItem> getmMedia() {
		return mMedia;
	}

	public void setmMedia(ArrayList<MediaItem> mMedia) {
		this.mMedia = mMedia;
	}

	public ArrayList<GalleryItem> getmGallery() {
		return mGallery;
	}

	public void setmGallery(ArrayList<GalleryItem> mGallery) {
		this.mGallery = mGallery;
	}

	public ArrayList<FriendsModel> getFriendsList() {
		return friendsList;
	}

	public void setFriendsList(ArrayList<FriendsModel> friendsList) {
		this.friendsList = friendsList;
	}

	/**
	 * Builds one CommentsModel per entry of "data", taking the name and id from the nested "from"
	 * object and building a picture URL from that id. When "data" is absent, the list comes back
	 * empty and commentsNextPageURL is left untouched. A missing key in any entry throws, which
	 * ends the loop, so the comments parsed so far are returned and the page link is not updated.
	 */
	public ArrayList<CommentsModel> parseCommentsById(String string) {
		commentsList = new ArrayList<CommentsModel>();
		try {
			jObj = new JSONObject(string);

			if(jObj.has(DATA)){
			jDataArray = jObj.getJSONArray(DATA);
			for (int i = 0; i < jDataArray.length(); i++) {
				comments = new CommentsModel();
				jMsgObject = jDataArray.getJSONObject(i);
				comments.setName(jMsgObject.getJSONObject(FROM).getString(NAME));
				comments.setCommenterId(jMsgObject.getJSONObject(FROM).getString(ID));
				comments.setmProfileUrl("https://graph.facebook.com/"+jMsgObject.getJSONObject(FROM).getString(ID)+"/picture");
				comments.setComment(jMsgObject.getString(MESSAGE));
				commentsList.add(comments);
			}
			// An empty string records that no further comment page exists, whether "paging" or its
			// "next" is missing.
			if(jObj.has(PAGING)){
				pagingObj = jObj.getJSONObject(PAGING);
				if(pagingObj.has(NEXT)){
					String next = pagingObj.getString(NEXT);
					FacebookHelper.getInstance(mContext).commentsNextPageURL = next;
				}else{
					FacebookHelper.getInstance(mContext).commentsNextPageURL = "";
				}
			}else{
				FacebookHelper.getInstance(mContext).commentsNextPageURL = "";
			}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return commentsList;
	}

	

	/**
	 * Unlike parseCommentsById, this method requires "data": if it is absent, the JSONException
	 * leaves the list empty and likesNextPageURL unchanged. Each like stores a picture URL built
	 * from the liker's id as its likes id, not the bare id.
	 */
	public ArrayList<LikesModel> parseLikesId(String string) {
		tempDataSet = new ArrayList<LikesModel>();
		try {
			jObj = new JSONObject(string);
			jDataArray = jObj.getJSONArray(DATA);
			photo = new TimelinePhotoModel();
			photo.setLikesCount(jDataArray.length());
			for (int i = 0; i < jDataArray.length(); i++) {
				mLikes = new LikesModel();
				String url = "https://graph.facebook.com/" + jDataArray.getJSONObject(i).getString("id") + "/picture";
				mLikes.setLikesId(url);
				mLikes.setLikesName(jDataArray.getJSONObject(i).getString("name"));
				tempDataSet.add(mLikes);
			}
			// Same page-link rule as for comments: the "next" URL, or an empty string when either
			// "paging" or its "next" is absent.
			if(jObj.has(PAGING)){
				pagingObj = jObj.getJSONObject(PAGING);
				if(pagingObj.has(NEXT)){
					next = pagingObj.getString(NEXT);
					FacebookHelper.getInstance(mContext).likesNextPageURL = next;
				}else{
					FacebookHelper.getInstance(mContext).likesNextPageURL = "";
				}
			}else{
				FacebookHelper.getInstance(mContext).likesNextPageURL = "";
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tempDataSet;
	}

	/**
	 * Fills one album item and swallows any exception, so a half-filled item can come back.
	 * Because "id" is read first, an entry without it returns an item with no cover URL, which
	 * parseGalleryItems then drops. A missing "count" becomes "0".
	 */
	private MediaItem parseFBalbum(JSONObject object) {
		mMediaItem = new MediaItem();
		try {
			mMediaItem.setAlbumId(object.getString(ID));
			if (object.has(COUNT))
				mMediaItem.setPhotosCount(object.getString(COUNT));
			else
				mMediaItem.setPhotosCount("0");
			if (object.has(NAME))
				mMediaItem.setAlbumName(object.getString(NAME));
			// Builds two picture URLs from the same cover photo id, type=album for the thumbnail
			// and type=normal for the larger view, each carrying the saved access token.
			if (object.has(COVER_PHOTO)) {
				imageUrl = null;
				imageUrl = "https://graph.facebook.com/"+object.getString(COVER_PHOTO)+"/picture?type=album&access_token="+
						SavedPreferences.getInstance(mContext).getFbToken();
				mMediaItem.setCoverPhotoUrl(imageUrl);
				imageUrl = null;
				imageUrl = "https://graph.facebook.com/"+object.getString(COVER_PHOTO)+"/picture?type=normal&access_token="+
						SavedPreferences.getInstance(mContext).getFbToken();
				mMediaItem.setCoverPhotoUrlBig(imageUrl);
			}
			mMediaItem.setSNType(String.valueOf(701));
			mMediaItem.setmType("album");
		} catch (Exception e) {
		}
		return mMediaItem;
	}

	// mTab: 830 = album list, 831 = profile/tagged photos, 832 = photos of one album
	public Object parseGalleryItems(JSONObject json, int mTab) {

		// The old contents are emptied before mMedia is replaced, so a list returned by an earlier
		// call is emptied too.
		if (mMedia != null) {
			mMedia.clear();
			mMedia = null;
		}
		mMedia = new ArrayList<MediaItem>();
		try {
			jObj = json;
			// Only albums with a cover photo are kept, because only they get a cover URL.
			if (mTab == 830) {
				if(jObj.has("data")){
					JSONArray array = jObj.getJSONArray("data");
					for (int i = 0; i < array.length(); i++) {
						mMediaItem = parseFBalbum(array.getJSONObject(i));
						if (mMediaItem.getCoverPhotoUrl() != null) {
							mMedia.add(mMediaItem);
						}
					}
				}

				
				return mMedia;
			} else if (mTab == 831) {
				dataArray = null;
				pagingObj = null;
				if (jObj.has(PHOTOS)) {
					photosObject = jObj.getJSONObject(PHOTOS);
					dataArray = photosObject.getJSONArray(DATA);
					pagingObj = photosObject.getJSONObject(PAGING);
				}else if (jObj.has(DATA)) {
					dataArray = jObj.getJSONArray(DATA);
					if (jObj.has(PAGING)) {
						pagingObj = jObj.getJSONObject(PAGING);
					} else if (checkIfFirstTime()) {
						FacebookHelper.getInstance(mContext).taggedPhotosNextPageURL = "";
					} else {
						if (!FacebookHelper.getInstance(mContext).isLOadingMore()) {
							FacebookHelper.getInstance(mContext).newTaggedPhotosNextPageURL = "";
						} else {
							FacebookHelper.getInstance(mContext).taggedPhotosNextPageURL = "";
						}

					}
				}
				// With paging, the same three-way routing applies to the "next" link. When loading
				// more, the link goes to taggedPhotosNextPageURL and newTaggedPhotosNextPageURL is
				// reset, so a later refresh starts without an old link.
				if (pagingObj != null) {
					if (pagingObj.has(NEXT)) {
						String next = pagingObj.getString(NEXT);
						if (checkIfFirstTime()) {
							FacebookHelper.getInstance(mContext).taggedPhotosNextPageURL = next;
						} else {
							if (!FacebookHelper.getInstance(mContext).isLOadingMore()) {
								FacebookHelper.getInstance(mContext).newTaggedPhotosNextPageURL = next;
							} else {
								FacebookHelper.getInstance(mContext).taggedPhotosNextPageURL = next;
								FacebookHelper.getInstance(mContext).newTaggedPhotosNextPageURL = "";
							}
						}
					} else {
						if (checkIfFirstTime()) {
							FacebookHelper.getInstance(mContext).taggedPhotosNextPageURL = "";
						} else {
							if (!FacebookHelper.getInstance(mContext).isLOadingMore()) {
								FacebookHelper.getInstance(mContext).newTaggedPhotosNextPageURL = "";
							} else {
								FacebookHelper.getInstance(mContext).taggedPhotosNextPageURL = "";
							}
						}
					}
				}
				if(dataArray != null){
					for (int i = 0; i < dataArray.length(); i++) {
						idObject = dataArray.getJSONObject(i);
						// Entries without "picture" are skipped. Kept entries also need "source";
						// without it the JSONException ends the whole parse and null is returned.
						if (idObject.has(PICTURE)) {
							mMediaItem = new MediaItem();
							mMediaItem.setAlbumId(idObject.getString(ID));
							mMediaItem.setPictureId(idObject.getString(ID));
							if (idObject.has(PICTURE)) {
								mMediaItem.setCoverPhotoUrl(idObject.getString(PICTURE));
								mMediaItem.setCoverPhotoUrlBig(idObject.getString(SOURCE));
							}
							if (idObject.has(NAME)) {
								mMediaItem.setAlbumName(idObject.getString(NAME));
							}
							mMediaItem.setSNType(String.valueOf(701));
							mMediaItem.setmType(String.valueOf("photo"));
							mMediaItem.setPhotosCount("0");
							if (mMediaItem.getCoverPhotoUrl() != null)
								mMedia.add(mMediaItem);
						}
					}
				}
				return mMedia;
			} else if (mTab == 832) {
				mGallery.clear();
				pagingObj = jObj.getJSONObject(PAGING);
				if (pagingObj != null && pagingObj.has(NEXT)) {
					next = pagingObj.getString(NEXT);
					FacebookHelper.getInstance(mContext).albumPhotosNextPageURL = next;
				} else {
					FacebookHelper.getInstance(mContext).albumPhotosNextPageURL = "COMPLETE";
				}
				jDataArray = jObj.getJSONArray(DATA);
				// Every entry is added, including those without "picture", which come back as
				// empty GalleryItem objects.
				for (int i = 0; i < jDataArray.length(); i++)
					mGallery.add(parseFbAlbumPhotos(jDataArray.getJSONObject(i)));
				return mGallery;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached for an unknown mTab and after any JSONException.
		return null;
	}

 
	/**
	 * Holds the latest next-page link; several parse methods share it as scratch.
	 */
	private String next;

	/**
	 * Reads the id, the thumbnail and large URLs, the creation time and an optional name. If
	 * created_time cannot be parsed, the null date throws on getTime() and the catch swallows it.
	 * The item then comes back with its id and URLs set but without a time or identifier.
	 */
	private GalleryItem parseFbAlbumPhotos(JSONObject j) {
		mGalleryItems = new GalleryItem();
		try {
			if (j.has(PICTURE)) {
				mGalleryItems.setPictureId(j.getString(ID));
				mGalleryItems.setAlbumPhotosUrl(j.getString(PICTURE));
				mGalleryItems.setAlbumPhotosUrlBig(j.getString(SOURCE));
				String created_date = j.getString(CREATED_TIME);
				Date date = toDateFromLongFormat(created_date);
				mGalleryItems.setmCreatedTime(date.getTime());
				if (j.has(NAME))
					mGalleryItems.setAlbumName(j.getString(NAME));
				mGalleryItems.setIdentifier(200);
				mGalleryItems.setSNType(String.valueOf(701));
			}
		} catch (Exception e) {
		}
		return mGalleryItems;
	}

	/**
	 * True while the saved tagged flag is false, which selects the first-load branch for
	 * tagged-photo page links.
	 */
	private boolean checkIfFirstTime() {
		Log.d("Checkif first time:", "" + !SavedPreferences.getInstance(mContext).isFbTagged());
		return !SavedPreferences.getInstance(mContext).isFbTagged();
	}

	/**
	 * Keeps only entries whose "type" is "photo"; a missing "type" throws and ends the loop with
	 * the photos already collected. photoList is cleared in place, so it must not be null. Returns
	 * null when "data" is absent.
	 */
	public ArrayList<TimelinePhotoModel> parseNewsFeed(JSONObject json) {
		try {
			photoList.clear();
			jObj = json;
			if (!jObj.has(DATA)) {
				return null;
			}
			JSONArray jDataArray = jObj.getJSONArray(DATA);
			if (jDataArray.length() > 0) {
				for (int i = 0; i < jDataArray.length(); i++) {
					photo = new TimelinePhotoModel();
					JSONObject idObject = jDataArray.getJSONObject(i);
					if (idObject.get("type").equals("photo")) {
						photo.setIndentifier(200);
						photo.setPicId(idObject.getString(ID));
						photo.setTitle(idObject.getJSONObject(FROM).getString(NAME));
						String profileUrl = "https://graph.facebook.com/"
								+ idObject.getJSONObject(FROM).getString(ID) + "/picture?type=small";
						UserModel model = new UserModel();
						model.setName(idObject.getJSONObject(FROM).getString(NAME));
						model.setProfilePicUrl(idObject.getString(PICTURE));
						model.setUserId(idObject.getJSONObject(FROM).getString(ID));
						String url = null;
						// When object_id exists, it replaces the post id as picId and yields the
						// picture URL; otherwise urlSmall stays null.
						if (idObject.has(OBJECT_ID)) {
							url = "https://graph.facebook.com/" + idObject.getString(OBJECT_ID)
									+ "/picture?access_token="
									+ SavedPreferences.getInstance(mContext).getFbToken();
							photo.setPicId(idObject.getString(OBJECT_ID));
						}
						photo.setOwner(model);
						photo.setProfileUrl(profileUrl);
						photo.setUrlSmall(url);
						// An unparseable created_time leaves date null, so getTime() throws a
						// NullPointerException that this method's JSONException catch does not
						// handle.
						String createdOn = idObject.getString(CREATED_TIME);
						Date date = toDateFromLongFormat(createdOn);
						photo.setPostedMilliSeconds(date.getTime());
						photo.setPostedDate(date.toString());
						photo.setFomattedDate(Utils.getUtils(mContext).timeAgoInWords(date));
						if (idObject.has(MESSAGE))
							photo.setMessage(idObject.getString(MESSAGE));
						photoList.add(photo);
					}
				}
			}
			// A "next" link is stored and advances the timeline page counter, while its absence
			// marks the timeline as fully loaded. Without "paging", neither happens.
			if (jObj.has(PAGING)) {
				jsoObject = jObj.getJSONObject(PAGING);
				if (jsoObject.has(NEXT)) {
					FacebookHelper.getInstance(mContext).setNextTimelinePage(jsoObject.getString(NEXT));
					FacebookHelper.getInstance(mContext).incrementTimelinePageCount();
				} else {
					FacebookHelper.getInstance(mContext).setIsFBtimelineLoaded(true);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return photoList;
	}

	/**
	 * First tries the pattern with a numeric zone offset such as +0000, then the same pattern
	 * without a zone, which reads the time in the default time zone. Returns null when the string
	 * is null or matches neither pattern. The result passes through the static parsedDate, which
	 * all instances share.
	 */
	public static Date toDateFromLongFormat(String dateString) {
		parsedDate = toDateWithFormatString(dateString, "yyyy-MM-dd'T'HH:mm:ssZ");

		if (parsedDate == null) {
			parsedDate = toDateWithFormatString(dateString, "yyyy-MM-dd'T'HH:mm:ss");
		}

		return parsedDate;
	}

	private static Date toDateWithFormatString(String dateString, String formatString) {
		Date date = null;

		if (dateString != null) {
			try {
				// A new parser is made for each call, and parse(String) accepts text with trailing
				// characters. The zoned pattern must therefore be tried first, or the offset would
				// be ignored.
				SimpleDateFormat dateParser = new SimpleDateFormat(formatString);
				date = dateParser.parse(dateString);
			} catch (ParseException ex) {
			}
		}
		return date;
	}

	/**
	 * Every field starts as an empty string, so absent keys are saved as "". The method saves the
	 * id and name, the username and email, and the location (the "name" of the nested "location"
	 * object) to preferences, then returns the parsed object. On malformed JSON it saves nothing
	 * and returns null.
	 */
	public JSONObject parseCurrentUserInfo(String json) {
		try {
			jObj = new JSONObject(json);
			id = "";
			name = "";
			username = "";
			email = "";
			location = "";
			if (jObj.has("id")) {
				id = jObj.getString("id");
			}
			if (jObj.has(NAME)) {
				name = jObj.getString(NAME);
			}
			if (jObj.has("email")) {
				email = jObj.getString("email");
			}
			if (jObj.has(USERNAME)) {
				username = jObj.getString(USERNAME);
			}
			if (jObj.has("location")) {
				location = jObj.getJSONObject("location").getString(NAME);
			}

			if (email.length() == 0) {
				email = username + "@facebook.com";
			}
			SavedPreferences.getInstance(mContext).saveFacebookDetails(id, name);
			SavedPreferences.getInstance(mContext).saveUserName(username, email);
			SavedPreferences.getInstance(mContext).setFbLocation(location);

			return jObj;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds a new list on every call. Each friend needs "name" and "id"; a missing one ends the
	 * loop with the friends parsed so far.
	 */
	public ArrayList<FriendsModel> parseFriendsList(String json) {
		friendsList = new ArrayList<FriendsModel>();
		try {
        
			jObj = new JSONObject(json);
			if (jObj.has(DATA)) {
				jArr = jObj.getJSONArray(DATA);
				for (int i = 0; i < jArr.length(); i++) {
					friendsModel = new FriendsModel();
					jFriendObject = jArr.getJSONObject(i);
					friendsModel.setName(jFriendObject.getString(NAME));
					friendsModel.setId(jFriendObject.getString(ID));
					friendsModel.setIdentifier(200);
					profileUrl = "https://graph.facebook.com/" + jFriendObject.getString(ID) + "/picture?type=small";
					friendsModel.setProfileUrl(profileUrl);
					// Upper-cases only the first character, so "jo smith" becomes "Jo smith" and
					// the rest keeps its case.
					friendsModel.setName(friendsModel.getName().substring(0, 1).toUpperCase()+friendsModel.getName().substring(1));
					friendsList.add(friendsModel);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return friendsList;
	}

	/**
	 * Empties and nulls every list and nulls all scratch fields, including the static parsedDate
	 * that all instances share.
	 */
	public void clear() {
		if (mMedia != null) {
			mMedia.clear();
			mMedia = null;
		}
		if (mGallery != null) {
			mGallery.clear();
			mGallery = null;
		}
		if (friendsList != null) {
			friendsList.clear();
			friendsList = null;
		}
		if (photoList != null) {
			photoList.clear();
			photoList = null;
		}
		if (commentsList != null) {
			commentsList.clear();
			commentsList = null;
		}
		if (tempDataSet != null) {
			tempDataSet.clear();
			tempDataSet = null;
		}
		comments = null;
		mLikes = null;
		mMediaItem = null;
		jObj = null;
		jDataArray = null;
		photo = null;
		friendsModel = null;
		jFriendObject = null;
		profileUrl = null;
		imageUrl = null;
		jArr = null;
		id = null;
		name = null;
		username = null;
		email = null;
		location = null;
		parsedDate = null;
		jsoObject = null;
		mGalleryItems = null;
		idObject = null;
		photosObject = null;
		dataArray = null;
		pagingObj = null;
		next = null;
		pagingObj = null;
		jMsgObject = null;
	}

}
