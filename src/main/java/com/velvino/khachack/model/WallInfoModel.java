/*
 * Holds one wall post as a name, a photo string and a post id.
 */
package com.velvino.khachack.model;

public class WallInfoModel {

	private String mName, mPhoto, mPostId;

	/**
	 * setId and getId read and write mPostId.
	 */
	public void setId(String s) {
		mPostId = s;
	}

	public void setName(String s) {
		mName = s;
	}

	public void setPhoto(String s) {
		mPhoto = s;
	}

	public String getId() {
		return mPostId;
	}

	public String getName() {
		return mName;
	}

	public String getPhoto() {
		return mPhoto;
	}
}
