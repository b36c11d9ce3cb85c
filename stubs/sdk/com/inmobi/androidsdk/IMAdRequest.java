// Stand-in for the InMobi SDK's ad request: holds the location it is given and nothing else.
package com.inmobi.androidsdk;

import android.location.Location;

public class IMAdRequest {

	public enum ErrorCode {
		NO_FILL
	}

	public void setCurrentLocation(Location location) {
	}
}
