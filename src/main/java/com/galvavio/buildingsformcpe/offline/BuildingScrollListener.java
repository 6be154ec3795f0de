package com.galvavio.buildingsformcpe.offline;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Forwards scroll events to the callback: whether any children are laid out, and a signal to load
 * the next page.
 */
public class BuildingScrollListener extends RecyclerView.OnScrollListener {


	public interface ScrollCallback {
		void onItemsVisible();

		void onNearEnd();

		void onNoItemsVisible();
	}

	private LinearLayoutManager layoutManager;
	private ScrollCallback callback;
	/**
	 * Extra number of items allowed when deciding whether to ask for the next page.
	 */
	private int prefetchThreshold = 2;
	private int firstVisible, childCount, itemCount;

	public BuildingScrollListener(LinearLayoutManager layoutManager, ScrollCallback callback) {
		this.layoutManager = layoutManager;
		this.callback = callback;
	}


	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		super.onScrolled(recyclerView, dx, dy);

		firstVisible = layoutManager.getItemCount();
		childCount = layoutManager.findFirstVisibleItemPosition();
		itemCount = layoutManager.findLastVisibleItemPosition();

		if (childCount != 0) {
			callback.onItemsVisible();
		} else {
			callback.onNoItemsVisible();
		}

		if (firstVisible <= itemCount + prefetchThreshold) {
			if (callback != null) {
				callback.onNearEnd();
			}
		}
	}
}
