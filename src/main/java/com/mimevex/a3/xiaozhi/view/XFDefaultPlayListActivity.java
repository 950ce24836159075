/*
 * Shows resources under four tabs, each tab an index (enableId 0 to 3) into a category list
 * fetched from ResourceManager.getCustomAlbumList. onCreate takes the starting tab from the intent
 * and asks for the categories. Their arrival builds the adapter and posts MSG_REFRESH_DEFALT_LIST,
 * whose refreshDefaultList labels the buttons and asks for page 1 of the current tab. initListData
 * pages through getResourceList for the chosen category's id, and refreshListData replaces the
 * rows on page 1 or appends later pages before ending the spinner after one second. Pulls ask for
 * the next page, tab buttons reset paging, and tapping a row opens the player.
 */
package com.mimevex.a3.xiaozhi.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.mimevex.a3.xiaozhi.adapter.DefaultPlayListItemAdapter;
import com.mimevex.a3.xiaozhi.model.HomeCatModluesData;
import com.mimevex.a3.xiaozhi.model.HomePageCateItem;
import com.mimevex.a3.xiaozhi.model.PlayResourceData;
import com.mimevex.a3.xiaozhi.model.PlayResourceEntity;
import com.mimevex.a3.xiaozhi.util.XFLog;
import com.mimevex.xfbg.beasttool.XFBeastTool;

import java.util.List;

