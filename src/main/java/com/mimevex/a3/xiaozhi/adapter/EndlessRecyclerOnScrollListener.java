/*
 * Fires onLoadMore when a RecyclerView comes to rest with its last item fully visible after a
 * scroll toward the end. onScrolled stores the direction of the latest scroll delta.
 * onScrollStateChanged reads that flag once scrolling goes idle.
 */
package com.mimevex.a3.xiaozhi.adapter;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Works only with a LinearLayoutManager or a subclass of it; with any other layout manager, the
 * cast in onScrollStateChanged throws ClassCastException.
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

    /**
     * 滑动标志 true：上滑、false：下滑
     */
    private boolean isSlidingUpward = false;

    /**
     * onScrollStateChanged是recyclerView停止滑动的监听方法
     * 这里是判断当view停止滑动，并且剩下的最后一个item是整个adapter中的最后一个item
     * recyclerView的状态改变时触发这个方法
     */
    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // 获取当前RecyclerView的LinearLayoutManager
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // 获取最后一个完全显示的ItemPosition
        int lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();
        // With 20 adapter items, loading needs position 19 to be fully visible when the list
        // stops.
        int totalItemCount = layoutManager.getItemCount();
        // 状态是StateIdle时才加载更多
        if (newState == RecyclerView.SCROLL_STATE_IDLE
                && lastVisibleItem == (totalItemCount - 1)
                // 最后一个完全可见项目的position等于项目总数-1时 && 状态是上滑
                && isSlidingUpward) {
            onLoadMore();
        }
    }

    /**
     * recyclerView滑动的方法
     */
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // dy is positive when the content moves toward the end, so the flag reflects only the last
        // delta reported before the list goes idle.
        super.onScrolled(recyclerView, dx, dy);
        /**
         * true：上滑、false：下滑
         */
        isSlidingUpward = dy > 0;
    }

    /**
     * 滑动到底部时加载更多
     */
    public abstract void onLoadMore();

}
