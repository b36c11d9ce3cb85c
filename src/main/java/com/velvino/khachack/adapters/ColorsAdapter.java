/*
 * Shows a swatch for each int in colors, filling the swatch view with that value through
 * setBackgroundColor, so the values are Android color ints. getPositionColor maps a color back to
 * its index.
 */
package com.velvino.khachack.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velvino.khachack.R;
import com.velvino.khachack.base.NDTVBaseAdapter;

public class ColorsAdapter extends NDTVBaseAdapter {

	private int[] colors;
	private int selected;
	private ImageView color;

	@Override
	public void clear() {
		colors=null;
		if(color!=null) {
			color.setBackgroundDrawable(null);
			color=null;
		}
		super.clear();
	}
	public ColorsAdapter(Context context) {
		super(context);
		this.mInflater = LayoutInflater.from(this.mContext);
	}
	
	public void setColors(int[] color) {
		// The array is kept by reference; null gives a count of 0.
		this.colors = color;
	}

	@Override
    public int getCount() {
        return colors==null?0:colors.length;
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        if(convertView==null)
        {
             convertView=mInflater.inflate(R.layout.color_item, null);
        }
        
        color = (ImageView)convertView.findViewById(R.id.color);
        // The array's value at this position becomes the swatch background, so its alpha bits
        // count too.
        color.setBackgroundColor(colors[position]);
        return convertView;
     }

	public void setSelectPosition(int position) {
		selected = position;
	}

	/**
	 * The search is linear and returns the first match, e.g. for colors {red, green, blue} and
	 * green the result is 1. An unknown color also returns 0, which looks the same as a match at
	 * the first position. A null array throws.
	 */
	public int getPositionColor(int color) {
		int index=0;
		for(Integer c: colors) {
			if(c==color) {
				return index;
			}
			index++;
		}
		return 0;
	}

}
