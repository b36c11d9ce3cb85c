/*
 * Lists circles in one of three modes chosen by the previousScreen string. "My Circles" shows an
 * arrow, a friend-count badge and a delete button, "/share" shows a checkbox and appends the
 * friend count to the title, and any other value shows a checkbox in a different view. Each row's
 * background depends on its position, giving single, top, middle or bottom cell styles. The
 * constructor casts the Context to ActivityRequestCustomTitle, which then receives delete clicks,
 * except when previousScreen is the same string object as the literal "Add to Circle" or "/share"
 * (compared by reference).
 */
package com.velvino.khachack.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvino.khachack.R;
import com.velvino.khachack.base.ActivityRequestCustomTitle;
import com.velvino.khachack.base.NDTVBaseAdapter;
import com.velvino.khachack.model.CirclesModel;

import java.util.ArrayList;

public class CircleAdapter extends NDTVBaseAdapter{
	
	private CirclesModel circles;
	private ArrayList<CirclesModel> mCircles;
	private String mPreviousScreen;
	private TextView mCircleName;
	private ImageView mArrow, mCircleSelected;
	private TextView mBadge;
	private ActivityRequestCustomTitle myCircles;
	private Button mDeleteCircle;
	
	@Override
	public void clear() {
		if(mCircles!=null) {
		mCircles.clear();
		mCircles=null;
		}
		circles=null;
		mCircleName=null;
		if(mArrow!=null) {
			mArrow.setBackgroundDrawable(null);
			mArrow=null;
		}
		mBadge=null;
		mDeleteCircle=null;
		if(mCircleSelected!=null) {
			mCircleSelected.setBackgroundDrawable(null);
			mCircleSelected=null;
		} 
		super.clear();
	}
	
	public CircleAdapter(Context context, String previousScreen){
		super(context);
		this.mPreviousScreen = previousScreen;
		if (mPreviousScreen != "Add to Circle" && mPreviousScreen != "/share")
			this.myCircles = (ActivityRequestCustomTitle) context;
		mInflater = LayoutInflater.from(mContext);
	}
	
	@Override
	public int getCount() {
		return mCircles==null? 0:mCircles.size();
	}
	
	public void setListData(ArrayList<CirclesModel> listData) {

        if(mCircles!=null) {
	        mCircles.clear();
	        mCircles=null;
	    }
        // The list is copied, so later changes to the caller's list are not seen until setListData
        // runs again.
        this.mCircles = new ArrayList<CirclesModel>(listData);
         
	}
	
	public ArrayList<CirclesModel> getListData() {
        return mCircles;
	}
	
	@Override
	public Object getItem(int arg0) {
		return super.getItem(arg0);
	}
	 
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// The row's model is kept in a field and read throughout the binding below.
		circles = getListData().get(position);
		int friendsCount = circles.getFriendsCount();
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.circles_row, null);
			View name = convertView.findViewById(R.id.circle_name);
			// The name view's original padding is saved in its tag on first inflation. Middle rows
			// overwrite the padding, so every bind restores it first, keeping a recycled middle
			// view from keeping the narrow padding in a top or bottom row.
			name.setTag(R.id.circle_name, new int[]{name.getPaddingLeft(), name.getPaddingTop(),
					name.getPaddingRight(), name.getPaddingBottom()});
		}
		
		mCircleName = (TextView) convertView.findViewById(R.id.circle_name);
		if(mPreviousScreen.equals("My Circles")){
			mArrow = (ImageView) convertView.findViewById(R.id.circle_arrow);
			mArrow.setVisibility(mArrow.VISIBLE);
			mBadge =(TextView) convertView.findViewById(R.id.circle_badge);
			mBadge.setVisibility(mBadge.VISIBLE);
			// The count is shown as text, e.g. 4 becomes "4".
			mBadge.setText(friendsCount+"");
			mCircleName.setText(circles.getTitle());
			mDeleteCircle = (Button) convertView.findViewById(R.id.delete_circle);
			if(circles.getDeleteShown())
				mDeleteCircle.setVisibility(mDeleteCircle.VISIBLE);
			else
				mDeleteCircle.setVisibility(mDeleteCircle.GONE);
			// The circle id in the tag tells the shared delete listener which circle to remove.
			mDeleteCircle.setTag(circles.getId());
			mDeleteCircle.setOnClickListener(myCircles);		
		} else if (mPreviousScreen.equals("/share")) {
			mCircleSelected = (ImageView) convertView.findViewById(R.id.share_selected);
			mCircleSelected.setVisibility(mCircleSelected.VISIBLE);
			// Both branches give the same form, e.g. "Family (3)" or "Family (0)".
			if (circles.getFriendsCount() != 0)
				mCircleName.setText(circles.getTitle()+" ("+circles.getFriendsCount()+")");
			else
				mCircleName.setText(circles.getTitle()+" (0)");
			if (circles.getSelected())
				mCircleSelected.setImageResource(R.drawable.checkbox_selected);
			else
				mCircleSelected.setImageResource(R.drawable.checkbox_normal);
		} else {
			mCircleName.setText(circles.getTitle());
			mCircleSelected = (ImageView) convertView.findViewById(R.id.circle_selected);
			mCircleSelected.setVisibility(mCircleSelected.VISIBLE);
			if (circles.getSelected())
				mCircleSelected.setImageResource(R.drawable.checkbox_selected);
			else
				mCircleSelected.setImageResource(R.drawable.checkbox_normal);
		}
		int[] namePadding = (int[]) mCircleName.getTag(R.id.circle_name);
		mCircleName.setPadding(namePadding[0], namePadding[1], namePadding[2], namePadding[3]);
		// With 3 circles, position 0 gets the top style, 1 the middle style and 2 the bottom
		// style; a single circle gets the single-cell style.
		if(getListData().size() == 1 )
			convertView.setBackgroundResource(R.drawable.cell_single_normal);
		else if(position == 0)
			convertView.setBackgroundResource(R.drawable.top_cell_selector);
		else if(position > 0 && position == getListData().size()-1)
			convertView.setBackgroundResource(R.drawable.bottom_cell_selector);
		else {
			convertView.setBackgroundResource(R.drawable.middle_cell_selector);
			mCircleName.setPadding(0, 5, 10, 5);
		}
		// The row is tagged with the circle id so item click handlers can identify the circle.
		convertView.setTag(circles.getId());
		return convertView;
	}

}
