package com.velvino.khachack.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.velvino.khachack.android.widget.ImageFragment;
import com.velvino.khachack.sbdownloadmanager.vo.GalleryItem;

import java.util.ArrayList;
import java.util.List;

public class ImagePageradapter extends FragmentStatePagerAdapter {

	private ArrayList<GalleryItem> albumPhotos;
	private int mPosition;
	private Context mContext;

	public ImagePageradapter(FragmentManager fm, Context context) {
		super(fm);
		mContext = context;
	}

	/**
	 * 
	 * Method to get the url of that image which is currently displayed
	 * 
	 * @return url
	 */
	public String getImageUrl() {

		return getListData().get(mPosition).getAlbumPhotosUrlBig();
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
	public Fragment getItem(int pos) {
		// This records the last page created. The pager may create neighbouring pages ahead of
		// time, so getImageUrl() follows the last created page.
		mPosition = pos;
		return new ImageFragment(getListData().get(pos).getAlbumPhotosUrlBig(),
				mContext, pos);

	}

	@Override
	public int getCount() {
		// No null check here, so a list must be set before the pager asks for the count.
		return getListData().size();
	}

	/**
	 * 
	 * Clear method to clean up the resources this class has allocated.
	 * 
	 */
	public void clear() {

		if (getListData() != null && (!(getListData().isEmpty()))) {
			for (int i = 0; i < getListData().size(); i++) {
				if ((ImageFragment) getItem(i) != null) {
					((ImageFragment) getItem(i)).clear();
				}
			}

		}

		// Runs after the loop because the loop reads the list through getItem().
		if (albumPhotos != null) {
			albumPhotos.clear();
			albumPhotos = null;
		}

		mContext = null;
	}

}
