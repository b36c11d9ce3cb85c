package com.velvino.khachack;

import android.support.v4.app.DialogFragment;

/**
 * Share dialog. Its host activity is an AlertPositiveListener and hears of the positive button.
 */
public class ShareDialog extends DialogFragment {

	public interface AlertPositiveListener {
		public void onPositiveClick(int from);
	}
}
