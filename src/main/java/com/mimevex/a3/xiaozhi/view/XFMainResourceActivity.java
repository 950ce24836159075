/*
 * Drives the home screen: on creation it loads banners, the first baby's profile and the current
 * device's detail, each through an asynchronous listener, and turns the results into views.
 * Listener callbacks hand view work to mHandler, whose messages run the refresh methods on the
 * main thread. A successful device load chains into the category load, which fills the four
 * default tiles from the first module and builds one row per module from the fourth onward.
 * Pull-to-refresh reruns all three loads; a REFRESH_DEVICE_INFO broadcast and a device pick in the
 * switch dialog rerun the baby and device loads. The callbacks, the handler and the click handling
 * share mMasterDetail, mBabyInfoData and mDefaultCategoryInfos.
 */
package com.mimevex.a3.xiaozhi.view;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.roobo.appcommon.util.GlideUtils;
import com.roobo.appcommon.util.Toaster;
import com.roobo.basic.bean.ResultSupport;
import com.roobo.basic.net.ResultListener;
import com.roobo.sdk.GsonUtils;
import com.roobo.sdk.SharedPreferencesUtil;
import com.roobo.sdk.account.AccountManager;
import com.roobo.sdk.device.DeviceManager;
import com.roobo.sdk.resource.ResourceManager;
import com.mimevex.a3.xiaozhi.R;
import com.mimevex.a3.xiaozhi.XFBaseActivity;
import com.mimevex.a3.xiaozhi.adapter.MainResListGvAdapter;
import com.mimevex.a3.xiaozhi.model.BabyGrowthModel;
import com.mimevex.a3.xiaozhi.model.BabyInfoData;
import com.mimevex.a3.xiaozhi.model.DeviceDetail;
import com.mimevex.a3.xiaozhi.model.HomeCatModluesData;
import com.mimevex.a3.xiaozhi.model.HomePageCateItem;
import com.mimevex.a3.xiaozhi.model.MainctrlListData;
import com.mimevex.a3.xiaozhi.model.ModuleDetail;
import com.mimevex.a3.xiaozhi.model.ModuleDetail.ModulesInfo;
import com.mimevex.a3.xiaozhi.model.ModuleDetail.ModulesInfo.CategoriesInfo;
import com.mimevex.a3.xiaozhi.model.XFGroupList;
import com.mimevex.a3.xiaozhi.util.XFDialogUtil;
import com.mimevex.a3.xiaozhi.util.XFLog;
import com.mimevex.a3.xiaozhi.widget.XFCycleViewPager;
import com.mimevex.a3.xiaozhi.widget.XFDeviceListDialog;
import com.mimevex.xfbg.XFResultListener;
import com.mimevex.xfbg.beasttool.XFBeastTool;
import com.mimevex.xfbg.charlestool.XFCharlesTool;
import com.mimevex.xfbg.stormtool.XFStormTool;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/*
    首页面
 */
public class XFMainResourceActivity extends XFBaseActivity implements View.OnClickListener {
    private final String TAG = "XFMainResourceActivity";
    private Button btn_goplay;
    private Button btn_gochat;
    private TextView tv_devicename;
    private Button btn_setting;
    private PullToRefreshScrollView sv_mainresource;
    private ImageView iv_default_english;
    private ImageView iv_default_culture;
    private ImageView iv_default_story;
    private ImageView iv_default_song;
    private TextView tv_default_english;
    private TextView tv_default_culture;
    private TextView tv_default_story;
    private TextView tv_default_song;
    private TextView tvBabyInfo;
    private TextView tvBabyTips;
    private LinearLayout ll_resource;
    private LinearLayout ll_default_english;
    private LinearLayout ll_default_culture;
    private LinearLayout ll_default_story;
    private LinearLayout ll_default_song;
    private LinearLayout ll_baby_info;
    private BroadcastReceiver refreshListReceiver;
    private Button searchBtn;
    /**
     * Broadcast action that makes the registered receiver reload baby and device info; it is
     * public, so code outside this class can use it as the action.
     */
    public static final String REFRESH_DEVICE_INFO = "refresh_device_info";

    /**
     * What-codes for mHandler; each one selects one branch of handleMessage. RESET_BACK_CNT is
     * posted with a delay by onKeyDown to end the two-press exit window.
     */
    private final int MSG_REFRESH_DEVICE_INFO = 1;
    private final int MSG_REFRESH_DEFALT_LIST = 2;
    private final int MSG_REFRESH_CATEGORY = 3;
    private final int MSG_END_REFRESH_HEADER = 4;
    private final int MSG_REFRESH_BABY_INFO = 5;
    private final int RESET_BACK_CNT = 6;

