// Stand-in for Google Analytics v2's Tracker: sendView records nothing.
package com.google.analytics.tracking.android;

public class Tracker {

	public void sendView(String screenName) {
	}
}
