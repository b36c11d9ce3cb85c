/*
 * Mutable bean for a friend's accounts, with three ids, a primary account id, three boolean flags
 * and an avatar URI. The flags are separate fields that default to false. Setting an id does not
 * set its flag, so callers must update both.
 */
package com.velvino.khachack.model;

public class FriendAccountModel {

	private String id;

	private String fbId;
	private String twId;
	private String fl_id;
	private String primaryAccId;
	/**
	 * These flags are not derived from the ids. For example, after setFbId("x"), isFbSet() still
	 * returns false until setFbSet(true) is called.
	 */
	private boolean fbSet = false, twSet = false, flSet = false;
	/**
	 * Initialised at declaration, so getAvatarUri does not return null unless null is passed to
	 * setAvatarUri.
	 */
	private String avatarUri = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFbId() {
		return fbId;
	}

	public void setFbId(String id) {
		this.fbId = id;
	}

	public String getTwId() {
		return twId;
	}

	public void setTwId(String id) {
		this.twId = id;
	}

	public String getFl_id() {
		return fl_id;
	}

	public void setFl_id(String id) {
		this.fl_id = id;
	}

	public String getPrimaryAccId() {
		return primaryAccId;
	}

	public void setPrimaryAccId(String primaryAccId) {
		this.primaryAccId = primaryAccId;
	}

	public boolean isFbSet() {
		return fbSet;
	}

	public void setFbSet(boolean fbSet) {
		this.fbSet = fbSet;
	}

	public boolean isTwSet() {
		return twSet;
	}

	public void setTwSet(boolean twSet) {
		this.twSet = twSet;
	}

	public boolean isFlSet() {
		return flSet;
	}

	public void setFlSet(boolean flSet) {
		this.flSet = flSet;
	}

	public String getAvatarUri() {
		return avatarUri;
	}

	public void setAvatarUri(String avatarUri) {
		this.avatarUri = avatarUri;
	}
}
