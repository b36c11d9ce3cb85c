/*
 * Callback contract through which an action bar reports the view the user selected.
 */
package com.velvino.khachack.interfaces;

import android.view.View;

public interface ActionBarInterface {
	
	public void onActionBarActionSelection(View reference);

}
