/*
 * Working replacement for the load-more ListView of com.hereshem's pull-to-refresh library, which
 * no registry serves: while the user scrolls a non-empty list to its last row it calls
 * onLoadMore() once, and not again until onLoadMoreComplete().
 */
package com.hereshem.pulltorefreshloadmore;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	private OnLoadMoreListener onLoadMoreListener;
	private boolean loading;
	private int scrollState = SCROLL_STATE_IDLE;

	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnScrollListener(this);
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		onLoadMoreListener = listener;
	}

	public void onLoadMoreComplete() {
		loading = false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int state) {
		scrollState = state;
	}

	@Override
	public void onScroll(AbsListView view, int first, int visible, int total) {
		// Only a scroll by the user counts, not the layout that shows new rows.
		if (onLoadMoreListener != null && !loading && scrollState != SCROLL_STATE_IDLE && total > 0
				&& first + visible >= total) {
			loading = true;
			onLoadMoreListener.onLoadMore();
		}
	}
}
