/*
 * Lists the user's favorites under two tabs, single songs (enableId 1) and albums (enableId 2),
 * loading them page by page from ResourceManager.getCollectionList. initListData advances page and
 * sends the request. A successful reply is parsed from JSON and posted to mHandler, whose
 * refreshListData replaces the rows on page 1 or appends later pages, then ends the
 * pull-to-refresh spinner after one second. Each pull asks for the next page, and a tab button
 * resets page and pageCnt before asking again. Tapping a row opens the player for a song or the
 * play list screen for an album.
 */
package com.mimevex.a3.xiaozhi.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.roobo.appcommon.util.Toaster;
import com.roobo.basic.bean.ResultSupport;
import com.roobo.basic.net.ResultListener;
import com.roobo.sdk.GsonUtils;
import com.roobo.sdk.resource.ResourceManager;
import com.mimevex.a3.xiaozhi.R;
import com.mimevex.a3.xiaozhi.XFBaseActivity;
import com.mimevex.a3.xiaozhi.adapter.CollectionListItemAdapter;
import com.mimevex.a3.xiaozhi.model.CollectionReponseData;
import com.mimevex.a3.xiaozhi.model.CollectionResponse;
import com.mimevex.a3.xiaozhi.model.PlayResourceEntity;
import com.mimevex.a3.xiaozhi.util.XFLog;
import com.mimevex.xfbg.beasttool.XFBeastTool;

