/*
 * Binds a list of FriendsModel entries to friends_item rows, each showing a profile photo, name,
 * network icon, a selection mark and a link button. setFriendsFeeds supplies the list,
 * setEventType picks the row mode, and getView applies both each time a row is drawn, so the view
 * fields only hold the widgets of the row drawn last. clear empties the stored list and drops the
 * view references, after which getCount returns 0.
 */
package com.velvino.khachack.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvino.khachack.LinkAccounts;
import com.velvino.khachack.R;
import com.velvino.khachack.base.NDTVBaseAdapter;
import com.velvino.khachack.model.FriendsModel;
import com.velvino.khachack.widget.SBRemoteImageView;

import java.util.ArrayList;

public class FriendsAdapter extends NDTVBaseAdapter {

	private TextView friendName;
	private SBRemoteImageView profileImage;
	private ImageView icon;
	private FriendsModel friendsModel;
	private ArrayList<FriendsModel> mFriendsList;
	private Button mLink;
	private LinkAccounts mLinkAccounts;
	private String mEventType;
	private ImageView selected;

	/**
	 * 
	 * Clear method to clean up the resources which this class has allocated.
	 * 
	 */
	public void clear()	{
		
		if(mFriendsList != null)	{
			mFriendsList.clear();
			mFriendsList = null;
		}
		
		if(profileImage != null)	{
			profileImage.setBackgroundDrawable(null);
			profileImage = null;
		}
		
		if(icon != null)	{
			icon.setBackgroundDrawable(null);
			icon = null;
		}
		
		if(mLink != null)	{
			mLink.setTag(null);
			mLink = null;
		}
		
		if(selected != null)	{
			selected.setBackgroundDrawable(null);
			selected = null;
		}
		
		friendName = null;
		friendsModel = null;
		mEventType = null;
		super.clear();
	}
	/**
	 * Constructor to initialize an Adapter of this class.
	 * 
	 * @param mContext
	 */
	public FriendsAdapter(Context mContext) {
		super(mContext);
		mInflater = LayoutInflater.from(mContext);
		// Starts with an empty list so the adapter reports zero rows before setFriendsFeeds is
		// called.
		mFriendsList = new ArrayList<FriendsModel>();
	}

	@Override
	public int getCount() {

		return mFriendsList != null ? mFriendsList.size() : 0;
		
	}

	@Override
	public Object getItem(int position) {
		// Unlike getCount this does not check for null, so it must not be called once clear has
		// set the list to null.
		return mFriendsList.get(position);
	}

	@Override
	public long getItemId(int arg0) {

		return arg0;
	}
	/**
	 * 
	 * Method to set data in form of ArrayList to be displayed in adapter.
	 * 
	 * @param mFriends
	 */
	public void setFriendsFeeds(ArrayList<FriendsModel> mFriends) {

		// Keeps the caller's list itself, not a copy, so later changes to it show up in the rows
		// and clear() empties that same list.
		mFriendsList = mFriends;

	}
	/**
	 * 
	 * @return ArrayList containing list of Friends
	 */
	public ArrayList<FriendsModel> getFriendList() {

		return mFriendsList;

	}
	/**
	 * 
	 * 
	 * Method to set Event type ("Link Accounts", "Add People" or "Friends") to be displayed in the adapter.
	 * 
	 * @param mEvent
	 */
	public void setEventType(String mEvent) {

		// getView compares this with equals against "Link Accounts", "Add People" and "Friends";
		// any other value, or null, leaves the link button and selection mark as the earlier steps
		// set them.
		mEventType = mEvent;

	}
	/**
	 * Method to retrieve the Event type set by setEventType() method
	 * @return	String, the event value set by the user.
	 */
	public String getEventType() {

		return mEventType;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Read before inflating so the same model serves every branch below.
		friendsModel = mFriendsList.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.friends_item, null);
		}
		profileImage = (SBRemoteImageView) convertView
				.findViewById(R.id.timeline_profile_photo);
		profileImage.loadImmediate(friendsModel.getProfileUrl(), false);
		friendName = (TextView) convertView
				.findViewById(R.id.friend_profile_name);
		icon = (ImageView) convertView.findViewById(R.id.sn_type);
		mLink = (Button) convertView.findViewById(R.id.linkButton);
		// Stored under the R.string.position key, which is kept apart from the plain tag that the
		// Link Accounts branch sets to the model.
		mLink.setTag(R.string.position, position);
		icon.setVisibility(View.VISIBLE);
		
		selected = (ImageView) convertView.findViewById(R.id.friend_selected);
		friendName.setText(friendsModel.getName());
		// Both branches set visibility because a recycled row may still show the previous row's
		// state.
		if(friendsModel.isSelected())	{
			selected.setVisibility(View.VISIBLE);
		}
		else	{
			selected.setVisibility(View.INVISIBLE);
		}
		
		if (mEventType != null) {
			if (mEventType.equals("Link Accounts")) {
				// In this mode the context must be a LinkAccounts, which then receives the
				// button's clicks; any other context fails the cast.
				mLinkAccounts = (LinkAccounts) mContext;
				mLink.setOnClickListener(mLinkAccounts);
				mLink.setVisibility(View.VISIBLE);
				selected.setVisibility(View.GONE);
				mLink.setTag(friendsModel);
				// Here the selected flag drives the button: a selected friend shows the unlink
				// drawable and "Unlink", an unselected one the link drawable and "Link".
				if (friendsModel.isSelected()) {
					mLink.setBackgroundResource(R.drawable.unlink_btn_selector);
					mLink.setText("Unlink");
				} else {
					mLink.setBackgroundResource(R.drawable.link_btn_selector);
					mLink.setText("Link");
				}
			} else if (mEventType.equals("Add People")) {
				mLink.setVisibility(View.GONE);
			} else if (mEventType.equals("Friends")) {
				mLink.setVisibility(View.GONE);
				selected.setVisibility(View.GONE);
			}
		}

		int identifier = friendsModel.getIdentifier();

		// Identifiers 200, 201 and 202 pick the facebook_sn, twitter_sn and flickr_sn drawables;
		// any other value leaves the icon background unchanged.
		if (identifier == 200) {
			icon.setBackgroundResource(R.drawable.facebook_sn);
		} else if (identifier == 201) {
			icon.setBackgroundResource(R.drawable.twitter_sn);
		} else if (identifier == 202) {
			icon.setBackgroundResource(R.drawable.flickr_sn);
		}

		// Lets click handlers on the row recover its FriendsModel from the view.
		convertView.setTag(friendsModel);
		return convertView;
	}

}
