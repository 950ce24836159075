/*
 * Shows one album's track list and lets the user collect or uncollect the album. The album id,
 * title, cover and category arrive as intent extras. Tracks are fetched from ResourceManager 20 at
 * a time and fed into a pull-to-refresh list, and each pull asks for the next page. Network
 * callbacks post their parsed data to mHandler, which applies it to the views and closes the
 * refresh spinner one second later. The loader, the handler and the click handler share three
 * pieces of state: the page counter, the page count taken from the first response, and aFid.
 * Tapping a track opens the player with that track, the album id, the title and the cover.
 */
package com.mimevex.a3.xiaozhi.view;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.roobo.appcommon.util.GlideUtils;
import com.roobo.appcommon.util.Toaster;
import com.roobo.basic.bean.ResultSupport;
import com.roobo.basic.net.ResultListener;
import com.roobo.sdk.GsonUtils;
import com.roobo.sdk.resource.ResourceManager;
import com.roobo.sdk.resource.bean.CollectionResourceReq;
import com.mimevex.a3.xiaozhi.R;
import com.mimevex.a3.xiaozhi.XFBaseActivity;
import com.mimevex.a3.xiaozhi.adapter.PlayListItemAdapter;
import com.mimevex.a3.xiaozhi.model.PlayResourceData;
import com.mimevex.a3.xiaozhi.model.PlayResourceEntity;
import com.mimevex.a3.xiaozhi.model.XFAddCollectionResponseData;
import com.mimevex.a3.xiaozhi.util.XFLog;
import com.mimevex.xfbg.beasttool.XFBeastTool;

import java.util.ArrayList;

import jp.wasabeef.glide.transformations.BlurTransformation;

/**
 * Serves as the click listener for the back and collect buttons, and dispatches on the view id in
 * onClick.
 */
public class XFPlayListActivity extends XFBaseActivity implements View.OnClickListener {
    private final String TAG = "XFPlayListActivity";
    private Button btn_back;
    private Button btn_collectalbum;
    private ImageView iv_list_img;
    private TextView tv_title;
    private TextView tv_category_name;
    private LinearLayout category_layout;
    private TextView tv_list_count;
    private ImageView iv_bg_blur;
    private RelativeLayout middle;
    private PullToRefreshListView list;


    /**
     * Album id from the "cid" extra, or 0 if the extra is absent. It is used for list requests,
     * the adapter, the add-collection request and the lookup in that request's response.
     */
    private int cid;
    private String name;
    private String src;
    private String category_name;
    /**
     * Last page requested. It starts at 0 so the first initData call asks for page 1. initData
     * raises it before each request, and it is lowered again when no more pages exist or a request
     * fails.
     */
    private int page = 0;
    /**
     * Total number of pages. It is taken from the page-1 response only, and the check in initData
     * ignores it until page 1 has been asked for.
     */
    private int pageCnt = 1;
    private PlayListItemAdapter adapter;
    private ResourceManager mResourceManager;
    /**
     * Collection id of the album, or 0 when the album is not collected. It selects which request
     * the collect button sends and which icon that button shows.
     */
    private int aFid;


