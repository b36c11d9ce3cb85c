/*
 * Manages one shared Twitter session for the app. It reads a saved OAuth token and secret from
 * SavedPreferences, then either builds a twitter4j client from them and checks it, or runs the
 * OAuth flow: request token, authorization dialog, verifier, access token. Login results reach
 * mListener with code 820 through Handlers, and user data reaches mListner with code 861. Once the
 * client is built, it is passed to TwitterHelper and to the task objects for friends, tweets,
 * comments, favourites and photo posts. Handles to those tasks are kept so cancelTasks can stop
 * them. Paging counters are static, and callers increment or reset them between requests.
 */
package com.velvino.khachack.twitter;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.velvino.khachack.base.ActivityBase;
import com.velvino.khachack.helper.SavedPreferences;
import com.velvino.khachack.model.FriendsModel;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;
import com.velvino.khachack.utils.TwitterApplication;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;

import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthException;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterWorker
{

	private static final String TAG = "TwitterNDTVApp";
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static TwitterWorker mTwitterController;
	private ProgressDialog mProgressDlg;
	private TwitterFactory mTwitterFactory;
	private ConfigurationBuilder mConfigurationBuilder;
	private Twitter mTwitter;
	private AccessToken mAccessToken;
	private User mUser;
	private TwitterHelper mTwitterHelper;
	/**
	 * Set to true by getUserTimeline once the timeline page counter reaches 9.
	 */
	private boolean isTwitterTimeLineLoaded = false;


	/**
	 * Each holds the most recent task of its kind. Starting a new one overwrites the handle, so
	 * cancelTasks can reach only the latest task.
	 */
	private TwitterFriendsTask twitterFriendsTask;
	private DirectTweetTask  directTweetTask;
	private PostCommentTask  postCommentTask;
	private FavTask  favouriteTask;
	private PhotoTweetTask  photoTweetTask;
	
	public ArrayList<FriendsModel> twitterFriendsList;
	public boolean isTwitterTimeLineLoaded() {
		return isTwitterTimeLineLoaded;
	}

	public void setTwitterTimeLineLoaded(boolean isTwitterTimeLineLoaded) {
		this.isTwitterTimeLineLoaded = isTwitterTimeLineLoaded;
	}

	/**
	 * The page counters are static, so every caller of getInstance shares them. Timeline paging
	 * starts at 1.
	 */
	private static int mcurrentPage = 1;

	private static int mCurrentProfilePage = 1;
	private static int mFriendProfilePage = 1;

	/**
	 * Filled by the background thread in setData. They stay empty strings until that succeeds.
	 */
	public static String id = "";
	public static String name = "";

	/**
	 * Every call replaces mContext with the given context, so later dialogs, preferences and
	 * ActivityBase casts use the most recent caller's context. The constructor itself never sets
	 * mContext; this method does.
	 */
	public static TwitterWorker getInstance(Context context)
	{
		mTwitterController = (mTwitterController == null) ? new TwitterWorker(new SingleTonEnforcer(), context)
				: mTwitterController;

		mTwitterController.mContext = context;
		return mTwitterController;
	}

	/**
	 * Only the helper is built here. mContext is assigned by getInstance right after construction.
	 */
	public TwitterWorker(SingleTonEnforcer singletonEnforcer, Context context)
	{
		mTwitterHelper = new TwitterHelper(context);
	}

	public void prepareTwitter()
	{
		checkForSavedLogin();
	}

	/**
	 * Besides returning to page 1, this clears the helper's stored max id.
	 */
	public void restTimelinePage()
	{
		mcurrentPage = 1;
		mTwitterHelper.clearMaxId();
	}

	public void restProfilePage()
	{
		mCurrentProfilePage = 0;
	}
	public void restFriendProfilePage()
	{
		mFriendProfilePage = 1;
	}

	/**
	 * With no saved token, this reloads the provider and consumer cached in TwitterApplication and
	 * starts the request-token task. With a saved token, it builds the client and verifies it on a
	 * background thread. A failed check marks the token as unsaved and restarts OAuth; a
	 * successful one reports onSuccess 820.
	 */
	private void checkForSavedLogin()
	{
		AccessToken accessToken = getAccessToken();
		if (accessToken == null)
		{
			if (mProgressDlg == null)
			{
				mProgressDlg = new ProgressDialog(mContext);
				mProgressDlg.setCancelable(true);
			}
			Log.e("Access token is null", "");
			getConsumerProvider();
			askOAuth();
		}
		else
		{
			Log.e("Already logged", "");
			setConfiguration(accessToken);
			// Created on the calling thread, so the posted result runs back on that thread. The
			// caller needs a Looper.
			final Handler handler = new Handler();
			new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						mUser = mTwitter.verifyCredentials();
					}
					catch (TwitterException e)
					{
						mUser = null;
						e.printStackTrace();
					}
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (mUser == null)
							{
								SavedPreferences.getInstance(mContext).saveTwitterToken(false);
								if (mProgressDlg == null)
								{
									mProgressDlg = new ProgressDialog(mContext);
									mProgressDlg.setCancelable(true);
								}
								getConsumerProvider();
								askOAuth();
							}
							else
							{
								SavedPreferences.getInstance(mContext).saveTwitterToken(true);
								mListener.onSuccess(820, null, null);

							}
						}
					});
				}
			}.start();
		}
	}

	/**
	 * Builds the client from the saved token without any network check. Returns false when no
	 * usable token is stored.
	 */
	public boolean activateFactory()
	{
		boolean success = false;

		AccessToken accessToken = getAccessToken();
		if (accessToken != null)
		{
			setConfiguration(accessToken);
			success = true;
		}
		return success;
	}

	/**
	 * A token is returned only when both strings are non-null and non-empty. Otherwise null is
	 * returned, which checkForSavedLogin treats as logged out.
	 */
	public AccessToken getAccessToken()
	{
		final String token = SavedPreferences.getInstance(mContext).getTwitterToken();
		final String tokenSecret = SavedPreferences.getInstance(mContext).getTwitterSecret();

		if (token != null && tokenSecret != null && !"".equals(tokenSecret) && !"".equals(token))
		{
			return new AccessToken(token, tokenSecret);
		}
		else
		{
			return null;
		}
	}

	/**
	 * The client is built from the consumer key and secret in preferences plus the given access
	 * token, with entities enabled. It is also published through TwitterApplication.
	 * verifyCredentials runs on a new thread that is not waited on, so the returned mUser is
	 * whatever the field held when this method returned.
	 */
	private User setConfiguration(AccessToken accessToken)
	{

		mConfigurationBuilder = new ConfigurationBuilder();
		mConfigurationBuilder.setOAuthConsumerKey(SavedPreferences.getInstance(mContext).getTwitterConsumerKey());
		mConfigurationBuilder.setOAuthConsumerSecret(SavedPreferences.getInstance(mContext).getTwitterConsumerSecret());
		mConfigurationBuilder.setOAuthAccessToken(accessToken.getToken());
		mConfigurationBuilder.setOAuthAccessTokenSecret(accessToken.getTokenSecret());
		mConfigurationBuilder.setIncludeEntitiesEnabled(true);
		mTwitterFactory = new TwitterFactory(mConfigurationBuilder.build());
		mTwitter = mTwitterFactory.getInstance();
		TwitterApplication.setTwitter(mTwitter);
		Runnable run = new Runnable()
		{

			@Override
			public void run()
			{
				try
				{
					mUser = mTwitter.verifyCredentials();

				}
				catch (TwitterException e)
				{
					e.printStackTrace();
				}
			}
		};
		Thread runthread;
		runthread = new Thread(run);
		runthread.start();

		return mUser;
	}

	private void askOAuth()
	{
		try
		{
			new RetrieveAccessToken().execute();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private class RetrieveAccessToken extends AsyncTask<Context, String, Boolean>
	{
		private String authUrl;

		public RetrieveAccessToken()
		{
		}

		@Override
		protected Boolean doInBackground(Context... contexts)
		{
			
			boolean success = false;
			try
			{
				newConsumerProvider();

				authUrl = mProvider.retrieveRequestToken(mConsumer, "khachack://connect");
				success = true;

			}
			catch (OAuthException e)
			{
				success = false;
			}

			return success;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{

			// On success, the provider and consumer are cached in TwitterApplication so
			// getConsumerProvider can restore them later, and then the login page is shown.
			if (result && authUrl != null)
			{
				
				setConsumerProvider();

				showLoginDialog(authUrl);
			}
			else
			{
				mListener.onError(820, "Error opening Stream");

			}
		}
	}

	/**
	 * The token is kept in memory for hasAccessToken and persisted so getAccessToken can load it
	 * on later launches.
	 */
	private void storeAccessToken(AccessToken accessToken)
	{
		mAccessToken = accessToken;
		SavedPreferences.getInstance(mContext).setTwitterToken(accessToken.getToken());
		SavedPreferences.getInstance(mContext).setTwitterSecret(accessToken.getTokenSecret());
	}

	/**
	 * The provider and consumer carry request-token state from authorize or RetrieveAccessToken to
	 * processToken. The verifier must be exchanged with the same consumer that obtained the
	 * request token.
	 */
	private OAuthProvider mProvider;
	private CommonsHttpOAuthConsumer mConsumer;
	private DownloadListener mListener;
	private Context mContext;
	/**
	 * A separate listener used only for setData results, code 861.
	 */
	private DownloadListener mListner;

	/**
	 * A fresh consumer with the configured key and secret, and a provider on Twitter's OAuth URLs.
	 */
	private void newConsumerProvider()
	{
		mConsumer = new CommonsHttpOAuthConsumer(SavedPreferences.getInstance(mContext).getTwitterConsumerKey(), SavedPreferences.getInstance(mContext).getTwitterConsumerSecret());
		mProvider = new DefaultOAuthProvider("https://twitter.com/oauth/request_token",
				"https://twitter.com/oauth/access_token", "https://twitter.com/oauth/authorize");
	}

	/**
	 * Only non-null cached values replace the current fields, so existing ones survive when
	 * nothing is cached.
	 */
	private void getConsumerProvider()
	{
		OAuthProvider provider = TwitterApplication.getProvider();
		if (provider != null)
		{
			mProvider = provider;
		}
		CommonsHttpOAuthConsumer consumer = TwitterApplication.getConsumer();
		if (consumer != null)
		{
			mConsumer = consumer;
		}
	}

	private void setConsumerProvider()
	{
		if (mProvider != null)
		{
			TwitterApplication.setProvider(mProvider);
		}
		if (mConsumer != null)
		{
			TwitterApplication.setConsumer(mConsumer);
		}
	}

	public void setListener(DownloadListener listener)
	{
		this.mListener = listener;
	}

	/**
	 * Reflects only a token stored by storeAccessToken. A token loaded from preferences by
	 * checkForSavedLogin or activateFactory leaves mAccessToken null, so this returns false in
	 * that case.
	 */
	public boolean hasAccessToken()
	{
		return (mAccessToken == null) ? false : true;
	}

	/**
	 * Preferences are cleared only when an in-memory token exists.
	 */
	public void resetAccessToken()
	{
		if (mAccessToken != null)
		{
			SavedPreferences.getInstance(mContext).resetAccessToken();
			mAccessToken = null;
		}
	}

	public String getUsername()
	{
		return name;
	}

	public String getUserId()
	{
		return id;
	}

	/**
	 * Reads the screen name and id on a background thread and sends them joined as "id&name". The
	 * handler splits that back into an array. For example, id 12345 and name bob become
	 * "12345&bob", then {"12345", "bob"}. Any failure sends message 2 instead.
	 */
	public void setData(DownloadListener listner)
	{
		mListner = listner;
		Runnable run = new Runnable()
		{

			@Override
			public void run()
			{
				try
				{
					name = mTwitter.getScreenName();
					id = String.valueOf(mTwitter.getId());
					mTwtHandler.sendMessage(mTwtHandler.obtainMessage(1, id + "&" + name));
				}
				catch (IllegalStateException e)
				{
					e.printStackTrace();
					mTwtHandler.sendEmptyMessage(2);
				}
				catch (TwitterException e)
				{
					e.printStackTrace();
					mTwtHandler.sendEmptyMessage(2);
				}
			}
		};
		Thread thread;
		thread = new Thread(run);
		thread.start();
	}

	private Handler mTwtHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{

			// Message 1 carries the joined string, and message 2 reports failure. Both go to
			// mListner with code 861.
			if (msg.what == 1)
			{
				String response = msg.obj.toString();
				mListner.onSuccess(861, response.split("&"), null);
			}
			else if (msg.what == 2)
			{
				mListner.onError(861, "Error getting user data");
			}
		}
	};

	/**
	 * Makes a blocking network call on the caller's thread. Returns an empty string when there is
	 * no in-memory token or the call fails.
	 */
	public String getUserImageUrl()
	{
		String imageUrl = "";
		if (hasAccessToken())
		{
			try
			{
				User user = mTwitter.showUser(mTwitter.getId());
				imageUrl = user.getProfileImageURL().toString();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
			catch (TwitterException e)
			{
				e.printStackTrace();
			}
		}

		return imageUrl;
	}

	public void getUserTimeline(DownloadListener listner)
	{
		// Pages 1 to 8 are requested. From page 9 on, nothing is fetched, the loaded flag is set,
		// and the listener is not called.
		if (mcurrentPage < 9)
		{
		mTwitterHelper.getUserTimeline(listner, mTwitter, mContext, mcurrentPage);
		}
		else
		{
			setTwitterTimeLineLoaded(true);
		}
	}

	public void getUserMyProfilePhotos(DownloadListener listner)
	{
		mTwitterHelper.getUserMyProfilePhotos(listner, mTwitter, mContext, mCurrentProfilePage);

	}
	public void getFriendProfilePhotos(DownloadListener listner, long id)
	{
		
		 // The friend page is reset to 1 on every call, so this always fetches the first page
		 // whatever incrementFrenProfilePage did.
		 restFriendProfilePage();
		mTwitterHelper.getFriendProfilePhotos(listner, mTwitter, mContext, mFriendProfilePage, id);

	}
	public void incrementTimelinePage()
	{
		mcurrentPage++;
	}

	public void resetProfileTimeline()
	{
		mCurrentProfilePage = 1;
	}

	public void incrementProfilePage()
	{
		mCurrentProfilePage++;
	}
	public void incrementFrenProfilePage()
	{
		mFriendProfilePage++;
	}
	public int getProfilePage()
	{
		return mCurrentProfilePage;
	}
	public int getFrenProfilePage()
	{
		return mFriendProfilePage;
	}

	public void getMyFriends(Context context, DownloadListener listner)
	{
		twitterFriendsTask = new TwitterFriendsTask(context, mTwitter,listner);
		// The task receives the hasAccessToken result as its argument.
		twitterFriendsTask.execute(hasAccessToken());
	}

	/**
	 * Each running task is cancelled, cleared and dropped. Cancelling first means a doInBackground
	 * still running fails on the cleared fields inside a cancelled task, which drops the error
	 * instead of crashing the app. A task that is already cancelled is left alone. The helper's
	 * own tasks are cancelled last.
	 */
	public void cancelTasks()
	{
		if(twitterFriendsTask!=null && !twitterFriendsTask.isCancelled())
		{
			twitterFriendsTask.cancel(true);
			twitterFriendsTask.clear();
			twitterFriendsTask=null;
		}
		if(directTweetTask!=null && !directTweetTask.isCancelled())
		{
			directTweetTask.cancel(true);
			directTweetTask.clear();
			directTweetTask=null;
		}
		if(postCommentTask!=null && !postCommentTask.isCancelled())
		{
			postCommentTask.cancel(true);
			postCommentTask.clear();
			postCommentTask=null;
		}
		if(favouriteTask!=null && !favouriteTask.isCancelled())
		{
			favouriteTask.cancel(true);
			favouriteTask.clear();
			favouriteTask=null;
		}
		if(photoTweetTask!=null && !photoTweetTask.isCancelled())
		{
			photoTweetTask.cancel(true);
			photoTweetTask.clear();
			photoTweetTask=null;
		}
		if(mTwitterHelper!=null)
		{
			mTwitterHelper.cancelTasks();
		}
	}


	public void sendTweet(int receiver, String msg, String imageUrl,DownloadListener listner)
	{
		// Each send replaces the stored handle. A task still running from an earlier call can no
		// longer be reached by cancelTasks.
		directTweetTask = new  DirectTweetTask(listner,msg,imageUrl,receiver);
		directTweetTask.execute(mTwitter);
	}

	public void sendComment(DownloadListener listner, long id, String comment)
	{
		postCommentTask = new PostCommentTask(listner,id,comment);
		postCommentTask.execute(mTwitter);
		
	}
	public void sendFav(DownloadListener listner, long id, boolean status)
	{
		favouriteTask = new FavTask(listner,id,status);
		favouriteTask.execute(mTwitter);
		
	}
	
	public void postMediaTweet(DownloadListener listner, Context ctx, String tweet, Uri imageUri, String title, int compressRatio)
	{
		photoTweetTask = new PhotoTweetTask(listner,ctx, tweet,  imageUri,  title,  compressRatio);
		photoTweetTask.execute(mTwitter);

	}

	/**
	 * Shows a non-cancelable progress dialog, then fetches the request token on a background
	 * thread. The result goes to mHandler.
	 */
	public void authorize()
	{
		if (mProgressDlg == null)
		{
			mProgressDlg = new ProgressDialog(mContext);
		}
		mProgressDlg.setMessage("Initializing ...");
		mProgressDlg.setCancelable(false);
		mProgressDlg.show();

		new Thread()
		{
			@Override
			public void run()
			{
				String authUrl = "";
				int what = 1;

				try
				{
					newConsumerProvider();
					authUrl = mProvider.retrieveRequestToken(mConsumer, "khachack://connect");
					what = 0;
					Log.d(TAG, "Request token url " + authUrl);
				}
				catch (Exception e)
				{
					Log.d(TAG, "Failed to get request token");
					e.printStackTrace();
				}
				// what is 0 on success and 1 on failure. arg1 1 marks the request-token stage, and
				// obj carries the authorization URL (empty on failure).
				mHandler.sendMessage(mHandler.obtainMessage(what, 1, 0, authUrl));
			}
		}.start();
	}

	public void processToken(String callbackUrl)
	{
		// A callback on the app's scheme that contains "denied" is treated as the user refusing.
		// It is reported as message 3.
		if (callbackUrl.startsWith("khachack://connect") && callbackUrl.contains("denied"))
		{
			new Thread()
			{
				@Override
				public void run()
				{
					int what = 3;
					mHandler.sendMessage(mHandler.obtainMessage(what, 0, 0));
				}
			}.start();
		}
		else
		{
			try
			{
				((ActivityBase)(mContext)).runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						((ActivityBase) mContext).prepareDialog("Gathering data from Twitter...Please wait!");						
					}
				});
				
			}
			catch (Exception e)
			{
				Log.d(TAG, "Cant show dialog");
			}
			// The verifier is parsed before the thread starts. An empty result still goes to
			// retrieveAccessToken.
			final String verifier = getVerifier(callbackUrl);

			new Thread()
			{
				@Override
				public void run()
				{
					int what = 1;
					try
					{
						// Get the access token

						mProvider.retrieveAccessToken(mConsumer, verifier);
						// After retrieveAccessToken, the consumer holds the new access token and
						// secret, which are read back from it here.
						final AccessToken accessToken = new AccessToken(mConsumer.getToken(), mConsumer.getTokenSecret());
						storeAccessToken(accessToken);
						// Initialize the configuration
						setConfiguration(accessToken);

						what = 0;
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					// arg1 2 marks the access-token stage. what is 0 only if storing and
					// configuring both completed.
					mHandler.sendMessage(mHandler.obtainMessage(what, 2, 0));
				}
			}.start();
		}
	}

	private String getVerifier(String callbackUrl)
	{
		String verifier = "";
		try
		{
			callbackUrl = callbackUrl.replace("khachack", "http");
			URL url = new URL(callbackUrl);
			String query = url.getQuery();
			String array[] = query.split("&");
			for (String parameter : array)
			{
				String v[] = parameter.split("=");
				if (URLDecoder.decode(v[0]).equals("oauth_verifier"))
				{
					verifier = URLDecoder.decode(v[1]);
					break;
				}
			}
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		// Stays an empty string if the URL is malformed or has no oauth_verifier parameter.
		return verifier;
	}

	// Drops both download listeners held by the singleton.
	public static void clear()
	{
		mTwitterController.mListener = null;
		mTwitterController.mListner = null;
	}

	/* Handles the results posted by the login and token threads */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			((ActivityBase) mContext).removeDialog();
			if (mProgressDlg != null && mProgressDlg.isShowing())
			{
				mProgressDlg.dismiss();
			}
			if (msg.what == 3)
			{
				mListener.onError(820, "Twitter login cancelled");
			}
			else if (msg.what == 1)
			{
				if (msg.arg1 == 1)
				{
					mListener.onError(820, "Error getting request token");
				}
				else
				{
					mListener.onError(820, "Error getting access token");
				}
			}
			else
			{
				// Success from authorize opens the login page with the URL in obj. Success from
				// processToken marks the token as saved and reports onSuccess 820.
				if (msg.arg1 == 1)
				{
					showLoginDialog((String) msg.obj);
				}
				else
				{
					SavedPreferences.getInstance(mContext).saveTwitterToken(true);
					mListener.onSuccess(820, null, null);
				}
			}
		}
	};

	/**
	 * The dialog's completion value, which is the callback URL, goes to processToken. Errors and
	 * cancels go to mListener with code 820. Nothing is shown if the activity is finishing.
	 */
	private void showLoginDialog(String url)
	{
		final TwDialogListener listener = new TwDialogListener()
		{
			@Override
			public void onComplete(Object value)
			{
				processToken(value.toString());
			}

			@Override
			public void onError(String value)
			{
				mListener.onError(820, "Failed opening authorization page");
			}

			@Override
			public void onCancel()
			{
				mListener.onError(820, "");
			}
		};
		if (!((ActivityBase) mContext).isFinishing())
			new TwitterDialog(mContext, url, listener).show();
	}

	/**
	 * The private type that the public constructor requires.
	 */
	private static class SingleTonEnforcer
	{
	}

	public interface TwDialogListener
	{
		public void onComplete(Object value);

		public void onError(String value);

		public void onCancel();
	}

	public ArrayList<FriendsModel> getTwtFriendsList() {
		return twitterFriendsList;
	}

	/**
	 * Keeps the caller's list reference itself, because the freshly created list is replaced at
	 * once. A null argument clears the stored list.
	 */
	public void setTwtFriendsList(ArrayList<FriendsModel> twtFriendsList) {
		if(twtFriendsList  != null)
		{
			this.twitterFriendsList = new ArrayList<FriendsModel>() ;
			this.twitterFriendsList = twtFriendsList;
		}
		else
		{
			this.twitterFriendsList = null;
		}
	}

}
