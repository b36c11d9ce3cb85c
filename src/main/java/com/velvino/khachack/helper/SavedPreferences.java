/*
 * Persists the user session, linked account tokens, downloaded configuration and UI flags in the
 * private "default_settings" SharedPreferences file, through one shared instance from getInstance.
 * Each setter opens an editor, writes its keys and commits synchronously. Each getter supplies its
 * own default for a missing key. Only the database-availability flag lives in a separate
 * "db_settings" file, reached through the stored context, so clearAllPreferences and logOut leave
 * it intact. Keys are case-sensitive, so pairs such as "fb_id" and "FB_ID" or "fl_id" and "FL_ID"
 * are separate entries.
 */
package com.velvino.khachack.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class SavedPreferences {

	/**
	 * Bound once, to default_settings from the context given on the first getInstance call.
	 */
	private SharedPreferences mPrefs;

	private static SavedPreferences mInstance = null;

	/**
	 * Read only by setDbAvailable and isDbAvailable; getInstance replaces it on each call that
	 * passes a non-null context.
	 */
	private Context mContext;

	/**
	 * The first call needs a non-null context because the constructor reads preferences from it.
	 * Later calls keep the same preferences but swap mContext for the application context when one
	 * exists, otherwise for the given context.
	 */
	public static SavedPreferences getInstance(Context mContext) {
		if (mInstance == null) {
			mInstance = new SavedPreferences(mContext);
		}
		if (mContext != null) {
			Context appContext = mContext.getApplicationContext();
			mInstance.mContext = appContext != null ? appContext : mContext;
		}
		return mInstance;
	}

	private SavedPreferences(Context context) {
		mPrefs = context.getSharedPreferences("default_settings",
				Context.MODE_PRIVATE);
	}
	
	public void saveUserId(String id) {
		Editor editor = mPrefs.edit();
		editor.putString("id", id);
		editor.commit();
	}
	
	/**
	 * Returns "" when no id was saved, the same value logOut writes.
	 */
	public String getUserId() {
		return mPrefs.getString("id", "");
	}
	
	/**
	 * Wipes every key in default_settings, then writes an empty id, so isLoggedOut returns true
	 * afterward.
	 */
	public void logOut() {
		clearAllPreferences();
		Editor editor = mPrefs.edit();
		editor.putString("id", "");
		editor.commit();
	}
	
	/**
	 * True only for an empty id, whether it was never saved or was cleared by logOut.
	 */
	public boolean isLoggedOut() {
		String userId = mPrefs.getString("id", "");
		return userId.equalsIgnoreCase("");
	}
	
	/**
	 * CIRCLE_COUNT written here is the same key that setCircleCount updates and getCircleCount
	 * reads.
	 */
	public void saveUserDetails(String primaryAccounId, String name, int primaryIdentifier, String email, String avatarUrl, int circleCount) {
        Editor editor = mPrefs.edit();
        editor.putString("primary_account_id", primaryAccounId);
        editor.putString("name", name);
        editor.putInt("Primary Identifier", primaryIdentifier);
        editor.putString("USER_EMAIL", email);
        editor.putString("USER_AVATAR", avatarUrl);
        editor.putInt("CIRCLE_COUNT", circleCount);
        editor.commit();
    }
	
	/**
	 * The first five key names are the same strings ConfigXmlParser reads through the value
	 * attribute.
	 */
	public void saveConfigurationDetails(String googleAnalyticsId, String facebookAppId, String facebookAppSecret, String twitterConsumerKey, 
			String twitterConsumerSecret, String aboutUs, String terms, String help, String posterCategories, String posterListing) {
        Editor editor = mPrefs.edit();
        editor.putString("googleanalyticsid", googleAnalyticsId);
        editor.putString("facebookAppId", facebookAppId);
        editor.putString("facebookAppSecret", facebookAppSecret);
        editor.putString("twitterConsumerKey", twitterConsumerKey);
        editor.putString("twitterConsumerSecret", twitterConsumerSecret);
        editor.putString("aboutus", aboutUs);
        editor.putString("termsandconditions", terms);
        editor.putString("help", help);
        editor.putString("postersCategories", posterCategories);
        editor.putString("postersListing", posterListing);
        editor.commit();
    }

	/**
	 * Stored under FACEBOOK_FRIENDS, and likewise TWITTER_FRIENDS and FLICKR_FRIENDS below;
	 * getFriendsStatus reads each back when given that exact key.
	 */
	public void setFbFriends(boolean isStored) {
		Editor editor = mPrefs.edit();
		editor.putBoolean("FACEBOOK_FRIENDS", isStored);
		editor.commit();

	}

    public void setTwFriends(boolean isStored) {
        Editor editor = mPrefs.edit();
        editor.putBoolean("TWITTER_FRIENDS", isStored);
        editor.commit();
    }

    public void setFlFriends(boolean isStored) {
        Editor editor = mPrefs.edit();
        editor.putBoolean("FLICKR_FRIENDS", isStored);
        editor.commit();
    }
	
	 public void setCircleCount(int count) {
        Editor editor = mPrefs.edit();
        editor.putInt("CIRCLE_COUNT", count);
        editor.commit();
    }
	 
	 public int getCircleCount() {
        return  mPrefs.getInt("CIRCLE_COUNT", 0);
    }

    /**
     * Reads any boolean under the key the caller passes, false when missing; for example
     * getFriendsStatus("TWITTER_FRIENDS") returns what setTwFriends stored.
     */
    public boolean getFriendsStatus(String sourceType) {
        return  mPrefs.getBoolean(sourceType, false);
    }

     /**
      * These configuration getters return null until saveConfigurationDetails has stored the key.
      */
     public String getAnalyticsId() {
		 return  mPrefs.getString("googleanalyticsid", null);
	 }
	 
	 public String getFacebookAppId() {
		 return  mPrefs.getString("facebookAppId", null);
	 }
	 
	 public String getFacebookSecret() {
		 return  mPrefs.getString("facebookAppSecret", null);
	 }
	 
	 public String getTwitterConsumerKey() {
		 return  mPrefs.getString("twitterConsumerKey", null);
	 }
	 
	 public String getTwitterConsumerSecret() {
		 return  mPrefs.getString("twitterConsumerSecret", null);
	 }
	 
	 public String getAboutUsUrl() {
		 return  mPrefs.getString("aboutus", null);
	 }
	 
	 public String getTermsUrl() {
		 return  mPrefs.getString("termsandconditions", null);
	 }
	 
	 public String getHelpUrl() {
		 return  mPrefs.getString("help", null);
	 }
	 
	 public String getPosterCategoriesUrl() {
		 return  mPrefs.getString("postersCategories", null);
	 }
	 
	 public String getPosterListingUrl() {
		 return  mPrefs.getString("postersListing", null);
	 }
	 

    public void setFbLocation(String location) {
        Editor editor = mPrefs.edit();
        editor.putString("location", location);
        editor.commit();
    }
    
    public String getFbLocation() {
        return mPrefs.getString("location", "");
    }
    
    public String getUserEmail() {
        return mPrefs.getString("USER_EMAIL", "");
    }
    
    public String getUserAvatar() {
        return mPrefs.getString("USER_AVATAR", "");
    }
    
    /**
     * fb_id, tw_id and fl_id back getFbConfigured, getTwtConfigured and getFlickrConfigured.
     * clearTwitterOAuth removes tw_id and clearOAuthToken removes fl_id.
     */
    public void saveAccountDetails(String fb, String tw, String fl) {
        Editor editor = mPrefs.edit();
        editor.putString("fb_id", fb);
        editor.putString("tw_id", tw);
        editor.putString("fl_id", fl);
        editor.commit();
    }
    
    public void saveFbId(String facebookId) {
        Editor editor = mPrefs.edit();
        editor.putString("fb_id", facebookId);
        editor.commit();
    }
    
    public void saveUserExists(boolean userExists) {
        Editor editor = mPrefs.edit();
        editor.putBoolean("exists", userExists);
        editor.commit();
    }
    
    public String getPrimaryAccountId() {
        return mPrefs.getString("primary_account_id", "");
    }
    
    public String getUserName() {
        return mPrefs.getString("name", "");
    }
    
    public int getPrimaryIdentifier() {
        return mPrefs.getInt("Primary Identifier", 0);
    }
    
    /**
     * Reads lowercase fb_id, not the FB_ID written by saveFacebookDetails.
     */
    public String getFbConfigured() {
        return mPrefs.getString("fb_id", null);
    }
    
    public String getTwtConfigured() {
        return mPrefs.getString("tw_id", null);
    }
    
    public String getFlickrConfigured() {
        return mPrefs.getString("fl_id", null);
    }
    
    public boolean getUserExists() {
        return mPrefs.getBoolean("exists", false);
    }
    
    public void setFbPreference(String pref) {
        Editor editor = mPrefs.edit();
        editor.putString("pref_enable_fb", pref);
        editor.commit();
    }
    
    
    public void setTwtPreference(String pref) {
        Editor editor = mPrefs.edit();
        editor.putString("pref_enable_twt", pref);
        editor.commit();
    }
    
    public void setFlickrPreference(String pref) {
        Editor editor = mPrefs.edit();
	editor.putString("pref_enable_flickr", pref);
	editor.commit();
   }
    
    /**
     * Defaults to "ENABLE", so each network counts as enabled until a setter stores another
     * string.
     */
    public String getFbPreference() {
        return  mPrefs.getString("pref_enable_fb", "ENABLE");
    }
    
    public String getTwtPreference() {
        return  mPrefs.getString("pref_enable_twt", "ENABLE");
    }
    
    public String getFlickrPreference() {
        return  mPrefs.getString("pref_enable_flickr", "ENABLE");
    }
    
    public void setRefreshTimeline(boolean refreshTimeline) {
        Editor editor = mPrefs.edit();
        editor.putBoolean("pref_refresh_timeline", refreshTimeline);
        editor.commit();
    }
    
    public boolean getRefreshTimeline(){
        return  mPrefs.getBoolean("pref_refresh_timeline", false);
    }

    /**
     * Only this overload writes FB_TOKEN, which isFbLogged checks; the two-argument overload
     * leaves any stored token unchanged.
     */
    public void saveFacebookDetails(String id, String token, String name){
        Editor editor = mPrefs.edit();
        editor.putString("FB_ID", id);
        editor.putString("FB_TOKEN", token);
        editor.putString("FB_NAME", name);
        editor.commit();
    }
    
    public void saveFacebookDetails(String id, String name){
        Editor editor = mPrefs.edit();
        editor.putString("FB_ID", id);
        editor.putString("FB_NAME", name);
        editor.commit();
    }

    /**
     * username and email are separate keys from the name and USER_EMAIL saved by saveUserDetails;
     * getFbEmailName and getFbEmailId read these two.
     */
    public void saveUserName(String username, String email) {
        Editor editor = mPrefs.edit();
        editor.putString("username", username);
        editor.putString("email", email);
        editor.commit();
    }

    public void saveFBavatar(String avatar) {
        Editor editor = mPrefs.edit();
        editor.putString("FB_AVATAR", avatar);
        editor.commit();

    }

    /**
     * True from the three-argument saveFacebookDetails until FB_TOKEN is removed, for example by
     * clearAllPreferences.
     */
    public boolean isFbLogged() {
		boolean exist = false;
		if (getFbToken() != null)
			exist = true;
		return exist;
	}

    public String getFbEmailName() {
		return mPrefs.getString("username", null);
	}

    public String getFbUserId() {
		return mPrefs.getString("FB_ID", null);
	}

    public String getFBUserName() {
		return mPrefs.getString("FB_NAME", null);
	}

    public String getFbToken() {
		return mPrefs.getString("FB_TOKEN", null);
	}

    public String getFbEmailId() {
        return mPrefs.getString("email", null);
    }

    /**
     * AUTH is a boolean kept apart from the token strings. resetAccessToken and clearTwitterOAuth
     * do not touch it, so isTwitterLogged can stay true after them.
     */
    public void saveTwitterToken(boolean isSuccess){
        Editor editor = mPrefs.edit();
        editor.putBoolean("AUTH", isSuccess);
        editor.commit();

    }

    public boolean isTwitterLogged() {
        return mPrefs.getBoolean("AUTH", false);
    }

    /**
     * Writes empty strings for the name and id and null for the token and secret. A null string
     * removes the key under the SharedPreferences editor contract, so the getters fall back to ""
     * and null.
     */
    public void resetAccessToken() {
        Editor editor = mPrefs.edit();
        editor.putString("user_name", "");
        editor.putString("TWITTER_ID", "");
        editor.putString("TWITTER_TOKEN", null);
        editor.putString("SECRET", null);
        editor.commit();
    }

    public void setTwitterToken(String token) {
        Editor editor = mPrefs.edit();
        editor.putString("TWITTER_TOKEN", token);
        editor.commit();
    }

    public void setTwitterSecret(String secret) {
        Editor editor = mPrefs.edit();
        editor.putString("SECRET", secret);
        editor.commit();
    }

    public void saveTwitterUserName(String name) {
        Editor editor = mPrefs.edit();
        editor.putString("user_name", name);
        editor.commit();

    }

    public void saveTwitterAvatar(String avatar) {
        Editor editor = mPrefs.edit();
        editor.putString("TWEET_AVATAR", avatar);
        editor.commit();

    }

    public void saveTwitterId(String id) {
        Editor editor = mPrefs.edit();
        editor.putString("TWITTER_ID", id);
        editor.commit();

    }

    public String getTwitterUsername() {
        return mPrefs.getString("user_name", "");
    }
    
    public String getTwitterId() {
        return mPrefs.getString("TWITTER_ID", "");
    }

    public String getTwitterToken() {
        return mPrefs.getString("TWITTER_TOKEN",
                null);
    }

    public String getTwitterSecret() {
        return mPrefs.getString("SECRET",
                null);
    }

    /**
     * Removes the name, token, secret and tw_id; TWITTER_ID, TWEET_AVATAR and AUTH stay as they
     * were.
     */
    public void clearTwitterOAuth(Context ctx) {
        Editor editor = mPrefs.edit();
        editor.putString("user_name", null);
        editor.putString("TWITTER_TOKEN", null);
        editor.putString("SECRET", null);
        editor.putString("tw_id", null);
        editor.commit();
    }

    
    //Flickr Preferences
    public void saveOAuthToken(Context ctx, String userName, String userId,
            int icon_farm, int icon_server, String oauthToken,
            String tokenSecret, String profileUrl) {

        // Icon farm and server are stored as ints; every other field is a string.
        Editor editor = mPrefs.edit();
        editor.putString("flickrj-android-oauthToken", oauthToken);
        editor.putString("flickrj-android-tokenSecret", tokenSecret);
        editor.putString("flickrj-android-userName", userName);
        editor.putString("flickrj-android-userId", userId);
        editor.putInt("flickrj-android-icon-farm", icon_farm);
        editor.putInt("flickrj-android-icon-server", icon_server);
        editor.putString("flickrj-android-userProfileUrl", profileUrl);
        editor.commit();
    }

    public String getFlickrOauthToken() {
        return mPrefs.getString("flickrj-android-oauthToken", null);
    }

    public String getFlickrTokenSecret() {
        return mPrefs.getString("flickrj-android-tokenSecret", null);
    }

    public String getFlickrUserName() {
        return mPrefs.getString("flickrj-android-userName", null);
    }

    public String getFlickrUserId() {
        return mPrefs.getString("flickrj-android-userId", null);
    }

    public int getFlickrIconFarm() {
        return mPrefs.getInt("flickrj-android-icon-farm", 0);
    }

    public int getFlickrIconServer() {
        return mPrefs.getInt("flickrj-android-icon-server", 0);
    }

    public String getFlickrUserProfileUrl() {
        return mPrefs.getString("flickrj-android-userProfileUrl", "");
    }

    /**
     * Removes the Flickr string fields and fl_id but keeps the icon farm and server ints, so their
     * getters still return the saved numbers.
     */
    public void clearOAuthToken(Context ctx) {
        Editor editor = mPrefs.edit();
        editor.putString("flickrj-android-oauthToken", null);
        editor.putString("flickrj-android-tokenSecret", null);
        editor.putString("flickrj-android-userName", null);
        editor.putString("flickrj-android-userId", null);
        editor.putString("flickrj-android-userProfileUrl", null);
        editor.putString("fl_id",null);
        editor.commit();
    }

    /**
     * Depends only on the OAuth token written by saveOAuthToken and removed by clearOAuthToken.
     */
    public boolean isFlickrLogged() {
        boolean exist = false;
        if (getFlickrOauthToken() != null)
            exist = true;
        return exist;
    }


    /**
     * Goes through mContext to the separate db_settings file, so clearing default_settings leaves
     * this flag untouched.
     */
    public void setDbAvailable(boolean isDbAvailable) {
        SharedPreferences mDbPrefs = mContext.getSharedPreferences("db_settings",
                Context.MODE_PRIVATE);
        Editor editor = mDbPrefs.edit();
        editor.putBoolean("isDbAvailable", isDbAvailable);
        editor.commit();
    }

    public void setConfigureDialog(boolean dialog) {
        Editor editor = mPrefs.edit();
        editor.putBoolean("CONFIGURE_ACCOUNTS_DIALOG", dialog);
        editor.commit();

    }

    /**
     * Defaults to true, so the dialog counts as wanted until setConfigureDialog(false) is called;
     * the location dialog flags below default the same way.
     */
    public boolean getConfigureDialog() {
        return mPrefs.getBoolean("CONFIGURE_ACCOUNTS_DIALOG", true);
    }

    public boolean isDbAvailable() {
        SharedPreferences mDbPrefs = mContext.getSharedPreferences("db_settings",
                Context.MODE_PRIVATE);
        return mDbPrefs.getBoolean("isDbAvailable", false);
    }

    public void setFbTagged(boolean isTagged) {
        Editor editor = mPrefs.edit();
        editor.putBoolean("tagged_photos", isTagged);
        editor.commit();
    }

    public boolean isFbTagged() {
        return mPrefs.getBoolean("tagged_photos", false);

    }

    /**
     * Clears only default_settings, so the db_settings flag survives. Keys with non-empty
     * defaults, such as the "ENABLE" preferences and the dialog flags, fall back to those
     * defaults.
     */
    public void clearAllPreferences() {
        //clear all preferences on logout
        Editor editor = mPrefs.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Stored as a float, so precision drops: between 32 and 64 the float spacing is 2^-18, about
     * 3.8e-6 degrees. getLatitude returns 0.0 when no value is stored.
     */
    public void setLatitude(double latitude){
        Editor editor = mPrefs.edit();
        editor.putFloat("LOCATION_LAT", (float)latitude);
        editor.commit();
    }

    public double getLatitude(){
        return mPrefs.getFloat("LOCATION_LAT", 0);
    }

    /**
     * Uses the same float storage, under the key LOCATION_LANG, which getLongitude reads.
     */
    public void setLongitude(double longitude){
        Editor editor = mPrefs.edit();
        editor.putFloat("LOCATION_LANG", (float) longitude);
        editor.commit();
    }

    public double getLongitude(){
        return mPrefs.getFloat("LOCATION_LANG", 0);
    }

    /**
     * FL_ID, FL_USER_NAME and FL_AVATAR are separate from the lowercase fl_id and the
     * flickrj-android keys, and clearOAuthToken does not remove them.
     */
    public void saveFlickrAccountName(String flickrAccountName) {
        Editor editor = mPrefs.edit();
        editor.putString("FL_USER_NAME", flickrAccountName);
        editor.commit();
    }

    public void saveFlickrUserID(String userId) {
        Editor editor = mPrefs.edit();
        editor.putString("FL_ID", userId);
        editor.commit();
    }

    public void saveFlickrAvatar(String flickr_avatar) {
        Editor editor = mPrefs.edit();
        editor.putString("FL_AVATAR", flickr_avatar);
        editor.commit();

    }

    public String getFlAvatar() {
        return mPrefs.getString("FL_AVATAR", "");
    }

    public String getFlUserId() {
        return mPrefs.getString("FL_ID", "");
    }

    public String getFlAccountName() {
        return mPrefs.getString("FL_USER_NAME", "");
    }

    public boolean enableLocationDialog() {
        return mPrefs.getBoolean("ENABLE_LOCATION_DIALOG", true);
    }

    public void setEnableLocationDialog(boolean isChecked) {
        Editor editor = mPrefs.edit();
        editor.putBoolean("ENABLE_LOCATION_DIALOG", isChecked);
        editor.commit();
    }

    public boolean requestLocationDialog() {
        return mPrefs.getBoolean("REQUEST_LOCATION_DIALOG", true);
    }

    public void setRequestLocationDialog(boolean isChecked) {
        Editor editor = mPrefs.edit();
        editor.putBoolean("REQUEST_LOCATION_DIALOG", isChecked);
        editor.commit();
    }

    public boolean isLocationEnabled() {
        return mPrefs.getBoolean("LOCATION_ENABLED", false);

    }

    public void setLocationEnabled(boolean isEnabled) {
        Editor editor = mPrefs.edit();
        editor.putBoolean("LOCATION_ENABLED", isEnabled);
        editor.commit();
    }

    /**
     * Reads the PINCH_ZOOM flag that setPinchZoom writes; it is true until set false.
     */
    public boolean showZoomToast() {
        return mPrefs.getBoolean("PINCH_ZOOM", true);
    }

    public void setPinchZoom(boolean isShowZoomToast) {
        Editor editor = mPrefs.edit();
        editor.putBoolean("PINCH_ZOOM", isShowZoomToast);
        editor.commit();
    }

}
