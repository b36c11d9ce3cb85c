package com.velvino.khachack.flickr.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.auth.Permission;
import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.velvino.khachack.base.ActivityBase;
import com.velvino.khachack.flickr.FlickrController;
import com.velvino.khachack.flickr.FlickrDialog;
import com.velvino.khachack.flickr.FlickrDialogListner;
import com.velvino.khachack.helper.SavedPreferences;

import java.net.URL;

/**
 * OAuth AsyncTask which will setup oauth credentials and show a login dialog to authorize application.
 */
public class OAuthTask extends AsyncTask<Void, Integer, String>
{

	private Context mContext;
	private ProgressDialog	mProgressDialog;
    /**
     * Sent with the request token. The provider returns the user to this URI after login.
     */
    private final Uri OAUTH_CALLBACK_URI = Uri.parse("flickrj-android-sample-oauth://oauth");
    private FlickrDialogListner mFlickrDialogListner ;
    public OAuthTask(Context contect)
	{
		mContext = contect;
	}
    
    public OAuthTask(Context context, FlickrDialogListner flickerDialogListner) {
		mContext = context;
		mFlickrDialogListner = flickerDialogListner;
	}
    
    @Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Stays up until onPostExecute dismisses it. setCancelable(false) blocks the back key.
		mProgressDialog = ProgressDialog.show(mContext, "", "Loading...");
		mProgressDialog.setCanceledOnTouchOutside(true);
		mProgressDialog.setCancelable(false);
	}

    @Override
	protected String doInBackground(Void... params) {
		try {
			
			Flickr flickr;
			
			flickr = FlickrController.getInstance().getFlickr();
                
            //Step 1. Get a request token then store it
            OAuthToken oauthToken = flickr.getOAuthInterface().getRequestToken(OAUTH_CALLBACK_URI.toString());

            String tokenSecret = oauthToken.getOauthTokenSecret();
            
            
            // Only the token secret is stored; the other fields are saved as null or 0. The secret
            // must survive until the user approves, because the OAuth access-token exchange is
            // signed with it.
            saveTokenSecrent(tokenSecret);

            //Step 2. Get the the login url
            URL url = flickr.getOAuthInterface().buildAuthenticationUrl(Permission.WRITE, oauthToken);

            //Step 3. Return the login url so it can be shown to the user
            return url.toString();        
        	
        }
		catch(Exception e) {
        	
        	Log.e("Error to oauth", e.toString());
        		// Failures come back as a string with an "error" prefix, so onPostExecute can tell
        		// them apart from a login URL.
        		return "error:" + e.getMessage();
        }
		
	}
    
    private void saveTokenSecrent(String tokenSecret)
    {
    	// The following properties are necessary to maintain the request token
        // for completing the OAuth handshake

        SavedPreferences.getInstance(mContext).saveOAuthToken(mContext, null, null, 0, 0,  null, tokenSecret,  null);

        Log.e("oauth token secret saved", "");
        
    }
    
    @Override
	protected void onPostExecute(String result) {
		if(mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		 if( result != null && !result.startsWith("error")) {
             //Step 4. Send the user to the login url to authorise the application

			 showLoginDialog(result);

         }else if (mFlickrDialogListner != null) {
             // Every failure reaches the listener as the same "Error" text.
             mFlickrDialogListner.onError("Error");
         }

		
	}
    

	private void showLoginDialog(String result) {
		
		// mContext must be an ActivityBase. The dialog is skipped while the activity is finishing,
		// because showing it then would fail.
		if(!((ActivityBase)mContext).isFinishing()){
		
			FlickrDialog flDialog = new FlickrDialog(mContext, result, mFlickrDialogListner);
			flDialog.show();
		}
    }
    
    
}
