/*
 * Shows a device's members in a grid and lets the viewer rename, promote, remove or invite
 * members. getMembers fetches the device detail, picks out the signed-in account's entry as
 * currentUser, and posts a refresh message so the adapter is updated through mHandler. A grid tap
 * either opens the name editor for an invite or records the tapped member in actionUserID and
 * shows an action sheet whose items depend on whether the viewer is a manager and whether the tap
 * is on themselves. Name-editor results come back through onActivityResult and the handler, and
 * each successful server change reloads the list and clears actionUserID. A broadcast carrying
 * REFRESH_MEMBER_FILTER reruns onCreate to rebuild the screen.
 */
package com.mimevex.a3.xiaozhi.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.roobo.appcommon.util.Toaster;
import com.roobo.basic.bean.ResultSupport;
import com.roobo.basic.net.ResultListener;
import com.roobo.sdk.GsonUtils;
import com.roobo.sdk.SharedPreferencesUtil;
import com.roobo.sdk.account.AccountManager;
import com.roobo.sdk.account.LoginManager;
import com.roobo.sdk.device.DeviceManager;
import com.mimevex.a3.xiaozhi.R;
import com.mimevex.a3.xiaozhi.XFBaseActivity;
import com.mimevex.a3.xiaozhi.adapter.XFMemberListAdapter;
import com.mimevex.a3.xiaozhi.model.DeviceDetail;
import com.mimevex.a3.xiaozhi.model.User;
import com.mimevex.a3.xiaozhi.util.XFLog;
import com.mimevex.a3.xiaozhi.util.XFSharePreferencesUtil;
import com.mimevex.a3.xiaozhi.widget.XFMemberActionDialog;
import com.mimevex.a3.xiaozhi.widget.XFNameSetActivity;
import com.mimevex.xfbg.beasttool.XFBeastTool;

import java.util.ArrayList;

public class XFMemberSettingActivity extends XFBaseActivity
{
    private static final String TAG = "XFMemberSettingActivity";

    private Button btnBack;
    private GridView memberGridView;

    private DeviceManager mDeviceManager;
    private AccountManager mAccountManager;
    /**
     * Id of the member the last action sheet was opened for; updateNickname, deleteMember and
     * changeManager act on it, it is saved across recreation, and each successful change sets it
     * to an empty string.
     */
    private String actionUserID;
    /**
     * Null until the first fetch that returns at least one user; after that each such fetch
     * replaces it.
     */
    private ArrayList<User> mDeviceUsers;
    /**
     * The fetched entry whose id equals the stored account id; it decides manager rights and "is
     * me" checks.
     */
    private User currentUser;
    private XFMemberListAdapter mMemberAdapter;
    private BroadcastReceiver refreshListReceiver;
    /**
     * Keeps registration to one receiver even though refreshActivity runs onCreate again, and lets
     * onDestroy unregister only what was registered.
     */
    private boolean mReceiverTag = false;
    public static final String REFRESH_MEMBER_FILTER = "refresh_menber_filter";
    /**
     * Request codes handed to XFNameSetActivity.launch and matched again in onActivityResult to
     * tell a rename from an invite.
     */
    public static final int REQ_EDIT_NAME = 0xb001;
    public static final int REQ_INVITE_MEMBER = 0xb002;

    private final int MSG_REFRESH_MEMBER_VIEW = 1;
    private final int MSG_UDPATE_NICKNAME = 2;
    private final int MSG_INVITE_MEMBER = 3;

