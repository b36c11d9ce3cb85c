/*
 * Wraps one shared Facebook session object and an AsyncFacebookRunner to log in through a dialog,
 * build Graph API URLs and send reads and writes for user info, comments, likes, photos, albums,
 * tags and wall posts. Callers reach the single instance through getInstance, which also stores
 * the latest Context in a static field used by dialogs, toasts and Facebook re-creation.
 * Asynchronous calls pass a DownloadListener and a new Handler to the runner, while login routes
 * dialog results back through this class's DialogListener callbacks to the listener it saved.
 * Paging state lives in mutable next-page fields that callers fill from earlier responses and the
 * URL builders read, so a next-page value must be stored before the builder is called again.
 */
package com.velvino.khachack.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.velvino.khachack.facebook.AsyncFacebookRunner;
import com.velvino.khachack.facebook.DialogError;
import com.velvino.khachack.facebook.Facebook;
import com.velvino.khachack.facebook.FacebookError;
import com.velvino.khachack.facebook.FacebookWorkerListener;
import com.velvino.khachack.facebook.Util;
import com.velvino.khachack.model.FriendsModel;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;
import com.velvino.khachack.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHelper implements Facebook.DialogListener {

	private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";

	private DownloadListener mListener;

	private int mActivityCode;
	private Activity mActivity;
	private String[] mPermissions;
	public static final int FB_ALBUM_PHOTO_COUNT = 20;

	/**
	 * Shared by every caller; getInstance sets it, while clearContext and clearFBDataOnLogout set
	 * it to null, and publish, logout, postCommentOnPhoto and showToast all read it.
	 */
	static Context mContext;
	private Facebook mFacebook;

	private String mFBErrorMsg = "Error in posting";
	boolean mMessagePosted;
	/**
	 * Requested all at once by login through mPermissions.
	 */
	private static final String[] permissions = { "publish_stream",
			"read_stream", "offline_access", "user_photos", "friends_photos",
			"photo_upload", };
	/**
	 * Built once in the constructor around the Facebook object that existed then; later
	 * reassignments of mFacebook do not change the object this runner holds.
	 */
	AsyncFacebookRunner mFbAsyncRunner;
	int mType;
	/**
	 * Tagged-photo paging: getTaggedPhotos reads both of these full URLs and strips the host part
	 * itself.
	 */
	public String newTaggedPhotosNextPageURL;
	public String taggedPhotosNextPageURL;
	private Bundle mCommentsBundle;
	private String mFbAccessToken;
	private static boolean aboutShare;
	static FacebookHelper mFaceBookWorker;
	static final int POST_URL = 1;
	private static Handler mHandler;
	static String token = "";
	static String id = "";
	static String name = "";
	public String facebookNextPageURL;
	private int requestType;
	private int timelineCurrentPage = 0, commentsCurrentPage = 0,
			likesCurrentPage = 0;
	/**
	 * Each is null for "load the first page", an empty string for "no more pages", or a full
	 * next-page URL from the previous response; getCommentsInfo treats the three cases
	 * differently.
	 */
	public String commentsNextPageURL, likesNextPageURL;
	public ArrayList<FriendsModel> fbFriendsList;

	/**
	 * Holds null, a full next-page URL returned as-is by getAlbumPhotos, or the marker "COMPLETE"
	 * meaning every page has been fetched.
	 */
	public String albumPhotosNextPageURL = null;

	/**
	 * Refreshes the cached token from the Facebook object on each call, so a value stored through
	 * setmFbAccessToken only lasts until the next getter or request method runs.
	 */
	public String getmFbAccessToken() {
		mFbAccessToken = mFacebook.getFbToken();
		return mFbAccessToken;
	}

	public void setmFbAccessToken(String mFbAccessToken) {
		this.mFbAccessToken = mFbAccessToken;
	}

	private Boolean isCurrentLikesLoaded = true, isFBtimelineLoaded = false,
			isCurrentCommentsLoaded = true;

	/**
	 * Resets the comment, like, tagged-photo and timeline paging URLs and drops the token,
	 * listeners, context and handler; albumPhotosNextPageURL, page counters, fbFriendsList and the
	 * Facebook session object itself are left as they are.
	 */
	public void clearFBDataOnLogout() {

		commentsNextPageURL = null;
		likesNextPageURL = null;
		newTaggedPhotosNextPageURL = null;
		taggedPhotosNextPageURL = null;
		facebookNextPageURL = null;
		mFbAccessToken = null;
		mFacebookListener = null;
		mContext = null;
		mHandler = null;
		mListener = null;

	}

	public static void clearContext() {
		mContext = null;
	}

	public boolean isLOadingMore() {
		return isLOadingMore;
	}

	public void setLOadingMore(boolean isLOadingMore) {
		this.isLOadingMore = isLOadingMore;
	}

	private boolean isLOadingMore;

	private int getRequestType() {
		return requestType;
	}

	private void setRequestType(int requestType) {
		this.requestType = requestType;
	}

	public Boolean getIsFBtimelineLoaded() {
		return isFBtimelineLoaded;
	}

	public void setIsFBtimelineLoaded(Boolean isFBtimelineLoaded) {
		this.isFBtimelineLoaded = isFBtimelineLoaded;
	}

	public Boolean getIsCurrentLikesLoaded() {
		return isCurrentLikesLoaded;
	}

	public void setIsCurrentLikesLoaded(Boolean isCurrentLikesLoaded) {
		this.isCurrentLikesLoaded = isCurrentLikesLoaded;
	}

	public Boolean getIsCurrentCommentsLoaded() {
		return isCurrentCommentsLoaded;
	}

	public void setIsCurrentCommentsLoaded(Boolean isCurrentCommentsLoaded) {
		this.isCurrentCommentsLoaded = isCurrentCommentsLoaded;
	}

	/**
	 * Private so instances come only from getInstance; the runner wraps this same Facebook object.
	 */
	private FacebookHelper(Context context) {

		mFacebook = new Facebook(APP_ID, context);
		mFbAsyncRunner = new AsyncFacebookRunner(mFacebook);
	}

	/**
	 * Always overwrites aboutShare and mContext, even with a null context; only the first call's
	 * context reaches the constructor, and later calls return the existing instance.
	 */
	public static FacebookHelper getInstance(Context context, boolean isAbout) {
		aboutShare = isAbout;
		mContext = context;
		if (mFaceBookWorker == null)
			mFaceBookWorker = new FacebookHelper(mContext);
		return mFaceBookWorker;
	}

	/**
	 * An empty next-page URL makes getNewsFeed take its first-page branch, just as null does.
	 */
	public void resetTimelinePage() {
		timelineCurrentPage = 0;
		facebookNextPageURL = "";
	}

	public void setNextTimelinePage(String value) {

		facebookNextPageURL = value;
	}

	public void setNextCommentsPage(String value) {

		commentsNextPageURL = value;
	}

	public void setNextLikesPage(String value) {

		likesNextPageURL = value;
	}

	/**
	 * Nulls rather than empties the next-page URLs, so getCommentsInfo builds first-page URLs
	 * instead of reporting that nothing is left.
	 */
	public void restCommentsAndLikes() {
		commentsCurrentPage = 0;
		setNextCommentsPage(null);
		resetLikesPage();
		setNextLikesPage(null);

	}

	public void resetLikesPage() {
		likesCurrentPage = 0;
	}

	/**
	 * Unlike the other overload, a null context keeps the previous mContext, and the method
	 * returns null if no instance exists yet.
	 */
	public static FacebookHelper getInstance(Context context) {
		if (context != null)
			mContext = context;
		if (mFaceBookWorker == null && context != null)

			mFaceBookWorker = new FacebookHelper(mContext);
		return mFaceBookWorker;
	}

	/**
	 * Clears WebView cookies first so the authorization dialog does not reuse an earlier web
	 * session; the listener and request type stored here are what onComplete, onError and onCancel
	 * later use. The context must be an Activity or the cast throws ClassCastException.
	 */
	public void login(Context activity, DownloadListener listener,
			int requestType) {

		CookieSyncManager.createInstance(activity);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		mActivity = ((Activity) activity);

		setRequestType(requestType);
		mListener = listener;

		mActivityCode = -1;
		mPermissions = FacebookHelper.permissions;

		mFacebook.authorize(mActivity, mPermissions, mActivityCode, this);

	}

	/**
	 * Builds the parameters for the "feed" dialog and shows it on the static mContext rather than
	 * the context argument; results go to the listener passed here, not to this class. Null Uid,
	 * link or Actions simply leave those keys out.
	 */
	public void publish(Context context, String pic_url, String Uid,
			String message, String caption, String desc, String name,
			String link, String playerLink, String Actions,
			Facebook.DialogListener listener) {
		Bundle params = new Bundle();
		params.putString("caption", caption);
		params.putString("description", desc);
		params.putString("name", name);
		params.putString("message", message);
		params.putString("picture", pic_url);

		if (Uid != null) {
			params.putString("to", Uid);
		}

		if (playerLink != null) {
			params.putString("link", (playerLink != null ? "" : ""));
		}
		if (link != null) {
			params.putString("source", link);
		}

		if (Actions != null) {
			params.putString("actions", Actions);
		}
		mFacebook.dialog(mContext, "feed", params, listener);

	}

	/**
	 * Swaps in a fresh Facebook object with no token, then lets the runner perform the logout and
	 * post its result to the listener through a Handler on the calling thread's Looper; the runner
	 * still uses the Facebook object it was built with.
	 */
	public void logout(DownloadListener fbRequestListener, int requestType) {
		mFacebook = new Facebook(APP_ID, mContext);
		mFacebook.setAccessToken(null);
		mHandler = new Handler();
		mFbAsyncRunner.logout(mContext, fbRequestListener, requestType,
				mHandler);

	}

	/**
	 * Purely local: no request is sent; it drops cookies and zeroes token and expiry on a fresh
	 * session object.
	 */
	public void logout(Context fbContext) {
		mFacebook = new Facebook(APP_ID, mContext);
		mFacebook.setAccessToken(null);
		Util.clearCookies(fbContext);
		mFacebook.setAccessToken(null);
		mFacebook.setAccessExpires(0L);

	}

	/**
	 * Does nothing when no token is stored, so the listener is never called in that case; the
	 * runner receives the fixed code 825, not requestType.
	 */
	public void getCurrentUserInfo(DownloadListener fbRequestListener,
			int requestType) {
		setRequestType(requestType);
		mFbAccessToken = mFacebook.getFbToken();
		if (mFbAccessToken != null) {
			String fbUser = "/me?access_token=" + mFbAccessToken;
			try {
				mHandler = new Handler();
				mFbAsyncRunner.request(fbUser, fbRequestListener,
						825, mHandler);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Same flow as getCurrentUserInfo, with the friend id used as the Graph path and the fixed
	 * code 845.
	 */
	public void getFriendInfo(DownloadListener fbRequestListener,
			String friendID, int requestType) {
		setRequestType(requestType);
		mFbAccessToken = mFacebook.getFbToken();

		if (mFbAccessToken != null) {

			try {

				mHandler = new Handler();
				mFbAsyncRunner.request(friendID + "?access_token="
						+ mFbAccessToken, fbRequestListener,
						845, mHandler);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}


	/**
	 * Passes a null Handler to the runner, and setRequestType here just writes the current field
	 * back to itself.
	 */
	public void getFriendInfo(DownloadListener fbRequestListener,
			String friendID) {
		setRequestType(requestType);
		mFbAccessToken = mFacebook.getFbToken();
		if (mFbAccessToken != null) {

			try {

				mFbAsyncRunner.request(friendID + "?access_token="
						+ mFbAccessToken, fbRequestListener,
						845, null);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Returns only a URL, or an empty string when no token is stored.
	 */
	public String getNewsFeed(String fbUserID) {

		String url = "";
		mFbAccessToken = mFacebook.getFbToken();
		if (mFbAccessToken != null) {
			if (facebookNextPageURL != null
					&& facebookNextPageURL.length() > 0) {
				// Example: a stored URL ending "?limit=25&until=1234" splits into a part ending
				// "&" and "=1234", so appending "&until" + "=1234" rebuilds "&until=1234". A
				// stored URL without "until" makes parseURL[1] throw
				// ArrayIndexOutOfBoundsException, which is not caught here.
				String[] parseURL = facebookNextPageURL.split("until");

				url = "https://graph.facebook.com/"
						+ fbUserID + "/home?limit=25&access_token="
						+ mFbAccessToken + "&until" + parseURL[1].toString()
						+ "&filter=app_2305272732";
			} else {
				url = "https://graph.facebook.com/"
						+ fbUserID + "/home?limit=25&access_token="
						+ mFbAccessToken + "&filter=app_2305272732";
			}

		}
		return url;
	}

	public void incrementTimelinePageCount() {
		timelineCurrentPage++;

	}

	/**
	 * Skipped entirely when objectId is null; any exception is only printed, so the listener is
	 * not called then.
	 */
	public void getCommentsInfo(DownloadListener fbRequestListener,
			String objectId, String type) {

		if (objectId != null) {
			try {
				String finalURL = "";
				String paginationURL = "";
				if ("comments".equals(type)) {
					if (commentsNextPageURL != null) {
						if (commentsNextPageURL.length() > 0) {
							String[] str = commentsNextPageURL
									.split("comments");
							paginationURL = str[1].toString().substring(1);
							if (paginationURL.contains("access_token")) {
								finalURL = objectId + "/" + type + "?"
										+ paginationURL;
							} else {
								mFbAccessToken = mFacebook.getFbToken();
								finalURL = objectId + "/" + type + "?"
										+ paginationURL + "&access_token="
										+ mFbAccessToken;
							}
							// Keeps continuation pages to top-level comments, matching the
							// first-page request.
							if (!finalURL
									.contains("filter=toplevel")) {
								finalURL += "&" + "filter=toplevel";
							}
						} else
							finalURL = "";
					} else {
						mFbAccessToken = mFacebook.getFbToken();
						finalURL = objectId + "/" + type + "?"
								+ "filter=toplevel"
								+ "&access_token=" + mFbAccessToken;
					}
				} else if ("likes".equals(type)) {
					if (likesNextPageURL != null) {
						if (likesNextPageURL.length() > 0) {
							// split takes a regex, so "likes?" matches "like" with an optional
							// "s"; for ".../likes?limit=25" the second part is "?limit=25" and
							// substring(1) drops the "?".
							String[] str = likesNextPageURL.split("likes?");
							paginationURL = str[1].toString().substring(1);

							if (paginationURL.contains("access_token")) {
								finalURL = objectId + "/" + type + "?"
										+ paginationURL;
							} else {
								mFbAccessToken = mFacebook.getFbToken();
								finalURL = objectId + "/" + type + "?"
										+ paginationURL + "&access_token="
										+ mFbAccessToken;
							}
						} else
							finalURL = "";
					} else {
						mFbAccessToken = mFacebook.getFbToken();
						finalURL = objectId + "/" + type + "?access_token="
								+ mFbAccessToken;
					}
				}

				// an empty URL means there is no further page to load
				if (type.equals("comments")) {
					// With no next page the listener gets an immediate onSuccess with an empty
					// string on the calling thread instead of a network call.
					if (finalURL.length() > 0) {
						mHandler = new Handler();
						mFbAsyncRunner.request(finalURL, fbRequestListener,
								827, mHandler);
					} else
						fbRequestListener.onSuccess(
								827, "", null);
				} else if (type.equals("likes")) {
					if (finalURL.length() > 0) {
						mHandler = new Handler();
						mFbAsyncRunner.request(finalURL, fbRequestListener,
								833, mHandler);
					} else
						fbRequestListener.onSuccess(833,
								"", null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}


	/**
	 * Returns the bundle built by the last postCommentOnPhoto, null before any post; it needs
	 * getInstance to have created the instance.
	 */
	public static Bundle getCommentsBundle() {
		return mFaceBookWorker.mCommentsBundle;
	}

	/**
	 * Replaces mFacebook with a new object built from mContext, then reads token, user name and id
	 * from it. mCommentsBundle keeps a local copy of the comment with the poster's name, small
	 * picture URL and id for display. The parameter named mListener hides the field, which stays
	 * unchanged.
	 */
	public void postCommentOnPhoto(DownloadListener mListener,
			String commentableObjectId, String comment) {
		mFacebook = new Facebook(APP_ID, mContext);
		Bundle params = new Bundle();
		params.putString("message", comment);

		mFbAccessToken = mFacebook.getFbToken();
		String accessURL = commentableObjectId + "/comments?access_token="
				+ mFbAccessToken;

		mCommentsBundle = new Bundle();
		mCommentsBundle.putString("msg", comment);
		mCommentsBundle.putString("name", mFacebook.getFBUserName());
		mCommentsBundle.putString("url", "https://graph.facebook.com/"
				+ mFacebook.getFbUserId() + "/picture?type=small");
		mCommentsBundle.putString("id", mFacebook.getFbUserId());

		mHandler = new Handler();
		mFbAsyncRunner.request(accessURL, params, "POST", mListener,
				400, mHandler);

	}

	/**
	 * Sends a POST with an empty body to the object's likes edge; deleteLike below sends DELETE to
	 * the same path.
	 */
	public void postLike(DownloadListener fbRequestListener,
			String commentableObjectId) {

		Bundle parmas = new Bundle();
		mFbAccessToken = mFacebook.getFbToken();
		String accessURL = commentableObjectId + "/likes?access_token="
				+ mFbAccessToken;

		mHandler = new Handler();
		mFbAsyncRunner.request(accessURL, parmas, "POST",
				fbRequestListener, 834,mHandler);

	}

	public void deleteLike(DownloadListener fbRequestListener,
			String commentableObjectId) {

		Bundle parmas = new Bundle();
		
		mFbAccessToken = mFacebook.getFbToken();
		String accessURL = commentableObjectId + "/likes?access_token="
				+ mFbAccessToken;

		mHandler = new Handler();
		mFbAsyncRunner.request(accessURL, parmas, "DELETE",
				fbRequestListener, 863,mHandler);

	}
	/**
	 * Synchronous call on the Facebook object, so it blocks the calling thread; a blank or "false"
	 * response is only logged, and every post carries the same fixed description.
	 */
	public void postOnMyWall(String msg) {

		try {
			Bundle parameters = new Bundle();
			parameters.putString("message", msg);
			parameters.putString("description", "test test test");

			String response = mFacebook.request("me/feed", parameters, "POST");
			if (response == null || response.equals("")
					|| response.equals("false")) {
				Log.v("Error", "Blank response");
			}
		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	/**
	 * Only builds the URL, with up to 100 albums per page; the listener is not used, and a null id
	 * yields an empty string.
	 */
	public String getAlbums(DownloadListener fbRequestListener, String id) {
		String url = "";
		mFbAccessToken = mFacebook.getFbToken();

		if (id != null) {

			url = "https://graph.facebook.com/" + id
					+ "/albums?" + "limit=100" + "&access_token="
					+ mFbAccessToken;

		}
		return url;

	}

	public void intruptConnection() {

		mFbAsyncRunner.intruptConenction();

	}

	public String getTaggedPhotos(DownloadListener fbRequestListener, String id,
			boolean isNextTaggedPhotos) {
		String url = "";

		if (isNextTaggedPhotos && newTaggedPhotosNextPageURL != null
				&& newTaggedPhotosNextPageURL.length() > 0) {
			try {
				url = newTaggedPhotosNextPageURL.replace("?", "?");
				int m = url.indexOf("m");
				url = url.substring(m + 2);

			} catch (Exception e) {

				e.printStackTrace();
			}
		}

		else if (isLOadingMore()
				&& ((taggedPhotosNextPageURL != null && taggedPhotosNextPageURL
						.length() > 0) || (newTaggedPhotosNextPageURL != null && newTaggedPhotosNextPageURL
						.length() > 0))) {

			try {
				// Prefers taggedPhotosNextPageURL unless it is null, empty or the literal text
				// "null".
				if (taggedPhotosNextPageURL != null
						&& !taggedPhotosNextPageURL.equals("")
						&& !taggedPhotosNextPageURL.equals("null")) {
					url = taggedPhotosNextPageURL;

				} else {
					url = newTaggedPhotosNextPageURL;

				}

				int m = url.indexOf("m");
				url = url.substring(m + 2);

			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {

			// First page asks for the photos field with a limit of 1000.
			mFbAccessToken = mFacebook.getFbToken();

			url = id + "?fields=photos&limit=1000" + "&access_token="
					+ mFbAccessToken;

		}

		return "https://graph.facebook.com/" + url;

	}

	/**
	 * Builds the same first-page URL shape as getTaggedPhotos for any id, with no paging; the
	 * listener is not used.
	 */
	public String getFriendsTaggedPhotos(DownloadListener fbRequestListener,
			String id) {
		mFbAccessToken = mFacebook.getFbToken();
		String url = "";
		url = (id == "me" ? id + "?fields=photos&limit=1000"
				: id + "?fields=photos&limit=1000");
		url += ("&access_token=" + mFbAccessToken);
		return "https://graph.facebook.com/" + url;

	}

	/**
	 * A stored next-page URL is returned whole; when the marker is "COMPLETE" or albumId is null,
	 * only the host URL is returned. Otherwise a first-page URL is built with FB_ALBUM_PHOTO_COUNT
	 * photos per page.
	 */
	public String getAlbumPhotos(DownloadListener fbRequestListner,
			String albumId) {
		String url = "";
		if (albumId != null) {
			if (albumPhotosNextPageURL != null
					&& albumPhotosNextPageURL.length() > 0
					&& !"COMPLETE".equals(albumPhotosNextPageURL)) {
				return albumPhotosNextPageURL;

			} else if (!"COMPLETE".equals(albumPhotosNextPageURL)) {
				mFbAccessToken = mFacebook.getFbToken();
				url = albumId + "/photos?limit="
						+ FB_ALBUM_PHOTO_COUNT + "&access_token="
						+ mFbAccessToken;
			}

		}
		return "https://graph.facebook.com/" + url;
	}

	/**
	 * Asks for up to 5000 friends in a single request under code 300.
	 */
	public void getFriends(DownloadListener fbRequestListner) {
		mFbAccessToken = mFacebook.getFbToken();
		String graphPath = "me/friends?limit=5000&access_token="
				+ mFbAccessToken;

		try {
			mHandler = new Handler();
			mFbAsyncRunner.request(graphPath, fbRequestListner,
					300, mHandler);
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * Reuses imageFile from an earlier call until clear() is called, so a different imagePath is
	 * ignored while it is set. The image is re-encoded as JPEG bytes and sent as "picture"; if
	 * decoding fails, the empty or partial stream is uploaded as is.
	 */
	public void postImageonWall(DownloadListener fbRequestListener,
			String message, Uri imagePath, int imageSize, int screenWidth,
			int inSampleSize, int imgOrientation) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] dataArr = null;
		if (imageFile == null)
			imageFile = new File(imagePath.getPath());
		mFbAccessToken = mFacebook.getFbToken();
		dataArr = decodeSampledBitmapFromFile(imageFile, imageSize, false,
				screenWidth, inSampleSize, imgOrientation).toByteArray();

		Bundle bundle = new Bundle();
		bundle.putString("message", message);
		bundle.putString("access_token", mFbAccessToken);
		bundle.putByteArray("picture", dataArr);
		mHandler = new Handler();
		mFbAsyncRunner.request("me/photos", bundle, "POST", fbRequestListener,
				600, mHandler);
	}

	/**
	 * Lets the next postImageonWall take its file from its own imagePath argument.
	 */
	public void clear() {
		imageFile = null;
	}

	/**
	 * Decodes with the caller's inSampleSize in RGB_565, applies the orientation through
	 * Utils.setImage, narrows the bitmap to screenWidth - 10 if it is wider, and compresses it as
	 * JPEG with imageSize as quality (0–100). Exceptions are logged and the stream is returned
	 * with whatever it holds.
	 */
	public synchronized ByteArrayOutputStream decodeSampledBitmapFromFile(
			File file, int imageSize, boolean ifForAlbum, int screenWidth,
			int inSampleSize, int imgOrientation) {
		BitmapFactory.Options o = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {

			o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream iStream = new FileInputStream(file);
			BitmapFactory.decodeStream(iStream, null, o);
			iStream.close();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			options.inSampleSize = inSampleSize;
			options.inJustDecodeBounds = false;
			int bOrientation;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			FileInputStream isStream = new FileInputStream(file);
			Bitmap mCameraBitmap = null;
			mCameraBitmap = BitmapFactory.decodeStream(isStream, null, options);
			isStream.close();
			bOrientation = imgOrientation;
			mCameraBitmap = Utils.setImage(bOrientation, mCameraBitmap);
			// Example: with screenWidth 720, a 1080-pixel-wide bitmap is scaled down to 710 wide.
			if (mCameraBitmap.getWidth() > screenWidth) {
				mCameraBitmap = getResizedBitmap(mCameraBitmap,
						(screenWidth - 10));
			}
			mCameraBitmap.compress(Bitmap.CompressFormat.JPEG, imageSize, bos);
			mCameraBitmap.recycle();
			return bos;

		} catch (Exception e) {
			Log.e("FileNotFoundException", e.getMessage());
		}
		return bos;
	}

	/**
	 * Keeps the aspect ratio: a 1080x1920 bitmap with newWidth 710 has aspect 0.5625, target
	 * height 710 / 0.5625 ≈ 1262, and both scale factors ≈ 0.657. The input bitmap is recycled, so
	 * callers must not use it afterwards.
	 */
	private Bitmap getResizedBitmap(Bitmap bm, int newWidth) {

		int width = bm.getWidth();
		int height = bm.getHeight();
		float aspect = (float) width / height;

		float scaleWidth = newWidth;
		float scaleHeight = scaleWidth / aspect;

		// create a matrix for the manipulation
		Matrix matrix = new Matrix();
		// resize the bit map
		matrix.postScale(scaleWidth / width, scaleHeight / height);

		// recreate the new Bitmap
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
				matrix, true);
		bm.recycle();
		return resizedBitmap;
	}

	/**
	 * Also stores the listener in mListener, which the dialog callbacks use, and passes the
	 * current mHandler without making a new one, so it is whatever the last call left, or null
	 * after clearFBDataOnLogout or before any other request.
	 */
	public void createFbAlbum(DownloadListener fbRequestListener,
			String albumName, String albumDesc) {

		Bundle params = new Bundle();
		mFbAccessToken = mFacebook.getFbToken();
		params.putString("access_token", mFbAccessToken);
		params.putString("name", albumName);
		params.putString("message", albumDesc);
		mListener = fbRequestListener;

		mFbAsyncRunner.request("me/albums", params, "POST",
				fbRequestListener, 856,mHandler);
	}

	/**
	 * Expects "photoId-----width-----height" and, per user, "uid-----x-----y"; x and y become
	 * percentages of the photo size. Example: photo "p1-----800-----600" with user
	 * "u9-----200-----150" gives x 200/800*100 = 25 and y 150/600*100 = 25. A null user array
	 * sends "[]"; a non-numeric part throws NumberFormatException, which is not caught.
	 */
	public void tagPhoto(DownloadListener fbRequestListener,
			String photoIdWidthHeight, String[] userNameWidthHeight) {

		Bundle b = new Bundle();
		mFbAccessToken = mFacebook.getFbToken();
		b.putString("access_token", mFbAccessToken);
		String[] sep = photoIdWidthHeight.split("-----");
		JSONArray array = new JSONArray();
		if (userNameWidthHeight != null) {
			for (int i = 0; i < userNameWidthHeight.length; i++) {
				String[] inerSep = userNameWidthHeight[i].split("-----");
				JSONObject o1 = new JSONObject();
				try {
					o1.put("tag_uid", inerSep[0]);
					o1.put("x", new DecimalFormat("##.##").format(Float
							.valueOf(inerSep[1]) / Float.valueOf(sep[1]) * 100));
					o1.put(
							"y",
							new DecimalFormat("##.##").format(Float
									.valueOf(inerSep[2])
									/ Float.valueOf(sep[2]) * 100));

				} catch (JSONException e) {
					e.printStackTrace();
				}
				array.put(o1);

			}
		}
		mHandler = new Handler();
		mFbAsyncRunner.request(
				sep[0] + "/tags?tags=" + array.toString(), b, "POST",
				fbRequestListener, 860,mHandler);

	}

	/**
	 * Reads until end of stream in 1024-byte chunks and leaves the stream open; the caller owns
	 * closing it.
	 */
	public byte[] readBytes(InputStream inputStream) throws IOException {
		// this dynamically extends to take the bytes you read
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		// this is storage overwritten on each iteration with bytes
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];

		// we need to know how may bytes were read to write them to the
		// byteBuffer
		int len = 0;
		while ((len = inputStream.read(buffer)) != -1) {
			byteBuffer.write(buffer, 0, len);
		}

		// and then we can return your byte array.
		return byteBuffer.toByteArray();
	}

	/**
	 * Syncs cookies so the WebView login session is kept, then forwards the dialog values under
	 * the request type saved by login; login must have set mListener first.
	 */
	@Override
	public void onComplete(Bundle values) {

		CookieSyncManager.getInstance().sync();

		mListener.onSuccess(getRequestType(), values, null);

	}

	@Override
	public void onFacebookError(FacebookError e) {

		mListener.onError(getRequestType(), e.getMessage());

	}

	@Override
	public void onError(DialogError e) {
		mListener.onError(getRequestType(), e.getMessage());

	}

	/**
	 * Cancellation reaches the listener as an error with an empty message.
	 */
	@Override
	public void onCancel() {

		mListener.onError(getRequestType(), "");

	}

	public ArrayList<FriendsModel> getFbFriendsList() {

		return fbFriendsList;
	}

	/**
	 * Stores the caller's list itself, not a copy, so later changes to it by the caller show here.
	 */
	public void setFbFriendsList(ArrayList<FriendsModel> fbFriends) {
		if (fbFriends != null) {
			fbFriendsList = new ArrayList<FriendsModel>();
			fbFriendsList = fbFriends;
		} else
			this.fbFriendsList = null;

	}

	/**
	 * Cached between postImageonWall calls and reset only by clear().
	 */
	private File imageFile;

	FacebookWorkerListener mFacebookListener;

	/**
	 * Shows "Posted" or mFBErrorMsg on mContext depending on mMessagePosted, then resets the flag;
	 * as a Toast it needs a thread with a Looper and a non-null context.
	 */
	Runnable showToast = new Runnable() {
		@Override
		public void run() {
			if (mMessagePosted) {
				if (aboutShare)
					Toast.makeText(mContext, "Posted", Toast.LENGTH_SHORT)
							.show();
				else
					Toast.makeText(mContext, "Posted", Toast.LENGTH_SHORT)
							.show();
			} else {
				Toast.makeText(mContext, mFBErrorMsg, Toast.LENGTH_SHORT)
						.show();
			}
			mMessagePosted = false;
		}
	};

}
