/*
 * On every scroll event it reads the item count and the first and last visible positions from the
 * layout manager, then reports through ScrollCallback. When position 0 is visible it calls
 * onNoItemsVisible; otherwise it calls onItemsVisible.
 */
package com.galvavio.buildingsformcpe.offline;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Forwards scroll events to the callback: whether the list is scrolled away from its first item,
 * and a signal to load the next page.
 */
public class BuildingScrollListener extends RecyclerView.OnScrollListener {


	public interface ScrollCallback {
		void onItemsVisible();

		void onNearEnd();

		void onNoItemsVisible();
	}

	private LinearLayoutManager layoutManager;
	private ScrollCallback callback;
	private int prefetchThreshold = 2;
	private int itemCount, firstVisible, lastVisible;

	public BuildingScrollListener(LinearLayoutManager layoutManager, ScrollCallback callback) {
		this.layoutManager = layoutManager;
		this.callback = callback;
	}


	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		super.onScrolled(recyclerView, dx, dy);

		itemCount = layoutManager.getItemCount();
		firstVisible = layoutManager.findFirstVisibleItemPosition();
		lastVisible = layoutManager.findLastVisibleItemPosition();

		if (firstVisible != 0) {
			callback.onItemsVisible();
		} else {
			callback.onNoItemsVisible();
		}

		// Fires once the last visible item is within two of the end: with 10 items, a last visible
		// position of 8 gives 10 <= 10. It fires again on every scroll event while that holds.
		if (itemCount <= lastVisible + prefetchThreshold) {
			if (callback != null) {
				callback.onNearEnd();
			}
		}
	}
}
