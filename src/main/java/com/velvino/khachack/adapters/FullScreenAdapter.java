package com.velvino.khachack.adapters;

import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.velvino.khachack.R;
import com.velvino.khachack.base.NDTVBaseAdapter;
import com.velvino.khachack.sbdownloadmanager.DownloadListener;
import com.velvino.khachack.sbdownloadmanager.vo.GalleryItem;
import com.velvino.khachack.widget.TouchImageViewNew;

import java.util.ArrayList;
import java.util.List;

public class FullScreenAdapter extends NDTVBaseAdapter {

	private ArrayList<GalleryItem> albumPhotos;
	private TouchImageViewNew mFullScreenImage;

	private int currentPosition;

	private GestureDetector gestureDetector;

	private View.OnClickListener mOnClickListener;

	/**
	 * 
	 * Clear method to clean up the resources this class has allocated.
	 * 
	 */
	public void clear() {

		if (albumPhotos != null) {
			albumPhotos.clear();
			albumPhotos = null;
		}

		if (mFullScreenImage != null) {
			mFullScreenImage.setBackgroundDrawable(null);
			mFullScreenImage = null;
		}

		mFullScreenImage = null;
		super.clear();
	}

	/**
	 * 
	 * Constructor to initialize the adapter.
	 * 
	 * @param mContext
	 */
	public FullScreenAdapter(Context mContext, DownloadListener dListener) {
		super(mContext);
		mInflater = LayoutInflater.from(mContext);
	}

	/**
	 * 
	 * Method to set the data for the adapter
	 * 
	 * @param photos
	 */
	public void setListData(ArrayList<GalleryItem> photos) {

		albumPhotos = photos;

	}

	/**
	 * 
	 * Method to get the list of photos.
	 * 
	 */
	public List<GalleryItem> getListData() {

		return albumPhotos;
	}

	@Override
	public int getCount() {

		return albumPhotos == null ? 0 : albumPhotos.size();

	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	/**
	 * 
	 * Method to set Gesture Detector in order to apply Swipe to Next Image.
	 * 
	 * @param gestureDetector
	 */
	public void setGestureDetector(GestureDetector gestureDetector) {

		this.gestureDetector = gestureDetector;
	}

	public void setOnClickListener(View.OnClickListener l) {

		mOnClickListener = l;
	}
	
	public TouchImageViewNew getFullImage() {
		return mFullScreenImage;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// getImageUrl() reads the item at the position most recently bound here, and that need not
		// be the page on screen.
		currentPosition = position;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.fullscreen_item, null);
		}

		// This field always holds the view of the last bound row, and that is what getFullImage()
		// returns.
		mFullScreenImage = (TouchImageViewNew) convertView
				.findViewById(R.id.fullscreen_photo_posted);

		// The detector and listener are applied on every bind, so recycled views pick up the
		// latest values. They are null if the setters have not been called yet.
		mFullScreenImage.setGestureDetector(gestureDetector);

		mFullScreenImage.setOnClickListener(mOnClickListener);

		AQuery aq = new AQuery(convertView);
		
		// AQuery shows progressBar1 while loading the large URL. The two true flags turn on its
		// memory and file caching.
		aq.id(mFullScreenImage).progress(R.id.progressBar1)
				.image(getListData().get(position).getAlbumPhotosUrlBig(), true, true);
		
		return convertView;
	}

	/**
	 * 
	 * Method to get the url of that image which is currently displayed
	 * 
	 * @return url
	 */
	public String getImageUrl() {

		// This needs a list to be set and getView to have run at least once.
		return getListData().get(currentPosition).getAlbumPhotosUrlBig();
	}

}
