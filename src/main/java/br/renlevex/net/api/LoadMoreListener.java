package br.renlevex.net.api;

import android.widget.AbsListView;

/**
 * Calls onLoadMore once each time the end of the list comes into view. A new listener takes the end
 * as already seen if it is on screen when the listener is set, so a list that is set again after a
 * page brought nothing does not ask again at once.
 */
public abstract class LoadMoreListener implements AbsListView.OnScrollListener {
    private int currentPage = 0;
    private boolean endInView = true;

    public abstract void onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        boolean atEnd = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
        if (atEnd && !endInView) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount);
        }
        endInView = atEnd;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
