/*
 * Holds one wall picture as an image URL and a picture id, with plain get and set access.
 */
package com.velvino.khachack.model;

public class FriendWallInfoModel {
	
	private String mImageUrl;
	private String mPictureId;

	public String getImageUrl() {
		return mImageUrl;
	}

	public void setImageUrl(String mImageUrl) {
		this.mImageUrl = mImageUrl;
	}

	public String getPictureId() {
		return mPictureId;
	}

	public void setPictureId(String mPictureId) {
		this.mPictureId = mPictureId;
	}
}
