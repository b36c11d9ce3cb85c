package com.velvino.khachack.utils;

import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import twitter4j.Twitter;

/**
 * Holds the Twitter client and the OAuth provider and consumer of the login in progress, shared
 * across screens for the life of the process.
 */
public class TwitterApplication {

	private static Twitter mTwitter;
	private static OAuthProvider mProvider;
	private static CommonsHttpOAuthConsumer mConsumer;

	public static void setTwitter(Twitter twitter) {
		mTwitter = twitter;
	}

	public static OAuthProvider getProvider() {
		return mProvider;
	}

	public static void setProvider(OAuthProvider provider) {
		mProvider = provider;
	}

	public static CommonsHttpOAuthConsumer getConsumer() {
		return mConsumer;
	}

	public static void setConsumer(CommonsHttpOAuthConsumer consumer) {
		mConsumer = consumer;
	}
}
