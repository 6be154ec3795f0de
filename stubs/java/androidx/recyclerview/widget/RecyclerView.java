// Stand-in for androidx.recyclerview.widget.RecyclerView: a small list view that shows its adapter's
// holders in a platform ListView and reports the ListView's scrolling to its scroll listeners.
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public class RecyclerView extends FrameLayout {
    public static final int NO_POSITION = -1;

    final ListView list;
    private Adapter adapter;
    private LayoutManager layout;
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();
    private final RecycledViewPool pool = new RecycledViewPool();
    // Item count as of the last notify, so the ListView never sees an unannounced change.
    private int count;
    private int lastFirst = NO_POSITION, lastLast = NO_POSITION, lastOffset;

    private final BaseAdapter bridge = new BaseAdapter() {
        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressWarnings("unchecked")
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = convertView == null ? null : pool.holders.get(convertView);
            if (holder == null) {
                // Always view type 0, since this Adapter has no getItemViewType, which the real
                // list asks for at each position.
                holder = adapter.onCreateViewHolder(RecyclerView.this, 0);
                pool.holders.put(holder.itemView, holder);
            }
            adapter.onBindViewHolder(holder, position);
            return holder.itemView;
        }
    };

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        list = new ListView(context);
        list.setDivider(null);
        list.setSelector(android.R.color.transparent);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visibleCount, int totalCount) {
                dispatchScrolled();
            }
        });
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    // Like the real list, listeners hear of a scroll or of a layout that changed the visible range.
    private void dispatchScrolled() {
        View top = list.getChildAt(0);
        int first = top == null ? NO_POSITION : list.getFirstVisiblePosition();
        int last = top == null ? NO_POSITION : list.getLastVisiblePosition();
        // Estimates the offset as if every row were as tall as the top row, so dy can differ from
        // the real list's exact pixel scroll when rows vary in height.
        int offset = top == null ? 0 : first * top.getHeight() - top.getTop();
        int dy = offset - lastOffset;
        if (first == lastFirst && last == lastLast && dy == 0) return;
        lastFirst = first;
        lastLast = last;
        lastOffset = offset;
        for (OnScrollListener l : new ArrayList<>(scrollListeners)) l.onScrolled(this, 0, dy);
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        // Only an optimisation in the real list; the ListView always measures its rows.
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    public void removeOnScrollListener(OnScrollListener listener) {
        scrollListeners.remove(listener);
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        if (layout != null) layout.recyclerView = null;
        layout = layoutManager;
        if (layout != null) layout.recyclerView = this;
        attach();
    }

    @SuppressWarnings("unchecked")
    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) this.adapter.recyclerViews.remove(this);
        this.adapter = adapter;
        if (adapter != null) adapter.recyclerViews.add(this);
        attach();
    }

    public RecycledViewPool getRecycledViewPool() {
        return pool;
    }

    // Rows show only with both an adapter and a layout manager, as in the real list.
    private void attach() {
        boolean shown = adapter != null && layout != null;
        count = shown ? adapter.getItemCount() : 0;
        pool.clear();
        list.setAdapter(shown ? bridge : null);
        if (shown) scrollToPending();
    }

    void dataChanged() {
        if (adapter == null || layout == null) return;
        count = adapter.getItemCount();
        bridge.notifyDataSetChanged();
        scrollToPending();
    }

    // A position asked for before its row exists is kept until the row is there, as the real list
    // keeps it until its next layout.
    private void scrollToPending() {
        if (layout.pendingPosition != NO_POSITION && layout.pendingPosition < count) {
            list.setSelection(layout.pendingPosition);
            layout.pendingPosition = NO_POSITION;
        }
    }

    int itemCount() {
        return adapter == null ? 0 : count;
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        final List<RecyclerView> recyclerViews = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            for (RecyclerView rv : recyclerViews) rv.dataChanged();
        }

        public final void notifyItemInserted(int position) {
            // Rebinds every row, with none of the item animation that the real notifyItemInserted
            // and notifyItemRemoved run.
            notifyDataSetChanged();
        }

        public final void notifyItemRemoved(int position) {
            notifyDataSetChanged();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
        int pendingPosition = NO_POSITION;

        public int getItemCount() {
            return recyclerView == null ? 0 : recyclerView.itemCount();
        }

        public void scrollToPosition(int position) {
            if (recyclerView != null && recyclerView.list.getAdapter() != null && position < recyclerView.count) {
                recyclerView.list.setSelection(position);
            } else {
                pendingPosition = position;
            }
        }
    }

    /**
     * Only onScrolled is offered; the real listener also has onScrollStateChanged.
     */
    public abstract static class OnScrollListener {
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    public static class RecycledViewPool {
        final WeakHashMap<View, ViewHolder> holders = new WeakHashMap<>();

        public void clear() {
            holders.clear();
        }
    }
}
