/*
 * Displays a web page in a WebView under a custom title bar, taking the title from the WEBURL_TYPE
 * extra and the page from STRING_URL. When the boolean config extra is set, it instead downloads
 * the XML configuration as request 881 and saves the parsed values. In that case onSuccess loads
 * the terms, help or about URL from SavedPreferences, chosen by the title. SettingsWebViewClient
 * keeps link navigation inside the WebView, hands mailto links to a send intent, and hides the
 * progress indicator when a page finishes. Press events toggle zoom support depending on how many
 * fingers are down.
 */
package com.velvino.khachack;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velvino.khachack.base.ActivityRequestCustomTitle;
import com.velvino.khachack.helper.ConfigXmlParser;
import com.velvino.khachack.helper.SavedPreferences;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;
import com.velvino.khachack.sbdownloadmanager.vo.ResultVO;

import java.io.IOException;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class WebViewActivity extends ActivityRequestCustomTitle {

    /**
     * WebView to show the content.
     */
    private WebView mWebView;

    /**
     * Url of the HTML page to load into the WebView.
     */
    private String url;
    private String activityType;
    /**
     * True when this screen must fetch the configuration first to learn which URL to show.
     */
    private boolean downloadConfig;
    private Map<String, String> mConfigMap;

    /**
     * Returning true tells the WebView the app handled the URL itself; returning false lets the
     * WebView load it normally.
     */
    private class SettingsWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            boolean isProcessed = true;
            if (!url.startsWith("khachack://connect")) {
                if (url.startsWith("authorize")) {
                    // Only URLs beginning with the literal text authorize fall through to the
                    // WebView's own loading.
                    isProcessed = false;
                } else if (url.startsWith("mailto:")) {
                    String[] email = url.split(":");
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email[1]});
                    startActivity(emailIntent);
                } else {
                    // Any other link is loaded in this same WebView, and true is returned, so the
                    // link opens here rather than in another app.
                    view.loadUrl(url);
                }
            }
            return isProcessed;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Hides the progress indicator that loadWebView turned on.
            showProgress(false);
            super.onPageFinished(view, url);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);

        // activityType drives both the title bar and which saved URL onSuccess picks.
        activityType = getIntent().getStringExtra("WEBURL_TYPE");
        // When the extra is absent the value defaults to false, and the page comes straight from
        // STRING_URL.
        downloadConfig = getIntent().getBooleanExtra("http://drop.velvino.com/ndtv/apps/config/photos-android.xml", false);
        super.setCustomTitleBar(activityType);

        mActionBar.setValuesForTitleBar(activityType, this);
        url = getIntent().getStringExtra("STRING_URL");

        if (downloadConfig) {
            if (isNetworkConnected()) {
                dowlodPreferences(this, this);
            } else {
                // Offline, loadWebView is never called, so mWebView stays null and only the toast
                // appears.
                showToast(getString(R.string.no_config));
            }
        } else {
            loadWebView(url);
        }
    }

    /**
     * Loads the given url into the WebView.
     * @param mUrl url of the page to load
     */
    private void loadWebView(String mUrl) {
        // All settings are applied before loadUrl, so the first page already runs with JavaScript
        // on, password and form saving off, and zoom controls enabled.
        showProgress(true);
        mWebView = (WebView) findViewById(R.id.layout_help_options);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new SettingsWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSavePassword(false);
        mWebView.getSettings().setSaveFormData(false);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.loadUrl(mUrl);
    }

    public void dowlodPreferences(Context context, DownloadListener listner) {
        placeRequest(881, context, listner, null);
    }

    @Override
    public void placeRequest(int requestType, Context context, DownloadListener listner, Object params) {

        super.placeRequest(requestType, context, listner, params);
        // Only type 881 sends a request; any other type only reaches the base class.
        switch (requestType) {

            case 881:
                placeServerRequest("https://config.example/apps/config/photos-android.xml", null, 1, "XML", context, false, requestType);
                break;

            default:
                break;
        }
    }


    @Override
    public synchronized void onResult(ResultVO result) {
        // Values are saved to SavedPreferences before super.onResult runs. Parse failures are
        // printed and leave the earlier values in place.
        if (result.getResultString() != null) {
            try {
                ConfigXmlParser parser = new ConfigXmlParser();
                mConfigMap = parser.parse(result.getResultString());
                String analyticsId = mConfigMap.get("googleanalyticsid");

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
        super.onResult(result);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Only press actions are checked; move and up events fall through to return true without
        // changing zoom.
        if (event.getAction() == MotionEvent.ACTION_DOWN ||
                event.getAction() == MotionEvent.ACTION_POINTER_1_DOWN ||
                event.getAction() == MotionEvent.ACTION_POINTER_DOWN ||
                (event.getAction()) == MotionEvent.ACTION_POINTER_2_DOWN ||
                (event.getAction() ) == MotionEvent.ACTION_POINTER_3_DOWN) {
            // The WebView is only set once a page has been loaded
            if (mWebView == null) {
                return true;
            }
            // With two or more fingers down, zoom is enabled for pinching; a single finger
            // disables it.
            if(event.getPointerCount() > 1) {
                mWebView.getSettings().setBuiltInZoomControls(true);
                mWebView.getSettings().setSupportZoom(true);
            } else {
                mWebView.getSettings().setBuiltInZoomControls(false);
                mWebView.getSettings().setSupportZoom(false);
            }
        }
        // Every touch event is reported as consumed.
        return true;
    }

    @Override
    public void intruptOnDestroy() {

    }

    @Override
    public void onError(int responseCode, String errorMessage) {
        // Any error hides the progress indicator, but only request 881 shows the no-config
        // message.
        showProgress(false);
        if (responseCode == 881) {
            showToast(getString(R.string.no_config));
        }
    }

    public void showProgress(boolean value) {
        super.showProgress(value);
    }

    @Override
    public synchronized void onSuccess(int requestCode, Object data, DownloadListener listner) {
        super.onSuccess(requestCode, data, listner);

        int requestType = requestCode;
        switch (requestType) {

            case 881:
                // Titles must match exactly; for example "Help" loads getHelpUrl, while any other
                // title loads no page after the config arrives.
                if (activityType.equals("Terms and Conditions")){
                    loadWebView(SavedPreferences.getInstance(getApplicationContext()).getTermsUrl());
                } else if (activityType.equals("Help")) {
                    loadWebView(SavedPreferences.getInstance(getApplicationContext()).getHelpUrl());
                } else if (activityType.equals("About")) {
                    loadWebView(SavedPreferences.getInstance(getApplicationContext()).getAboutUsUrl());
                }
                break;

            default:
                break;
        }
    }
    @Override
    public void finish() {
        super.finish();
    }


}
