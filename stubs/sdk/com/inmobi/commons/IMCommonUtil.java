// Stand-in for the InMobi SDK's log level setting; it records nothing.
package com.inmobi.commons;

public class IMCommonUtil {

	public enum LOG_LEVEL {
		DEBUG
	}

	public static void setLogLevel(LOG_LEVEL level) {
	}
}
