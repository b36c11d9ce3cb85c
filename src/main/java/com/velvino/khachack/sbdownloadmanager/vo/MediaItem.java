/*
 * Plain holder of album and picture attributes, each with a getter and setter and no validation or
 * derived values; GalleryItem builds on it and overrides the identifier, picture id and favorite
 * accessors.
 */
package com.velvino.khachack.sbdownloadmanager.vo;

public class MediaItem {

	private String mAlbumId;
	private String mAlbumName;
	private String mCoverPhotoUrl;
	private String mCoverPhotoUrlBig;
	/**
	 * Kept as text, so callers parse it themselves if they need a number.
	 */
	private String mPhotosCount;
	private String mSNType;
	private int mIdentifier;
	/**
	 * Both flags start false, and the identifier stays 0 until setIdentifier runs.
	 */
	private boolean isDeleteEnabled = false;
	private String mThumbUrl;
	private String mPictureId;
	private boolean isFavorited = false;
	private String mType;

	public String getmType() {
		return mType;
	}

	public void setmType(String mType) {
		this.mType = mType;
	}

	public String getAlbumId() {
		return mAlbumId;
	}

	public void setAlbumId(String mAlbumId) {
		this.mAlbumId = mAlbumId;
	}

	public String getAlbumName() {
		return mAlbumName;
	}

	public void setAlbumName(String mAlbumName) {
		this.mAlbumName = mAlbumName;
	}

	public String getSNType() {
		return mSNType;
	}

	public void setSNType(String mSNType) {
		this.mSNType = mSNType;
	}

	public String getPhotosCount() {
		return mPhotosCount;
	}

	public void setPhotosCount(String mPhotosCount) {
		this.mPhotosCount = mPhotosCount;
	}

	public String getCoverPhotoUrl() {
		return mCoverPhotoUrl;
	}

	public void setCoverPhotoUrl(String mCoverPhotoUrl) {
		this.mCoverPhotoUrl = mCoverPhotoUrl;
	}

	/**
	 * @return the mCoverPhotoUrlBig
	 */
	public String getCoverPhotoUrlBig() {
		return mCoverPhotoUrlBig;
	}

	/**
	 * @param mCoverPhotoUrlBig
	 *            the mCoverPhotoUrlBig to set
	 */
	public void setCoverPhotoUrlBig(String mCoverPhotoUrlBig) {
		this.mCoverPhotoUrlBig = mCoverPhotoUrlBig;
	}
	
	/**
	 * @return the mPictureId
	 */
	public String getPictureId() {
		return mPictureId;
	}

	/**
	 * On a GalleryItem this is overridden, so the id is stored in the subclass field and this
	 * field stays null.
	 */
	public void setPictureId(String mPictureId) {
		this.mPictureId = mPictureId;
	}

	public void setIdentifier(int _identifier) {
		mIdentifier = _identifier;
	}

	public int getIdentifier() {
		return mIdentifier;
	}

	public boolean isDeleteEnabled() {
		return isDeleteEnabled;
	}

	public void setDeleteEnabled(boolean isDeleteEnabled) {
		this.isDeleteEnabled = isDeleteEnabled;
	}

	public String getThumbUrl() {
		return mThumbUrl;
	}

	public void setThumbUrl(String mThumbUrl) {
		this.mThumbUrl = mThumbUrl;
	}

	 public boolean isFavorited() {
		return isFavorited;
	 }
	  
	 public void setFavorited(boolean isFavorited) {
		this.isFavorited = isFavorited;
	}

}
