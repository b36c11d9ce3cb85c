/*
 * Fills a grid of grid_view cells from MediaItem entries: each cell shows a cover image or a
 * no_image placeholder, and for albums either a photo count or a close button. setListData copies
 * the given list, setEvent chooses where getCount reads its size, and getView reads the copied
 * list. clear empties both lists and drops the view references.
 */
package com.velvino.khachack.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvino.khachack.R;
import com.velvino.khachack.base.NDTVBaseAdapter;
import com.velvino.khachack.model.FriendWallInfoModel;
import com.velvino.khachack.sbdownloadmanager.vo.MediaItem;
import com.velvino.khachack.widget.SBRemoteImageView;

import java.util.ArrayList;

public class PhotosGridAdapter extends NDTVBaseAdapter {

	private ArrayList<MediaItem> mMediaItems;
	private SBRemoteImageView mImage;
	private TextView mAlbumCount;
	private TextView mClose;
	private String imageUrl;
	private int mEventType;

	ArrayList<FriendWallInfoModel> mFriendsFeed;

	public PhotosGridAdapter(Context mContext) {
		super(mContext);
		mInflater = LayoutInflater.from(mContext);
	}

	/**
	 * 
	 * Clear method to clean up the resources which this class has allocated.
	 * 
	 */
	public void clear() {

		if (mMediaItems != null) {
			mMediaItems.clear();
			mMediaItems = null;
		}

		if (mFriendsFeed != null) {
			mFriendsFeed.clear();
			mFriendsFeed = null;
		}

		if (mImage != null) {
			mImage.setBackgroundDrawable(null);
			mImage = null;
		}

		mAlbumCount = null;
		mClose = null;
		imageUrl = null;
		super.clear();
	}

	@Override
	public int getCount() {

		// Event type 806 makes the count come from mFriendsFeed; any other value uses the media
		// list and yields 0 when it is null.
		if (mEventType == 806) {

			return mFriendsFeed.size();
		} else {

			return mMediaItems == null ? 0 : mMediaItems.size();
		}

	}

	public void setListData(ArrayList<MediaItem> listData) {

		if(mMediaItems != null)	{
			mMediaItems.clear();
			mMediaItems = null;
		}
		// Copies the items so later changes to the caller's list and this adapter's own clear() do
		// not affect each other; a null argument throws from the ArrayList constructor.
		mMediaItems = new ArrayList<MediaItem>(listData);

	}

	public ArrayList<MediaItem> getListData() {

		return mMediaItems;
	}

	/**
	 * 
	 * Method to set the event-type for this adapter
	 * 
	 */
	public void setEvent(int mEvent) {

		mEventType = mEvent;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.grid_view, null);
		}

		// With an empty list the inflated cell is returned unchanged.
		if (getListData().size() > 0) {

			mImage = (SBRemoteImageView) convertView
					.findViewById(R.id.imageView1);
			mAlbumCount = (TextView) convertView.findViewById(R.id.count);
			mClose = (TextView) convertView.findViewById(R.id.close);

			imageUrl = null;

			imageUrl = getListData().get(position).getCoverPhotoUrl();

			if (imageUrl == null)
				convertView.setTag(null);
			else {
				// The tag joins type, album id and album name with five dashes, for example
				// "album-----7-----Trip"; cells without a cover image get a null tag.
				convertView.setTag(getListData().get(position).getmType()
						+ "-----"
						+ getListData().get(position).getAlbumId()
						+ "-----"
						+ getListData().get(position).getAlbumName());
			}

			if (getListData().get(position).getmType()
					.equals("album")) {

				if (getListData().get(position).isDeleteEnabled()) {
					// The close button carries its position as a String and sends clicks to the
					// context, which must implement View.OnClickListener.
					mClose.setTag(position + "");
					mAlbumCount.setVisibility(View.GONE);
					mClose.setOnClickListener((View.OnClickListener) mContext);
					mClose.setVisibility(View.VISIBLE);
				} else {
					mClose.setVisibility(View.GONE);
					mAlbumCount.setVisibility(View.VISIBLE);

					mAlbumCount.setText(getListData().get(position)
							.getPhotosCount());
				}

			} else {
				// Items whose type is not "album" show neither the count nor the close button.
				mAlbumCount.setVisibility(View.GONE);
				mClose.setVisibility(View.GONE);
			}

			// A missing cover URL falls back to the no_image drawable so a recycled cell does not
			// keep an older image.
			if (imageUrl != null) {
				mImage.loadImmediate(imageUrl);
			} else {
				mImage.setImageResource(R.drawable.no_image);

			}

		}

		return convertView;
	}

}
