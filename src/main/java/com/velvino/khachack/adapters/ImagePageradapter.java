package com.velvino.khachack.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.velvino.khachack.android.widget.ImageFragment;
import com.velvino.khachack.sbdownloadmanager.vo.GalleryItem;

import java.util.ArrayList;
import java.util.List;

public class ImagePageradapter extends FragmentStatePagerAdapter {

	private ArrayList<GalleryItem> albumPhotos;
	private int mPosition;
	private Context mContext;
	private SparseArray<ImageFragment> mFragments = new SparseArray<ImageFragment>();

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
		// The pager may create neighbouring pages ahead of time, so the displayed
		// position is recorded in setPrimaryItem() instead.
		return new ImageFragment(getListData().get(pos).getAlbumPhotosUrlBig(),
				mContext, pos);

	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		mPosition = position;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object item = super.instantiateItem(container, position);
		mFragments.put(position, (ImageFragment) item);
		return item;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		mFragments.remove(position);
		super.destroyItem(container, position, object);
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
				ImageFragment fragment = mFragments.get(i);
				if (fragment != null) {
					fragment.clear();
				}
			}

		}

		// Runs after the loop because the loop is bounded by the list size.
		if (albumPhotos != null) {
			albumPhotos.clear();
			albumPhotos = null;
		}

		mContext = null;
	}

}
