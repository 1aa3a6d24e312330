package com.evdetor.girlsskinsforminecraft.network;

import android.widget.AbsListView;

/**
 * Watches a list's scroll position and calls onLoadMore with the next page number when the user
 * nears the end and no load is pending. A later growth in item count marks that load as done.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

	private int visibleThreshold = 5;
	private int currentPage = 0;
	private int previousTotal = 0;
	private boolean loading = true;
	private int startPage = 0;

	public EndlessScrollListener(int visibleThreshold) {
		this.visibleThreshold = visibleThreshold;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// A shrinking total means the adapter was reset, so paging restarts from startPage. An
		// empty list also re-arms loading, so the next growth counts as the first page.
		if (totalItemCount < previousTotal) {
			this.currentPage = this.startPage;
			this.previousTotal = totalItemCount;
			if (totalItemCount == 0) {
				this.loading = true;
			}
		}
		// Growth while loading means the requested page arrived. The new total becomes the
		// baseline and currentPage advances.
		if (loading && (totalItemCount > previousTotal)) {
			loading = false;
			previousTotal = totalItemCount;
			currentPage++;
		}
		// Example with a threshold of 5, a total of 20, 10 visible and first at 6: 10 <= 11, so
		// onLoadMore(currentPage + 1, 20) fires, and loading blocks repeats until the total grows.
		if (!loading
				&& (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
			onLoadMore(currentPage + 1, totalItemCount);
			loading = true;
		}
	}

	public abstract void onLoadMore(int page, int totalItemsCount);

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

}
