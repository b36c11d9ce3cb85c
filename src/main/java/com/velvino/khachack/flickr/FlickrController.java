/*
 * Wraps the Flickr client library behind one shared instance. It builds Flickr objects from the
 * app's key pair, rebuilds the signed-in OAuth from SavedPreferences, and starts the background
 * tasks that screens ask for. Sign-in runs OAuthTask, then fetchToken exchanges the callback's
 * token and verifier, and SaveUserTask fills in and saves the user before the listener hears 819.
 * Four fields hold the running friends, tagged-photo, friend-photo and timeline tasks: starting
 * one cancels the one held before it, and clear stops all four.
 */
package com.velvino.khachack.flickr;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.REST;
import com.googlecode.flickrjandroid.RequestContext;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.googlecode.flickrjandroid.people.User;
import com.velvino.khachack.flickr.task.CommentsTask;
import com.velvino.khachack.flickr.task.FavouritesTask;
import com.velvino.khachack.flickr.task.FlickrCommentsTask;
import com.velvino.khachack.flickr.task.FlickrContactsTask;
import com.velvino.khachack.flickr.task.FlickrFriendTaggedPhotos;
import com.velvino.khachack.flickr.task.FlickrFriendsPhotos;
import com.velvino.khachack.flickr.task.GetOAuthTokenTask;
import com.velvino.khachack.flickr.task.GetRecentActivityTask;
import com.velvino.khachack.flickr.task.OAuthTask;
import com.velvino.khachack.flickr.task.UploadPhotoTask;
import com.velvino.khachack.helper.SavedPreferences;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;
import com.velvino.khachack.sbdownloadmanager.vo.ProgressVO;
import com.velvino.khachack.sbdownloadmanager.vo.ResultVO;

import javax.xml.parsers.ParserConfigurationException;

/**
 * Single entry point to Flickr: sign-in, the saved OAuth token and the Flickr tasks the screens
 * start. Each task reports to the listener under its own request code.
 */
public class FlickrController {

	/**
	 * Both are passed to every Flickr object that getFlickr builds, whether it is later authed or
	 * not.
	 */
	private static final String API_KEY = "YOUR_FLICKR_API_KEY";
	private static final String API_SECRET = "YOUR_FLICKR_API_SECRET";

	/**
	 * Created lazily under the class lock by getInstance. mContext is whatever context was last
	 * passed to getInstance(Context), and getUserId and getUserName read preferences through it.
	 */
	private static FlickrController mInstance;
	private Context mContext;

	/**
	 * Each holds the last task started of its kind, so the next request of that kind, or clear,
	 * can cancel it and drop the reference.
	 */
	private FlickrContactsTask contactsTask;
	private FlickrFriendTaggedPhotos friendTaggedTask;
	private FlickrFriendsPhotos friendPhotosTask;
	private GetRecentActivityTask timelineTask;

	/**
	 * Both start at 1 and go back to 1 in clear. pageCount is also reset by resetPageCount, and
	 * favPageCount can be moved through setFavPageCount.
	 */
	private int pageCount = 1;
	private int favPageCount = 1;
	private boolean isflickrLoaded;
	private boolean isflickrFavsLoaded;

	private FlickrController() {
	}

	public static synchronized FlickrController getInstance() {
		if (mInstance == null) {
			mInstance = new FlickrController();
		}
		return mInstance;
	}

	public static synchronized FlickrController getInstance(Context context) {
		getInstance().mContext = context;
		return mInstance;
	}

	/**
	 * Builds a new Flickr on each call, so callers get no shared client. Returns null if the
	 * constructor throws ParserConfigurationException.
	 */
	public Flickr getFlickr() {
		try {
			return new Flickr(API_KEY, API_SECRET, new REST());
		} catch (ParserConfigurationException e) {
			return null;
		}
	}

	/**
	 * Requests made on the calling thread are signed with this token from now on.
	 */
	public Flickr getFlickrAuthed(String token, String secret) {
		Flickr f = getFlickr();
		// This OAuth holds only the token and no user. It is stored in the library's
		// RequestContext rather than in f.
		OAuth auth = new OAuth();
		auth.setToken(new OAuthToken(token, secret));
		RequestContext.getRequestContext().setOAuth(auth);
		return f;
	}

	/**
	 * Null when nothing is saved. Between the request token and the access token only the secret
	 * is saved, so the OAuth has no user until sign-in completes.
	 */
	public OAuth getOAuth(Context context) {
		SavedPreferences prefs = SavedPreferences.getInstance(context);
		String token = prefs.getFlickrOauthToken();
		String secret = prefs.getFlickrTokenSecret();
		// Either value alone is enough to build an OAuth; the missing one stays null in its
		// OAuthToken.
		if (token == null && secret == null) {
			return null;
		}
		OAuth oauth = new OAuth();
		oauth.setToken(new OAuthToken(token, secret));
		// The saved user id alone decides whether a user is attached. Name and profile URL are
		// copied as saved, even when they are null.
		if (prefs.getFlickrUserId() != null) {
			User user = new User();
			user.setId(prefs.getFlickrUserId());
			user.setUsername(prefs.getFlickrUserName());
			user.setProfileurl(prefs.getFlickrUserProfileUrl());
			oauth.setUser(user);
		}
		return oauth;
	}

