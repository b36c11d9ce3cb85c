package com.velvino.khachack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the browser's part for a sign-in dialog (a WebView under Robolectric loads nothing): asks
 * the stand-in server for the page the dialog opened and hands the redirect it answers to the
 * dialog's WebViewClient.
 */
public class Browser {

	/** Waits for a shown dialog of that class, then completes its sign-in. */
	public static void signIn(Class<? extends Dialog> type) throws Exception {
		Wait.until(() -> dialog(type) != null);
		WebView web = webView(dialog(type).getWindow().getDecorView());
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location"));
	}

	public static Dialog dialog(Class<? extends Dialog> type) {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (type.isInstance(dialog) && dialog.isShowing())
				return dialog;
		return null;
	}

	private static WebView webView(View view) {
		if (view instanceof WebView)
			return (WebView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}
}
