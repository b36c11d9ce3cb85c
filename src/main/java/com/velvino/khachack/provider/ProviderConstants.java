package com.velvino.khachack.provider;

/**
 * Holds the constants related to the content provider
 */
final class ProviderConstants {
	/**
	 * Authority for the provider
	 */
	static final String AUTHORITY = "com.velvino.khachack.provider";
	
	/**
	 * The schema to be appended to the authority
	 */
	static final String STR_CONTENT = "content://";
	
	/**
	 * The URI format for the URI
	 */
	static final String URI_FORMAT = STR_CONTENT + AUTHORITY + "/{0}";

}
