/*
 * Shows categories as cells with an image and a name, and marks one position as selected.
 * setListData copies the given list, and getView fills each cell. The container background and,
 * from API 11, the opacity depend on whether the cell's position equals the one last passed to
 * setSelectPosition. selected starts at 0, so the first cell looks selected until changed. getItem
 * returns null, so callers read items through getListData.
 */
package com.velvino.khachack.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvino.khachack.R;
import com.velvino.khachack.base.NDTVBaseAdapter;
import com.velvino.khachack.model.CategoriesModel;
import com.velvino.khachack.widget.SBRemoteImageView;

import java.util.ArrayList;
import java.util.List;

public class CategoriesAdapter extends NDTVBaseAdapter {

	private SBRemoteImageView category_image;
	private TextView category_name;
	private List<CategoriesModel> categories;
	private int selected;

	@Override
	public void clear() {
		mContext=null;
		if(categories!=null) {
			categories.clear();
			categories=null;
		}
		if(category_image!=null) {
			category_image.reset();
			category_image.setBackgroundDrawable(null);
			category_image=null;
		}
		category_name=null;
		super.clear();
	}
	public CategoriesAdapter(Context context) {
		super(context);
		this.mContext = context;
        this.mInflater = LayoutInflater.from(this.mContext);
	}
	
	public void setListData(ArrayList<CategoriesModel> listData) {
        if(categories!= null) {
        	categories.clear();
        	categories= null;
        }
        // The list is copied, so later changes to the caller's list are not seen; a null listData
        // throws here.
        categories= new ArrayList<CategoriesModel>(listData);
}
	
public List<CategoriesModel> getListData() {
    return categories;
}

@Override
public int getCount() {
	return categories==null?0:categories.size();
}

@Override
public View getView(int position, View convertView, ViewGroup parent) {
	if (convertView == null) {
		convertView = this.mInflater.inflate(R.layout.category_item, null);
	}

	// These fields only ever hold the views of the most recently bound cell.
	category_image = (SBRemoteImageView)convertView.findViewById(R.id.category_image);
	category_name = (TextView)convertView.findViewById(R.id.category_name);
	category_image.loadImmediate(getListData().get(position).getImageUrl());
	category_name.setText(getListData().get(position).getName());
	// With selected 2, cell 2 gets the selected background and alpha 1 while the others get alpha
	// 0.5. setSelectPosition does not redraw, so visible cells change only after the adapter is
	// notified.
	if(selected==position) {
		((LinearLayout)convertView.findViewById(R.id.categories_image_container)).setBackgroundResource(R.drawable.poster_category_container_selected);
		// View.setAlpha is only called from API level 11. Older devices show just the background
		// change.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			convertView.setAlpha(1);
		}
	} else {
		((LinearLayout)convertView.findViewById(R.id.categories_image_container)).setBackgroundResource(R.drawable.poster_category_container);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			convertView.setAlpha(0.5f);
		}
	}
	return convertView;
}

@Override
public Object getItem(int arg0) {
	// No item object or id is exposed through these; getListData is the way to reach the data.
	return null;
}

@Override
public long getItemId(int position) {
	return 0;
}

public void setSelectPosition(int position) {
	selected=position;
}
	

}
