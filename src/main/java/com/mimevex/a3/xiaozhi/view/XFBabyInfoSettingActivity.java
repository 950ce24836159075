/*
 * Lets the user add or edit a child's profile (nickname, birthday with derived age, gender), saves
 * it through AccountManager, and lists growth resources that can be played. launch packs the mode
 * and, when editing, the stored fields into extras, which onCreate reads back after first seeding
 * mBabyMsg.birthday with today's date. When a baby id is present, growth content is fetched,
 * parsed into mGrowthModel and handed to mHandler, which rebuilds the tappable resource rows;
 * tapping a row opens XFPlayerActivity. The nickname comes back from XFNameSetActivity through
 * onActivityResult and the birthday from the CustomDatePicker callback. Saving copies the screen
 * state into mBabyMsg, calls addBabyInfo or editBabyInfo by mType, and on success broadcasts
 * refresh_device_info and finishes.
 */
package com.mimevex.a3.xiaozhi.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.roobo.appcommon.util.GlideUtils;
import com.roobo.appcommon.util.Toaster;
import com.roobo.basic.bean.ResultSupport;
import com.roobo.basic.net.ResultListener;
import com.roobo.sdk.GsonUtils;
import com.roobo.sdk.account.AccountManager;
import com.mimevex.a3.xiaozhi.R;
import com.mimevex.a3.xiaozhi.XFBaseActivity;
import com.mimevex.a3.xiaozhi.model.BabyGrowthModel;
import com.mimevex.a3.xiaozhi.model.BabyInfoData;
import com.mimevex.a3.xiaozhi.model.PlayResourceEntity;
import com.mimevex.a3.xiaozhi.util.XFLog;
import com.mimevex.a3.xiaozhi.widget.CustomDatePicker;
import com.mimevex.a3.xiaozhi.widget.XFCircleImageView;
import com.mimevex.a3.xiaozhi.widget.XFNameSetActivity;
import com.mimevex.xfbg.beasttool.XFBeastTool;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * 设置宝宝信息
 */
