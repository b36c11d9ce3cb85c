package com.velvino.khachack.utils;

import com.velvino.khachack.interfaces.LocationInterFace;

/**
 * Tells the LocationInterFace set here about location updates.
 */
public class GPSUtils {

	private LocationInterFace mLocInterface;

	public void setLocInterface(LocationInterFace locInterface) {
		mLocInterface = locInterface;
	}
}