    private ResourceManager mResourceManager;
    private AccountManager mAccountManager;
    private BabyInfoData mBabyInfoData;
    /**
     * Banner click listener given to mCycleViewPager; a clicked item whose ad name is non-empty is
     * turned into a link by handleClickedBanner.
     */
    private final XFCycleViewPager.ImageCycleViewListener mAdCycleViewListener = new XFCycleViewPager.ImageCycleViewListener() {
        @Override
        public void onImageClick(XFGroupList.XFGroupItem info, int position, View imageView) {
            //点击图片事件
            mCycleViewPager.isCycle();
            if (info != null && !TextUtils.isEmpty(info.getAdName())) {
                String adName = info.getAdName();
                handleClickedBanner(adName);
            }
        }
    };
    /**
     * Banner items shown by the pager; the same list object is handed to setData in initView and
     * again after getBanners refills it.
     */
    List<XFGroupList.XFGroupItem> mBanners = new ArrayList<>();
    XFCycleViewPager mCycleViewPager;
    /**
     * Back presses counted toward the two-press exit; it goes back to 0 through the delayed
     * RESET_BACK_CNT message or on exit.
     */
    private int backBtnRptCnt = 0;
    private LayoutInflater layoutInflater;
    private android.widget.LinearLayout.LayoutParams layoutParams;
    private DeviceManager mDeviceManager;
    /**
     * First module from getCategory. Its categories feed the four default tiles and their click
     * targets, and it stays null until the first category load succeeds.
     */
    private ModuleDetail.ModulesInfo mDefaultCategoryInfos;
    /**
     * Last device list from getDeviceList; the switch dialog and its position lookup both read its
     * masters.
     */
    private MainctrlListData deviceListData;
    private XFDeviceListDialog deviceListDialog;
    /**
     * Detail of the current device, set by getDeviceInfo or by matching the stored master id in
     * getDeviceList; null until one of them succeeds.
     */
    private DeviceDetail mMasterDetail;
    /**
     * Baby list from the last successful load; refreshBabyInfo treats null or empty as no baby.
     */
    private List<BabyInfoData> mBabyList;
    /**
     * The mcid extra passed in by launch.
     */
    private String mcid;

