// Stand-in for the InMobi SDK's ad request: takes the location it is given and sends nothing.
package com.inmobi.androidsdk;

import android.location.Location;

public class IMAdRequest {

	public enum ErrorCode {
		NO_FILL
	}

	public void setCurrentLocation(Location location) {
	}
}
