/*
 * Shows the albums of one category, chosen by the "index" and "title" extras, and opens a play
 * list when an album is tapped. onCreate reads the extras, builds the list with an empty adapter,
 * then asks ResourceManager for that category's albums. The success callback parses the "data"
 * model into HomeCatModluesData and posts it to mHandler, which passes its categories to the
 * adapter on the main thread. Tapping a row hands that item's id, title and thumb, along with this
 * screen's title, to XFPlayListActivity.
 */
package com.mimevex.a3.xiaozhi.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.roobo.basic.bean.ResultSupport;
import com.roobo.basic.net.ResultListener;
import com.roobo.sdk.GsonUtils;
import com.roobo.sdk.resource.ResourceManager;
import com.mimevex.a3.xiaozhi.R;
import com.mimevex.a3.xiaozhi.XFBaseActivity;
import com.mimevex.a3.xiaozhi.adapter.AlbumListItemAdapter;
import com.mimevex.a3.xiaozhi.model.HomeCatModluesData;
import com.mimevex.a3.xiaozhi.model.HomePageCateItem;
import com.mimevex.a3.xiaozhi.model.ModuleDetail;
import com.mimevex.a3.xiaozhi.util.XFLog;
import com.mimevex.xfbg.beasttool.XFBeastTool;

import java.util.List;

public class XFAlbumListActivity extends XFBaseActivity {

    private final String TAG = XFAlbumListActivity.class.getSimpleName();

    private final int MSG_REFRESH_DATA = 0x01;
    private ListView lv_list;
    private AlbumListItemAdapter adapter;
    private Button btn_back;
    private TextView tv_title;

    private ResourceManager mResourceManager;
    private int index;
    private String title;
    private List<ModuleDetail.ModulesInfo> mItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_albumlist);
        // When the extra is missing, category index 0 is requested.
        index = getIntent().getIntExtra("index", 0);
        title = getIntent().getStringExtra("title");
        mResourceManager = new ResourceManager(this);
        // initView must run before initData because the posted result goes straight to the
        // adapter.
        initView();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        XFBeastTool.getInstance().recordInfos(this, "albumList_onResume");
    }

    @Override
    protected void onStop() {
        super.onStop();
        XFBeastTool.getInstance().recordInfos(this, "albumList_onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The extra keys must match the ones onCreate reads, "index" and "title".
     */
    public static void launch(Context context, int index, String title) {
        Intent intent = new Intent(context, XFAlbumListActivity.class);
        intent.putExtra("index", index);
        intent.putExtra("title", title);

        context.startActivity(intent);
    }

    private void initView() {
        btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_title = (TextView) findViewById(R.id.tv_title);
        // The category title from the intent becomes the header and is also passed on to the play
        // list screen.
        tv_title.setText(title);

        lv_list = (ListView) findViewById(R.id.lv_list);

        initListOnclick();
        // Starts empty; refreshData fills it when the album request succeeds.
        adapter = new AlbumListItemAdapter(this, null);
        lv_list.setAdapter(adapter);
    }

    private void initData() {

        // The category index read from the intent selects which albums are fetched.
        mResourceManager.getAlbumList(index, 1, new ResultListener() {
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                // The "data" model is turned back into JSON text with toString and parsed by Gson
                // into HomeCatModluesData.
                HomeCatModluesData data = GsonUtils.getGson().fromJson(resultSupport
                        .getModel("data")
                        .toString(), HomeCatModluesData.class);
                XFLog.d(TAG, "getAlbumList: " + data);
                // The result is posted to mHandler rather than applied here, so the adapter is
                // updated on the main thread.
                Message msg = mHandler.obtainMessage();
                msg.what = MSG_REFRESH_DATA;
                msg.obj = data;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onError(int code, String message) {
                XFLog.d(TAG, "code = " + code + "；message = " + message);
                // On failure the list stays as it was, empty on the first load.
                handleErrorMessage(code, message);

            }
        });
    }

    private void refreshData(HomeCatModluesData data) {
        // The adapter is given the category list from the response, replacing its empty start.
        adapter.setCategories(data.getCategories());
    }

    /**
     * Created during construction on the main thread, so handleMessage runs on the main looper.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH_DATA:
                    refreshData((HomeCatModluesData) msg.obj);
                    break;
            }
        }
    };

    private void initListOnclick() {
        lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long
                    l) {
                XFBeastTool.getInstance().recordInfos(XFAlbumListActivity.this,
                        "albumList_clickResourceListItem");
                XFLog.d(TAG, "onItemClick() i:" + i);
                // The cast relies on the adapter holding HomePageCateItem rows; that item's id,
                // title and thumb pick the play list to open.
                HomePageCateItem item = (HomePageCateItem) adapter.getItem(i);
                XFPlayListActivity.launch(XFAlbumListActivity.this, item.getId(), item.getTitle
                        (), item.getThumb(), title);
            }
        });
    }

}
