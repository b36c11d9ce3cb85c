/*
 * Callback with no arguments that tells a listener a location update has happened.
 */
package com.velvino.khachack.interfaces;

public interface LocationInterFace {

	void onLocationUpdate();
}