public class XFCollectionListActivity extends XFBaseActivity implements
        View.OnClickListener {
    private final String TAG = XFCollectionListActivity.class.getSimpleName();
    private ResourceManager mResourceManager;
    private CollectionListItemAdapter adapter;
    private Button btn_back;
    private Button btn_song;
    private Button btn_album;
    private PullToRefreshListView list;

    /**
     * Selected tab: 1 for single songs, 2 for albums. It is read by setButtonsEnable, sent as the
     * first argument of getCollectionList, and compared by each reply against the tab that reply
     * was sent for.
     */
    private int enableId = 1;

    /**
     * Last page asked for; 0 means none yet, so the next initListData asks for page 1.
     */
    private int page = 0;
    /**
     * Page total, known only after page 1 arrives; the starting value of 1 lets page 1 through the
     * bound check in initListData.
     */
    private int pageCnt = 1;

    private final int MSG_UPDATE_BUTTON_ENABLE = 1;
    private final int MSG_END_REFRESH_LIST = 2;
    private final int MSG_REFRESH_LIST_DATA = 3;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE_BUTTON_ENABLE:
                    setButtonsEnable();
                    break;
                case MSG_END_REFRESH_LIST:
                    endRefreshList();
                    break;
                case MSG_REFRESH_LIST_DATA:
                    refreshListData((CollectionReponseData) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_collectionlist);
        // The manager must exist before initView builds the adapter with it and before
        // initListData sends the first request.
        mResourceManager = new ResourceManager(this);
        initView();
        initListData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records a named event through XFBeastTool each time the screen comes to the front;
        // onStop records its counterpart.
        XFBeastTool.getInstance().recordInfos(this, "personnalStar_onResume");
    }

    @Override
    protected void onStop() {
        super.onStop();
        XFBeastTool.getInstance().recordInfos(this, "personnalStar_onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Starts the screen with no extras; it opens on the song tab, since enableId starts at 1 and
     * the intent is not read.
     */
    public static void launch(Context activity) {
        Intent intent = new Intent(activity, XFCollectionListActivity.class);
        activity.startActivity(intent);
    }

    private void initView() {
        btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        btn_song = (Button) findViewById(R.id.btn_song);
        btn_song.setOnClickListener(this);
        btn_album = (Button) findViewById(R.id.btn_album);
        btn_album.setOnClickListener(this);
        list = (PullToRefreshListView) findViewById(R.id.list);
        // The adapter starts with a null list; rows arrive only through setList and addList in
        // refreshListData.
        adapter = new CollectionListItemAdapter(this, null, mResourceManager);
        list.setAdapter(adapter);
        initRefreshListOption();
    }

    /**
     * Enables both tab buttons, then disables the current tab's button so it can't be chosen
     * again; an enableId other than 1 or 2 leaves both enabled.
     */
    private void setButtonsEnable() {
        btn_song.setEnabled(true);
        btn_album.setEnabled(true);
        if (enableId == 1) {
            btn_song.setEnabled(false);
        } else if (enableId == 2) {
            btn_album.setEnabled(false);
        }
    }

    private void initListData() {
        page++;
        // With pageCnt 3, pulls ask for pages 2 and 3; the next pull raises page to 4, which fails
        // here, so page goes back to 3, the no-more toast shows and the spinner ends after one
        // second. Page 1 always passes, since pageCnt is unknown until it arrives.
        if (page > 1 && page > pageCnt) {
            page--;
            Toaster.show("没有更多加载了！");
            mHandler.sendEmptyMessageDelayed(MSG_END_REFRESH_LIST, 1000);
            return;
        }
        // The tab is captured so the reply can be checked against the tab still shown.
        final int tab = enableId;
        mResourceManager.getCollectionList(enableId, page,
                new ResultListener() {
                    // A failed load is shown, ends the spinner and is asked for again by the next
                    // pull.
                    @Override
                    public void onError(int code, String message) {
                        handleErrorMessage(code, message);
                        page--;
                        mHandler.sendEmptyMessageDelayed(MSG_END_REFRESH_LIST, 1000);
                    }

                    @Override
                    public void onSuccess(ResultSupport support) {
                        // The "data" model is turned back into a string and parsed into
                        // CollectionReponseData with the shared Gson instance.
                        CollectionReponseData data = GsonUtils
                                .getGson()
                                .fromJson(
                                        support.getModel("data").toString(),
                                        CollectionReponseData.class);
                        XFLog.d(TAG, "CollectionReponseData:" + data);
                        // a reply for a tab left meanwhile is dropped
                        Log.d("wxy","enable id onSuccess: " + enableId);
                        if (tab != enableId) {
                            return;
                        }
                        // The list changes only through mHandler, so refreshListData runs on the
                        // main thread, in order with the tab and spinner messages.
                        Message msg = mHandler.obtainMessage();
                        msg.what = MSG_REFRESH_LIST_DATA;
                        msg.obj = data;
                        mHandler.sendMessage(msg);
                    }
                });
    }

    private void refreshListData(CollectionReponseData data) {
        XFLog.d(TAG, "refreshListData() total length:" + data.getCount() + " this list length:" + data.getList().size());
        if (page == 1) {
            // Page 1 fixes the page total by rounding count/20 up: a count of 45 gives 45/20 = 2
            // plus 1 for the remainder 5, so 3 pages; 40 gives exactly 2; 0 gives 0, after which
            // every pull is refused.
            pageCnt = data.getCount() / 20;
            if (data.getCount() % 20 > 0) {
                pageCnt++;
            }
            adapter.getCount();
            // setList replaces the rows, so a tab switch drops the other tab's items; later pages
            // append through addList.
            adapter.setList(data.getList(), enableId);
        } else {
            adapter.addList(data.getList(), enableId);
        }
        mHandler.sendEmptyMessageDelayed(MSG_END_REFRESH_LIST, 1000);
    }

    private void initRefreshListOption() {
        XFLog.d(TAG, "initRefreshListOption()");
        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                XFLog.d(TAG, "onRefresh()");
                // Every pull asks for the next page rather than reloading page 1.
                initListData();
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The pull-to-refresh list puts a header row ahead of the adapter's rows, so list
                // position 1 is adapter item 0.
                CollectionResponse response = (CollectionResponse) adapter
                        .getItem(position - 1);
                // On the song tab the favorite is played directly: a PlayResourceEntity is filled
                // from it, using its rid as the resource id and the favorite's own id as
                // favoriteId, and the picture goes to the player separately.
                if (enableId == 1) {
                    XFBeastTool.getInstance().recordInfos(
                            XFCollectionListActivity.this,
                            "personnalStar_playSingleSong");
                    int rid = response.getRid();
                    String name = response.getTitle();
                    String thumb = response.getPic();
                    int cid = response.getCid();
                    String cname = response.getCateName();
                    PlayResourceEntity resourceEntity = new PlayResourceEntity();
                    resourceEntity.setId(rid);
                    resourceEntity.setName(name);
                    resourceEntity.setCid(cid);
                    resourceEntity.setCname(cname);
                    resourceEntity.setFavoriteId(response.getId());
                    XFPlayerActivity.launch(XFCollectionListActivity.this,
                            resourceEntity, thumb);
                } else {
                    // Any other tab treats the row as an album and opens its play list with the
                    // rid, title, picture and category name.
                    XFBeastTool
                            .getInstance()
                            .recordInfos(XFCollectionListActivity.this,
                                    "personnalStar_clickAlbum");
                    XFPlayListActivity.launch(XFCollectionListActivity.this,
                            response.getRid(), response.getTitle(),
                            response.getPic(), response.getCateName());
                }
            }
        });
    }

    private void endRefreshList() {
        // A delayed end message that arrives while no refresh is running does nothing.
        if (list != null && list.isRefreshing()) {
            list.onRefreshComplete();
        }
    }

    private void changeCategoryAndRefreshList() {
        // Resetting paging makes initListData ask for page 1 of the newly chosen tab, and that
        // reply sets pageCnt again.
        page = 0;
        pageCnt = 1;
        initListData();
    }

    private void playResource(int rid, int cid) {
        // A success only shows a toast; an error goes to handleErrorMessage.
        mResourceManager.playResource(8, rid, cid, new ResultListener() {
            @Override
            public void onError(int code, String message) {
                XFLog.d(TAG, "code = " + code + "；message = " + message);
                handleErrorMessage(code, message);
            }

            @Override
            public void onSuccess(ResultSupport result) {
                Toaster.show("播放成功");
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_album:
                XFBeastTool.getInstance().recordInfos(this,
                        "personnalStar_clickAlbumPart");
                // enableId changes before the reset so the new request and the reply check both
                // use the album tab.
                enableId = 2;
                XFLog.d(TAG, "点击专辑！");
                // The button state follows through mHandler after onClick returns, while the
                // request is sent at once.
                mHandler.sendEmptyMessage(MSG_UPDATE_BUTTON_ENABLE);
                changeCategoryAndRefreshList();
                break;
            case R.id.btn_song:
                XFBeastTool.getInstance().recordInfos(this,
                        "personnalStar_clickSingleSongPart");
                enableId = 1;
                XFLog.d(TAG, "点击单曲！");
                mHandler.sendEmptyMessage(MSG_UPDATE_BUTTON_ENABLE);
                changeCategoryAndRefreshList();
                break;
            default:
                break;
        }
    }
}
