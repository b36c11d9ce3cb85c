// Stand-in for the InMobi SDK's banner view: a plain empty view; no ad is fetched or shown.
package com.inmobi.androidsdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class IMAdView extends View {

	public IMAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIMAdRequest(IMAdRequest request) {
	}

	public void loadNewAd(IMAdRequest request) {
	}

	public void setIMAdListener(IMAdListener listener) {
	}
}
