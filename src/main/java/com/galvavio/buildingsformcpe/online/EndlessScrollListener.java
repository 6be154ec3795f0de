/*
 * Turns RecyclerView scroll events into ScrollListener calls, using the LinearLayoutManager's
 * visible positions. Each onScrolled reports either onAwayFromTop or onAtTop, then may ask for
 * more items and may report reaching the top. No call is deduplicated, so the listener gets
 * repeats on every scroll step and has to ignore requests it is already serving.
 */
package com.galvavio.buildingsformcpe.online;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Pages a list in both directions: more items near the end, the previous page when the top is
 * reached while scrolling up.
 */
public class EndlessScrollListener extends RecyclerView.OnScrollListener {

    public interface ScrollListener {
        void onAwayFromTop();

        void onLoadMore();

        void onAtTop();

        void onReachedTop();
    }

    private LinearLayoutManager layoutManager;
    private ScrollListener listener;
    /**
     * Extra number of items allowed when deciding whether to ask for the next page.
     */
    private int prefetchThreshold = 2;

    public EndlessScrollListener(LinearLayoutManager layoutManager, ScrollListener listener) {
        this.layoutManager = layoutManager;
        this.listener = listener;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        int itemCount = layoutManager.getItemCount();

        // Away from the top the scroll-to-top button is shown.
        if (firstVisible > 0) {
            listener.onAwayFromTop();
        } else {
            listener.onAtTop();
        }

        // Only scrolling down asks for the next page; scrolling up near the top asks for the previous.
        if (dy >= 0 && itemCount <= lastVisible + prefetchThreshold) {
            listener.onLoadMore();
        }

        if (firstVisible == 0 && dy < 0) {
            listener.onReachedTop();
        }
    }
}
