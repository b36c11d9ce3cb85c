package com.velvino.khachack.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.GridView;

/**
 * GridView that asks its OnLoadMoreListener for the next page when the user scrolls to the last
 * row, once until onLoadMoreComplete. A GridView takes no footer, so the screen shows its own
 * progress.
 */
public class LoadMoreGridView extends GridView implements AbsListView.OnScrollListener {

	public interface OnLoadMoreListener {
		public void onLoadMore();
	}

	private OnLoadMoreListener mOnLoadMoreListener;
	private boolean mIsLoadingMore = false;
	private int mScrollState = SCROLL_STATE_IDLE;

	public LoadMoreGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnScrollListener(this);
	}

	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		mOnLoadMoreListener = onLoadMoreListener;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mScrollState = scrollState;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mOnLoadMoreListener != null && mScrollState != SCROLL_STATE_IDLE && !mIsLoadingMore
				&& visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
			mIsLoadingMore = true;
			mOnLoadMoreListener.onLoadMore();
		}
	}

	public void onLoadMoreComplete() {
		mIsLoadingMore = false;
	}

	public void clear() {
		mOnLoadMoreListener = null;
		mIsLoadingMore = false;
	}
}