	public String getUserId() {
		return SavedPreferences.getInstance(mContext).getFlickrUserId();
	}

	public String getUserName() {
		return SavedPreferences.getInstance(mContext).getFlickrUserName();
	}

	/**
	 * Opens the Flickr authorization page. Its callback query goes on to fetchToken, and the
	 * result reaches the listener as 819.
	 */
	public void loginToFlickr(final Context context, final DownloadListener listener) {
		// All four outcomes end at the listener. A callback URL goes on through fetchToken, an
		// error is passed as its message under 819, and both kinds of cancel arrive as 819 with an
		// empty message.
		new OAuthTask(context, new FlickrDialogListner() {

			@Override
			public void onComplete(Object arg) {
				// Only the query of the callback URL is passed on: a URL ending in
				// ?oauth_token=a&oauth_verifier=b gives oauth_token=a&oauth_verifier=b.
				fetchToken(context, Uri.parse(arg.toString()).getQuery(), listener);
			}

			@Override
			public void onError(String e) {
				listener.onError(819, e);
			}

			@Override
			public void onCancel() {
				listener.onError(819, "");
			}

			@Override
			public void onCancelled() {
				listener.onError(819, "");
			}
		}).execute();
	}

	/**
	 * query is the callback's "oauth_token=...&oauth_verifier=...". The access token and its user
	 * are saved before 819 reaches the listener.
	 */
	public void fetchToken(final Context context, String query, final DownloadListener listener) {
		String token = null;
		String verifier = null;
		// Splitting with limit 2 keeps any '=' inside a value, and Uri.decode undoes percent
		// encoding: oauth_token=a%2Bb&oauth_verifier=v gives token a+b and verifier v. Other keys
		// are ignored, and a key absent from the query leaves its value null.
		for (String pair : query.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv[0].equals("oauth_token")) {
				token = Uri.decode(kv[1]);
			} else if (kv[0].equals("oauth_verifier")) {
				verifier = Uri.decode(kv[1]);
			}
		}
		// The secret saved with the request token is sent to the exchange together with the token
		// and verifier, in that order.
		String secret = SavedPreferences.getInstance(context).getFlickrTokenSecret();
		// GetOAuthTokenTask reports only onSuccess, with a null OAuth when the exchange failed.
		new GetOAuthTokenTask(new DownloadListener() {

			@Override
			public void onSuccess(int requestCode, Object data, DownloadListener caller) {
				OAuth oauth = (OAuth) data;
				// A null OAuth, or one without a user, goes straight to the listener under the
				// task's own request code and is not saved. Otherwise SaveUserTask saves it and
				// reports 819.
				if (oauth == null || oauth.getUser() == null) {
					listener.onSuccess(requestCode, data, caller);
				} else {
					new SaveUserTask(context, listener).execute(oauth);
				}
			}

			public void onResult(ResultVO result) {
			}

			public void onError(Object error) {
			}

			public void onProgress(ProgressVO progress) {
			}

			public void onError(int requestCode, String errorMessage) {
			}

			public void showProgress(boolean showHide) {
			}
		}, context).execute(token, secret, verifier);
	}

	/**
	 * Completes the signed-in user with the icon and profile URL of its Flickr profile, saves it
	 * with the token and then hands the OAuth on as 819.
	 */
	private static class SaveUserTask extends AsyncTask<OAuth, Void, OAuth> {

		private Context mContext;
		private DownloadListener mListener;

		SaveUserTask(Context context, DownloadListener listener) {
			mContext = context;
			mListener = listener;
		}

		@Override
		protected OAuth doInBackground(OAuth... params) {
			// Runs off the main thread because getInfo is a network call. If the lookup throws,
			// the error is only logged and the OAuth comes back with the user's icon and profile
			// fields as they were, so saving still happens.
			OAuth oauth = params[0];
			OAuthToken token = oauth.getToken();
			User user = oauth.getUser();
			try {
				// getFlickrAuthed signs this worker thread's requests with the new access token
				// before getInfo is called.
				User info = getInstance().getFlickrAuthed(token.getOauthToken(),
						token.getOauthTokenSecret()).getPeopleInterface().getInfo(user.getId());
				user.setIconFarm(info.getIconFarm());
				user.setIconServer(info.getIconServer());
				user.setProfileurl(info.getProfileurl());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return oauth;
		}

		@Override
		protected void onPostExecute(OAuth oauth) {
			// Runs on the main thread. The preferences are written before the listener hears 819,
			// so a listener that calls getOAuth sees the new user; the caller argument is null.
			User user = oauth.getUser();
			OAuthToken token = oauth.getToken();
			SavedPreferences.getInstance(mContext).saveOAuthToken(mContext, user.getUsername(),
					user.getId(), user.getIconFarm(), user.getIconServer(), token.getOauthToken(),
					token.getOauthTokenSecret(), user.getProfileurl());
			mListener.onSuccess(819, oauth, null);
		}
	}

	public void uploadPhoto(DownloadListener listener, Context context, Uri imageUri,
			String desc, String title, int ratio) {
		// getOAuth reads the saved token on each call; when nothing is saved, the task is given
		// null.
		new UploadPhotoTask(listener, context, imageUri, desc, title, ratio).execute(getOAuth(context));
	}

	public void requestFlickrComments(DownloadListener listener, Context context, String photoId) {
		new FlickrCommentsTask(context, listener, photoId).execute(getOAuth(context));
	}

	public void postComment(DownloadListener listener, Context context, String photoId, String msg) {
		new CommentsTask(listener, context, photoId, msg).execute(getOAuth(context));
	}

	/**
	 * Loads the page favPageCount of the users who favourited the photo.
	 */
	public void requestFavouites(DownloadListener listener, Context context, String photoId) {
		// favPageCount is read when the task is built, so set it with setFavPageCount before
		// asking for another page.
		new FavouritesTask(context, listener, photoId, favPageCount).execute(getOAuth(context));
	}

	public int getFavPageCount() {
		return favPageCount;
	}

	public void setFavPageCount(int favPageCount) {
		this.favPageCount = favPageCount;
	}

	public void setIsflickrFavsLoaded(boolean isflickrFavsLoaded) {
		this.isflickrFavsLoaded = isflickrFavsLoaded;
	}

	public void requestFlickrFriends(DownloadListener listener, Context context) {
		// Cancelling first means the controller holds at most one contacts task; the tagged,
		// friend-photo and timeline requests follow the same pattern.
		cancelFlickrFriends();
		contactsTask = new FlickrContactsTask(listener);
		contactsTask.execute(getOAuth(context));
	}

	/**
	 * Interrupts the task, calls its clear and drops the reference. Does nothing when no task is
	 * held or the held one is already cancelled; in that case the field keeps the task until the
	 * next request replaces it.
	 */
	public void cancelFlickrFriends() {
		if (contactsTask != null && !contactsTask.isCancelled()) {
			contactsTask.cancel(true);
			contactsTask.clear();
			contactsTask = null;
		}
	}

	public void requestFlickrTaggedPhotos(DownloadListener listener, Context context, String userId) {
		cancelFlickrFriendsTagged();
		friendTaggedTask = new FlickrFriendTaggedPhotos(listener, userId);
		friendTaggedTask.execute(getOAuth(context));
	}

	public void cancelFlickrFriendsTagged() {
		if (friendTaggedTask != null && !friendTaggedTask.isCancelled()) {
			friendTaggedTask.cancel(true);
			friendTaggedTask.clear();
			friendTaggedTask = null;
		}
	}

	public void requestFlickrFriendPhotos(DownloadListener listener, Context context, String userId) {
		cancelFlickrFriendsPhotos();
		friendPhotosTask = new FlickrFriendsPhotos(listener, userId);
		friendPhotosTask.execute(getOAuth(context));
	}

	public void cancelFlickrFriendsPhotos() {
		if (friendPhotosTask != null && !friendPhotosTask.isCancelled()) {
			friendPhotosTask.cancel(true);
			friendPhotosTask.clear();
			friendPhotosTask = null;
		}
	}

	/**
	 * Recent photos of the user's contacts, reported as 811.
	 */
	public void loadFlickrTimeLine(OAuth oauth, DownloadListener listener, Context context) {
		// Unlike the other requests, the caller supplies the OAuth here; pageCount is read when
		// the task is built.
		cancelFlickrTimeline();
		timelineTask = new GetRecentActivityTask(listener, pageCount, context);
		timelineTask.execute(oauth);
	}

	public void cancelFlickrTimeline() {
		if (timelineTask != null && !timelineTask.isCancelled()) {
			timelineTask.cancel(true);
			timelineTask.clear();
			timelineTask = null;
		}
	}

	public void resetPageCount() {
		pageCount = 1;
	}

	public boolean isIsflickrLoaded() {
		return isflickrLoaded;
	}

	public void setIsflickrLoaded(boolean isflickrLoaded) {
		this.isflickrLoaded = isflickrLoaded;
	}

	/**
	 * Stops every running Flickr task and starts the paging over, as after a sign-out.
	 */
	public void clear() {
		// Tasks not held in a field, such as uploads and comments, are not cancelled, and the load
		// flags and the saved token are left unchanged.
		cancelFlickrFriends();
		cancelFlickrFriendsTagged();
		cancelFlickrFriendsPhotos();
		cancelFlickrTimeline();
		pageCount = 1;
		favPageCount = 1;
	}
}