    /**
     * Message codes handled by mHandler: apply a loaded page, or close the refresh spinner.
     */
    private final int MSG_REFRESH_DATA = 1;
    private final int MSG_END_REFRESH_LIST = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_playlist);
        this.cid = getIntent().getIntExtra("cid", 0);
        this.name = getIntent().getStringExtra("name");
        this.src = getIntent().getStringExtra("src");
        this.category_name = getIntent().getStringExtra("category_name");
        // Must exist before initView, because the list adapter is built with this manager.
        mResourceManager = new ResourceManager(this);
        initView();
        // Loads page 1 when the screen is created; later pages come from pulls on the list.
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        XFBeastTool.getInstance().recordInfos(this, "albumPlayList_onResume");
    }

    @Override
    protected void onStop() {
        super.onStop();
        XFBeastTool.getInstance().recordInfos(this, "albumPlayList_onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending data and delayed spinner messages, so none of them run against the views
        // after the screen is gone.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Starts this screen with the extras that onCreate reads. A null category_name hides the
     * category row.
     */
    public static void launch(Context context, int cid, String name, String src, String category_name) {
        Intent intent = new Intent(context, XFPlayListActivity.class);
        intent.putExtra("cid", cid);
        intent.putExtra("name", name);
        intent.putExtra("src", src);
        intent.putExtra("category_name", category_name);
        context.startActivity(intent);
    }

    private void initView() {
        btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        iv_list_img = (ImageView) findViewById(R.id.iv_list_img);
        GlideUtils.loadImageView(this, src, iv_list_img);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(name);
        category_layout = (LinearLayout) findViewById(R.id.category_layout);
        tv_category_name = (TextView) findViewById(R.id.tv_category_name);
        // Without a category the row becomes INVISIBLE, so its space in the layout is kept.
        if (category_name != null) {
            category_layout.setVisibility(View.VISIBLE);
            tv_category_name.setText("分类:" + category_name);
        } else {
            category_layout.setVisibility(View.INVISIBLE);
        }
        tv_list_count = (TextView) findViewById(R.id.tv_list_count);
        middle = (RelativeLayout) findViewById(R.id.middle);
        list = (PullToRefreshListView) findViewById(R.id.list);
        initRefreshListOption();
        initListOnclick();
        // The adapter starts with no list; refreshData sets one when page 1 arrives.
        adapter = new PlayListItemAdapter(this, null, mResourceManager, cid);
        list.setAdapter(adapter);
        iv_bg_blur = (ImageView) findViewById(R.id.iv_bg_blur);
        // The page background is the same cover image, blurred with radius 10 and center-cropped.
        Glide.with(this).load(src).bitmapTransform(new BlurTransformation(this, 10), new CenterCrop(this)).into(iv_bg_blur);
        btn_collectalbum = (Button) findViewById(R.id.btn_collectalbum);
        btn_collectalbum.setOnClickListener(this);
    }

    private void initListOnclick() {
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                XFBeastTool.getInstance().recordInfos(XFPlayListActivity.this, "albumPlayList_playSong");
                XFLog.d(TAG, "onItemClick() i:" + i);
                // the pull-to-refresh header occupies position 0
                PlayResourceEntity resource = adapter.getList().get(i - 1);
                // The album id and title are attached to the tapped track before it is passed to
                // the player.
                resource.setCid(cid);
                resource.setCname(name);
                XFPlayerActivity.launch(XFPlayListActivity.this, resource, src);
            }
        });
    }

    private void initRefreshListOption() {
        XFLog.d(TAG, "initRefreshListOption()");
        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                XFLog.d(TAG, "onRefresh()");
                // Each pull requests the next page and appends it; it does not reload page 1.
                initData();
            }
        });
    }

    private void initData() {
        // Worked example with pageCnt 3: pulls take page to 1, 2 and 3. A fourth pull makes page
        // 4, which is greater than 3, so page goes back to 3, a toast appears and the spinner
        // closes after 1 s. The page > 1 test lets the first request through while pageCnt is
        // still unknown.
        page++;
        if (page > 1 && page > pageCnt) {
            page--;
            Toaster.show("没有更多加载了！");
            mHandler.sendEmptyMessageDelayed(MSG_END_REFRESH_LIST, 1000);
            return;
        }
        // The callback does not touch views. It posts to mHandler, which was created on the main
        // thread, so refreshData and endRefreshList run there.
        mResourceManager.getResourceList( cid, page, 20, new ResultListener() {
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                // The "data" model of the result is turned back into JSON text and parsed with
                // Gson into a PlayResourceData.
                PlayResourceData data = GsonUtils.getGson().fromJson(resultSupport.getModel("data").toString(), PlayResourceData.class);
                XFLog.d(TAG, "getResourceList DATA:" + data);
                Message message = mHandler.obtainMessage();
                message.what = MSG_REFRESH_DATA;
                message.obj = data;
                mHandler.sendMessage(message);
            }
            @Override
            public void onError(int i, String s) {
                XFLog.d(TAG,"code = "+i+"；message = "+s);
                handleErrorMessage(i, s);
                // the failed page is asked for again by the next pull
                page--;
                mHandler.sendEmptyMessageDelayed(MSG_END_REFRESH_LIST, 1000);
            }
        });
    }

    private void refreshData(PlayResourceData data) {
        // Page 1 replaces the list, records the page count and shows the total track count. Any
        // later page is appended to the list.
        if (page == 1) {
            pageCnt = data.getPages();
            adapter.setList(data.getList());
            tv_list_count.setText("共" + data.getCount() + "首");
        } else {
            adapter.addList(data.getList());
        }
        // The collection id comes with every page, so the collect icon is refreshed on each load.
        aFid = data.getFavorites();
        if (aFid == 0) {
            btn_collectalbum.setBackground(getResources().getDrawable(R.drawable.playlist_collect_press));
        } else {
            btn_collectalbum.setBackground(getResources().getDrawable(R.drawable.playlist_collect_cancel_press));
        }
        // The spinner is closed one second after the data is applied, on the same delay as the
        // no-more and error paths.
        mHandler.sendEmptyMessageDelayed(MSG_END_REFRESH_LIST, 1000);
    }

    private void endRefreshList() {
        // Only a pull starts the spinner. The load from onCreate therefore reaches this point with
        // nothing refreshing and is skipped.
        if (list != null && list.isRefreshing()) {
            list.onRefreshComplete();
        }
    }

    private void playResource(int albumId, int trackId) {
        mResourceManager.playResource( 0, albumId, trackId, new ResultListener() {
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                Toaster.show("播放成功");
            }

            @Override
            public void onError(int i, String s) {
                Log.d(TAG, "code = " + i + "；message = " + s);
                handleErrorMessage(i, s);
            }
        });
    }

    /**
     * Bound to the main thread's looper because it is created while the activity is constructed.
     * Every view update requested from a network callback passes through it.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case MSG_REFRESH_DATA:
                    refreshData((PlayResourceData) message.obj);
                    break;
                case MSG_END_REFRESH_LIST:
                    endRefreshList();
                    break;
            }
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_collectalbum:
                // aFid of 0 means not collected, so the tap adds the album. Otherwise the tap
                // deletes the collection entry with id aFid.
                if (aFid == 0) {
                    ArrayList<CollectionResourceReq> resource = new ArrayList<>();
                    resource.add(new CollectionResourceReq(cid, 0));
                    mResourceManager.addCollection(resource, new ResultListener() {
                        @Override
                        public void onSuccess(ResultSupport resultSupport) {
                            XFBeastTool.getInstance().recordInfos(XFPlayListActivity.this, "albumPlayList_starAlbum");
                            Toaster.show("收藏成功");
                            // The first entry of the response list maps the album id, as a string,
                            // to its new collection id as a Double. For example, cid 42 is looked
                            // up under "42". The value is stored as an int so a later tap can
                            // delete that entry.
                            XFAddCollectionResponseData collectionResponseData = GsonUtils.getGson().fromJson(resultSupport.getModel("data").toString(), XFAddCollectionResponseData.class);
                            String key = String.valueOf(cid);
                            Double favoriteId = collectionResponseData.getList().get(0).get(key);
                            aFid = favoriteId.intValue();
                            // setBackground exists only from API 16 (JELLY_BEAN), so older devices
                            // use setBackgroundDrawable.
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                btn_collectalbum.setBackground(getResources().getDrawable(R.drawable.playlist_collect_cancel_press));
                            } else {
                                btn_collectalbum.setBackgroundDrawable( getResources().getDrawable(R.drawable.playlist_collect_cancel_press));
                            }

                        }

                        @Override
                        public void onError(int i, String s) {
                            Log.d(TAG, "code = " + i + "；message = " + s);
                            handleErrorMessage(i, s);
                        }
                    });
                } else {
                    ArrayList<Integer> fids = new ArrayList<>();
                    fids.add(aFid);
                    mResourceManager.deleteCollection( fids, new ResultListener() {
                        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                        @Override
                        public void onSuccess(ResultSupport resultSupport) {
                            XFBeastTool.getInstance().recordInfos(XFPlayListActivity.this, "albumPlayList_unstarAlbum");
                            btn_collectalbum.setBackground( getResources().getDrawable(R.drawable.playlist_collect_selector));
                            Toast.makeText(XFPlayListActivity.this,"取消收藏成功",Toast.LENGTH_SHORT).show();
                            // Reset to 0 so the next tap on the button adds the album again.
                            aFid = 0;
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                btn_collectalbum.setBackground(getResources().getDrawable(R.drawable.playlist_collect_press));
                            } else {
                                btn_collectalbum.setBackgroundDrawable( getResources().getDrawable(R.drawable.playlist_collect_press));
                            }
                        }

                        @Override
                        public void onError(int i, String s) {
                            handleErrorMessage(i, s);
                        }
                    });
                }
                break;
        }
    }
}
