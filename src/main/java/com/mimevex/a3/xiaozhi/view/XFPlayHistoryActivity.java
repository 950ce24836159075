/*
 * Shows the play history in a pull-to-refresh list, loading it page by page from
 * ResourceManager.getPlayHistory with lastId as the cursor. Each successful response is parsed
 * with Gson into a HistoryDetail and posted to mHandler. refreshData then saves the is_more flag
 * and the last item's id, appends the items to the adapter and ends the refresh after a one-second
 * delay. Each pull calls initData again, and once isMore is false it only shows a toast and ends
 * the refresh. Tapping a row builds a PlayResourceEntity and opens XFPlayerActivity.
 */
package com.mimevex.a3.xiaozhi.view;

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
import com.mimevex.a3.xiaozhi.adapter.PlayHistoryItemAdapter;
import com.mimevex.a3.xiaozhi.model.HistoryDetail;
import com.mimevex.a3.xiaozhi.model.PlayResourceEntity;
import com.mimevex.a3.xiaozhi.util.XFLog;
import com.mimevex.xfbg.beasttool.XFBeastTool;

public class XFPlayHistoryActivity extends XFBaseActivity implements View.OnClickListener {

	private final String TAG = "XFPlayHistoryActivity";

	private Button btn_back;
	private PullToRefreshListView list;
	private PlayHistoryItemAdapter adapter;

	private ResourceManager mResourceManager;
	/**
	 * Starts true so the first initData call always sends a request; afterwards it holds the last
	 * response's is_more flag.
	 */
	private boolean isMore = true;
	/**
	 * Cursor sent to getPlayHistory: 0 for the first page, then the id of the last item received.
	 */
	private int lastId = 0;
	private final int MSG_REFRESH_DATA = 0X01;
	private final int MSG_END_REFRESH_LIST = 0X02;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_playhistory);
		mResourceManager = new ResourceManager(this);
		initView();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		XFBeastTool.getInstance().recordInfos(this,"playHistory_onResume");
	}

	@Override
	protected void onStop() {
		super.onStop();
		XFBeastTool.getInstance().recordInfos(this,"playHistory_onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	public static void launch(Context context) {
		context.startActivity(new Intent(context, XFPlayHistoryActivity.class));
	}

	private void initView() {
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);

		list = (PullToRefreshListView) findViewById(R.id.list);
		initRefreshListOption();
		// The adapter starts with a null list; rows arrive only through addList in refreshData.
		adapter = new PlayHistoryItemAdapter(this, null, mResourceManager);
		list.setAdapter(adapter);
	}

	private void initData() {
		// With no more pages, the same delayed end-refresh message is still posted so the pull
		// spinner stops.
		if (!isMore) {
			Toaster.show("没有更多加载了！");
			// 延迟一秒结束刷新
			mHandler.sendEmptyMessageDelayed(MSG_END_REFRESH_LIST, 1000);
			return;
		}

		mResourceManager.getPlayHistory(lastId, new ResultListener() {
			@Override
			public void onSuccess(ResultSupport resultSupport) {
				Log.d(TAG, "onSuccess");
				// The "data" model is turned into its string form and parsed as JSON into
				// HistoryDetail.
				String jsonData = resultSupport.getModel("data")
						.toString();
				HistoryDetail histories = GsonUtils.getGson().fromJson(jsonData,
						HistoryDetail.class);
				XFLog.d(TAG, "HistoryDetail:" + histories);
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_REFRESH_DATA;
				msg.obj = histories;
				mHandler.sendMessage(msg);
			}

			@Override
			public void onError(int code, String msg) {
				Log.d(TAG, "code = " + code + "；message = " + msg);
				handleErrorMessage(code, msg);
			}
		});
	}

	private void refreshData(HistoryDetail histories) {
		isMore = histories.isIs_more();
		// For 3 items checkIndex is 2, the last one; an empty page gives -1, which skips the
		// assignment so lastId keeps its previous value.
		int checkIndex = histories.getList().size() - 1;
		//记录最后一条item的id
		if (checkIndex >= 0) {
			lastId = histories.getList().get(checkIndex).getId();
		}
		//更新listview
		adapter.addList(histories.getList());
		// 延迟一秒结束刷新
		mHandler.sendEmptyMessageDelayed(MSG_END_REFRESH_LIST, 1000);
	}

	/**
	 * 初始化下拉刷新，下拉刷新数据，点击列表播放
	 */
	private void initRefreshListOption() {
		XFLog.d(TAG, "initRefreshListOption()");

		list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				XFLog.d(TAG, "onRefresh()");
				initData();
			}
		});

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				XFBeastTool.getInstance().recordInfos(XFPlayHistoryActivity.this,"playHistory_clickHistorySong");

				// Subtracts one from the clicked position, so position 1 maps to adapter item 0.
				HistoryDetail.HistoryInfo info = (HistoryDetail.HistoryInfo) adapter.getItem(position -1);
				int resId = info.getRes_id();
				info.isFav_able();
				String resName = info.getName();
				String albumImg = info.getAlbum_img();

				// The entity takes the resource id, its name and the album id as cid; the category
				// name is empty and favoriteId is 0.
				PlayResourceEntity resource = new PlayResourceEntity();
				resource.setId(resId);
				resource.setName(resName);
				resource.setCid(info.getAlbum_id());
				resource.setCname("");
				resource.setFavoriteId(0);
				XFPlayerActivity.launch(XFPlayHistoryActivity.this,
						resource, albumImg);
			}
		});
	}

	/**
	 * Dispatches posted pages to refreshData and delayed end messages to endRefreshList.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_REFRESH_DATA:
					HistoryDetail histories = (HistoryDetail) msg.obj;
					refreshData(histories);
					break;
				case MSG_END_REFRESH_LIST:
					endRefreshList();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Completes the refresh only while one is still running, so a late delayed message does
	 * nothing once the list is idle.
	 */
	private void endRefreshList() {
		if (list != null && list.isRefreshing()) {
			list.onRefreshComplete();
		}
	}

	/**
	 * Asks ResourceManager to play the resource with 0 for the first two arguments, showing a
	 * toast on success and passing any error to handleErrorMessage.
	 */
	private void playResource(int resId) {
		mResourceManager.playResource(0, 0, resId,
				new ResultListener() {
					@Override
					public void onSuccess(ResultSupport result) {
						Toaster.show("播放成功");
					}

					@Override
					public void onError(int errCode, String msg) {
						Log.d(TAG, "code = " + errCode + "；message = " + msg);
						handleErrorMessage(errCode, msg);
					}
				});
	}

	@Override
	public void onClick(View view) {
		// Only the back button is registered with this listener; it closes the screen.
		switch (view.getId()) {
			case R.id.btn_back:
				finish();
				break;
		}
	}
}
