/*
 * Shows album search results in a paged list. A broadcast with action REFRESH_ALBUM_LIST_FILTER
 * carries the search words; its receiver resets the list to page 1 and calls startSearchAlbum.
 * Scrolling to the end of the RecyclerView triggers onLoadMore, which requests the next page while
 * the last response's pager total is above the number of albums listed. Each successful response
 * is appended to entityList and passed to the adapter, and the load state is set on the wrapper.
 * The receiver is registered while the fragment is resumed and in onCreateView, with mReceiverTag
 * tracking whether it is registered.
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
import com.mimevex.a3.xiaozhi.adapter.XFSearchAlbumResourceListAdapter;
import com.mimevex.a3.xiaozhi.model.AlbumEntity;
import com.mimevex.a3.xiaozhi.model.XFSearchAlbumEntity;
import com.mimevex.a3.xiaozhi.util.XFLog;

import java.util.ArrayList;
import java.util.List;

public class XFSearchAlbumFragment extends Fragment {
    private static final String TAG = "XFSearchAlbumFragment";
    private SwipeRefreshLayout refreshLayout;
    private BroadcastReceiver refreshListReceiver;
    private RecyclerView mRecyclerView;
    private ResourceManager mResourceManager;
    /**
     * Set only by the refresh broadcast; every later request, including load-more pages, reuses
     * the latest words.
     */
    private String searchWords;
    /**
     * Parsed response of the latest successful search; onLoadMore compares its pager total with
     * the albums listed so far.
     */
    private XFSearchAlbumEntity searchDataBean;

    boolean isLoading;
    /**
     * 1-based page number sent with each request; a broadcast resets it to 1 and load-more raises
     * it.
     */
    private int page =1;
    private Handler handler = new Handler();
    private View view;
    private List<AlbumEntity> entityList;
    private XFSearchAlbumResourceListAdapter listAdapter;
    private XFLoadMoreWrapper loadMoreWrapper;

    /**
     * True only while refreshListReceiver is registered; checking it keeps the receiver from being
     * registered twice or unregistered when it is not registered.
     */
    private boolean mReceiverTag = false;   //broadcast receiver tag


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept in a field and reused when the view is created again;
        // onDestroyView detaches it from its old parent for that reuse.
        if (view == null){
            view = inflater.inflate(R.layout.layout_search_album_fragment,null);
        }
        // The manager, adapter and wrapper are built anew on each view creation, even when the
        // view itself is reused.
        mResourceManager = new ResourceManager(getContext());
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        listAdapter = new XFSearchAlbumResourceListAdapter(getActivity(),mResourceManager);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.album_refreshLayout);
        mRecyclerView = (RecyclerView)view.findViewById(R.id.search_albumFrag_RecView);
        mRecyclerView.setLayoutManager(layoutManager);
        loadMoreWrapper = new XFLoadMoreWrapper(listAdapter);
        mRecyclerView.setAdapter(loadMoreWrapper);
        // Registration happens here and again in onResume, since onPause unregisters.
        registerRefreshReceiver();      //register broadcast receiver to refresh

        // A reused view keeps its RecyclerView, so the listener of its last creation goes first.
        mRecyclerView.clearOnScrollListeners();
        mRecyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(){
            @Override
            public void onLoadMore() {
                loadMoreWrapper.setLoadState(XFLoadMoreWrapper.LOADING);   //loading
                // searchDataBean is only set after a successful search, so onLoadMore must not
                // fire before the first result arrives.
                if (entityList.size() < searchDataBean.getAlbumsPager().getTotal()) {
                    // The page is advanced before the request; a failed request steps it back, so
                    // the next load-more asks for the same page again.
                    page++;
                    // Example: with a total of 25 and 20 albums listed, page goes from 1 to 2
                    // here; once 25 are listed, the next scroll takes the else branch and marks
                    // the end.
                    startSearchAlbum();
                }else {
                    loadMoreWrapper.setLoadState(XFLoadMoreWrapper.LOADING_END);   //no more data
                }
            }
        });

        // A new list on each view creation, so a reused view starts empty; the scroll listener
        // only reads it during a scroll, after this assignment.
        entityList = new ArrayList<>();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // After onCreateView has already registered the receiver, mReceiverTag makes this call do
        // nothing.
        registerRefreshReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        // While the fragment is paused, refresh broadcasts are not received.
        unregisterReceiver();
    }

    /**
     * 下拉数据更新列表状态的刷新
     */
    private void resetRefreshState(){
        // Called only from the receiver before a fresh search, so results for new words are not
        // appended to those for the old words.
        page = 1;   //reset loading page
        entityList.clear();
        loadMoreWrapper.notifyDataSetChanged();
        loadMoreWrapper.setLoadState(XFLoadMoreWrapper.LOADING_COMPLETE);   //load finished
    }


    public  void  startSearchAlbum(){
        // Sends one request for searchWords and the current page; results are appended, so a new
        // search needs resetRefreshState first.
        Log.d(TAG, "startSearchAlbum:  search word  page  " + searchWords + page);
        //search type 2: album
        mResourceManager.searchResource(searchWords, 2, page, new ResultListener() {
            //search albumn success
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                Gson gson = GsonUtils.getGson();
                // Only the "data" model of the response is parsed.
                searchDataBean = gson.fromJson(resultSupport.getModel("data").toString(), XFSearchAlbumEntity.class);
                XFLog.d("search album return msg + " + searchDataBean.getAlbums().toString());
                // Earlier pages stay in the list, and the adapter is given the same list object
                // each time.
                entityList.addAll(searchDataBean.getAlbums());
                listAdapter.setItems(entityList);
                loadMoreWrapper.setLoadState(XFLoadMoreWrapper.LOADING_COMPLETE);
            }

            //search album failure
            @Override
            public void onError(int i, String s) {
                Log.d(TAG, "code = " + i + "；message = " + s);
                Toaster.show("搜索资源失败");
                // The footer leaves the loading state even on failure, so a later scroll can
                // retry the same page.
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
            // A new receiver object is built on each registration, so refreshListReceiver is the
            // one that unregisterReceiver removes.
            refreshListReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // If the intent has no "searchwords" extra, searchWords becomes null and that
                    // null is sent with the search.
                    searchWords = intent.getStringExtra("searchwords");
                    Log.d(TAG, "onAttach: search words " + searchWords);
                    resetRefreshState();
                    startSearchAlbum();
                }
            };
            IntentFilter refreshFilter = new IntentFilter(REFRESH_ALBUM_LIST_FILTER);
            getActivity().registerReceiver(refreshListReceiver,refreshFilter);
            mReceiverTag = true;
        }
    }

    //detach the cached view from its parent so it can be reused
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (view != null){
            ((ViewGroup)view.getParent()).removeView(view);
        }
    }

    /**
     * unregister broadcast receiver
     */
    private void unregisterReceiver(){
        if (mReceiverTag){
            mReceiverTag = false;
            getActivity().unregisterReceiver(refreshListReceiver);
        }
    }

    /**
     * Action that senders broadcast to start an album search; the words go in the "searchwords"
     * extra.
     */
    public static final String REFRESH_ALBUM_LIST_FILTER = "refresh_album_list_filter";

}
