/*
 * Mutable bean for one friend entry in a circle, holding account ids, name, two email fields,
 * profile URL, owning circle id, two ints and a flag. Each accessor reads or writes exactly one
 * field with no checks, so any value, null included, is stored as given. Unset strings stay null,
 * the ints stay 0 and the flag stays false.
 */
package com.velvino.khachack.model;

public class CircleFriendsModel {
	
	/**
	 * tw_id, fb_id, fl_id and primaryAccountId are independent fields, and nothing here links
	 * primaryAccountId to one of the other three.
	 */
	private String tw_id,fb_id,fl_id,primaryAccountId,mFbEmailId;
	private String friendId,friendName,emailId;
	private String profileUrl;
	private String circleId;

	/**
	 * Both ints default to 0, and nothing here checks index against any list size.
	 */
	private int identifier,index;
	
	/**
	 * Starts false and is changed only through setDeleteShown.
	 */
	private boolean delete_shown ;

	public String getFriendId() {
		return friendId;
	}

	public void setFriendId(String friendId) {
		this.friendId = friendId;
	}

	public String getFriendName() {
		return friendName;
	}

	public void setFriendName(String friendName) {
		this.friendName = friendName;
	}

	public String getTw_id() {
		return tw_id;
	}

	public void setTw_id(String tw_id) {
		this.tw_id = tw_id;
	}

	public String getFb_id() {
		return fb_id;
	}

	public void setFb_id(String fb_id) {
		this.fb_id = fb_id;
	}

	public String getFl_id() {
		return fl_id;
	}

	public void setFl_id(String fl_id) {
		this.fl_id = fl_id;
	}

	public String getPrimaryAccountId() {
		return primaryAccountId;
	}

	public void setPrimaryAccountId(String primaryAccountId) {
		this.primaryAccountId = primaryAccountId;
	}

	public int getIdentifier() {
		return identifier;
	}

	public void setIdentifier(int identifier) {
		this.identifier = identifier;
	}

	/**
	 * Reads mFbEmailId, which is a separate field from emailId, so the Fb email and the plain
	 * email never overwrite each other.
	 */
	public String getFbEmailId() {
		return mFbEmailId;
	}

	public void setFbEmailId(String emailId) {
		this.mFbEmailId = emailId;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
	
	public void setProfileUrl(String p_url)
	{
		this.profileUrl=p_url;
	}
	
	public String getProfileUrl()
	{
		return this.profileUrl;
	}
	
	public void setCircleId(String circleId)
	{
		this.circleId=circleId;
	}
	
	public String getCircleId()
	{
		return this.circleId;
	}
	
	public void setDeleteShown(boolean d)
	{
		delete_shown=d;
	}
	
	public boolean getDeleteShown()
	{
		return delete_shown;
	}
	
	

}