public class XFDefaultPlayListActivity extends XFBaseActivity implements
        View.OnClickListener {
    private final String TAG = XFDefaultPlayListActivity.class.getSimpleName();
    private ResourceManager mResourceManager;
    private DefaultPlayListItemAdapter adapter;
    private Button btn_back;
    private Button btn_english;
    private Button btn_culture;
    private Button btn_story;
    private Button btn_song;
    private PullToRefreshListView list;
    /**
     * Null until getCustomAlbumList succeeds; the adapter is created in the same callback, so the
     * two become set together.
     */
    private List<HomePageCateItem> categories;

    /**
     * Tab shown, used as an index into categories and matched to the four buttons by
     * setButtonsEnable; set from the intent extra or by a tab button.
     */
    private int enableId = 0;

    /**
     * Last page asked for; 0 means none yet, so the next initListData asks for page 1.
     */
    private int page = 0;
    /**
     * Page total taken from page 1's reply; the starting value of 1 lets page 1 through the bound
     * check.
     */
    private int pageCnt = 1;

    private final int MSG_UPDATE_BUTTON_ENABLE = 1;
    private final int MSG_REFRESH_DEFALT_LIST = 2;
    private final int MSG_END_REFRESH_LIST = 3;
    private final int MSG_REFRESH_LIST_DATA = 4;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE_BUTTON_ENABLE:
                    setButtonsEnable();
                    break;
                case MSG_REFRESH_DEFALT_LIST:
                    refreshDefaultList(categories);
                    break;
                case MSG_END_REFRESH_LIST:
                    endRefreshList();
                    break;
                case MSG_REFRESH_LIST_DATA:
                    refreshListData((PlayResourceData) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_defaultplaylist);
        // Without the extra the first tab, 0, is shown.
        enableId = getIntent().getIntExtra("enableId", 0);
        mResourceManager = new ResourceManager(this);
        initView();
        // Only posts the button update, so the starting tab's button is disabled once that message
        // is handled after onCreate returns.
        initData();
        // The fetch is asynchronous; until it succeeds the adapter is null and the list has no
        // adapter.
        initDefaultList();
        // A pull made before the categories arrive is ended by initListData's null check.
        initRefreshListOption();
    }

    @Override
    protected void onResume() {
        super.onResume();
        XFBeastTool.getInstance().recordInfos(this, "allDefaultList_onResume");
    }

    @Override
    protected void onStop() {
        super.onStop();
        XFBeastTool.getInstance().recordInfos(this, "allDefaultList_onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * id becomes the enableId extra, choosing the tab the screen opens on.
     */
    public static void launch(Context activity, int id) {
        Intent intent = new Intent(activity, XFDefaultPlayListActivity.class);
        intent.putExtra("enableId", id);
        activity.startActivity(intent);
    }

    private void initView() {
        btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        btn_english = (Button) findViewById(R.id.btn_english);
        btn_english.setOnClickListener(this);
        btn_culture = (Button) findViewById(R.id.btn_culture);
        btn_culture.setOnClickListener(this);
        btn_story = (Button) findViewById(R.id.btn_story);
        btn_story.setOnClickListener(this);
        btn_song = (Button) findViewById(R.id.btn_song);
        btn_song.setOnClickListener(this);
        list = (PullToRefreshListView) findViewById(R.id.list);
    }

    private void initData() {
        mHandler.sendEmptyMessage(MSG_UPDATE_BUTTON_ENABLE);
    }

    /**
     * Enables all four tab buttons, then disables the current tab's button; an enableId outside 0
     * to 3 leaves all enabled.
     */
    private void setButtonsEnable() {
        btn_english.setEnabled(true);
        btn_culture.setEnabled(true);
        btn_story.setEnabled(true);
        btn_song.setEnabled(true);
        if(enableId == 0){
            btn_english.setEnabled(false);
        } else if(enableId == 1){
            btn_culture.setEnabled(false);
        } else if(enableId == 2){
            btn_story.setEnabled(false);
        } else if(enableId == 3){
            btn_song.setEnabled(false);
        }
    }

    private void initDefaultList() {
        // On error only the message is shown; categories stay null, so every later pull just ends
        // the spinner and no resources are loaded on this screen.
        mResourceManager.getCustomAlbumList(new ResultListener() {
            @Override
            public void onError(int code, String message) {
                XFLog.d(TAG, "code = " + code + "；message = " + message);
                handleErrorMessage(code, message);
            }

            @Override
            public void onSuccess(ResultSupport support) {
                HomeCatModluesData data = GsonUtils
                        .getGson()
                        .fromJson(support.getModel("data").toString(),
                                HomeCatModluesData.class);
                // categories must be set before the post below, because the handler reads the
                // field, not the message.
                categories = data.getCategories();
                adapter = new DefaultPlayListItemAdapter(XFDefaultPlayListActivity.this, null, mResourceManager, categories);
                list.setAdapter(adapter);
                // refreshDefaultList, and with it the first page request, runs when the handler
                // takes this message.
                mHandler.sendEmptyMessage(MSG_REFRESH_DEFALT_LIST);
            }
        });
    }

    /**
     * The passed list is only logged; the button labels are fixed texts, not taken from the
     * categories. page is still 0 here, so initListData asks for page 1.
     */
    private void refreshDefaultList(List<HomePageCateItem> defaultList) {
        XFLog.d(TAG, "refreshDefaultList:" + defaultList);
        btn_english.setText("英语");
        btn_culture.setText("国学");
        btn_story.setText("故事");
        btn_song.setText("儿歌");
        initListData();
    }

    private void initListData() {
        // Before the categories arrive there is nothing to ask for; their arrival asks for page 1
        // of the tab chosen by then.
        if (categories == null) {
            mHandler.sendEmptyMessageDelayed(MSG_END_REFRESH_LIST, 1000);
            return;
        }
        page++;
        // With pageCnt 3, pulls ask for pages 2 and 3; the next pull raises page to 4, which fails
        // here, so page goes back to 3, the no-more toast shows and the spinner ends after one
        // second.
        if (page > 1 && page > pageCnt) {
            page--;
            Toaster.show("没有更多加载了！");
            mHandler.sendEmptyMessageDelayed(MSG_END_REFRESH_LIST, 1000);
            return;
        }
        // categories.get(enableId) needs enableId inside the list's size.
        final int tab = enableId;
        XFLog.d("categories get id + " + categories.get(enableId).getId());
        // The request uses the category's id from the fetched list, not the tab index itself.
        mResourceManager.getResourceList(categories.get(enableId).getId(), page, 20,
                new ResultListener() {
                    @Override
                    public void onError(int code, String message) {
                        XFLog.d(TAG, "code = " + code + "；message = " + message);
                        handleErrorMessage(code, message);
                        // the failed page is asked for again by the next pull
                        page--;
                        mHandler.sendEmptyMessageDelayed(MSG_END_REFRESH_LIST, 1000);
                    }

                    @Override
                    public void onSuccess(ResultSupport support) {
                        // a reply for a tab left meanwhile is dropped
                        if (tab != enableId) {
                            return;
                        }
                        PlayResourceData data = GsonUtils
                                .getGson()
                                .fromJson(
                                        support.getModel("data").toString(),
                                        PlayResourceData.class);
                        XFLog.d(TAG, "getResourceList DATA:" + data);
                        Message msg = mHandler.obtainMessage();
                        msg.what = MSG_REFRESH_LIST_DATA;
                        msg.obj = data;
                        mHandler.sendMessage(msg);
                    }
                });
    }

    private void refreshListData(PlayResourceData data) {
        if (page == 1) {
            // Page 1 takes the total from the reply's page count and replaces the rows; with a
            // count of 2 one more pull loads page 2 and the next is refused.
            pageCnt = data.getPages();
            XFLog.d("enable id " + enableId);
            adapter.setList(data.getList(), enableId);
        } else {
            // addList takes no tab argument, unlike setList, so appended rows follow the tab set
            // on page 1.
            adapter.addList(data.getList());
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
                XFBeastTool.getInstance().recordInfos(XFDefaultPlayListActivity.this,
                        "allDefaultList_clickSingleSong");
                // The pull-to-refresh list puts a header row ahead of the adapter's rows, so list
                // position 1 is adapter item 0.
                PlayResourceEntity resource = adapter.getList().get(position - 1);
                int rid = resource.getId();
                boolean isFavorite = resource.isFavorite();
                String name = resource.getName();
                // The thumbnail passed to the player is the current category's, not the resource's
                // own.
                String thumb = categories.get(enableId).getThumb();
                XFPlayerActivity.launch(XFDefaultPlayListActivity.this, resource, thumb);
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
        // Resetting paging makes initListData ask for page 1 of the new category, and that reply
        // sets pageCnt again.
        page = 0;
        pageCnt = 1;
        initListData();
    }

    private void playResource(int rid, int cid) {
        // A success only shows a toast; an error goes to handleErrorMessage.
        mResourceManager.playResource(0, rid, cid, new ResultListener() {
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
            case R.id.btn_english:
                XFBeastTool.getInstance().recordInfos(this, "allDefaultList_clickDefaultPartsEnglish");
                XFLog.d(TAG, "onclik btn_english");
                // enableId changes before the reset so the request and the reply check use the new
                // tab; if the categories have not arrived yet, their arrival sends the request.
                enableId = 0;
                // The button state follows through mHandler after onClick returns, while the
                // request is sent at once.
                mHandler.sendEmptyMessage(MSG_UPDATE_BUTTON_ENABLE);
                changeCategoryAndRefreshList();
                break;
            case R.id.btn_culture:
                XFBeastTool.getInstance().recordInfos(this, "allDefaultList_clickDefaultPartsCulture");
                XFLog.d(TAG, "onclik btn_culture");
                enableId = 1;
                mHandler.sendEmptyMessage(MSG_UPDATE_BUTTON_ENABLE);
                changeCategoryAndRefreshList();
                break;
            case R.id.btn_story:
                XFBeastTool.getInstance().recordInfos(this, "allDefaultList_clickDefaultPartsStory");
                XFLog.d(TAG, "onclik btn_story");
                enableId = 2;
                mHandler.sendEmptyMessage(MSG_UPDATE_BUTTON_ENABLE);
                changeCategoryAndRefreshList();
                break;
            case R.id.btn_song:
                XFBeastTool.getInstance().recordInfos(this, "allDefaultList_clickDefaultPartsSong");
                XFLog.d(TAG, "onclik btn_song");
                enableId = 3;
                mHandler.sendEmptyMessage(MSG_UPDATE_BUTTON_ENABLE);
                changeCategoryAndRefreshList();
                break;
            default:
                break;
        }
    }
}