    /**
     * Built while the activity is constructed, which happens on the main thread, so each case here
     * can touch views whatever thread the listeners call back on.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH_DEVICE_INFO:
                    refreshDeviceInfo();
                    break;
                // msg.obj carries the module sublist that getCategory puts in, so the cast matches
                // its sender.
                case MSG_REFRESH_CATEGORY:
                    @SuppressWarnings("unchecked")
                    List<ModulesInfo> categoryInfos = (List<ModulesInfo>) msg.obj;
                    refreshCategory(categoryInfos);
                    break;
                // Payload from initDefaultList: the categories of the custom album list.
                case MSG_REFRESH_DEFALT_LIST:
                    @SuppressWarnings("unchecked")
                    List<HomePageCateItem> defaultList = (List<HomePageCateItem>) msg.obj;
                    refreshDefaultList(defaultList);
                    break;
                // Ends the pull-to-refresh header. It is sent when a category load ends either
                // way, or when the device detail load fails.
                case MSG_END_REFRESH_HEADER:
                    sv_mainresource.onRefreshComplete();
                    break;
                case MSG_REFRESH_BABY_INFO:
                    refreshBabyInfo();
                    break;
                case RESET_BACK_CNT:
                    backBtnRptCnt = 0;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Starts this screen with the mcid extra; FLAG_ACTIVITY_NEW_TASK lets a context that is not an
     * activity start it.
     */
    public static void launch(Context context, String mcid) {
        Intent mIntent = new Intent(context, XFMainResourceActivity.class);
        mIntent.putExtra("mcid", mcid);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainresource);
        // The managers and initView come before the loads, because the load methods use the
        // managers and the handler writes into the views once results arrive.
        mDeviceManager = new DeviceManager(this);
        mResourceManager = new ResourceManager(this);
        mAccountManager = new AccountManager(this);
        mcid = getIntent().getStringExtra("mcid");
        initView();
        //注册更新列表广播的接收器
        registerRefreshReceiver();
        getBanners();
        getBabyInfo();//获取宝宝信息
        getDeviceInfo();//获取设备信息
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes a tag for this screen's resume to XFBeastTool.recordInfos; onStop and the click
        // handlers record their tags the same way.
        XFBeastTool.getInstance().recordInfos(this, "mainResource_onResume");
    }

    @Override
    protected void onStop() {
        super.onStop();
        XFBeastTool.getInstance().recordInfos(this, "mainResource_onStop");
    }

    @Override
    protected void onDestroy() {
        // The receiver registered in onCreate is removed before the superclass tears the activity
        // down.
        unregRefreshReceiver();
        super.onDestroy();
    }

    /**
     * 获取广告图片
     */
    private void getBanners() {
        // Requests the "banner" group as JSON text. An empty or missing list leaves the current
        // banners in place, and errors are only logged.
        XFStormTool.getInstance().getGroupImages(this, "banner", new XFResultListener() {
            @Override
            public void onSuccess(String data) {
                XFGroupList xfGroupList = GsonUtils.getGson().fromJson(data, XFGroupList.class);
                if (xfGroupList != null && xfGroupList.getWappers() != null && xfGroupList.getWappers().size() > 0) {
                    mBanners.clear();
                    mBanners.addAll(xfGroupList.getWappers());
                    // setData goes through runOnUiThread because the pager is a view and this
                    // callback gives no thread guarantee.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mCycleViewPager.setData(mBanners, mAdCycleViewListener);
                        }
                    });

                }
            }

            @Override
            public void onError(int code, String message) {
                Log.d(TAG, "onError: code = " + code + "message = " + message);
            }
        });

    }

    /**
     * 获取宝贝信息
     */
    private void getBabyInfo() {
        // Clears the previous baby first, so the old baby is not carried into the result of a
        // reload, for example after switching device.
        mBabyInfoData = null;
        if (mBabyList != null && mBabyList.size() > 0) {
            mBabyList.clear();
        }
        mAccountManager.getBabyList(new ResultListener() {
            @Override
            public void onSuccess(ResultSupport data) {
                Log.d(TAG, data.getModel("data").toString());
                Gson gson = GsonUtils.getGson();
                String json = data.getModel("data").toString();
                // The data model is read as a JSON array of BabyInfoData, and only its first entry
                // is used.
                mBabyList = gson.fromJson(json, new TypeToken<List<BabyInfoData>>() {
                }.getType());
                // With a baby, the view refresh waits for the growth model so that age and tips
                // are filled in. With none, the handler shows the prompt text at once.
                if (mBabyList.size() > 0) {
                    mBabyInfoData = mBabyList.get(0);
                    XFLog.d(TAG, "onSuccess: babyInfoData = " + mBabyInfoData);
                    getBabyGrownModel();
                } else {
                    mHandler.sendEmptyMessage(MSG_REFRESH_BABY_INFO);
                }
            }

            @Override
            public void onError(int code, String message) {
                XFLog.d(TAG, "getBabyList code = " + code + "；message = " + message);
                handleErrorMessage(code, message);
            }
        });
    }

    /**
     * 获取宝贝成长信息
     */
    private void getBabyGrownModel() {
        // Loads the growth model of the first baby. setBabyInfo fills tips and age before
        // MSG_REFRESH_BABY_INFO is posted, so the handler reads finished data. On error nothing is
        // posted and the text stays as it was.
        mAccountManager.getGrowthModel(mBabyInfoData.getBabyId(), new ResultListener() {
            @Override
            public void onSuccess(ResultSupport data) {
                Log.d(TAG, "onSuccess: " + data.getModel("data").toString());
                BabyGrowthModel growthModel = GsonUtils.getGson().fromJson(data.getModel("data").toString(),
                        BabyGrowthModel.class);
                XFLog.d(TAG, "onSuccess: growthModel = " + growthModel);
                setBabyInfo(growthModel);
                mHandler.sendEmptyMessage(MSG_REFRESH_BABY_INFO);
            }

            @Override
            public void onError(int code, String message) {
                XFLog.d(TAG, "getGrowthModel code = " + code + "；message = " + message);
            }
        });
    }

    /**
     * Sets the tips, and an age label built from the birthday's first two "-" parts (year and
     * month) against the current year and month. Example: birth year one back, birth month 2,
     * current month 7 gives 1 year and 5 months, shown as "1岁5个月".
     */
    private void setBabyInfo(BabyGrowthModel growthModel) {
        mBabyInfoData.setTips(growthModel.getTips());
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int age = 0;
        int months = 0;
        // Starts empty, so a missing birthday or one without a dash gives an empty label.
        mBabyInfoData.setAge("");
        if (mBabyInfoData.getBirthday() != null && mBabyInfoData.getBirthday().contains("-")) {
            // A year part more than 100 years before now is read as unfilled and gives 0 years.
            age = year - Integer.valueOf(mBabyInfoData.getBirthday().split("-")[0]);
            if (age > 100) {//防止生日未填写
                age = 0;
            }
            // A birth month still ahead this year borrows a year: born in month 5, now month 3 of
            // the next year, gives 10 months and no year.
            months = month - Integer.valueOf(mBabyInfoData.getBirthday().split("-")[1]);
            if (months < 0) {
                months = 12 + months;
                age = age - 1 < 0 ? 0 : age - 1;
            }
            if (months > 24) {//最大变为两岁
                months = 0;
            }
        }
        // Zero parts are left out: 0 years and 7 months gives "7个月", and 2 years and 0 months
        // gives "2岁".
        if (age > 0) {
            mBabyInfoData.setAge(age + "岁");
        }
        if (months > 0) {
            mBabyInfoData.setAge(mBabyInfoData.getAge() + months + "个月");
        }
    }

    /**
     * Shows "nickname/age" and the tips when a baby is loaded; otherwise it shows prompt text
     * asking for baby info.
     */
    private void refreshBabyInfo() {
        if (mBabyList != null && mBabyList.size() > 0 && mBabyInfoData != null) {
            String name = mBabyInfoData.getNickname();
            String age = mBabyInfoData.getAge();
            tvBabyInfo.setText(name + "/" + age);
            tvBabyTips.setText(mBabyInfoData.getTips());
        } else {
            tvBabyInfo.setText("快去填写宝宝信息");
            tvBabyTips.setText("给宝宝最合适的推荐");
        }
    }

    /**
     * 获取设备信息
     */
    private void getDeviceInfo() {
        // On success the parsed detail is stored and the handler renders it. On error the pull
        // header is closed here, since the category load that would close it does not start.
        mDeviceManager.getDeviceDetail(new ResultListener() {
            @Override
            public void onSuccess(ResultSupport data) {
                Gson gson = GsonUtils.getGson();
                mMasterDetail = gson.fromJson(data.getModel("data").toString(), DeviceDetail.class);
                XFLog.d(TAG, "mMasterDetail:" + mMasterDetail);
                mHandler.sendEmptyMessage(MSG_REFRESH_DEVICE_INFO);
            }

            @Override
            public void onError(int code, String message) {
                XFLog.d(TAG, "getDeviceDetail code = " + code + "；message = " + message);
                mHandler.sendEmptyMessage(MSG_END_REFRESH_HEADER);
                handleErrorMessage(code, message);
            }
        });
    }

    /**
     * 刷新设备
     */
    private void refreshDeviceInfo() {
        XFLog.d(TAG, "refreshDeviceInfo()");
        // The online flag adds an online or offline marker to the device name.
        String name = mMasterDetail.getName();
        if (mMasterDetail.isOnline()) {
            name = name + "(在线)";
        } else {
            name = name + "(离线)";
        }
        tv_devicename.setText(name);

        //获取二级分类
        getCategory();
    }

    /**
     * 刷新默认列表
     */
    private void initDefaultList() {
        // Loads the custom album list and posts its categories as MSG_REFRESH_DEFALT_LIST;
        // refreshDefaultList then loads the thumbnails and starts the category load.
        mResourceManager.getCustomAlbumList(new ResultListener() {
            @Override
            public void onSuccess(ResultSupport data) {
                Gson gson = GsonUtils.getGson();
                HomeCatModluesData album = gson.fromJson(data.getModel("data").toString(), HomeCatModluesData.class);

                Message msg = mHandler.obtainMessage();
                msg.what = MSG_REFRESH_DEFALT_LIST;
                msg.obj = album.getCategories();
                mHandler.sendMessage(msg);
            }

            @Override
            public void onError(int code, String message) {
                Log.d(TAG, "get custom album list code = " + code + "；message = " + message);
                handleErrorMessage(code, message);
            }
        });
    }

    /**
     * Only indexes 0 to 3 map to tiles, so further items are skipped. A shorter list leaves the
     * remaining tiles unchanged.
     */
    private void refreshDefaultList(List<HomePageCateItem> categories) {
        XFLog.d(TAG, "refreshDefaultList:" + categories);
        for (int i = 0; i < categories.size(); i++) {
            HomePageCateItem item = categories.get(i);
            switch (i) {
                case 0:
                    GlideUtils.loadImageView(this, item.getThumb(), iv_default_english);
                    break;
                case 1:
                    GlideUtils.loadImageView(this, item.getThumb(), iv_default_culture);
                    break;
                case 2:
                    GlideUtils.loadImageView(this, item.getThumb(), iv_default_story);
                    break;
                case 3:
                    GlideUtils.loadImageView(this, item.getThumb(), iv_default_song);
                    break;
            }
        }
        //获取二级分类
        getCategory();
    }

    /**
     * 获取二级分类
     */
    private void getCategory() {
        // Loads the modules with argument 0. Module 0 becomes mDefaultCategoryInfos for the
        // default tiles, modules 1 and 2 are not shown, and modules from index 3 on become rows.
        // With five modules, rows are built from indexes 3 and 4.
        mResourceManager.getCategoryList(0, new ResultListener() {
            @Override
            public void onSuccess(ResultSupport data) {
                Gson gson = GsonUtils.getGson();
                ModuleDetail moduleDetail = gson.fromJson(data.getModel("data").toString(), ModuleDetail.class);
                List<ModulesInfo> modules = moduleDetail.getModules();
                for (int i = 0; i < modules.size(); i++) {
                    XFLog.d(TAG, "info :" + modules.get(i));
                }
                // Stored before the message is sent, so refreshCategory can read it when the
                // message is handled.
                mDefaultCategoryInfos = modules.get(0);
                // subList is a view over modules, and it is passed on as msg.obj.
                List<ModulesInfo> categoryInfos = modules.subList(3, modules.size());
                Message msg = mHandler.obtainMessage();
                msg.what = MSG_REFRESH_CATEGORY;
                msg.obj = categoryInfos;
                mHandler.sendMessage(msg);
                // Closes the pull header after the rows message, which is queued first and so
                // handled first.
                mHandler.sendEmptyMessage(MSG_END_REFRESH_HEADER);
            }

            @Override
            public void onError(int code, String message) {
                Log.d(TAG, "getCategoryList code = " + code + "；message = " + message);
                handleErrorMessage(code, message);
                mHandler.sendEmptyMessage(MSG_END_REFRESH_HEADER);
            }
        });
    }

    /**
     * 更新列表
     *
     * @param categoryInfos
     */
    private void refreshCategory(List<ModulesInfo> categoryInfos) {
        //先更新默认列表
        refreshDefaultCategories();
        // Old rows are removed before the new ones are added, so a refresh replaces the list
        // rather than appending to it.
        XFLog.d(TAG, "refreshCategory()");

        //移除所有的分类item
        ll_resource.removeAllViews();
        //加载listview的item
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // One layout params object, with a top margin from the dimension resource, is shared by
        // every row added below.
        layoutParams = new android.widget.LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.mainreslist_item_margintop), 0, 0);
        for (int i = 0; i < categoryInfos.size(); i++) {
            final ModulesInfo info = categoryInfos.get(i);
            // Inflated against ll_resource for its layout params but not attached; addView
            // attaches it with the shared margins.
            View view = layoutInflater.inflate(R.layout.mainreslist_item, ll_resource, false);
            MainResListHolder holder = new MainResListHolder();
            holder.iv_category_icon = (ImageView) view.findViewById(R.id.iv_category_icon);
            holder.tv_category_name = (TextView) view.findViewById(R.id.tv_category_name);
            holder.btn_category_more = (Button) view.findViewById(R.id.btn_category_more);
            // Each row's more button opens the album list for its own module id and title; info is
            // final, so the listener keeps this row's module.
            holder.btn_category_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    XFLog.d(TAG, "btn_category_more: " + info);
                    XFBeastTool.getInstance().recordInfos(XFMainResourceActivity.this, "mainResource_clickShowMoreAlbum");
                    XFAlbumListActivity.launch(XFMainResourceActivity.this, info.getId(), info.getTitle());
                }
            });
            holder.gv_category = (GridView) view.findViewById(R.id.gv_category);
            // The holder is kept as the view's tag.
            view.setTag(holder);

            // 加载分类list
            try {
                // A failure while starting the icon load is caught, so the remaining rows are
                // still built.
                GlideUtils.loadImageView(this, info.getIcon(), holder.iv_category_icon);
            } catch (Exception e) {
                e.printStackTrace();
            }
            holder.tv_category_name.setText(info.getTitle());
            List<CategoriesInfo> categories = info.getCategories();
            // Each row's grid gets its own adapter over that module's categories and title.
            MainResListGvAdapter adapter = new MainResListGvAdapter(this, categories, info.getTitle());
            holder.gv_category.setAdapter(adapter);
            ll_resource.addView(view, layoutParams);
        }
    }

    /**
     * Holds the four child views of one module row, filled in by refreshCategory.
     */
    public class MainResListHolder {
        public ImageView iv_category_icon;
        public TextView tv_category_name;
        public Button btn_category_more;
        public GridView gv_category;
    }

    /**
     * Each of the first four categories gives one tile its title and image, and the tile click
     * handlers read the same list by index. It must run after mDefaultCategoryInfos is set.
     */
    private void refreshDefaultCategories() {
        for (int i = 0; i < mDefaultCategoryInfos.getCategories().size(); i++) {
            CategoriesInfo info = mDefaultCategoryInfos.getCategories().get(i);
            switch (i) {
                case 0:
                    tv_default_english.setText(info.getTitle());
                    GlideUtils.loadImageView(this, info.getImg(), iv_default_english);
                    break;
                case 1:
                    tv_default_culture.setText(info.getTitle());
                    GlideUtils.loadImageView(this, info.getImg(), iv_default_culture);
                    break;
                case 2:
                    tv_default_story.setText(info.getTitle());
                    GlideUtils.loadImageView(this, info.getImg(), iv_default_story);
                    break;
                case 3:
                    tv_default_song.setText(info.getTitle());
                    GlideUtils.loadImageView(this, info.getImg(), iv_default_song);
                    break;

            }
        }
    }

    /**
     * 注册更新列表的广播接受器
     */
    private void registerRefreshReceiver() {
        XFLog.d(TAG, "registerRefreshReceiver()");
        // One receiver handles both actions. It is kept in a field so that onDestroy can
        // unregister it.
        refreshListReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // REFRESH_DEVICE_INFO reloads both baby and device info. "refresh_player_filter"
                // reloads the device while the last known state is offline, or while no device
                // detail has loaded yet.
                if (intent.getAction().equals(REFRESH_DEVICE_INFO)) {
                    getBabyInfo();//获取宝宝信息
                    getDeviceInfo();//获取设备信息
                } else if (intent.getAction().equals("refresh_player_filter")) {
                    if (mMasterDetail == null || !mMasterDetail.isOnline()) {
                        getDeviceInfo();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(REFRESH_DEVICE_INFO);
        filter.addAction("refresh_player_filter");
        registerReceiver(refreshListReceiver, filter);
    }

    /**
     * 取消注册更新列表的广播接受器
     */
    private void unregRefreshReceiver() {
        XFLog.d(TAG, "unregRefreshReceiver()");
        // Guarded so that unregisterReceiver is only called with a receiver that was created.
        if (refreshListReceiver != null) {
            unregisterReceiver(refreshListReceiver);
        }
    }

    /**
     * Binds the views and click listeners: the four tiles, the baby panel, the four buttons and
     * the device name all go to onClick.
     */
    private void initView() {
        tv_devicename = (TextView) findViewById(R.id.tv_devicename);
        tv_devicename.setOnClickListener(this);

        sv_mainresource = (PullToRefreshScrollView) findViewById(R.id.sv_mainresource);
        ll_default_english = (LinearLayout) findViewById(R.id.ll_default_english);
        ll_default_english.setOnClickListener(this);
        iv_default_english = (ImageView) findViewById(R.id.iv_default_english);
        tv_default_english = (TextView) findViewById(R.id.tv_default_english);
        ll_default_culture = (LinearLayout) findViewById(R.id.ll_default_culture);
        ll_default_culture.setOnClickListener(this);
        iv_default_culture = (ImageView) findViewById(R.id.iv_default_culture);
        tv_default_culture = (TextView) findViewById(R.id.tv_default_culture);
        ll_default_story = (LinearLayout) findViewById(R.id.ll_default_story);
        ll_default_story.setOnClickListener(this);
        iv_default_story = (ImageView) findViewById(R.id.iv_default_story);
        tv_default_story = (TextView) findViewById(R.id.tv_default_story);
        ll_default_song = (LinearLayout) findViewById(R.id.ll_default_song);
        ll_default_song.setOnClickListener(this);
        iv_default_song = (ImageView) findViewById(R.id.iv_default_song);
        tv_default_song = (TextView) findViewById(R.id.tv_default_song);

        ll_baby_info = (LinearLayout) findViewById(R.id.ll_baby_info);
        ll_baby_info.setOnClickListener(this);
        tvBabyInfo = (TextView) findViewById(R.id.tv_baby_info);
        tvBabyTips = (TextView) findViewById(R.id.tv_baby_tips);
        ll_resource = (LinearLayout) findViewById(R.id.ll_resource);
        initScorllView();
        btn_setting = (Button) findViewById(R.id.btn_setting);
        btn_setting.setOnClickListener(this);
        btn_gochat = (Button) findViewById(R.id.btn_gochat);
        btn_gochat.setOnClickListener(this);
        btn_goplay = (Button) findViewById(R.id.btn_goplay);
        btn_goplay.setOnClickListener(this);
        searchBtn = (Button) findViewById(R.id.searchBtn);
        searchBtn.setOnClickListener(this);
        // The pager gets the banner list while it is still empty, so it is set up before
        // getBanners fills it.
        mCycleViewPager = (XFCycleViewPager) findViewById(R.id.cycle_view);
        mCycleViewPager.setIndicators(R.drawable.ad_select, R.drawable.ad_unselect);
        //控制文字隐藏
        mCycleViewPager.setHideText(true);
        mCycleViewPager.setDelay(2000);
        mCycleViewPager.setData(mBanners, mAdCycleViewListener);
    }

    /**
     * Records the click, asks XFStormTool for the link of the named ad, and opens a non-empty link
     * with an ACTION_VIEW intent on the UI thread; errors are only logged.
     */
    private void handleClickedBanner(String adName) {
        XFBeastTool.getInstance().recordInfos(this, "mainResource_clickBanner");
        XFStormTool.getInstance().getReqClickAdImageLink(this, adName, new XFResultListener() {
            @Override
            public void onSuccess(String data) {
                if (!TextUtils.isEmpty(data)) {
                    final String clickImageLink = data;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.VIEW");
                            Uri content_url = Uri.parse(clickImageLink);
                            intent.setData(content_url);

                            startActivity(intent);
                        }
                    });


                }
            }

            @Override
            public void onError(int code, String message) {
                Log.d(TAG, "onError: code = " + code + "message = " + message);
            }
        });
    }

    /**
     * Builds a full-size view with the default_ad placeholder under a center-cropped image loaded
     * by Glide. The image is added last, so it draws over the placeholder once it has loaded.
     */
    public static View getImageView(Context context, String link) {
        RelativeLayout relativeLayout = new RelativeLayout(context);
        ImageView imageView = new ImageView(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(params);
        Glide.with(context).load(link).into(imageView);
        ImageView placeholderView = new ImageView(context);
        placeholderView.setLayoutParams(params);
        placeholderView.setBackgroundResource(R.drawable.default_ad);
        relativeLayout.addView(placeholderView);
        relativeLayout.addView(imageView);
        return relativeLayout;
    }

    private void initScorllView() {
        // A pull reruns the banner, baby and device loads. The header is closed by
        // MSG_END_REFRESH_HEADER at the end of the device and category chain.
        sv_mainresource.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                getBanners();
                getBabyInfo();//获取宝宝信息
                getDeviceInfo();//获取设备信息
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_gochat: //跳转到谈话界面
                XFBeastTool.getInstance().recordInfos(this, "mainResource_clickChat");
                XFChatActivity.launch(this);
                break;
            case R.id.searchBtn:
                XFBeastTool.getInstance().recordInfos(this, "mainResource_clickSearch");
                //跳转到搜索界面
                Intent intent = new Intent(this, XFSearchActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_goplay: //跳转到播放界面
                XFBeastTool.getInstance().recordInfos(this, "mainResource_clickPlayer");
                // Opens the player with two null arguments.
                XFPlayerActivity.launch(this, null, null);
                break;
            case R.id.btn_setting: //跳转到设置界面
                XFBeastTool.getInstance().recordInfos(this, "mainResource_clickSetting");
                // Settings gets the current baby, which may be null before the baby load finishes.
                XFSettingActivity.launch(this, mBabyInfoData);
                break;
            case R.id.ll_baby_info:
                XFBeastTool.getInstance().recordInfos(this, "mainResource_clickAddBaby");
                // A loaded baby that has an id opens the baby editor with 1 and that baby;
                // otherwise the editor opens with 0 and null.
                if (mBabyInfoData != null && mBabyInfoData.getBabyId() != null) {
                    XFBabyInfoSettingActivity.launch(this, 1, mBabyInfoData);
                } else {
                    XFBabyInfoSettingActivity.launch(this, 0, null);
                }
                break;
            case R.id.ll_default_english:
                // Each tile checks that its index exists, so a tap before the categories load, or
                // with too few categories, does nothing. The module title, not the tile's own
                // title, is passed along.
                if (mDefaultCategoryInfos != null
                        && mDefaultCategoryInfos.getCategories() != null
                        && mDefaultCategoryInfos.getCategories().size() > 0) {
                    XFBeastTool.getInstance().recordInfos(this, "mainResource_clickDefaultListEnglish");
                    XFAlbumListActivity.launch(this, mDefaultCategoryInfos.getCategories().get(0).getId(), mDefaultCategoryInfos.getTitle());
                }
                break;
            case R.id.ll_default_culture:
                if (mDefaultCategoryInfos != null
                        && mDefaultCategoryInfos.getCategories() != null
                        && mDefaultCategoryInfos.getCategories().size() > 1) {
                    XFBeastTool.getInstance().recordInfos(this, "mainResource_clickDefaultListCulture");
                    XFAlbumListActivity.launch(this, mDefaultCategoryInfos.getCategories().get(1).getId(), mDefaultCategoryInfos.getTitle());
                }
                break;
            case R.id.ll_default_story:
                if (mDefaultCategoryInfos != null
                        && mDefaultCategoryInfos.getCategories() != null
                        && mDefaultCategoryInfos.getCategories().size() > 2) {
                    XFBeastTool.getInstance().recordInfos(this, "mainResource_clickDefaultListStory");
                    XFAlbumListActivity.launch(this, mDefaultCategoryInfos.getCategories().get(2).getId(), mDefaultCategoryInfos.getTitle());
                }
                break;
            case R.id.ll_default_song:
                if (mDefaultCategoryInfos != null
                        && mDefaultCategoryInfos.getCategories() != null
                        && mDefaultCategoryInfos.getCategories().size() > 3) {
                    XFBeastTool.getInstance().recordInfos(this, "mainResource_clickDefaultListSong");
                    XFAlbumListActivity.launch(this, mDefaultCategoryInfos.getCategories().get(3).getId(), mDefaultCategoryInfos.getTitle());
                }
                break;
            case R.id.tv_devicename://切换设备
                XFBeastTool.getInstance().recordInfos(this, "mainResource_clickTitleToChangeDevice");
                getDeviceList();
                break;
        }
    }

    /**
     * 获取已绑定设备列表
     */
    private void getDeviceList() {
        // The loading dialog is dismissed on both success and error.
        XFDialogUtil.showLoadingDialog(this, "请稍候...");
        mDeviceManager.getDeviceList(true, new ResultListener() {
            @Override
            public void onSuccess(ResultSupport data) {
                XFDialogUtil.dismissLoadingDialog();
                Gson gson = GsonUtils.getGson();
                MainctrlListData mainctrlListData = gson.fromJson(data.getModel("data").toString(),
                        MainctrlListData.class);
                XFLog.d("resultSupport", mainctrlListData.toString());
                deviceListData = mainctrlListData;

                List<DeviceDetail> list = deviceListData.getMasters();
                // Updates mMasterDetail to the entry whose id matches the stored master id; with
                // no match the old value stays.
                for (DeviceDetail deviceDetail : list) {
                    if (deviceDetail.getId().equals(SharedPreferencesUtil.getMasterId())) {
                        mMasterDetail = deviceDetail;
                        break;
                    }
                }
                // One device shows a toast saying there is nothing to switch to; more than one
                // opens the dialog on the UI thread; an empty list does nothing more.
                if (deviceListData != null && deviceListData.getMasters().size() == 1) {
                    Toaster.show("没有其他机器切换哦");
                    return;
                } else if (deviceListData != null && deviceListData.getMasters().size() > 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDevlistDialog();
                        }
                    });

                }
            }

            @Override
            public void onError(int code, String message) {
                Log.d(TAG, "获取设备列表失败 code = " + code + "；message = " + message);
                XFDialogUtil.dismissLoadingDialog();
                handleErrorMessage(code, message);
            }
        });
    }

    private void showDevlistDialog() {

        // The dialog is built on each open from the masters list just loaded, which position
        // lookups read too.
        deviceListDialog = new XFDeviceListDialog(this, deviceListData.getMasters());
        // Picking a device stores its id as the master id, asks XFCharlesTool to save it, and
        // reloads baby and device info, which in turn updates the title and the categories.
        deviceListDialog.setClickListener(new XFDeviceListDialog.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DeviceDetail deviceDetail = deviceListData.getMasters().get(position);
                SharedPreferencesUtil.setMasterId(deviceDetail.getId());
                XFCharlesTool.getInstance().requestSaveDeviceOnline(getApplicationContext(), deviceDetail.getId());
                getBabyInfo();//获取宝宝信息
                getDeviceInfo();//获取设备信息
            }
        });
        deviceListDialog.show();
    }

    /**
     * Only first presses count, not key repeats from holding the key. The first press shows a hint
     * and schedules RESET_BACK_CNT after 1500 ms, and a second press before then finishes the
     * activity. Example: presses 1 s apart exit; presses 2 s apart each show the hint.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //监听到有单击事件,接下来监听back
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            backBtnRptCnt++;
            if (backBtnRptCnt == 2) {
                // The pending reset is removed so it cannot fire after finish.
                if (mHandler.hasMessages(RESET_BACK_CNT)) {
                    mHandler.removeMessages(RESET_BACK_CNT);
                }
                backBtnRptCnt = 0;
                finish();
            } else {
                Toaster.show("再按一次退出");
                mHandler.sendEmptyMessageDelayed(RESET_BACK_CNT, 1500);
            }

            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
