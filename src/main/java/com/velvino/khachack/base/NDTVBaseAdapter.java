package com.velvino.khachack.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

/**
 * Base of the app's list and grid adapters. Subclasses give getCount and getView, set mInflater,
 * and call super.clear() from their own clear().
 */
public abstract class NDTVBaseAdapter extends BaseAdapter {

	protected Context mContext;
	protected LayoutInflater mInflater;

	public NDTVBaseAdapter(Context context) {
		mContext = context;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Drops the context and inflater.
	 */
	public void clear() {
		mContext = null;
		mInflater = null;
	}
}
