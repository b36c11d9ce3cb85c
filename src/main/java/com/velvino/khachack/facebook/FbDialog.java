/*
 * Shows a loading spinner, builds a vertical layout of a title bar over a WebView sized from the
 * screen, and loads mUrl. FbWebViewClient watches every navigation. Ordinary pages load in place
 * and bring the spinner back until they finish. The redirect is split by parseUrl, reported to the
 * listener, and closes both windows through dismissAll, and a load error is reported and closes
 * them the same way.
 */
package com.velvino.khachack.facebook;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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
 * Hosts a Facebook dialog page in a WebView. When the page redirects to Facebook.REDIRECT_URI the
 * redirect's parameters go to mListener: onComplete, onCancel for access_denied, onFacebookError
 * for another error. Load errors and back-press cancellation are reported too.
 */
public class FbDialog extends Dialog {

	private Facebook.DialogListener mListener;
	private ProgressDialog mSpinner;
	private WebView mWebView;
	private LinearLayout mContent;
	private TextView mTitle;
	private String mUrl;
	/**
	 * Sizes are in dp, given as width then height, as in FlickrDialog.
	 */
	final float[] DIMENSIONS_LANDSCAPE = { 460, 260 };
	/**
	 * Portrait is picked only when the display is narrower than it is tall, so a square display
	 * gets the landscape size.
	 */
	final float[] DIMENSIONS_PORTRAIT = { 280, 420 };
	final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);
	/**
	 * Used as pixels, not dp: the title gets 6 px of padding on its left and 4 px on the other
	 * sides.
	 */
	final int MARGIN = 4;
	final int PADDING = 2;

	public FbDialog(Context context, String url, Facebook.DialogListener listener) {
		super(context);
		this.mUrl = url;
		this.mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		mSpinner = new ProgressDialog(getContext());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage("Loading...");
		mSpinner.setCancelable(true);
		mSpinner.show();
		mContent = new LinearLayout(getContext());
		mContent.setOrientation(LinearLayout.VERTICAL);
		// setUpTitle requests FEATURE_NO_TITLE, which a window accepts only before content is
		// added, so it has to run before addContentView below.
		setUpTitle();
		setUpWebView();
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		final float scale = getContext().getResources().getDisplayMetrics().density;
		float[] dimensions = (display.getWidth() < display.getHeight()) ? DIMENSIONS_PORTRAIT
				: DIMENSIONS_LANDSCAPE;
		// The +0.5 rounds to the nearest pixel: 280 dp at density 1.5 gives 420.5, which is cut to
		// 420.
		addContentView(mContent, new FrameLayout.LayoutParams(
				(int) (dimensions[0] * scale + 0.5f),
				(int) (dimensions[1] * scale + 0.5f)));
	}

	private void setUpTitle() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Drawable icon = getContext().getResources().getDrawable(
				R.drawable.facebook_icon);

		mTitle = new TextView(getContext());
		mTitle.setText("Facebook");
		mTitle.setTextColor(Color.WHITE);
		mTitle.setTypeface(Typeface.DEFAULT_BOLD);
		mTitle.setBackgroundColor(0xFF6D84B4);
		mTitle.setPadding(MARGIN + PADDING, MARGIN, MARGIN, MARGIN);
		mTitle.setCompoundDrawablePadding(MARGIN + PADDING);
		mTitle.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		mContent.addView(mTitle);
	}

	private void setUpWebView() {
		mWebView = new WebView(getContext());
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebViewClient(new FbWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSavePassword(false);
		mWebView.getSettings().setSaveFormData(false);
		mWebView.loadUrl(mUrl);
		mWebView.setLayoutParams(FILL);
		mContent.addView(mWebView);
	}

	@Override
	public void onBackPressed() {
		if (mListener != null) {
			// The listener hears of the cancel before super.onBackPressed dismisses the dialog.
			mListener.onCancel();
		}
		super.onBackPressed();
	}

	/**
	 * The redirect's query and fragment parameters; a sign-in sends its token in the fragment.
	 */
	private static Bundle parseUrl(String url) {
		Uri uri = Uri.parse(url.replace('#', url.contains("?") ? '&' : '?'));
		Bundle values = new Bundle();
		for (String name : uri.getQueryParameterNames()) {
			values.putString(name, uri.getQueryParameter(name));
		}
		return values;
	}

	private void dismissAll() {
		FbDialog.this.dismiss();
		try {
			// A failure to dismiss the spinner is only logged, and the dialog itself is already
			// dismissed by then.
			mSpinner.dismiss();
		} catch (Exception e) {
			Log.d("EXE", e.toString());
		}
	}

	private class FbWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Pages other than the redirect load in the WebView as usual.
			if (!url.startsWith(Facebook.REDIRECT_URI)) {
				// Returning false lets the WebView load the page itself.
				return false;
			}
			Bundle values = parseUrl(url);
			String error = values.getString("error");
			if (error == null) {
				mListener.onComplete(values);
			} else if (error.equals("access_denied")) {
				mListener.onCancel();
			} else {
				mListener.onFacebookError(new FacebookError(error));
			}
			dismissAll();
			// Returning true keeps the WebView from loading the redirect's own scheme.
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			mListener.onError(new DialogError(description));
			dismissAll();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			try {
				// Each new page, for example after a form is submitted inside the dialog, brings
				// the spinner back until onPageFinished.
				mSpinner.show();
			} catch (Exception e) {
				Log.d("EXE", e.toString());
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			try {
				mContent.setBackgroundColor(Color.TRANSPARENT);
				mWebView.setVisibility(View.VISIBLE);
				// Only an IllegalArgumentException from these calls is swallowed; any other
				// exception still propagates.
				mSpinner.dismiss();
			} catch (IllegalArgumentException expt) {

			}
		}
	}
}
