package com.velvino.khachack.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvino.khachack.R;
import com.velvino.khachack.base.NDTVBaseAdapter;
import com.velvino.khachack.model.FontsModel;

import java.util.ArrayList;
import java.util.List;

public class FontsAdapter extends NDTVBaseAdapter{

	private List<FontsModel> fonts;
	private TextView font_name;
	private TextView font_style;
	private int selected;
	
	/**
	 * 
	 * Clear method to clean up the resources which this class has allocated.
	 * 
	 */
	public void clear()	{
		if(fonts != null) {
			fonts.clear();
			fonts = null;
		}
		font_name = null;
		if(font_style != null) {
			font_style.setTypeface(null);
			font_style = null;
		}
		super.clear();
	}
	
	/**
	 * Constructor to initialize an object of this class.
	 * 
	 * @param mContext
	 */
	public FontsAdapter(Context mContext) {
		super(mContext);
		mInflater = LayoutInflater.from(mContext);
	}
	
	/**
	 * 
	 * Returns the list of fonts
	 * 
	 * @return fonts
	 */
	public List<FontsModel> getListData(){
		return fonts;
	}
	
	/**
	 * Set the data adapter with the list of fonts.
	 * 
	 * @param list
	 */
	public void setListdata(ArrayList<FontsModel> list) {
		// The list is kept by reference, not copied, so clear() also empties the caller's list.
		fonts = list;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		// Returns 0 until a list is set, so the list shows no rows and getView is not asked for
		// any.
		return fonts == null ? 0 : fonts.size();
	}

	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup paranet) {
		
		// A recycled row is reused as is. Inflating happens only when the list has no row to
		// recycle.
		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.fonts_item, null);
		}
		
		font_name = (TextView) convertView.findViewById(R.id.font_name);
		font_style = (TextView) convertView.findViewById(R.id.font_style);
		font_name.setText(getListData().get(position).getFontName());
		font_style.setTypeface(getListData().get(position).getFontStyle());

		return convertView;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int arg0) {
		return null;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * 
	 * Set the position of the Selected font.
	 * 
	 * @param position
	 */
	public void setSelectPosition(int position) {
		selected = position;
	}
	
	/**
	 * Returns the position of the given font, or 0 if it is not in the list.
	 */
	public int getPositionFont(Typeface oldFont) {
		// Call only after a non-null list is set, since the loop reads it directly.
		int i = 0; 
		for(FontsModel temp: fonts) {
			// This compares object identity. An equal but distinct Typeface is not matched, and a
			// miss returns 0, the same as a match on the first entry.
			if(temp.getFontStyle() == oldFont) {
				return i;
			}
			i = i + 1;
		}
		return 0;
	}

}
