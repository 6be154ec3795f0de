// Stand-in for androidx.recyclerview.widget.LinearLayoutManager: a vertical list; the RecyclerView
// stand-in's ListView lays the rows out, and this reports what it shows.
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    public int findFirstVisibleItemPosition() {
        return recyclerView == null || recyclerView.list.getChildCount() == 0
                ? RecyclerView.NO_POSITION : recyclerView.list.getFirstVisiblePosition();
    }

    public int findLastVisibleItemPosition() {
        return recyclerView == null || recyclerView.list.getChildCount() == 0
                ? RecyclerView.NO_POSITION : recyclerView.list.getLastVisiblePosition();
    }
}