    /**
     * Created while the activity is constructed, so it handles messages on that thread's looper;
     * server callbacks and activity results reach the adapter and the server calls through it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_REFRESH_MEMBER_VIEW:
                    // currentUser stays null if no listed user matches the stored account id; the
                    // list then shows as to a plain member.
                    mMemberAdapter.setDeviceUsers(mDeviceUsers, currentUser != null && currentUser.isManager());
                    mMemberAdapter.notifyDataSetChanged();
                    break;
                case MSG_UDPATE_NICKNAME:
                    String newName = (String) msg.obj;
                    updateNickname(newName);
                    break;
                case MSG_INVITE_MEMBER:
                    String username = (String) msg.obj;
                    inviteMember(username);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_membersetting);
        if (savedInstanceState != null) {
            actionUserID = savedInstanceState.getString("actionUserID");
        }
        mDeviceManager = new DeviceManager(this);
        mAccountManager = new AccountManager(this);
        registerRefreshReceiver();
        initView();
        getMembers();
    }

    /** Keeps the member whose name is being edited, for a result that reaches a recreated screen. */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("actionUserID", actionUserID);
    }

    @Override
    protected void onResume() {
        super.onResume();

        XFBeastTool.getInstance().recordInfos(this,"memberSetting_onResume");
    }

    @Override
    protected void onStop() {
        super.onStop();

        XFBeastTool.getInstance().recordInfos(this,"memberSetting_onStop");
    }

    private void getMembers() {
        mDeviceManager.getDeviceDetail(new ResultListener() {
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                // The "data" model is turned back into text and parsed as JSON into a
                // DeviceDetail.
                DeviceDetail deviceDetail = GsonUtils.getGson().fromJson(resultSupport.getModel("data").toString(), DeviceDetail.class);
                // A missing or empty user list returns early: the old list and currentUser stay as
                // they were and no refresh is posted.
                if(null == deviceDetail || null == deviceDetail.getUsers() || deviceDetail.getUsers().size() <= 0) {
                    return;
                }

                // The old list is emptied before the field takes the newly parsed list.
                if(null != mDeviceUsers && mDeviceUsers.size() > 0) {
                    mDeviceUsers.clear();
                }
                mDeviceUsers = deviceDetail.getUsers();
                // currentUser is only reassigned on a match; with no match it keeps whatever an
                // earlier fetch set.
                for(User user : mDeviceUsers) {
                    if(user.getUserId().equals(SharedPreferencesUtil.getAccountId())) {
                        currentUser = user;
                        break;
                    }
                }
                mHandler.sendEmptyMessage(MSG_REFRESH_MEMBER_VIEW);
            }

            @Override
            public void onError(int i, String s) {
                handleErrorMessage(i, s);
                XFLog.d(TAG, "onError: code = " + i + "message = " + s);
            }
        });
    }

    /**
     * 初始化视图，设置按钮点击事件
     */
    private void initView(){
        mMemberAdapter = new XFMemberListAdapter(this);
        btnBack = (Button)findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        memberGridView = (GridView) findViewById(R.id.gv_member);
        memberGridView.setAdapter(mMemberAdapter);

        memberGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                XFLog.d(TAG, "onItemClick: i = " + i);
                handleClickItem(i);
            }
        });
    }

    private void handleClickItem(int position) {
        // A position equal to the member count is taken as the invite entry; with three members,
        // positions 0 to 2 are members and position 3 invites.
        if(position == mMemberAdapter.getmDeviceUsers().size()) {
            //邀请成员
            XFBeastTool.getInstance().recordInfos(this,"memberSetting_clickInviteFamily");

            XFNameSetActivity.launch(this, "", REQ_INVITE_MEMBER);
            return;
        }
        User user = mMemberAdapter.getmDeviceUsers().get(position);
        // Stored before the dialog opens so the sheet actions and a later name result act on this
        // member.
        actionUserID = user.getUserId();

        final String userName = user.getName();
        // currentUser is set only once a member list has loaded and contained this account; with
        // none, the tap is a plain member's.
        boolean isManager = currentUser != null && currentUser.isManager();
        boolean isMe = currentUser != null && currentUser.getUserId().equals(user.getUserId());
        // A non-manager, or a manager tapping their own entry, only gets the rename item; a
        // manager tapping someone else also gets promote and remove.
        if(!isManager || isMe) {
            new XFMemberActionDialog(this)
                    .builder()
                    .setCancelable(true)
                    .setCanceledOnTouchOutside(true)
                    .addSheetItem("修改备注名称", new XFMemberActionDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            XFBeastTool.getInstance().recordInfos(
                                    XFMemberSettingActivity.this,
                                    "memberSetting_editSelfNickname");

                            XFNameSetActivity.launch(XFMemberSettingActivity.this, userName, REQ_EDIT_NAME);
                        }
                    }).show();
        } else if(isManager && !isMe) {
            new XFMemberActionDialog(this)
                    .builder()
                    .setCancelable(true)
                    .setCanceledOnTouchOutside(true)
                    .addSheetItem("更改成管理员", new XFMemberActionDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            XFBeastTool.getInstance().recordInfos(
                                    XFMemberSettingActivity.this,
                                    "memberSetting_setAdministrator");

                            changeManager();
                        }
                    }).addSheetItem("修改备注名称", new XFMemberActionDialog.OnSheetItemClickListener() {
                @Override
                public void onClick(int which) {
                    XFBeastTool.getInstance().recordInfos(
                            XFMemberSettingActivity.this,
                            "memberSetting_editOtherNickname");

                    XFNameSetActivity.launch(XFMemberSettingActivity.this, userName, REQ_EDIT_NAME);
                }
            }).addSheetItem("移除成员", new XFMemberActionDialog.OnSheetItemClickListener() {
                @Override
                public void onClick(int which) {
                    XFBeastTool.getInstance().recordInfos(
                            XFMemberSettingActivity.this,
                            "memberSetting_removeMember");

                    deleteMember();
                }
            }).show();
        }

    }

    private void updateNickname(final String nickName) {
        // actionUserID must already be set by a tap or restored state. Renaming your own entry
        // goes through LoginManager and also stores the name locally; any other member gets a
        // remark through AccountManager.
        if (actionUserID.equals(SharedPreferencesUtil.getAccountId())) {
            //修改自己
            LoginManager loginManager = new LoginManager(this);
            loginManager.updateUserName(nickName, new ResultListener() {
                @Override
                public void onSuccess(ResultSupport resultSupport) {
                    Toaster.show("修改成功");
                    getMembers();
                    actionUserID = "";
                    // Keeps the locally stored user name in step with the server only after the
                    // change succeeded.
                    XFSharePreferencesUtil.setUserName(nickName);
                }

                @Override
                public void onError(int i, String s) {
                    handleErrorMessage(i, s);
                }
            });
        } else {
            mAccountManager.updateUserRemark(actionUserID, nickName, new ResultListener() {
                @Override
                public void onSuccess(ResultSupport resultSupport) {
                    Toaster.show("修改成功");
                    getMembers();
                    actionUserID = "";
                }

                @Override
                public void onError(int i, String s) {
                    handleErrorMessage(i, s);
                }
            });
        }
    }

    private void deleteMember(){
        // Removes the member from the last tap; on success the list is fetched again.
        mAccountManager.deleteUser(actionUserID, new ResultListener() {
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                Toaster.show("移除成功");
                getMembers();
                actionUserID = "";
            }

            @Override
            public void onError(int i, String s) {
                handleErrorMessage(i, s);
            }
        });
    }

    private void changeManager(){
        // Hands manager rights to the member from the last tap; getMembers then picks up the new
        // roles for both the list and currentUser.
        mAccountManager.changeManager(actionUserID, new ResultListener() {
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                Toaster.show("修改成功");
                getMembers();
                actionUserID = "";
            }

            @Override
            public void onError(int i, String s) {
                handleErrorMessage(i, s);
            }
        });
    }

    private void inviteMember(final String strUsername){
        // Uses the entered name rather than actionUserID, though success still clears
        // actionUserID.
        mAccountManager.inviteUser(strUsername, new ResultListener() {
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                Toaster.show("邀请成功");
                getMembers();
                actionUserID = "";
            }

            @Override
            public void onError(int i, String s) {
                handleErrorMessage(i, s);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        XFLog.d(TAG, "requestCode:" + requestCode + "resultCode:" + resultCode);
        if(requestCode == REQ_EDIT_NAME) {
            // RESULT_NAME_SET is what the name editor returns when a name is entered; any other
            // code, such as a cancel, is ignored.
            if(resultCode == XFNameSetActivity.RESULT_NAME_SET) {
                if(null != data) {
                    String nickName = data.getStringExtra("name");
                    // Goes through the handler instead of calling updateNickname directly, so the
                    // server call starts in a later message after onActivityResult returns.
                    Message msg = mHandler.obtainMessage();
                    msg.what = MSG_UDPATE_NICKNAME;
                    msg.obj = nickName;
                    mHandler.sendMessage(msg);
                } else {
                    XFLog.e(TAG, "onActivityResult() return null data!");
                }
            }
        } else if(requestCode == REQ_INVITE_MEMBER) {
            // The invite reuses the name editor and its result code; only the request code
            // separates it from a rename.
            if(resultCode == XFNameSetActivity.RESULT_NAME_SET) {
                // A missing result intent is dropped here without the log line the rename branch
                // writes.
                if(null != data) {
                    String userName = data.getStringExtra("name");
                    Message msg = mHandler.obtainMessage();
                    msg.what = MSG_INVITE_MEMBER;
                    msg.obj = userName;
                    mHandler.sendMessage(msg);
                }
            }
        }
    }

    private void registerRefreshReceiver(){
        if(!mReceiverTag){
            refreshListReceiver = new BroadcastReceiver(){
                @Override
                public void onReceive(Context context, Intent intent){
                    Log.d(TAG, "onReceive: refresh member setting broadcast");
                    refreshActivity();
                }
            };
            IntentFilter filter = new IntentFilter(REFRESH_MEMBER_FILTER);
            registerReceiver(refreshListReceiver, filter);
            mReceiverTag = true;
        }
    }

    private void refreshActivity() {
        // Runs onCreate again with no saved state: the layout, managers and adapter are created
        // anew and members fetched, the receiver guard skips a second registration, and
        // actionUserID keeps its current field value.
        onCreate(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregisters only when the flag shows a registration, and clears the flag first.
        if(mReceiverTag){
            mReceiverTag = false;
            unregisterReceiver(refreshListReceiver);
        }
    }

    /**
     * Opens this screen from any context with no extras.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, XFMemberSettingActivity.class);
        context.startActivity(intent);
    }
}
