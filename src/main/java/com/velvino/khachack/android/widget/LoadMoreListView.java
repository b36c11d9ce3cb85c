package com.velvino.khachack.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.velvino.khachack.R;

/**
 * ListView that asks its OnLoadMoreListener for the next page when the user scrolls to the last
 * row. The load_more_footer shows its progress bar until onLoadMoreComplete.
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnLoadMoreListener {
		public void onLoadMore();
	}

	private OnLoadMoreListener mOnLoadMoreListener;
	private OnScrollListener mOnScrollListener;
	private boolean mIsLoadingMore = false;
	private int mScrollState = SCROLL_STATE_IDLE;
	private ProgressBar mProgressBarLoadMore;

	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		View footer = LayoutInflater.from(context).inflate(R.layout.load_more_footer, this, false);
		mProgressBarLoadMore = (ProgressBar) footer.findViewById(R.id.load_more_progressBar);
		mProgressBarLoadMore.setVisibility(View.GONE);
		addFooterView(footer, null, false);
		super.setOnScrollListener(this);
	}

	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		mOnLoadMoreListener = onLoadMoreListener;
	}

	/** Stays the list's own listener and hands the scroll on (AQuery sets one for delayed images). */
	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mOnScrollListener = l;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mScrollState = scrollState;
		if (mOnScrollListener != null)
			mOnScrollListener.onScrollStateChanged(view, scrollState);
	}

	/**
	 * Only a scroll by the user reaching the last row asks for more, and only once until
	 * onLoadMoreComplete.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mOnScrollListener != null)
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		if (mOnLoadMoreListener != null && mScrollState != SCROLL_STATE_IDLE && !mIsLoadingMore
				&& visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
			mIsLoadingMore = true;
			mProgressBarLoadMore.setVisibility(View.VISIBLE);
			mOnLoadMoreListener.onLoadMore();
		}
	}

	public void onLoadMoreComplete() {
		mIsLoadingMore = false;
		mProgressBarLoadMore.setVisibility(View.GONE);
	}

	/**
	 * Drops the listener; the footer stays for the next setAdapter.
	 */
	public void clear() {
		mOnLoadMoreListener = null;
		onLoadMoreComplete();
	}
}
