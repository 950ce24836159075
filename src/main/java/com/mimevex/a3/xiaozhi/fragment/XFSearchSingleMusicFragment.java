/*
 * Shows single-track search results in a paged list, with the pull-to-refresh layout disabled. A
 * broadcast with action REFRESH_LIST_FILTER supplies the search words; its receiver clears the
 * list, resets to page 1 and calls startSearchSingleMusic. Reaching the end of the RecyclerView
 * triggers onLoadMore, which fetches the next page until the listed count reaches the resources
 * pager total. Each response is appended to entityList, passed to the adapter, and the wrapper is
 * refreshed and its load state set. The receiver is registered in onCreateView and onResume, and
 * unregistered in onPause, with mReceiverTag tracking whether it is registered.
 */
package com.mimevex.a3.xiaozhi.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.roobo.appcommon.util.Toaster;
import com.roobo.basic.bean.ResultSupport;
import com.roobo.basic.net.ResultListener;
import com.roobo.sdk.GsonUtils;
import com.roobo.sdk.resource.ResourceManager;
import com.mimevex.a3.xiaozhi.R;
import com.mimevex.a3.xiaozhi.adapter.EndlessRecyclerOnScrollListener;
import com.mimevex.a3.xiaozhi.adapter.XFLoadMoreWrapper;
import com.mimevex.a3.xiaozhi.adapter.XFSearchResourceListAdapter;
import com.mimevex.a3.xiaozhi.model.PlayResourceEntity;
import com.mimevex.a3.xiaozhi.model.SearchDataBean;

import java.util.ArrayList;
import java.util.List;

public class XFSearchSingleMusicFragment extends Fragment {
    private static final String TAG = "XFSearchSingleMusicFrag";

    private SwipeRefreshLayout refreshLayout;
    private BroadcastReceiver refreshListReceiver;
    private RecyclerView mRecyclerView;
    private XFSearchResourceListAdapter resourcePageAdapter;
    private ResourceManager mResourceManager;
    /**
     * Holds the last successful response; onLoadMore reads its resources pager total to decide
     * whether more pages exist.
     */
    private SearchDataBean searchDataBean;
    /**
     * Comes only from the refresh broadcast and is reused for every page request until the next
     * broadcast.
     */
    private String searchWords;

    private int mCid = 0;
    private String mName = "";
    private int mPage = 1;
    private int mResId = 0;
    private String mSrc = "";
    private boolean flag =false;

