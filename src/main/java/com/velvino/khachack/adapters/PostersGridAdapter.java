/*
 * Fills a grid of poster_grid_item cells from PosterModel entries: real posters show a thumbnail
 * and title, dummy entries show only the dunnt view. setListData copies the given list, getView
 * reads that copy by position, and clear empties it and drops the context and view references.
 */
package com.velvino.khachack.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvino.khachack.R;
import com.velvino.khachack.base.NDTVBaseAdapter;
import com.velvino.khachack.model.PosterModel;
import com.velvino.khachack.widget.SBRemoteImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PostersGridAdapter extends NDTVBaseAdapter {

	/**
	 * The adapter's own copy of the caller's list, made in setListData.
	 */
	private ArrayList<PosterModel> posters;
	private SBRemoteImageView poster_image;
	/**
	 * Held weakly, so this reference alone does not keep the last drawn row's text view alive.
	 */
	private WeakReference<TextView> poster_name;

	/**
	 * 
	 * Overridden Clear method to clean up the resources which this class has allocated.
	 * 
	 */
	public void clear()	{
		mContext = null;
		if(posters != null) {
			posters.clear();
			posters = null;

		}

		if (poster_image != null) {
			poster_image.setBackgroundDrawable(null);
			poster_image = null;

			poster_image = null;
		}

		poster_name = null;
		super.clear();	
	}
	
	public PostersGridAdapter(Context context) {
		super(context);
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}


	/**
	 * Method to set the object of ArrayList<PosterModel> as the data source for the adapter.
	 * 
	 * @param mListData
	 */
	public void setListData(ArrayList<PosterModel> mListData) {

		// Empties the previous copy before replacing it; the caller's list is untouched because
		// only copies are ever cleared.
		if(posters != null) {
			posters.clear();
			posters = null;
		}
		posters = new ArrayList<PosterModel>(mListData);

	}
	/**
	 * Returns the ArrayList object (of PosterModel) data source for this adapter.
	 * 
	 * @return ArrayList<PosterModel> source of data for this adapter.
	 */
	public ArrayList<PosterModel> getListData() {
		return posters;
	}



	@Override
	public int getCount() {
		return posters == null ? 0 : posters.size();

	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position; callers read posters through
		// getListData().get(position) instead.
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.poster_grid_item, null);

		}

		poster_image = (SBRemoteImageView)
				convertView.findViewById(R.id.poster_image);
		// The name is made visible on every call because a recycled cell may have been hidden by
		// the dummy branch.
		convertView.findViewById(R.id.poster_name).setVisibility(View.VISIBLE);
		poster_name = new WeakReference<TextView>((TextView) convertView.findViewById(R.id.poster_name));

		// Each branch sets the visibility of the name, the image container and the dunnt view, so
		// a recycled cell switching between dummy and real shows the right parts.
		if(!getListData().get(position).isDummy()) {
			convertView.findViewById(R.id.poster_image_container).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.dunnt).setVisibility(View.GONE);
			
			RelativeLayout mPosterImageContainer = (RelativeLayout)convertView.findViewById(R.id.poster_image_container);
			// The container background is applied only to real posters.
			mPosterImageContainer.setBackgroundResource(R.drawable.poster_thumb_container);
			
			poster_image.loadImmediate(getListData().get(position).getThumbUrl());

			poster_name.get().setText(getListData().get(position).getTitle());
		}else {
			convertView.findViewById(R.id.poster_name).setVisibility(View.GONE);
			convertView.findViewById(R.id.poster_image_container).setVisibility(View.GONE);
			convertView.findViewById(R.id.dunnt).setVisibility(View.VISIBLE);
		}

		return convertView;
	}


}
