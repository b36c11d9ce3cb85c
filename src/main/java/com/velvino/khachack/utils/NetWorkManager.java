/*
 * Answers whether the device has a connected active network, through one lazily created shared
 * instance that keeps no state of its own.
 */
package com.velvino.khachack.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkManager {

	private static NetWorkManager mInstance;

	private NetWorkManager() {
	}

	public static NetWorkManager getInstance() {
		if (mInstance == null)
			mInstance = new NetWorkManager();
		return mInstance;
	}

	/**
	 * True when the active network is connected.
	 */
	public boolean getNetworkState(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// A null info means there is no active network, which counts as not connected.
		return info != null && info.isConnected();
	}
}