    boolean isLoading;
    /**
     * 1-based page number for the next request; reset to 1 by a broadcast and raised by load-more.
     */
    private int page =1;
    private Handler handler = new Handler();
    private View view;
    private List<PlayResourceEntity> entityList;
    private XFLoadMoreWrapper loadMoreWrapper;
    /**
     * Guards both registration paths so the activity holds at most one registration of
     * refreshListReceiver at a time.
     */
    private boolean mReceiverTag = false;   //broadcast receiver tag

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated once and kept; onDestroyView removes it from its parent so the next
        // onCreateView can return it again.
        if (view == null){
            view = inflater.inflate(R.layout.layout_search_single_music_fragment,null);
        }
        // Registers before the views are looked up; the later call in onResume does nothing while
        // mReceiverTag is true.
        registerRefreshReceiver();
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.singleMusic_refreshLayout);
        // Refreshing is driven by the broadcast, not by a pull gesture.
        refreshLayout.setEnabled(false);
        mResourceManager = new ResourceManager(getContext());
        mRecyclerView = (RecyclerView) view.findViewById(R.id.search_singleMusicFrag_RecView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(layoutManager);
        resourcePageAdapter = new XFSearchResourceListAdapter(getActivity(),mResourceManager);
        // The wrapper takes the place of the plain adapter on the RecyclerView and receives the
        // load states set by this fragment.
        loadMoreWrapper = new XFLoadMoreWrapper(resourcePageAdapter);
        mRecyclerView.setAdapter(loadMoreWrapper);
        // Replaced on each view creation, so entries from an earlier view do not carry over to the
        // new adapter.
        entityList = new ArrayList<>();


        // A reused view keeps its RecyclerView, so the listener of its last creation goes first.
        mRecyclerView.clearOnScrollListeners();
        mRecyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(){
            @Override
            public void onLoadMore() {
                loadMoreWrapper.setLoadState(XFLoadMoreWrapper.LOADING);   //loading
                // searchDataBean stays null until the first successful search, so a load-more
                // triggered earlier would fail here.
                if (entityList.size() < searchDataBean.getResourcesPager().getTotal()) {
                    // The page is incremented before the request and stepped back on error.
                    page++;
                    // Example: with a total of 30 and 20 tracks listed, page goes from 2 to 3 and
                    // the request appends the rest; at 30 listed, the next scroll sets
                    // LOADING_END.
                    startSearchSingleMusic();
                }else {
                    loadMoreWrapper.setLoadState(XFLoadMoreWrapper.LOADING_END);   //no more data
                }
            }
        });

        return  view;
    }


    /**
     * 下拉数据更新列表状态的刷新
     */
    private void resetRefreshState(){
        // Only the receiver calls this, just before a new search, so old results are dropped
        // instead of being merged with the new ones.
        page = 1;   //reset loading page
        entityList.clear();
        loadMoreWrapper.notifyDataSetChanged();
        loadMoreWrapper.setLoadState(XFLoadMoreWrapper.LOADING_COMPLETE);   //load finished
    }

    @Override
    public void onResume() {
        super.onResume();
        registerRefreshReceiver();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistered on pause and registered again in onResume.
        unregisterReceiver();
    }

    /**
     * 按关键词分页搜索单曲资源
     */

    public void startSearchSingleMusic(){
        // Appends one page for searchWords and the current page; it never clears the list itself.
        Log.d(TAG, "startSearchSingleMusic: album search word " + searchWords );

        //search type 1: single music
        mResourceManager.searchResource(searchWords, 1, page , new ResultListener() {
            //search single music success
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                Log.d(TAG, "onSuccess: singlemusic result support to string " +resultSupport.toString());
                Gson gson = GsonUtils.getGson();

                // The "data" model of the response is parsed into the bean whose pager onLoadMore
                // checks.
                searchDataBean = gson.fromJson(resultSupport.getModel("data").toString(),SearchDataBean.class);

                entityList.addAll(searchDataBean.getResources());   //searchdatabean .getResource is List<PlayResourceEntity>
                resourcePageAdapter.setItems(entityList);
                // The wrapper is notified after the wrapped adapter gets the grown list, so the
                // new rows are shown.
                loadMoreWrapper.notifyDataSetChanged();
                loadMoreWrapper.setLoadState(XFLoadMoreWrapper.LOADING_COMPLETE);


            }

            //search new single file failure
            @Override
            public void onError(int i, String s) {
                Log.d(TAG, "code = " + i + "；message = " + s);
                Toaster.show("搜索资源失败");
                // Stepping the page back means the next load-more requests the page that failed;
                // Math.max keeps it at 1 or above after a failed first page.
                page = Math.max(1, page - 1);
                loadMoreWrapper.setLoadState(XFLoadMoreWrapper.LOADING_COMPLETE);
            }
        });

    }

    /*
    * 注册广播接受更新list请求
    */
    private void registerRefreshReceiver(){
        if (!mReceiverTag){
            // A fresh receiver is created on each registration; the field keeps the registered one
            // so unregisterReceiver can remove it.
            refreshListReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // getStringExtra gives null when the extra is absent, and that null is then
                    // used as the search words.
                    searchWords = intent.getStringExtra("searchwords");
                    Log.d(TAG, "onAttach: search words " + searchWords);
                    resetRefreshState();
                    startSearchSingleMusic();
                }
            };
            IntentFilter refreshFilter = new IntentFilter(REFRESH_LIST_FILTER);
            // The receiver is registered with the hosting activity and removed through that
            // activity in unregisterReceiver.
            getActivity().registerReceiver(refreshListReceiver,refreshFilter);
            mReceiverTag = true;
        }
    }


    /**
     * 将缓存的view从父布局中移除，以便重复使用
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (view != null){

            ((ViewGroup)view.getParent()).removeView(view);
        }
    }


    /**
     * 브로드 캐스트 수신 해제
     */
    private void unregisterReceiver(){
        if (mReceiverTag){
            // The tag is cleared here so that the next onResume or onCreateView registers the
            // receiver again.
            mReceiverTag = false;
            getActivity().unregisterReceiver(refreshListReceiver);
        }
    }

    /**
     * Action that senders broadcast to start a single-track search; the words go in the
     * "searchwords" extra.
     */
    public static final String REFRESH_LIST_FILTER = "refresh_list_filter";

}
