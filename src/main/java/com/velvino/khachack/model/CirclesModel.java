/*
 * Mutable model of a circle with an id, a title, a selection flag, a delete flag and a list of
 * CircleFriendsModel entries. The friend count is a separate field from the list. The add methods
 * bump the count and append to the list, while the replace methods swap the list and leave the
 * count alone. Callers that replace the list must therefore call setFriendsCount themselves to
 * keep the two in step.
 */
package com.velvino.khachack.model;

import java.util.ArrayList;

public class CirclesModel {
	
	private String id ;
	
	private String title;
	private int friends_count;
	private boolean isSelected = false;
	private boolean delete_shown ;
	/**
	 * This is the live list returned by getFriendsColelction. Anything added to it directly
	 * bypasses friends_count.
	 */
	ArrayList<CircleFriendsModel> friendsColelction = new ArrayList<CircleFriendsModel>();
	
	
	public CirclesModel()
	{
		
	}
	
	public ArrayList<CircleFriendsModel> getFriendsColelction() {
		return friendsColelction;
	}
	
	/**
	 * Increments the count before appending. For example, a count of 2 becomes 3 and the list
	 * grows by one.
	 */
	public void addFriend(CircleFriendsModel friendModel)
	{
		
		setFriendsCount(getFriendsCount() + 1); 
		friendsColelction.add(friendModel);
	}
	
	/**
	 * Adds the incoming list's size to the count, so a count of 2 plus a 3-element list gives 5. A
	 * null argument throws NullPointerException at size() before anything changes.
	 */
	public void addAllFriend(ArrayList<CircleFriendsModel> friendModel)
	{
		
		setFriendsCount(getFriendsCount() + friendModel.size()); 
		friendsColelction.addAll(friendModel);
	}
	
	
	/**
	 * Replaces the list with the given reference and does not copy it. friends_count keeps its old
	 * value.
	 */
	public void resetAllFriend(ArrayList<CircleFriendsModel> friendModel)
	{
		friendsColelction=friendModel;
	}
	
	public void removeFriend()
	{
		
	}

	/**
	 * Same effect as resetAllFriend: the reference is stored and the count is not updated.
	 */
	public void setFriendsColelction(ArrayList<CircleFriendsModel> friendsColelction) {
		this.friendsColelction = friendsColelction;
	}
	
	public void setId(String id)
	{
		this.id=id;
	}
	
	public void setTitle(String title)
	{
		this.title=title;
	}
	
	public void setFriendsCount(int friends_count)
	{
		this.friends_count=friends_count;
	}
	
	public String getId()
	{
		return this.id;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public int getFriendsCount()
	{
		return this.friends_count;
	}
	
	
	public void setSelected(boolean isSelected)
	{
		this.isSelected=isSelected;
	}
	
	public boolean getSelected()
	{
		return isSelected;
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
