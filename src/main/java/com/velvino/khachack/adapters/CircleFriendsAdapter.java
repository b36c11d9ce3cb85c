/*
 * Lists the members of a circle. Each row shows the name, the profile photo when a usable URL
 * exists, and either a network icon or a remove button in the same spot. setListData keeps the
 * caller's list without copying. The Context is cast to CircleFriends in the constructor and
 * receives remove-button clicks, so it must be that type. The button's tag holds the row position.
 */
package com.velvino.khachack.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.velvino.khachack.CircleFriends;
import com.velvino.khachack.R;
import com.velvino.khachack.base.NDTVBaseAdapter;
import com.velvino.khachack.model.CircleFriendsModel;
import com.velvino.khachack.widget.SBRemoteImageView;

import java.util.ArrayList;
import java.util.List;

public class CircleFriendsAdapter extends NDTVBaseAdapter implements ListAdapter{

	/**
	 * Starts as an empty list, so getCount is 0 before any data is set.
	 */
	private List<CircleFriendsModel> mCircleFriends = new ArrayList<CircleFriendsModel>();
	private TextView mFriendName;
	private Button mRemoveMember;
	private CircleFriendsModel mCircleFriend;
	private SBRemoteImageView mProfileImage;
	private ImageView sn_type;
	
	private CircleFriends mCircleMembers;
	
	@Override
	public void clear() {
		if(mCircleFriends!=null) {
			mCircleFriends.clear();
			mCircleFriends =null;
		
		}
		
		if(mRemoveMember!=null) {
		mRemoveMember.setTag(null);
		mRemoveMember = null;
		}
		if(mProfileImage!=null) {
			mProfileImage.setBackgroundDrawable(null);
			mProfileImage=null;
		}
		if(sn_type!=null) {
			sn_type.setBackgroundDrawable(null);
			sn_type=null;
		}
		mFriendName=null;
		mCircleFriend=null;
		super.clear();
	}
	
	public CircleFriendsAdapter(Context context){
		super(context);
		this.mInflater = LayoutInflater.from(this.mContext);
		// Throws ClassCastException if the Context is not a CircleFriends.
		mCircleMembers = (CircleFriends) mContext;
	}
	
	@Override
	public int getCount() {
		
		return mCircleFriends!=null?mCircleFriends.size():0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		mCircleFriend = mCircleFriends.get(position);
		if(convertView==null){
			convertView = mInflater.inflate(R.layout.members_list, null);
		}
		
		mFriendName = (TextView) convertView.findViewById(R.id.member_name);
		mFriendName.setText(mCircleFriend.getFriendName());
		sn_type = (ImageView) convertView.findViewById(R.id.friend_sn_type);
		mProfileImage = (SBRemoteImageView) convertView.findViewById(R.id.member_profile_photo);
		// A null URL, the text "null" or an empty string all hide the photo but keep its space,
		// since INVISIBLE is used rather than GONE.
		if (mCircleFriend.getProfileUrl() == null)
			mProfileImage.setVisibility(mProfileImage.INVISIBLE);
		else if(!mCircleFriend.getProfileUrl().equals("null") && !mCircleFriend.getProfileUrl().equals("") && mCircleFriend.getProfileUrl().length() != 0){
			mProfileImage.setVisibility(mProfileImage.VISIBLE);
			mProfileImage.loadImmediate(mCircleFriend.getProfileUrl());
		}
		else
			mProfileImage.setVisibility(mProfileImage.INVISIBLE);
		// Network identifiers: 200 Facebook, 201 Twitter, 202 Flickr, anything else e-mail
		if (mCircleFriend.getIdentifier() == 200)
			sn_type.setImageResource(R.drawable.facebook_sn);
		else if (mCircleFriend.getIdentifier() == 201)
			sn_type.setImageResource(R.drawable.twitter_sn);
		else if (mCircleFriend.getIdentifier() == 202)
			sn_type.setImageResource(R.drawable.flickr_sn);
		else
			sn_type.setImageResource(R.drawable.email);
		mRemoveMember = (Button) convertView.findViewById(R.id.remove);
		// One listener serves every row; the position tag set next tells it which member was
		// tapped.
		mRemoveMember.setOnClickListener(mCircleMembers);
		mRemoveMember.setTag(position);
		// The remove button and the network icon never show together: in delete mode the icon is
		// hidden, otherwise the button is.
		if(mCircleFriend.getDeleteShown()) {
			mRemoveMember.setVisibility(mRemoveMember.VISIBLE);
			sn_type.setVisibility(sn_type.GONE);
		}
		else {
			mRemoveMember.setVisibility(mRemoveMember.GONE);
			sn_type.setVisibility(sn_type.VISIBLE);
		}
		// The row itself is also tagged with its position, e.g. 0 for the first member.
		convertView.setTag(position);
		return convertView;
	}

	public List<CircleFriendsModel> getListData() {
        return mCircleFriends;
}
	
	public void setListData(ArrayList<CircleFriendsModel> pCircleMembers)
	{	
		// The caller's list is kept by reference, so changes to it appear on the next redraw, and
		// a null argument makes getCount return 0.
		mCircleFriends = pCircleMembers;
		
	}

}
