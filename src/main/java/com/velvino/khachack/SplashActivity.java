/*
 * Shows the splash layout, wipes cached posters, poster categories and friends from the content
 * provider, and resets the friend and zoom flags. When a network is available, it then requests
 * the remote XML configuration and saves the parsed values in SavedPreferences. Independently, a
 * background thread waits up to mSplashTime milliseconds and then posts startHomeActivity to the
 * UI thread, which opens HomeActivity or ChoosePosterActivity and finishes. The volatile
 * mStartHome flag is shared by the UI thread, the timer thread and onDestroy, and lets teardown
 * stop the timer from launching the next screen.
 */
package com.velvino.khachack;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velvino.khachack.base.ActivityRequestBase;
import com.velvino.khachack.helper.ConfigXmlParser;
import com.velvino.khachack.helper.SavedPreferences;
import com.velvino.khachack.interfaces.LocationInterFace;
import com.velvino.khachack.provider.ContentProviderUris;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;
import com.velvino.khachack.sbdownloadmanager.vo.ResultVO;
import com.velvino.khachack.twitter.TwitterWorker;

import java.io.IOException;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class SplashActivity extends ActivityRequestBase implements LocationInterFace {

    /**
     * Milliseconds the timer thread waits; 3000 gives a splash of at most three seconds, or less
     * if the thread is interrupted.
     */
    private int mSplashTime = 3000;
    private Thread mSplashScreen;
    /**
     * Set by startHomeActivity and intruptOnDestroy; volatile because the timer thread reads it in
     * its finally block to decide whether to launch the next screen.
     */
    private volatile boolean mStartHome;
    private Intent intent;
    private Map<String, String> mConfigMap;

    /**
     * mStartHome is set before the interrupt on purpose: the interrupt wakes the timer's wait, and
     * its finally block must already see true to skip launching. The fields are then nulled so the
     * destroyed activity drops its references.
     */
    @Override
    public void intruptOnDestroy() {
        clear();
        mStartHome = true;
        if (mSplashScreen != null) {
            mSplashScreen.interrupt();
        }
        mSplashScreen = null;
        mUtils = null;
        intent = null;
    }

    @Override
    protected void onDestroy() {
        // Stops the timer before the base class tears down.
        intruptOnDestroy();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStartHome = false;
        setContentView(R.layout.splash_screen);
        initImageLoader(getApplicationContext());
        // Runs before the config request, so the cached tables and flags start from a reset state
        // on every creation of this screen.
        clearDBData();
        // Without a connection the config download is skipped, but the timer still starts, so
        // navigation goes ahead with whatever SavedPreferences already holds.
        if (isNetworkConnected()) {
            dowlodPreferences(this, this);
        }
        initThread();
    }

    /**
     * A null selection deletes every row of the three provider URIs. The three friend flags are
     * then set to false and pinch zoom to true.
     */
    private void clearDBData() {
        getContentResolver().delete(ContentProviderUris.URI_POSTERS, null, null);
        getContentResolver().delete(ContentProviderUris.URI_POSTERS_CATEGORY, null, null);
        getContentResolver().delete(ContentProviderUris.URI_FRIENDS, null, null);
        SavedPreferences.getInstance(this).setFbFriends(false);
        SavedPreferences.getInstance(this).setTwFriends(false);
        SavedPreferences.getInstance(this).setFlFriends(false);
        SavedPreferences.getInstance(this).setPinchZoom(true);
    }

    @Override
    public void placeRequest(int requestType, Context context, DownloadListener listner, Object params) {
        super.placeRequest(requestType, context, listner, params);
        // Whatever the request type, the same config XML is fetched; dowlodPreferences is the only
        // caller here and passes 881.
        placeServerRequest("https://config.example/apps/config/photos-android.xml", null, 1, "XML", context, false, requestType);
    }

    public void dowlodPreferences(Context context, DownloadListener listner) {
        // This activity acts as both the context and the download listener.
        placeRequest(881, context, listner, null);
    }

    public void initImageLoader(Context context) {

    }

    @Override
    public void onSuccess(int requestCode, Object data, DownloadListener listner) {
        super.onSuccess(requestCode, data, listner);
    }

    @Override
    public synchronized void onResult(ResultVO result) {
        super.onResult(result);
        // A null result string leaves the stored configuration unchanged. Parse errors are only
        // printed, so the splash still proceeds.
        if (result.getResultString() != null) {
            try {
                ConfigXmlParser parser = new ConfigXmlParser();
                mConfigMap = parser.parse(result.getResultString());
                String analyticsId = mConfigMap.get("googleanalyticsid");

                // A key missing from the XML yields null from the map and is passed on as null.
                SavedPreferences.getInstance(this).saveConfigurationDetails(analyticsId, mConfigMap.get("facebookAppId"),
                        mConfigMap.get("facebookAppSecret"),
                        mConfigMap.get("twitterConsumerKey"),
                        mConfigMap.get("twitterConsumerSecret"),
                        mConfigMap.get("aboutus"), mConfigMap.get("termsandconditions"),
                        mConfigMap.get("help"), mConfigMap.get("postersCategories"), mConfigMap.get("postersListing"));
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached whether or not parsing succeeded; here onSuccess only forwards to the base
        // class.
        onSuccess(result.getRequestCode(), result, null);
    }

    @Override
    public void onError(int requestCode, String errorMessage) {
        super.onError(requestCode, errorMessage);

    }

    @Override
    public void onLocationUpdate() {

    }

    // Waits for the splash time, then opens the next screen unless it was already started.
    private void initThread() {
        // The thread waits on its own monitor and nothing notifies it, so the wait ends by timeout
        // or interrupt. In both cases the finally block runs and, if the next screen was not yet
        // started, posts startHomeActivity to the UI thread. The trailing interrupt only sets the
        // thread's own flag, since run ends right after.
        mSplashScreen = new Thread() {
            @Override
            public void run() {
                try {
                    synchronized (this) {
                        wait(mSplashTime);
                    }
                } catch (InterruptedException e) {
                } finally {
                    if (!mStartHome) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                startHomeActivity();
                            }
                        });
                        interrupt();
                    }
                }
            }
        };
        mSplashScreen.start();
    }

    /**
     * mStartHome is set first so a later timer check cannot launch the next screen again. A
     * logged-out user goes to HomeActivity. Otherwise the Twitter worker is activated when a
     * Twitter login is stored, and ChoosePosterActivity opens. finish then removes the splash.
     */
    private void startHomeActivity() {
        mStartHome = true;
        if (SavedPreferences.getInstance(getApplicationContext()).isLoggedOut()) {
            intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
        } else {
            //start twitter if twitter is logged in
            if (SavedPreferences.getInstance(getApplicationContext()).isTwitterLogged()) {
                TwitterWorker.getInstance(getApplicationContext()).activateFactory();
            }
            intent = new Intent(this, ChoosePosterActivity.class);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Left empty so the Back key does nothing while the splash is showing.
     */
    @Override
    public void onBackPressed() {

    }
}
