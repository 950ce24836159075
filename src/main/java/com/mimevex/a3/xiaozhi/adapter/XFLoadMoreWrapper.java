/*
 * Passes every row to the inner adapter except one extra position at the end. That position's view
 * type, TYPE_FOOTER, selects a footer holder whose text comes from loadState. Callers change the
 * footer text through setLoadState.
 */
package com.mimevex.a3.xiaozhi.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mimevex.a3.xiaozhi.R;

/**
 * Wraps a list adapter and adds one footer row after its items that shows the load state:
 * LOADING (1) "正在加载...", LOADING_COMPLETE (2) "加载完成", LOADING_END (3) "没有更多了".
 */
public class XFLoadMoreWrapper extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int LOADING = 1;
    public static final int LOADING_COMPLETE = 2;
    public static final int LOADING_END = 3;
    /**
     * The inner adapter must not use 1000 as a view type, or onCreateViewHolder would build footer
     * holders for its rows.
     */
    private static final int TYPE_FOOTER = 1000;
    private RecyclerView.Adapter inner;
    /**
     * Starts at LOADING_COMPLETE, so a new wrapper shows "加载完成" until setLoadState is called.
     */
    private int loadState = LOADING_COMPLETE;

    public XFLoadMoreWrapper(RecyclerView.Adapter inner) {
        this.inner = inner;
    }

    /**
     * Also redraws every row, so items the inner adapter has changed show up too.
     */
    public void setLoadState(int loadState) {
        this.loadState = loadState;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The footer sits at index inner.getItemCount(): with 5 inner items, positions 0 to 4 go
        // to the inner adapter and position 5 is the footer.
        return position == inner.getItemCount() ? TYPE_FOOTER : inner.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            return new FooterViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.xf_item_loadmore, parent, false));
        }
        return inner.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Chosen by holder class rather than position, so a footer holder is never passed to the
        // inner adapter. Any loadState other than LOADING or LOADING_END shows the complete text.
        if (holder instanceof FooterViewHolder) {
            ((FooterViewHolder) holder).tvState.setText(loadState == LOADING ? "正在加载..."
                    : loadState == LOADING_END ? "没有更多了" : "加载完成");
        } else {
            inner.onBindViewHolder(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        // The footer is counted even when the inner list is empty, so an empty list still shows
        // one footer row.
        return inner.getItemCount() + 1;
    }

    private static class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView tvState;

        FooterViewHolder(View itemView) {
            super(itemView);
            tvState = (TextView) itemView.findViewById(R.id.xf_loadmore_text);
        }
    }
}
