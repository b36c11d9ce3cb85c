/*
 * Loads photo posts from Twitter on background AsyncTasks and hands them to DownloadListener
 * callbacks. The home timeline is fetched with a raw OAuth-signed HTTP request and parsed from
 * JSON into TimelinePhotoModel items, paging backwards through mMaxId. The user's own timeline and
 * a friend's timeline go through twitter4j and become MediaItem lists, reading following pages no
 * higher than page 4 until 15 photos are gathered. Each public get method stores its listener,
 * Twitter client and Context in shared fields and starts one task, whose onPostExecute calls that
 * listener once and then drops it. cancelTasks stops running tasks and releases the listeners,
 * lists and Context.
 */
package com.velvino.khachack.twitter;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.velvino.khachack.helper.SavedPreferences;
import com.velvino.khachack.model.TimelinePhotoModel;
import com.velvino.khachack.model.UserModel;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;
import com.velvino.khachack.sbdownloadmanager.vo.MediaItem;
import com.velvino.khachack.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Paging;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class TwitterHelper {

	private Twitter mTwitter;
	private DownloadListener mTimelineListener;
	private DownloadListener mUserPhotosListener;
	private DownloadListener mFriendPhotosListener;
	private RetrieveUserProfile userMyProfileTask;
	private RetrieveUserTimeLine userTimeLineTask;
	private RetrieveFriendProfile userFriendsProfileTask;
    private BufferedReader reader;
    private StringBuilder sb;
    private JSONObject tweetObject;
	private JSONObject userObject;
	private String result;
	private Context mContext;
	private ArrayList<MediaItem> twitterProfilePhotos;
	private ArrayList<MediaItem> twitterFrensProfilePhotos;
	private ArrayList<TimelinePhotoModel> twitterPhotos;
	/**
	 * Upper bound for the next home-timeline request: null asks for the newest tweets, parseData
	 * sets it just below the last tweet received, and clearMaxId resets it.
	 */
	private String mMaxId;
	/**
	 * Set by retrieveUsersProfileTweets when twitter4j throws, and read by the profile task right
	 * after that call to turn the run into an error; an OutOfMemoryError leaves it false.
	 */
	private boolean mProfileTweetsFailed;
	private boolean mFrensTweetsFailed;

	/**
	 * fetchTimeline needs the Context for the stored OAuth keys and parseData needs it for date
	 * formatting; each get method replaces it.
	 */
	public TwitterHelper(Context context) {
		mContext = context;
	}

	public void getUserTimeline(DownloadListener updateListner, Twitter twittter, Context context,
			int currentPage) {

		mTimelineListener = updateListner;
		mTwitter = twittter;
		mContext = context;

		// Only the timeline request replaces a running task of its kind; the profile and friend
		// requests start a new task each time without cancelling the previous one.
		if (userTimeLineTask != null && !userTimeLineTask.isCancelled()) {
			userTimeLineTask.cancel(true);
			userTimeLineTask = null;
		}
		userTimeLineTask = new RetrieveUserTimeLine();
		// currentPage is passed to the task, but fetchTimeline pages by mMaxId and does not read
		// this number.
		userTimeLineTask.execute(currentPage);

	}

	public void getUserMyProfilePhotos(DownloadListener updateListner, Twitter twittter,
			Context context, int currentPage) {
		mUserPhotosListener = updateListner;
		mTwitter = twittter;
		mContext = context;
		userMyProfileTask = new RetrieveUserProfile();
		// params[0] is the first twitter4j page to read; the task may go on to following pages up
		// to page 4.
		userMyProfileTask.execute(currentPage);

	}

	public void getFriendProfilePhotos(DownloadListener updateListner, Twitter twittter,
			Context context, int currentPage, long id) {
		mFriendPhotosListener = updateListner;
		mTwitter = twittter;
		mContext = context;
		// The task keeps id and uses it for every page it loads in one run.
		userFriendsProfileTask = new RetrieveFriendProfile(id);
		userFriendsProfileTask.execute(currentPage);
	}

	public void cancelTasks() {

		if (userTimeLineTask != null && !userTimeLineTask.isCancelled()) {
			userTimeLineTask.cancel(true);
			userTimeLineTask = null;
		}

		if (userMyProfileTask != null && !userMyProfileTask.isCancelled()) {
			// Cancels before releasing the task's photo lists: a doInBackground still running then
			// fails on the released lists inside a cancelled task, which drops the error instead
			// of crashing the app. cancel(true) interrupts the network call.
			userMyProfileTask.cancel(true);
			userMyProfileTask.clear();
			userMyProfileTask = null;
		}

		if (userFriendsProfileTask != null && !userFriendsProfileTask.isCancelled()) {
			userFriendsProfileTask.cancel(true);
			userFriendsProfileTask.clear();
			userFriendsProfileTask = null;
		}

		// With the listeners null, a task that still reaches onPostExecute reports to nobody.
		mTimelineListener = null;
		mUserPhotosListener = null;
		mFriendPhotosListener = null;

		if (twitterFrensProfilePhotos != null)
			twitterFrensProfilePhotos.clear();
		if (twitterPhotos != null) {
			twitterPhotos.clear();
		}

		twitterPhotos = null;
		if (twitterProfilePhotos != null) {
			twitterProfilePhotos.clear();
		}
		twitterProfilePhotos = null;

		// Further work needs a get call first, since fetchTimeline and the task callbacks read
		// mContext.
		mContext = null;
	}

	/**
	 * Keeps only statuses with at least one media entity and builds one MediaItem from the first
	 * entity, using its URL for both the small and big cover. A null or empty status list returns
	 * null, while statuses without photos give an empty list, so callers can tell the two apart.
	 */
	private ArrayList<MediaItem> convertToProfilePhotos(List<Status> statuses) {

		// The field is replaced on every call; the profile task copies the items out with addAll,
		// so a later call does not alter what it already collected.
		twitterProfilePhotos = new ArrayList<MediaItem>();
		if (statuses != null && statuses.size() > 0) {
			for (Status status : statuses) {

				if (status.getMediaEntities() != null && status.getMediaEntities().length > 0) {
					MediaItem photo = new MediaItem();
					photo.setCoverPhotoUrl(status.getMediaEntities()[0].getMediaURL().toString());
					photo.setCoverPhotoUrlBig(status.getMediaEntities()[0].getMediaURL().toString());
					photo.setSNType(String.valueOf(702));

					photo.setmType("photo");
					photo.setAlbumId(status.getId() + "");
					photo.setAlbumName(status.getText() + "");
					photo.setPictureId("" + status.getId());
					photo.setFavorited(status.isFavorited());
					twitterProfilePhotos.add(photo);

					Log.d("Twitter", status.getMediaEntities()[0].getMediaURL().toString() + "-"
							+ status.isFavorited());
				}
			}

			return twitterProfilePhotos;
		}
		return null;
	}

	/**
	 * Filters and maps like convertToProfilePhotos, except that SNType is set to "photo" instead
	 * of 702.
	 */
	private ArrayList<MediaItem> convertToFrensProfilePhotos(List<Status> statuses) {
		twitterFrensProfilePhotos = new ArrayList<MediaItem>();
		if (statuses != null && statuses.size() > 0) {
			for (Status status : statuses) {

				if (status.getMediaEntities() != null && status.getMediaEntities().length > 0) {
					MediaItem photo = new MediaItem();
					photo.setCoverPhotoUrl(status.getMediaEntities()[0].getMediaURL().toString());
					photo.setCoverPhotoUrlBig(status.getMediaEntities()[0].getMediaURL().toString());
					photo.setSNType("photo");
					photo.setAlbumId(status.getId() + "");
					photo.setAlbumName(status.getText() + "");
					photo.setPictureId("" + status.getId());
					photo.setmType("photo");
					photo.setFavorited(status.isFavorited());
					twitterFrensProfilePhotos.add(photo);
					Log.d("Twitter", status.getMediaEntities()[0].getMediaURL().toString());
				}

			}

			return twitterFrensProfilePhotos;
		}

		return null;
	}

	public List<Status> retrieveSpecificUsersTweets(Twitter twitter, int pageCount) {
		List<Status> statuses = new ArrayList<Status>();

		fetchTimeline();

		return statuses;
	}

	/**
	 * Signs a GET with the consumer key and user token from SavedPreferences, reads the whole body
	 * as UTF-8 text line by line and parses it. Any exception on the way returns null, including a
	 * network error, an error status that makes getInputStream throw, or a runtime error inside
	 * parseData.
	 */
	public  ArrayList<TimelinePhotoModel> fetchTimeline() {

		try {
			OAuthConsumer consumer = new DefaultOAuthConsumer(
					SavedPreferences.getInstance(mContext).getTwitterConsumerKey(),
					SavedPreferences.getInstance(mContext).getTwitterConsumerSecret());
			consumer.setTokenWithSecret(
					SavedPreferences.getInstance(mContext).getTwitterToken(),
					SavedPreferences.getInstance(mContext).getTwitterSecret());

			URL url;

			// With a max_id Twitter returns tweets with ids up to and including it, which is why
			// parseData stores the last id minus one.
			if (mMaxId == null) {
				 url = new URL(
						"https://api.twitter.com/1.1/statuses/home_timeline.json"
								+ "?include_entities=true&count=100&exclude_replies=true");
			}
			else {
				url = new URL(
						"https://api.twitter.com/1.1/statuses/home_timeline.json"
								+ "?include_entities=true&count=100&exclude_replies=true&max_id=" +mMaxId);
			}

			
			HttpURLConnection request = (HttpURLConnection) url.openConnection();
			try {
			// Signing has to come before connect, because it adds the Authorization header to the
			// request.
			consumer.sign(request);
			request.connect();
			InputStream in = request.getInputStream();
			try {
		     reader = new BufferedReader(new InputStreamReader(
					in, "UTF-8"), 8);
			 sb = new StringBuilder();
			sb.append(reader.readLine() + "\n");
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			} finally {
			in.close();
			}
			} finally {
				request.disconnect();
			}
			result = sb.toString();
			return parseData(result);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Maps each kept tweet and its user into a TimelinePhotoModel with owner, texts, dates and
	 * favourite flag. A tweet whose entities.media array is empty, or that lacks any key read
	 * here, throws JSONException and loses the whole page.
	 */
	private ArrayList<TimelinePhotoModel> parseData(String json) {

		// A null or empty body, or an empty JSON array (the end of the timeline), returns this
		// empty list. A JSON error returns null instead, which the timeline task reports as an error.
		twitterPhotos = new ArrayList<TimelinePhotoModel>();
		if (json != null && json.length() > 0) {
			try {
				JSONArray resArray = new JSONArray(json);
			
					if (resArray != null && resArray.length() > 0) {
						
						for (int i = 0; i < resArray.length(); i++) {

							tweetObject = resArray.getJSONObject(i);

							// only tweets whose first media entity is a photo
							if(tweetObject.has("entities") && tweetObject.getJSONObject("entities").has("media") && tweetObject.getJSONObject("entities").getJSONArray("media").getJSONObject(0).getString("type").equals("photo")) {
							TimelinePhotoModel pho = new TimelinePhotoModel();
							pho.setIndentifier(201);

							userObject = tweetObject.getJSONObject("user");
							
							pho.setTitle(userObject.getString("name"));
							pho.setSource("Twitter");
							
								pho.setUrlSmall(tweetObject
										.getJSONObject("entities")
										.getJSONArray("media").getJSONObject(0)
										.getString("media_url"));
								pho.setPicId(tweetObject.getString("id_str"));
							pho.setMessage(tweetObject.getString("text"));
							
							UserModel owner = new UserModel();

							owner.setName(userObject.getString("screen_name"));
							owner.setProfilePicUrl(userObject
									.getString("profile_image_url"));
							owner.setUserId(userObject.getString("id_str"));
							
							if(userObject.getString("profile_image_url") == null) {
								Log.d("TAG", "TAG");
							}
							
							pho.setProfileUrl(userObject
									.getString("profile_image_url"));
							pho.setOwner(owner);

							pho.setFavourite(tweetObject.getBoolean("favorited"));
							pho.setPostedDate(tweetObject
									.getString("created_at"));
							
							// convertDate expects Twitter's created_at layout; a shorter string
							// throws ArrayIndexOutOfBoundsException, which is not caught here, so
							// fetchTimeline returns null for the page.
							pho.setPostedMilliSeconds(convertDate(pho.getPostedDate()));

							pho.setFomattedDate(Utils.getUtils(mContext)
									.timeAgoInWords(new Date(pho.getPostedMilliSeconds())));
							
							twitterPhotos.add(pho);
							
							
						}
						}
						
						// the next request continues just below the last tweet of this page
						mMaxId = String.valueOf(resArray.getJSONObject(resArray.length()-1).getLong("id") - 1);
	// The id comes from the last tweet in the array whether or not it had a photo: a page ending
	// with id 1000 stores "999". The TwitterWorker timeline page is advanced here for each
	// non-empty page, and RetrieveUserTimeLine advances it again when it completes.
	TwitterWorker.getInstance(mContext).incrementTimelinePage();

				}
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		// Clears the parsing scratch fields so the raw body and JSON objects are not held after
		// the call.
		tweetObject = null;
		userObject = null;
		result = null;
		return twitterPhotos;
	}
	
	/**
	 * Twitter's created_at looks like "Wed Aug 27 13:08:45 +0000 2008": tokens[1] is the month,
	 * [2] the day, [3] the time and [5] the year, while the offset in [4] is not read because the
	 * value is parsed as UTC.
	 */
	private long convertDate(String dateString) {
		String[] tokens = dateString.split(" ");

		String day = tokens[2];
		String month = tokens[1];
		String year = tokens[5];
		String[] time = tokens[3].split(":");
		String hour = time[0];
		String min = time[1];
		String sec = time[2];
		long milliseconds = 0;
		try {
			SimpleDateFormat df = new SimpleDateFormat(
					"MMM/dd/yyyy HH:mm:ss", Locale.US);
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Rebuilds the value as "Aug/27/2008 13:08:45". The month abbreviation is parsed in
			// English and the time as UTC, and if parsing fails the seconds stay 0.
			Date mDate = df.parse(month + "/" + day
					+ "/" + year + " " + hour + ":"
					+ min + ":" + sec);

			// The value is held in whole seconds until it is returned. On a parse failure the
			// result is therefore 0.
			milliseconds = (mDate.getTime() / 1000);

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return milliseconds * 1000;
	}

	/**
	 * Reads page pageCount of the authenticated user's timeline, up to 200 statuses. A null client
	 * returns null, which the task treats like an empty page; a TwitterException returns the empty
	 * list and sets mProfileTweetsFailed; an OutOfMemoryError returns the empty list with the flag
	 * still false.
	 */
	public List<Status> retrieveUsersProfileTweets(Twitter twitter, int pageCount) {
		List<Status> statuses = new ArrayList<Status>();
		mProfileTweetsFailed = false;
		try {
			Paging p = new Paging(pageCount, 200);

			if (twitter == null || p == null)
				return null;
			statuses = twitter.getUserTimeline(p);

		} catch (final TwitterException e) {
			mProfileTweetsFailed = true;
			Log.e("Twitter", "Error retrieving tweets");
			Log.e("Twitter", e.getMessage());
		} catch (final OutOfMemoryError e) {
			Log.d("OEM", "ERROR");
			System.gc();
			System.runFinalization();
			Runtime.getRuntime().freeMemory();
			Runtime.getRuntime().maxMemory();
			Runtime.getRuntime().totalMemory();
		}

		return statuses;
	}

	/**
	 * Logs the text in 4000-character pieces by recursion: 9000 characters give pieces of 4000,
	 * 4000 and 1000.
	 */
	public static void longInfo(String str) {
		if (str.length() > 4000) {
			Log.d("TWITTER", str.substring(0, 4000));
			longInfo(str.substring(4000));
		} else
			Log.d("TWITTER", str);
	}

	/**
	 * Reads userId's timeline like retrieveUsersProfileTweets. A null client logs and returns the
	 * empty list, so the converter returns null and the task ends with an empty success.
	 */
	public List<Status> retrieveFrensProfileTweets(Twitter twitter, int pageCount, long userId) {
		mFrensTweetsFailed = false;
		List<Status> statuses = new ArrayList<Status>();
		try {
			Paging p = new Paging(pageCount, 200);

			if (twitter != null && p != null)
				statuses = twitter.getUserTimeline(userId, p);
			else {

				Log.d("Twitter Null", "NULL");
			}
		} catch (TwitterException e) {
			mFrensTweetsFailed = true;
			Log.e("Twitter", "Error retrieving tweets");
		} catch (OutOfMemoryError e) {
			Log.e("Twitter", "Out of memory");
		}

		return statuses;
	}

	private class RetrieveUserTimeLine extends
			AsyncTask<Integer, String, ArrayList<TimelinePhotoModel>> {
		public RetrieveUserTimeLine() {
		}

		@Override
		protected ArrayList<TimelinePhotoModel> doInBackground(Integer... params) {

			return fetchTimeline();
		}

		@Override
		protected void onPostExecute(ArrayList<TimelinePhotoModel> photos) {
			// onPostExecute runs on the UI thread for both outcomes, so the timeline page is
			// advanced even after a failed fetch; a cancelled task gets onCancelled instead and
			// touches neither the counter nor the listener.
			TwitterWorker.getInstance(mContext).incrementTimelinePage();
			if (photos != null) {
				if (mTimelineListener != null) {
					mTimelineListener
							.onSuccess(810, photos, null);
				}else
				{
					Log.d("aDAS","");
				}
			} else {
				if (mTimelineListener != null) {
					mTimelineListener.onError(810, "");
				}
				else
				{
					Log.d("aDAS","");
				}
			}
			// Dropping the listener means each get call is answered once; the next request must
			// pass a listener again.
			mTimelineListener = null;
		}

	}

	private class RetrieveUserProfile extends
			AsyncTask<Integer, String, ArrayList<MediaItem>> {

		/**
		 * Collects photos over all pages of one run, while twitterPhotosFromNet holds only the
		 * page just converted.
		 */
		private ArrayList<MediaItem> twitterPhotos = new ArrayList<MediaItem>();
		private ArrayList<MediaItem> twitterPhotosFromNet;

		public RetrieveUserProfile() {

		}

		/**
		 * Called from cancelTasks() after cancel(true). After this the task's lists are null.
		 */
		public void clear() {
			if (twitterPhotos != null)
				twitterPhotos.clear();
			twitterPhotos = null;
			if (twitterPhotosFromNet != null)
				twitterPhotosFromNet.clear();
			twitterPhotosFromNet = null;
		}

		// keeps loading following pages (up to page 4) until at least 15 photos are collected
		@Override
		protected ArrayList<MediaItem> doInBackground(Integer... params) {
			// Example: starting at page 1 with 6, 5 and 7 photos on pages 1 to 3, the totals 6 and
			// 11 stay under 15, so pages 2 and 3 are read and the run returns 18 photos. Starting
			// at page 3, only page 4 may follow. A page with no statuses makes the converter
			// return null and stops the chain.
			twitterPhotosFromNet = convertToProfilePhotos(retrieveUsersProfileTweets(mTwitter,
					params[0]));
			// Only a failed first request turns into an error; a failure on a later page just adds
			// no photos and ends the chain.
			if (mProfileTweetsFailed)
				return null;
			if (twitterPhotosFromNet != null) {
				twitterPhotos.addAll(twitterPhotosFromNet);
				if (twitterPhotos.size() < 15 && params[0] + 1 <= 4) {
					TwitterWorker.getInstance(mContext).incrementProfilePage();
					twitterPhotosFromNet = convertToProfilePhotos(retrieveUsersProfileTweets(
							mTwitter, params[0] + 1));
					if (twitterPhotosFromNet != null) {
						twitterPhotos.addAll(twitterPhotosFromNet);
						if (twitterPhotos.size() < 15 && params[0] + 2 <= 4) {
							TwitterWorker.getInstance(mContext).incrementProfilePage();
							twitterPhotosFromNet = convertToProfilePhotos(retrieveUsersProfileTweets(
									mTwitter, params[0] + 2));
							if (twitterPhotosFromNet != null) {
								twitterPhotos.addAll(twitterPhotosFromNet);
								if (twitterPhotos.size() < 15 && params[0] + 3 <= 4) {
									TwitterWorker.getInstance(mContext).incrementProfilePage();
									twitterPhotosFromNet = convertToProfilePhotos(retrieveUsersProfileTweets(
											mTwitter, params[0] + 3));
									if (twitterPhotosFromNet != null) {
										twitterPhotos.addAll(twitterPhotosFromNet);

									}
								}
							}

						}

					}

				}
				// Each extra page is counted before its request and this line counts once more, so
				// the counter moves by the number of pages read: pages 1 to 3 give three
				// increments.
				TwitterWorker.getInstance(mContext).incrementProfilePage();
			}
			// A first page with no statuses skips the chain and returns the empty list, which
			// onPostExecute reports as success.
			return twitterPhotos;
		}

		@Override
		protected void onPostExecute(ArrayList<MediaItem> photos) {
			if (photos != null) {
				if (mUserPhotosListener != null)
					mUserPhotosListener.onSuccess(810, photos,
							null);
			} else {
				if (mUserPhotosListener != null)
					mUserPhotosListener.onError(810, "");

			}

			mUserPhotosListener = null;
		}

	}

	private class RetrieveFriendProfile extends
			AsyncTask<Integer, String, ArrayList<MediaItem>> {
		private long userId;
		private ArrayList<MediaItem> twitterFrenPhotos = new ArrayList<MediaItem>();
		private ArrayList<MediaItem> twitterFrenPhotosFromNet = new ArrayList<MediaItem>();

		public RetrieveFriendProfile(long id) {
			this.userId = id;
		}

		public void clear() {
			if (twitterFrenPhotos != null) {
				twitterFrenPhotos.clear();
				twitterFrenPhotos = null;
			}
			if (twitterFrenPhotosFromNet != null) {
				twitterFrenPhotosFromNet.clear();
				twitterFrenPhotosFromNet = null;
			}
		}

		// keeps loading following pages (up to page 4) until at least 15 photos are collected
		@Override
		protected ArrayList<MediaItem> doInBackground(Integer... params) {
			// Follows the same page chain and error rule as RetrieveUserProfile, advancing
			// TwitterWorker's friend page counter instead and passing userId to every request.
			twitterFrenPhotosFromNet = convertToFrensProfilePhotos(retrieveFrensProfileTweets(
					mTwitter, params[0], userId));
			if (mFrensTweetsFailed)
				return null;
			if (twitterFrenPhotosFromNet != null) {
				twitterFrenPhotos.addAll(twitterFrenPhotosFromNet);
				if (twitterFrenPhotos.size() < 15 && params[0] + 1 <= 4) {
					TwitterWorker.getInstance(mContext).incrementFrenProfilePage();
					twitterFrenPhotosFromNet = convertToFrensProfilePhotos(retrieveFrensProfileTweets(
							mTwitter, params[0] + 1, userId));
					if (twitterFrenPhotosFromNet != null) {
						twitterFrenPhotos.addAll(twitterFrenPhotosFromNet);
						if (twitterFrenPhotos.size() < 15 && params[0] + 2 <= 4) {
							TwitterWorker.getInstance(mContext).incrementFrenProfilePage();
							twitterFrenPhotosFromNet = convertToFrensProfilePhotos(retrieveFrensProfileTweets(
									mTwitter, params[0] + 2, userId));
							if (twitterFrenPhotosFromNet != null) {
								twitterFrenPhotos.addAll(twitterFrenPhotosFromNet);
								if (twitterFrenPhotos.size() < 15 && params[0] + 3 <= 4) {
									TwitterWorker.getInstance(mContext).incrementFrenProfilePage();
									twitterFrenPhotosFromNet = convertToFrensProfilePhotos(retrieveFrensProfileTweets(
											mTwitter, params[0] + 3, userId));
									if (twitterFrenPhotosFromNet != null) {
										twitterFrenPhotos.addAll(twitterFrenPhotosFromNet);
									}
								}

							}

						}
					}
				}
				TwitterWorker.getInstance(mContext).incrementFrenProfilePage();
			}

			return twitterFrenPhotos;

		}

		@Override
		protected void onPostExecute(ArrayList<MediaItem> photos) {
			if (photos != null) {
				if (mFriendPhotosListener != null) {
					mFriendPhotosListener.onSuccess(862,
							photos, null);
				}
			} else {
				if (mFriendPhotosListener != null) {
					mFriendPhotosListener.onError(862,
							"");
				}
			}

			mFriendPhotosListener = null;
		}
	}

	/**
	 * The next fetchTimeline then starts again from the newest tweets instead of continuing below
	 * the last page.
	 */
	public void clearMaxId() {
		mMaxId =null;
		
	}
}
