/*
 * Builds the dialog in onCreate: first a spinner, then a title bar and a WebView that starts
 * loading mUrl at once, then adds both at a size picked by the display's orientation.
 * TwitterWebview watches navigation. The callback URL goes to mListener.onComplete and closes the
 * dialog, any load error goes to onError and closes it, and each page start and finish shows and
 * hides the spinner.
 */
package com.velvino.khachack.twitter;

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

/**
 * Hosts the Twitter authorization page in a WebView. It reports the callback URL, load errors and
 * back-press cancellation to mListener.
 */
public class TwitterDialog extends Dialog {

	private TwitterWorker.TwDialogListener mListener;
	private ProgressDialog mSpinner;
	private WebView mWebView;
	private LinearLayout mContent;
	private TextView mTitle;
	private String mUrl;
	/**
	 * Sizes are in dp, given as width then height. Portrait is used when the display is narrower
	 * than it is tall.
	 */
	final float[] DIMENSIONS_LANDSCAPE = { 460, 260 };
	final float[] DIMENSIONS_PORTRAIT = { 280, 420 };
	final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);
	/**
	 * Raw pixel values for the title's padding, not scaled by density.
	 */
	final int MARGIN = 4;
	final int PADDING = 2;

	public TwitterDialog(Context context, String url, TwitterWorker.TwDialogListener listener) {
		super(context);
		this.mUrl = url;
		this.mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The spinner is shown before the WebView exists, so it covers the first load. Being
		// cancelable, back can dismiss it without closing this dialog.
		mSpinner = new ProgressDialog(getContext());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage("Loading...");
		mSpinner.setCancelable(true);
		mSpinner.show();
		mContent = new LinearLayout(getContext());
		mContent.setOrientation(LinearLayout.VERTICAL);
		// setUpTitle calls requestWindowFeature, which has to come before content is added, so it
		// runs before addContentView below.
		setUpTitle();
		setUpWebView();
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		final float scale = getContext().getResources().getDisplayMetrics().density;
		// Example: on a 720x1280 display at density 2.0, portrait is chosen, and the content is
		// 280*2+0.5 → 560 by 420*2+0.5 → 840 pixels. Adding 0.5 before the int cast rounds to the
		// nearest pixel.
		float[] dimensions = (display.getWidth() < display.getHeight()) ? DIMENSIONS_PORTRAIT
				: DIMENSIONS_LANDSCAPE;
		addContentView(mContent, new FrameLayout.LayoutParams(
				(int) (dimensions[0] * scale + 0.5f),
				(int) (dimensions[1] * scale + 0.5f)));
	}

	private void setUpTitle() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Drawable icon = getContext().getResources().getDrawable(
				R.drawable.twitter_icon);

		mTitle = new TextView(getContext());
		mTitle.setText("Twitter");
		mTitle.setTextColor(Color.WHITE);
		mTitle.setTypeface(Typeface.DEFAULT_BOLD);
		mTitle.setBackgroundColor(0xFF1DA1F2);
		mTitle.setPadding(MARGIN + PADDING, MARGIN, MARGIN, MARGIN);
		mTitle.setCompoundDrawablePadding(MARGIN + PADDING);
		mTitle.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		mContent.addView(mTitle);
	}

	private void setUpWebView() {
		mWebView = new WebView(getContext());
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebViewClient(new TwitterWebview());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSavePassword(false);
		mWebView.getSettings().setSaveFormData(false);
		mWebView.loadUrl(mUrl);
		mWebView.setLayoutParams(FILL);
		mContent.addView(mWebView);
	}

	@Override
	public void onBackPressed() {
		// The listener hears onCancel before super closes the dialog; a null listener only skips
		// that report.
		if (mListener != null) {
			mListener.onCancel();
		}
		super.onBackPressed();
	}

	private class TwitterWebview extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.e("Twitter Call back URL", url);
			// The OAuth callback URL carries the verifier back to the listener, and the dialog
			// closes. Any other URL loads in the WebView.
			if (url.startsWith("khachack://connect")) {
				mListener.onComplete(url);
				TwitterDialog.this.dismiss();
				// The spinner may already be dismissed or its window gone, so any exception is
				// only logged.
				try {
					mSpinner.dismiss();
				} catch (Exception e) {
					Log.d("EXE", e.toString());
				}
				// Returning true keeps the WebView from trying to load the callback scheme itself.
				return true;
			}
			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// A load error on any page ends the sign-in: the listener gets the description, and
			// both the dialog and the spinner close.
			super.onReceivedError(view, errorCode, description, failingUrl);
			mListener.onError(description);
			TwitterDialog.this.dismiss();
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
				// Shown again on every new page, including redirects inside the sign-in flow, and
				// hidden in onPageFinished.
				mSpinner.show();
			} catch (Exception e) {
				Log.d("EXE", e.toString());
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			try {
				// IllegalArgumentException, which dismiss can throw when the spinner's window is
				// already gone, is ignored.
				mContent.setBackgroundColor(Color.TRANSPARENT);
				mWebView.setVisibility(View.VISIBLE);
				mSpinner.dismiss();
			} catch (IllegalArgumentException expt) {

			}
		}
	}
}
