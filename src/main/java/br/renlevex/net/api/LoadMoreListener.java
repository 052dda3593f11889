package br.renlevex.net.api;

import android.widget.AbsListView;

/**
 * Calls onLoadMore once each time the end of the list comes into view with more rows than the last
 * time it asked, so a page that brought nothing does not ask again.
 */
public abstract class LoadMoreListener implements AbsListView.OnScrollListener {
    private int currentPage = 0;
    private int askedAtCount = 0;

    public abstract void onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount > askedAtCount && firstVisibleItem + visibleItemCount >= totalItemCount) {
            askedAtCount = totalItemCount;
            currentPage++;
            onLoadMore(currentPage, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