public class XFBabyInfoSettingActivity extends XFBaseActivity implements
        View.OnClickListener {
    private static final String TAG = "XFBabyInfoSettingActivi";

    /**
     * Request code passed to XFNameSetActivity and matched again in onActivityResult; 0xA001 is
     * 40961.
     */
    public static final int REQ_EDIT_NAME = 0xA001; // 编辑昵称
    /**
     * Extra keys shared by launch and onCreate; a key changed on only one side makes the edit
     * fields arrive as null.
     */
    private static final String MSG_TYPE = "type";
    private static final String MSG_BABY_NAME = "name";
    private static final String MSG_BABY_ID = "id";
    private static final String MSG_BABY_GENDER = "gender";
    private static final String MSG_BABY_BIR = "birthday";
    private static final String MSG_BABY_AGE = "age";

    /**
     * 启动新的bbInfoSettingActivity
     *
     * @param type    1-编辑宝宝信息 0-添加宝宝信息
     */
    public static void launch(Context context, int type, BabyInfoData data) {
        // Only type 1 reads data, so with type 0 the data argument is never dereferenced and may
        // be null.
        Intent intent = new Intent(context, XFBabyInfoSettingActivity.class);
        intent.putExtra(MSG_TYPE, type);
        if (type == 1) {
            intent.putExtra(MSG_BABY_NAME, data.getNickname());
            intent.putExtra(MSG_BABY_ID, data.getBabyId());
            intent.putExtra(MSG_BABY_AGE, data.getAge());
            intent.putExtra(MSG_BABY_GENDER, data.getSex());
            intent.putExtra(MSG_BABY_BIR, data.getBirthday());
        }
        context.startActivity(intent);
    }

    /**
     * Request payload filled in stages: birthday in onCreate and the date callback, nickName and
     * gender at save time, babyID only in edit mode.
     */
    private AccountManager.BabyMessage mBabyMsg = new AccountManager.BabyMessage();  //用于网络请求
    private AccountManager mAccountManager;

    private Button btnBack;
    private TextView tvSave;

    private TextView tvNickname;
    private Button btnEditName;
    private TextView tvAge;
    private Button btnEditAge;
    private RadioButton btnBoy;
    private RadioButton btnGirl;

    private TextView tvBabyDesc;
    private TextView tvBabyTips;
    private LinearLayout ll_resource;

    /**
     * 0 means add and 1 means edit, taken from the MSG_TYPE extra; onCreate prefills only for 1,
     * and save calls addBabyInfo only for 0.
     */
    private int mType = 0;

    private LayoutInflater layoutInflater;
    private LinearLayout.LayoutParams layoutParams;
    private BabyGrowthModel mGrowthModel;
    /**
     * Set only in edit mode; a non-empty value triggers the growth fetch and is sent as babyID
     * when editing.
     */
    private String mBabyID;
    private CustomDatePicker customDatePicker;

    private final int MSG_REFRESH_BABY_INFO = 0x001; // 刷新宝宝成长信息的子视图
    private final int MSG_UDPATE_NICKNAME = 0x002; // 将昵称更新到UI

    /**
     * Handler with no Looper argument, so it binds to the thread that creates the activity;
     * callbacks post here instead of touching views directly.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case MSG_REFRESH_BABY_INFO:
                    refreshSubview();
                    break;

                case MSG_UDPATE_NICKNAME:
                    // obj carries the nickname string placed there by onActivityResult.
                    String name = (String) msg.obj;
                    tvNickname.setText(name);
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_babyinfosetting);
        mAccountManager = new AccountManager(this);
        // 初始化用于网络请求的数据参数
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        String currentDate = sdf.format(new Date());
        mBabyMsg.birthday = currentDate;
        // Views must be bound before the edit-mode prefill below writes into tvNickname, tvAge and
        // the radio buttons.
        initSubviews();
        // 获取新建还是编辑
        mType = getIntent().getIntExtra(MSG_TYPE, 0);
        if (mType == 1) {
            // Replaces today's date with the stored birthday; the age text is shown as passed in
            // the extra, not recomputed through setBabyAge.
            mBabyMsg.birthday = getIntent().getStringExtra(MSG_BABY_BIR);
            tvNickname.setText(getIntent().getStringExtra(MSG_BABY_NAME));
            tvAge.setText(getIntent().getStringExtra(MSG_BABY_AGE));
            mBabyID = getIntent().getStringExtra(MSG_BABY_ID);
            String gender = getIntent().getStringExtra(MSG_BABY_GENDER);
            // Any gender value other than "boy" checks the girl button.
            if (gender.equals("boy")) {
                btnGirl.setChecked(false);
                btnBoy.setChecked(true);
            } else {
                btnBoy.setChecked(false);
                btnGirl.setChecked(true);
            }
        }
        // In add mode mBabyID stays null, so no growth content is requested.
        if (mBabyID != null && !mBabyID.equals("")) {
            getBabyGrownModel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        XFBeastTool.getInstance().recordInfos(this, "babySetting_onResume");
    }

    @Override
    protected void onStop() {
        super.onStop();
        XFBeastTool.getInstance().recordInfos(this, "babySetting_onStop");
    }

    /**
     * 获取宝宝成长内容
     */
    private void getBabyGrownModel() {
        // The growth model is fetched by baby id; success parses the "data" model, failure is only
        // logged and the description, tips and resource views keep their layout contents.
        mAccountManager.getGrowthModel(mBabyID, new ResultListener() {
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                Log.d(TAG, "onSuccess: " + resultSupport.getModel("data").toString());
                Gson gson = GsonUtils.getGson();
                // The field must be assigned before the refresh message is sent, because
                // refreshSubview reads it when the message is handled.
                mGrowthModel = gson.fromJson(resultSupport.getModel("data").toString(), BabyGrowthModel.class);
                XFLog.d(TAG, "onSuccess: growthModel = " + mGrowthModel);
                mHandler.sendEmptyMessage(MSG_REFRESH_BABY_INFO);
            }

            @Override
            public void onError(int i, String s) {
                XFLog.d(TAG, "code = " + i + "\uff1b"
                        + "message = " + s);
            }
        });
    }

    /**
     * Shows the description and tips, then flattens every mode's resource list into one list in
     * mode order.
     */
    private void refreshSubview() {
        tvBabyDesc.setText(mGrowthModel.getDes());
        tvBabyTips.setText(mGrowthModel.getTips());
        List<BabyGrowthModel.BabyResModel> resourceList = new ArrayList<>();
        // Example: two modes holding 2 and 3 resources yield a flat list of 5 rows, the first
        // mode's two first.
        Iterator<BabyGrowthModel.BabyModeModel> modeIterator = mGrowthModel.getMod().iterator();
        while (modeIterator.hasNext()) {
            for (BabyGrowthModel.BabyResModel resModel : modeIterator.next().getResources()) {
                resourceList.add(resModel);
            }
        }
        refreshBabyResources(resourceList);
    }

    private void refreshBabyResources(List<BabyGrowthModel.BabyResModel> resModelList) {
        XFLog.d(TAG, "refreshCategory()");
        // Old rows are cleared so a repeated refresh replaces the list instead of appending to it.
        ll_resource.removeAllViews();
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int itemWidth = getResources().getDimensionPixelSize(R.dimen.babyinforeslist_item_width);
        int itemHeight = getResources().getDimensionPixelSize(R.dimen.babyinforeslist_item_height);
        // One LayoutParams instance with fixed size and equal top and bottom margins is reused for
        // every row.
        layoutParams = new LinearLayout.LayoutParams(itemWidth, itemHeight);
        int itemMarginTop = getResources().getDimensionPixelSize(R.dimen.babyinforeslist_item_marigntop);
        layoutParams.setMargins(0, itemMarginTop, 0, itemMarginTop);

        for (int i = 0; i < resModelList.size(); i++) {
            final BabyGrowthModel.BabyResModel babyResModel = resModelList.get(i);
            // Inflated with attachToRoot false so that addView below attaches it with
            // layoutParams.
            View resItemView = layoutInflater.inflate(R.layout.babyinfo_res_item, ll_resource, false);
            // 四种背景循环使用
            int colorIndex = i % 4;
            // Backgrounds repeat every four rows; for example row 5 gets 5 % 4 = 1, so
            // albumlist_bg1.
            if (colorIndex == 0) {
                resItemView.setBackground(getResources().getDrawable(R.drawable.albumlist_bg0));
            } else if (colorIndex == 1) {
                resItemView.setBackground(getResources().getDrawable(R.drawable.albumlist_bg1));
            } else if (colorIndex == 2) {
                resItemView.setBackground(getResources().getDrawable(R.drawable.albumlist_bg2));
            } else if (colorIndex == 3) {
                resItemView.setBackground(getResources().getDrawable(R.drawable.albumlist_bg3));
            }
            XFBabyResourceHolder resourceHolder = new XFBabyResourceHolder();
            resourceHolder.iv_resouce_icon = (XFCircleImageView) resItemView.findViewById(R.id.iv_resourceicon);
            resourceHolder.tv_resource_name = (TextView) resItemView.findViewById(R.id.tv_resourcename);
            resourceHolder.tv_resource_tag = (TextView) resItemView.findViewById(R.id.tv_resourcetag);
            // The holder is stored as the view's tag so the click listener can recover the
            // resource model from the clicked view.
            resItemView.setTag(resourceHolder);
            GlideUtils.loadImageView(this, babyResModel.getImg(), resourceHolder.iv_resouce_icon);
            resourceHolder.tv_resource_name.setText(babyResModel.getTitle());
            // Only the first tag of the resource is displayed.
            resourceHolder.tv_resource_tag.setText(babyResModel.getTags().get(0));
            resourceHolder.resModel = babyResModel;
            ll_resource.addView(resItemView, layoutParams);
            resItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    XFBeastTool.getInstance().recordInfos(XFBabyInfoSettingActivity.this, "babySetting_clickSong\n");
                    XFBabyResourceHolder holder = (XFBabyResourceHolder) v.getTag();
                    playBabyResource(holder.resModel);
                }
            });
        }
    }

    /**
     * Per-row holder tying the row's views to the resource model that a tap will play.
     */
    public class XFBabyResourceHolder {
        public XFCircleImageView iv_resouce_icon;
        public TextView tv_resource_name;
        public TextView tv_resource_tag;
        public BabyGrowthModel.BabyResModel resModel;
    }

    /**
     * Builds a PlayResourceEntity from the tapped resource and opens the player with it.
     */
    private void playBabyResource(BabyGrowthModel.BabyResModel babyResModel) {
        Log.d(TAG, "onClick: babyResModel = " + babyResModel);
        // rid and cid are parsed from strings; a non-numeric value throws NumberFormatException
        // from Integer.valueOf.
        int resid = Integer.valueOf(babyResModel.getRid());
        String resTitle = babyResModel.getTitle();
        String url = babyResModel.getImg();
        int cateId = Integer.valueOf(babyResModel.getCid());
        PlayResourceEntity resourceEntity = new PlayResourceEntity();
        resourceEntity.setId(resid);
        resourceEntity.setName(resTitle);
        resourceEntity.setCid(cateId);
        // Category name is left empty and favorite id set to 0 for resources started from this
        // screen.
        resourceEntity.setCname("");
        resourceEntity.setFavoriteId(0);
        // The resource image URL is passed to the player separately from the entity.
        XFPlayerActivity.launch(XFBabyInfoSettingActivity.this, resourceEntity, url);
    }

    /**
     * Binds the views and routes every button through this activity's onClick.
     */
    private void initSubviews() {
        tvBabyDesc = (TextView) findViewById(R.id.tv_baby_desc);
        tvBabyTips = (TextView) findViewById(R.id.tv_baby_tips);
        btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);
        tvSave = (TextView) findViewById(R.id.tv_save);
        tvSave.setOnClickListener(this);

        tvNickname = (TextView) findViewById(R.id.tv_nickname);
        btnEditName = (Button) findViewById(R.id.btn_editname);
        btnEditName.setOnClickListener(this);
        tvAge = (TextView) findViewById(R.id.tv_age);
        btnEditAge = (Button) findViewById(R.id.btn_editage);
        btnEditAge.setOnClickListener(this);
        btnBoy = (RadioButton) findViewById(R.id.btn_boy);
        btnBoy.setOnClickListener(this);
        btnGirl = (RadioButton) findViewById(R.id.btn_girl);
        btnGirl.setOnClickListener(this);
        ll_resource = (LinearLayout) findViewById(R.id.ll_resource);
        // Created here so the picker exists before btn_editage can call show.
        initDatePicker();
    }

    /**
     * 时间选择器
     */
    private void initDatePicker() {
        // The picker range runs from exactly 18 years before now up to the current minute.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm",
                Locale.CHINA);
        String endTime = format.format(new Date());
        String startTime;
        Calendar calendar = Calendar.getInstance();
        // Only the year field changes, so a current year Y gives a start in year Y - 18 with the
        // same month, day and time.
        calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 18);
        startTime = format.format(calendar.getTime());

        // 初始化日期
        customDatePicker = new CustomDatePicker(this, "出生日期",
                new CustomDatePicker.ResultHandler() {
                    @Override
                    public void handle(String time) {
                        handleDateSelectCallback(time);
                    }
                }, startTime, endTime);
        // Date only, with no wrap-around scrolling of the wheels.
        customDatePicker.showSpecificTime(false);
        customDatePicker.setIsLoop(false);
    }

    /**
     * 时间选择回调
     */
    private void handleDateSelectCallback(String time) {
        // The picker hands back text in the same "yyyy-MM-dd HH:mm" pattern used here.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm",
                Locale.CHINA);
        try {
            Date date = format.parse(time);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int year = calendar.get(Calendar.YEAR);
            // Calendar months are zero-based, hence the + 1.
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DATE);
            Log.d(TAG, "handle: 日期为：time = " + year + "-" + month + "-" + day);
            // Rebuilt as zero-padded yyyy-MM-dd; for example month 3 and day 5 become "-03-05",
            // matching the format of today's marker.
            mBabyMsg.birthday = year + "-" + String.format("%02d", month) + "-" + String.format("%02d", day);
            setBabyAge(mBabyMsg.birthday); // 选中日期后，更新宝宝年龄
        } catch (ParseException e) {
            // On a parse failure the birthday and the shown age stay unchanged.
            e.printStackTrace();
        }
        Log.d(TAG, "handle: 日期为：time = " + time);
    }

    /**
     * 根据当前日期和选取的出生日期，设定宝宝年龄
     */
    private void setBabyAge(String birthday) {
        // Age is computed from year and month only; the day of the month is ignored.
        Calendar calendar = Calendar.getInstance();
        int y = calendar.get(Calendar.YEAR);
        int m = calendar.get(Calendar.MONTH) + 1;
        int age = 0;
        int month = 0;
        if (birthday != null && birthday.contains("-")) {
            // Year difference is the starting age; differences above 100 are reset to 0.
            age = y - Integer.valueOf(birthday.split("-")[0]);
            age = age > 100 ? 0 : age;
            String birMonth = birthday.split("-")[1];
            // If the birth month has not been reached this year, months wrap and one year is taken
            // off: now month 2, birth month 11, one year earlier gives month 12 - 11 + 2 = 3 and
            // age 0, shown as "3个月".
            if (m >= Integer.valueOf(birMonth)) {
                month = m - Integer.valueOf(birMonth);
            } else {
                month = 12 - Integer.valueOf(birMonth) + m;
                age = age - 1 < 0 ? 0 : age - 1;
            }
        }
        // Both parts are dropped when zero, so a birthday in the current month of the current year
        // shows an empty age.
        String strAge = "";
        if (age > 0) {
            strAge = age + "岁";
        }
        if (month > 0) {
            strAge = strAge + month + "个月";
        }
        tvAge.setText(strAge);
    }

    @Override
    public void onClick(View v) {
        // Every button bound in initSubviews is handled here.
        switch (v.getId()) {

            // 返回上一级目录
            case R.id.btn_back:
                finish();
                break;

            /**
             * 修改宝宝昵称
             */
            case R.id.btn_editname:
                XFBeastTool.getInstance().recordInfos(this, "babySetting_setBabyName");
                // Started with REQ_EDIT_NAME so the new name returns through onActivityResult.
                XFNameSetActivity.launch(this, (String) tvNickname.getText(), REQ_EDIT_NAME);
                break;

            /**
             * 选择宝宝出生年月
             */
            case R.id.btn_editage:
                XFBeastTool.getInstance().recordInfos(this, "babySetting_setBabyAge");
                // The picker opens on the current birthday, which in add mode is still today's
                // date.
                customDatePicker.show(mBabyMsg.birthday);
                break;

            /**
             * 选择性别-男
             */
            case R.id.btn_boy:
                XFBeastTool.getInstance().recordInfos(this, "babySetting_setBabySexBoy");
                // The two radio buttons are kept mutually exclusive by hand.
                btnBoy.setChecked(true);
                btnGirl.setChecked(false);
                break;

            /**
             * 选择性别-女
             */
            case R.id.btn_girl:
                XFBeastTool.getInstance().recordInfos(this, "babySetting_setBabySexGirl");
                btnBoy.setChecked(false);
                btnGirl.setChecked(true);
                break;

            /**
             * 检查信息是否填完整，发起网络请求保存
             */
            case R.id.tv_save:
                XFBeastTool.getInstance().recordInfos(this, "babySetting_saveSetting");
                // toString never yields null, so the empty check below is the effective test.
                mBabyMsg.nickName = tvNickname.getText().toString();
                mBabyMsg.gender = btnBoy.isChecked() ? "boy" : "girl";
                // 只检查名字和年龄，性别总有一个被选中
                if (mBabyMsg.nickName == null || mBabyMsg.nickName.equals("")) {
                    Toaster.show("请先给宝宝添加名字吧");
                    return;
                }
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                String currentDate = sdf.format(new Date());
                // A birthday still equal to today's date counts as unset, so today itself cannot
                // be saved as a birthday.
                if (mBabyMsg.birthday.equals(currentDate)) {
                    Toaster.show("请先给宝宝设置年龄吧");
                    return;
                }
                // 如果信息完整，则发起网络请求，判断接口是新建宝宝信息还是编辑宝宝信息
                if (mType == 0) {
                    mAccountManager.addBabyInfo(mBabyMsg, new ResultListener() {
                        @Override
                        public void onSuccess(ResultSupport resultSupport) {
                            Toaster.show("添加宝宝信息成功");
                            // Other screens are told to refresh before this one closes.
                            sendBrocastToRefreshDeviceInfo();
                            XFBabyInfoSettingActivity.this.finish();
                        }

                        @Override
                        public void onError(int i, String s) {
                            Log.d(TAG, "code = " + i + "\uff1b"
                                    + "message = " + s);
                            // On error the activity stays open so the user can try again.
                            handleErrorMessage(i, s);
                        }
                    });
                } else {
                    mBabyMsg.babyID = mBabyID;
                    mAccountManager.editBabyInfo(mBabyMsg, new ResultListener() {
                        @Override
                        public void onSuccess(ResultSupport resultSupport) {
                            Toaster.show("修改宝宝信息成功");
                            sendBrocastToRefreshDeviceInfo();
                            XFBabyInfoSettingActivity.this.finish();
                        }

                        @Override
                        public void onError(int i, String s) {
                            Log.d(TAG, "code = " + i + "\uff1b"
                                    + "message = " + s);
                            handleErrorMessage(i, s);
                        }
                    });
                }
                break;
        }
    }

    /**
     * 发送广播，刷新设备信息
     */
    private void sendBrocastToRefreshDeviceInfo() {
        XFLog.d(TAG, "sendBrocastToRefreshDeviceInfo()");
        Intent intent = new Intent();
        // Receivers must register this exact action string to get the refresh.
        intent.setAction("refresh_device_info");
        sendBroadcast(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        XFLog.d(TAG, "requestCode:" + requestCode + "resultCode:" + resultCode);
        // RESULT_NAME_SET：昵称设置页返回的结果码
        if (requestCode == REQ_EDIT_NAME && resultCode == XFNameSetActivity.RESULT_NAME_SET) {
            if (data != null) {
                String name = data.getStringExtra("name");
                // The label update goes through mHandler just like the growth refresh.
                Message msg = mHandler.obtainMessage();
                msg.what = MSG_UDPATE_NICKNAME;
                msg.obj = name;
                mHandler.sendMessage(msg);
            } else {
                // Without data the displayed nickname is left as it was.
                XFLog.e(TAG, "onActivityResult() return null data!");
            }
        }
    }
}
