/*
 * Extends MediaItem with a thumbnail URL, two album photo URLs and a created time. It redeclares
 * the identifier, picture id and favorite flag with overriding accessors, so through a GalleryItem
 * those values live in this class's fields while MediaItem's private copies keep their defaults.
 */
package com.velvino.khachack.sbdownloadmanager.vo;

public class GalleryItem extends MediaItem{

	private int mIdentifier;
	private boolean isFavorited = false;
	/**
	 * Separate from the inherited thumbUrl; setting one leaves the other unchanged.
	 */
	private String mThumbImageUrl;
	private String mPictureId;
	private String mAlbumPhotosUrl;
	private String mAlbumPhotosUrlBig;
	/**
	 * Stored as given; no unit conversion is applied here.
	 */
	private long mCreatedTime;
	

	public long getmCreatedTime() {
		return mCreatedTime;
	}

	public void setmCreatedTime(long mCreatedTime) {
		this.mCreatedTime = mCreatedTime;
	}

	@Override
	public String getPictureId() {
		return mPictureId;
	}

	@Override
	public void setPictureId(String mPictureId) {
		this.mPictureId = mPictureId;
	}
	
	public String getAlbumPhotosUrl() {
		return mAlbumPhotosUrl;
	}

	public void setAlbumPhotosUrl(String mPhotosUrl) {
		this.mAlbumPhotosUrl = mPhotosUrl;
	}

	public String getAlbumPhotosUrlBig() {
		return mAlbumPhotosUrlBig;
	}

	public void setAlbumPhotosUrlBig(String mPhotosUrlBig) {
		this.mAlbumPhotosUrlBig = mPhotosUrlBig;
	}
	
	@Override
	public void setIdentifier(int _identifier){
		mIdentifier = _identifier;
	}
	
	@Override
	public int getIdentifier(){
		return mIdentifier;
	}

	public String getThumbImageUrl() {
		return mThumbImageUrl;
	}

	public void setThumbImageUrl(String mThumbImageUrl) {
		this.mThumbImageUrl = mThumbImageUrl;
	}

	@Override
	public boolean isFavorited() {
		return isFavorited;
	}

	@Override
	public void setFavorited(boolean isFavorited) {
		this.isFavorited = isFavorited;
	}
}
