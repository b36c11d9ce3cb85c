// Stand-in for Bugsnag's crash reporter: register does nothing and nothing is reported.
package com.bugsnag.android;

import android.content.Context;

public class Bugsnag {

	public static void register(Context context, String apiKey) {
	}
}
