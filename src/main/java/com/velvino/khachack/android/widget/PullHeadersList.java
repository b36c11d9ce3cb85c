package com.velvino.khachack.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velvino.khachack.R;

/**
 * ListView that carries the search_header as its first row. The host activity's click and touch
 * listeners go to the search field and button. A list set without the header flag keeps the row
 * last given to setSelectionFromTop, or opens under the header, which the user pulls down to reach.
 */
public class PullHeadersList extends ListView {

	private View mSearchHeader;
	private EditText mSearchEditText;
	private int mSelection = -1;
	private int mSelectionTop;

	public PullHeadersList(Context context, AttributeSet attrs) {
		super(context, attrs);
		addSearchHeader(context);
	}

	private void addSearchHeader(Context context) {
		mSearchHeader = LayoutInflater.from(context).inflate(R.layout.search_header, this, false);
		mSearchEditText = (EditText) mSearchHeader.findViewById(R.id.search_edit);
		View searchButton = mSearchHeader.findViewById(R.id.search_btn);
		if (context instanceof View.OnClickListener) {
			mSearchEditText.setOnClickListener((View.OnClickListener) context);
			searchButton.setOnClickListener((View.OnClickListener) context);
		}
		if (context instanceof View.OnTouchListener) {
			mSearchEditText.setOnTouchListener((View.OnTouchListener) context);
		}
		addHeaderView(mSearchHeader);
	}

	public EditText getSearchEditText() {
		return mSearchEditText;
	}

	public void clearText() {
		if (mSearchEditText != null)
			mSearchEditText.setText("");
	}

	/**
	 * Kept so that setAdapterHeader can apply it again: setAdapter drops a pending selection.
	 */
	@Override
	public void setSelectionFromTop(int position, int y) {
		mSelection = position;
		mSelectionTop = y;
		super.setSelectionFromTop(position, y);
	}

	public void setAdapterHeader(ListAdapter adapter, boolean showHeader) {
		setAdapter(adapter);
		if (showHeader) {
			setSelection(0);
		} else if (mSelection >= 0) {
			super.setSelectionFromTop(mSelection, mSelectionTop);
		} else {
			setSelection(getHeaderViewsCount());
		}
	}

	public void clearHeaders() {
		if (mSearchHeader != null) {
			removeHeaderView(mSearchHeader);
			mSearchHeader = null;
			mSearchEditText = null;
		}
	}
}
