package com.velvino.khachack.facebook;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

public final class Util {

	/**
	 * Removes all WebView cookies, so the next dialog does not find the old Facebook session.
	 */
	public static void clearCookies(Context context) {
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
	}
}
