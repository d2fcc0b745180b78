/*
 * Stand-in for the support library's LinearLayoutManager (the support library is not served here): a vertical
 * list that creates a row per adapter position through the adapter, binds it, and scrolls to a position.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    private final List<RecyclerView.ViewHolder> holders = new ArrayList<>();
    private RecyclerView.Adapter rowsAdapter;
    private int pendingScrollPosition = RecyclerView.NO_POSITION;

    public LinearLayoutManager(Context context) {
    }

    @Override
    @SuppressWarnings("unchecked")
    void fill(RecyclerView view, RecyclerView.Adapter adapter) {
        int count = adapter != null ? adapter.getItemCount() : 0;
        if (adapter != rowsAdapter) {
            view.rows.removeAllViews();
            holders.clear();
            rowsAdapter = adapter;
        }
        while (holders.size() > count) {
            view.rows.removeView(holders.remove(holders.size() - 1).itemView);
        }
        // RecyclerView creates and binds only the rows on screen. Here every position gets a row
        // and is rebound on each fill.
        for (int position = 0; position < count; position++) {
            if (position == holders.size()) {
                // The view type is always 0. RecyclerView passes getItemViewType(position).
                RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(view.rows, 0);
                holders.add(holder);
                view.rows.addView(holder.itemView, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            RecyclerView.ViewHolder holder = holders.get(position);
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
        }
    }

    @Override
    void onLaidOut(RecyclerView view) {
        if (pendingScrollPosition != RecyclerView.NO_POSITION && pendingScrollPosition < holders.size()) {
            view.scrollTo(0, holders.get(pendingScrollPosition).itemView.getTop());
            pendingScrollPosition = RecyclerView.NO_POSITION;
        }
    }

    /** Brings the row at the position to the top at the next layout (a position without a row yet waits for it). */
    public void scrollToPosition(int position) {
        pendingScrollPosition = position;
        if (recyclerView != null) {
            recyclerView.requestLayout();
        }
    }

    /** The first row shown whole, or NO_POSITION. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return RecyclerView.NO_POSITION;
        }
        int top = recyclerView.getScrollY();
        int bottom = top + recyclerView.getHeight();
        for (int i = 0; i < holders.size(); i++) {
            View row = holders.get(i).itemView;
            if (row.getTop() >= top && row.getBottom() <= bottom) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
