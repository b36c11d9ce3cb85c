/*
 * Supplies grid cells for a list of gallery items. setListData copies the caller's list, getCount
 * reports its size, and getView inflates or reuses a cell, loads the item's photo URL and tags the
 * cell with the item's type and picture id. Items that allow deletion get a visible close control
 * whose click listener is the hosting Context, so that Context must implement
 * View.OnClickListener. clear drops the list and view references before calling the base clear.
 */
package com.velvino.khachack.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvino.khachack.R;
import com.velvino.khachack.base.NDTVBaseAdapter;
import com.velvino.khachack.sbdownloadmanager.vo.GalleryItem;
import com.velvino.khachack.widget.SBRemoteImageView;

import java.util.ArrayList;
import java.util.List;

public class AlbumPhotosGridAdapter extends NDTVBaseAdapter{

	private ArrayList<GalleryItem> mMediaItems;
	private TextView mClose;
	private SBRemoteImageView mImage;
	
	@Override
	public void clear() {
			
		if(mMediaItems!=null) {
			mMediaItems.clear();
			mMediaItems=null;
		}
			
		if(mClose!=null) {
			mClose.setTag(null);
			mClose=null;
		}
			if(mImage!=null) {
				mImage.setBackgroundDrawable(null);
				mImage=null;
		}
		mContext=null;
		mMediaItems=null;
		super.clear();
	}
	
	public AlbumPhotosGridAdapter(Context pContext) {
		super(pContext);
		this.mContext = pContext;
        this.mInflater = LayoutInflater.from(this.mContext);
        
        
	}
	@Override
	public int getCount() {
		
		return mMediaItems!=null?mMediaItems.size():0;
	}
	
	public List<GalleryItem> getListData() {
        return mMediaItems;
}
 
public void setListData(List<GalleryItem> listData) {
        if(mMediaItems != null) {
                mMediaItems.clear();
                mMediaItems = null;
        }
        // The list is copied, so later changes to the caller's list do not reach the adapter until
        // setListData is called again; a null listData throws here.
        mMediaItems = new ArrayList<GalleryItem>(listData);
 
}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if(convertView==null)
		{
			convertView=mInflater.inflate(R.layout.grid_view, null);
			
		}
		
		if(mMediaItems!=null)
		{
		
		
		mClose=(TextView)convertView.findViewById(R.id.close);
		
		mImage=(SBRemoteImageView)convertView.findViewById(R.id.imageView1);
		
		
		
		// The cell may be recycled from another position, so it is reset before the new URL is
		// loaded.
		mImage.reset();
		
		
		mImage.loadImmediate(mMediaItems.get(position).getAlbumPhotosUrl());
		
		
		
		// The tag joins type and picture id with a dash, e.g. type 2 and id 55 give "2-55".
		convertView.setTag(getListData().get(position).getmType()+"-" + getListData().get(position).getPictureId());
		
		
		if(getListData().get(position).isDeleteEnabled()){
			
			
			// The position is stored as text, e.g. "3", so the shared click handler can tell which
			// item's close control was pressed.
			mClose.setTag(position+"");
			// This cast throws ClassCastException if the Context does not implement
			// View.OnClickListener.
			mClose.setOnClickListener((View.OnClickListener)mContext);
			mClose.setVisibility(mClose.VISIBLE);
		}else
		{
			mClose.setVisibility(mClose.GONE);
		}
		
		View tv=convertView.findViewById(R.id.count);
		// The count view in the shared grid layout is hidden in every cell of this grid.
		tv.setVisibility(mClose.GONE);
		
		}	
		
		return convertView;
	}


}
