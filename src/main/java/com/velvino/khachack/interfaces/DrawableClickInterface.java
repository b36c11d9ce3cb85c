/*
 * Callback that passes a search name together with the TextView it refers to.
 */
package com.velvino.khachack.interfaces;

import android.widget.TextView;

public interface DrawableClickInterface {
	
	public void onSearch (String name,TextView refrenceName);

}
