/*
 * Renders comments as rows with the author name in bold, followed by the comment text and a
 * profile photo. setListData keeps the caller's list by reference and ignores null, so the
 * previous list stays shown. getView builds an HTML string for each row and passes it through
 * Html.fromHtml. Any exception while binding is caught, and convertView is returned as it stands
 * at that point.
 */
package com.velvino.khachack.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvino.khachack.R;
import com.velvino.khachack.base.NDTVBaseAdapter;
import com.velvino.khachack.model.CommentsModel;
import com.velvino.khachack.widget.SBRemoteImageView;

import java.util.ArrayList;
import java.util.List;

public class CommentsAdapter extends NDTVBaseAdapter{
	private TextView tvComments;
	private ArrayList<CommentsModel> mCommentsList;
	private CommentsModel comments;
	private String text, picUrl;
	private SBRemoteImageView ivPicture;
	
	@Override
	public void clear() {
		if(mCommentsList!=null) {
			
			mCommentsList.clear();
			mCommentsList = null;
		
		}
			
		comments =null;
		tvComments =null;
		
		if(ivPicture!=null) {
			
			
			ivPicture.setBackgroundDrawable(null);
			ivPicture.reset();
			ivPicture =null;
		}
		text =null;
		picUrl =null;
		super.clear();
	}
	
	public CommentsAdapter(Context context) {
		super(context);
		this.mInflater = LayoutInflater.from(mContext);
		
	}
	@Override
	public int getCount() {
		return mCommentsList == null? 0: mCommentsList.size();
	}
	
	public void setListData(ArrayList<CommentsModel> commentsList) {

        // A null argument leaves the current list in place rather than emptying the adapter.
        if(commentsList!=null) {
	        
	        mCommentsList = commentsList;
        }
        
         
	}
	
	public List<CommentsModel> getListDaata() {
        return mCommentsList;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			
			comments = mCommentsList.get(position);
			if(convertView==null) {
				convertView = mInflater.inflate(R.layout.comment_view, null);
				
			}
			tvComments = (TextView) convertView.findViewById(R.id.tv_comments);
			ivPicture = (SBRemoteImageView) convertView.findViewById(R.id.iv_profile_photo);
			
			text ="";
			picUrl= "";
			// For name "Ana" and comment "Hi" this gives "<font><b>Ana : </b></font>Hi", shown as
			// a bold "Ana : " followed by Hi.
			text = "<font><b>" + comments.getName() + " : </b></font>" + comments.getComment();
			picUrl = comments.getmProfileUrl();
			tvComments.setText(Html.fromHtml(text));
			ivPicture.loadImmediate(picUrl, false);
			// The row is tagged with its comment model so click handlers can read the comment
			// directly.
			convertView.setTag(comments);
		} catch (Exception e) {
		}
		return convertView;
	}
}
