/*
 * Shows a Flickr sign-in page inside a dialog. onCreate opens a loading spinner, builds a vertical
 * layout with a title bar above a WebView that loads the given URL, and sizes that layout by
 * screen orientation. The inner WebViewClient drives the spinner from page start and finish
 * events. It hands any URL with the OAuth callback prefix to the listener's onComplete, and on a
 * load error it reports the error and dismisses the dialog. A back press reports onCancel before
 * the dialog closes.
 */
package com.velvino.khachack.flickr;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvino.khachack.R;

public class FlickrDialog extends Dialog {

	private FlickrDialogListner mListener;
	private ProgressDialog mSpinner;
	private WebView mWebView;
	private LinearLayout mContent;
	private TextView mTitle;
	private String mUrl;
	/**
	 * Dialog sizes as width, height in density-independent pixels; onCreate multiplies them by the
	 * screen density.
	 */
	final float[] DIMENSIONS_LANDSCAPE = { 460, 260 };
	final float[] DIMENSIONS_PORTRAIT = { 280, 420 };
	final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);
	/**
	 * Used directly as pixel values for the title's padding and icon gap, without density scaling.
	 */
	final int MARGIN = 4;
	final int PADDING = 2;

	public FlickrDialog(Context context, String url, FlickrDialogListner listner) {
		super(context);
		this.mUrl = url;
		this.mListener = listner;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Created first because the WebViewClient callbacks, started by loadUrl in setUpWebView,
		// show and dismiss this spinner.
		mSpinner = new ProgressDialog(getContext());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage("Loading...");
		mSpinner.setCancelable(true);
		mSpinner.show();
		// Must exist before setUpTitle and setUpWebView, which both add their views to it.
		mContent = new LinearLayout(getContext());
		mContent.setOrientation(LinearLayout.VERTICAL);
		setUpTitle();
		setUpWebView();
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		final float scale = getContext().getResources().getDisplayMetrics().density;
		// Example: a 720 by 1280 screen is portrait, so 280 by 420 is used; at density 2.0, 280 *
		// 2 + 0.5 truncates to 560 px and 420 * 2 + 0.5 truncates to 840 px.
		float[] dimensions = (display.getWidth() < display.getHeight()) ? DIMENSIONS_PORTRAIT
				: DIMENSIONS_LANDSCAPE;
		addContentView(mContent, new FrameLayout.LayoutParams(
				(int) (dimensions[0] * scale + 0.5f),
				(int) (dimensions[1] * scale + 0.5f)));
	}

	private void setUpTitle() {
		// Window features must be requested before content is added, so this call has to come
		// before addContentView in onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Drawable icon = getContext().getResources().getDrawable(
				R.drawable.flickr_icon);

		mTitle = new TextView(getContext());
		mTitle.setText("Flickr");
		mTitle.setTextColor(Color.WHITE);
		mTitle.setTypeface(Typeface.DEFAULT_BOLD);
		mTitle.setBackgroundColor(0xFF3459F1);
		mTitle.setPadding(MARGIN + PADDING, MARGIN, MARGIN, MARGIN);
		mTitle.setCompoundDrawablePadding(MARGIN + PADDING);
		mTitle.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		mContent.addView(mTitle);
	}

	private void setUpWebView() {
		mWebView = new WebView(getContext());
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		// Routes page events and link navigations to FlickrWebview below.
		mWebView.setWebViewClient(new FlickrWebview());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSavePassword(false);
		mWebView.getSettings().setSaveFormData(false);
		mWebView.loadUrl(mUrl);
		mWebView.setLayoutParams(FILL);
		mContent.addView(mWebView);
	}

	@Override
	public void onBackPressed() {
		// The listener is told before the superclass closes the dialog; a null listener is
		// tolerated here.
		if (mListener != null) {
			mListener.onCancel();
		}
		super.onBackPressed();
	}

	private class FlickrWebview extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Stays true except for URLs starting with "authorize", where false lets the WebView
			// handle the navigation itself as well.
			boolean isRedirect = true;
			Log.e("Flickr Call back URL", url);
			// Each URL is loaded into this same WebView before the prefix checks run.
			view.loadUrl(url);
			// The OAuth callback URL carries the verifier back to the listener
			if (url.startsWith("flickrj-android-sample-oauth")) {
				mListener.onComplete(url);
				isRedirect = true;
			} else if (url.startsWith("authorize")) {
				isRedirect = false;
			}

			return isRedirect;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// An error whose description contains "protocol" is not reported, but the dialog is
			// still dismissed.
			if (!description.contains("protocol")) {
				mListener.onError(description);
			}
			FlickrDialog.this.dismiss();
			// A failure to dismiss the spinner is only logged, so error handling still finishes.
			try {
				mSpinner.dismiss();
			} catch (Exception e) {
				Log.d("EXE", e.toString());
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			try {
				mSpinner.show();
			} catch (Exception e) {
				Log.d("EXE", e.toString());
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			try {
				// After every finished page the background turns transparent and the WebView is
				// shown; an IllegalArgumentException from dismissing the spinner is swallowed.
				mContent.setBackgroundColor(Color.TRANSPARENT);
				mWebView.setVisibility(View.VISIBLE);
				mSpinner.dismiss();
			} catch (IllegalArgumentException expt) {

			}
		}
	}
}
