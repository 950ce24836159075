/*
 * Shows a playback screen for a remote device and keeps it in step with what the device reports.
 * onCreate reads a resource entity and image URL from the launch intent and draws them. It then
 * asks for the device detail and, only if that succeeds, for the play state, which decides whether
 * to adopt the device's current resource or start the passed one. Button clicks send play, stop,
 * previous, next, volume and favorite requests through the two managers. Their callbacks update
 * the shared fields playingResourceID, playingAlbumID, playingFavoriteID and isPlaying, which
 * later clicks read. A REFRESH_PLAYER_FILTER broadcast, and a 1500 ms delayed handler message
 * after previous or next, re-read the play state and redraw it through handleRefreshPlayUI.
 */
package com.mimevex.a3.xiaozhi.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.roobo.appcommon.util.GlideUtils;
import com.roobo.appcommon.util.Toaster;
import com.roobo.basic.bean.ResultSupport;
import com.roobo.basic.net.ResultListener;
import com.roobo.sdk.GsonUtils;
import com.roobo.sdk.device.DeviceManager;
import com.roobo.sdk.resource.ResourceManager;
import com.roobo.sdk.resource.bean.CollectionResourceReq;
import com.mimevex.a3.xiaozhi.R;
import com.mimevex.a3.xiaozhi.XFBaseActivity;
import com.mimevex.a3.xiaozhi.model.DeviceDetail;
import com.mimevex.a3.xiaozhi.model.MasterStatusData;
import com.mimevex.a3.xiaozhi.model.PlayResourceEntity;
import com.mimevex.a3.xiaozhi.model.XFAddCollectionResponseData;
import com.mimevex.a3.xiaozhi.util.XFDialogUtil;
import com.mimevex.a3.xiaozhi.util.XFLog;
import com.mimevex.a3.xiaozhi.widget.XFCircleImageView;
import com.mimevex.a3.xiaozhi.widget.XFVolumeSetDialog;
import com.mimevex.xfbg.beasttool.XFBeastTool;

import java.util.ArrayList;

/**
 * The activity is its own click listener, so every control registered in initView is handled by
 * the one onClick switch on the view id.
 */
public class XFPlayerActivity extends XFBaseActivity implements View.OnClickListener {

    private static final String TAG = "XFPlayerActivity";
    private DeviceManager mDeviceManager;
    private ResourceManager mResourceManager;
    /**
     * Device detail parsed by getDeviceDetailInfo; null until that call succeeds. The volume
     * dialog reads its volume, and a successful volume change writes the new value back.
     */
    private DeviceDetail mMasterDetail;
    /**
     * Created on the first volume click and reused for every later one.
     */
    private XFVolumeSetDialog volumeSetDialog;
    private Button btnSetVolume;
    private Button btn_back,btn_play,btn_preview,btn_next;
    private ImageView iv_like;
    private TextView tv_resourcename,tv_albumname,tv_go;
    private String receivedState;
    private XFCircleImageView iv_resourceicon;
    /**
     * Non-null only while the rotation started by startPlayingAnimate is attached to the icon;
     * stopPlayingAnimate cancels it and sets it back to null.
     */
    private Animation roundAnim;
    /**
     * Mirrors the play button image. onClick reads it to choose between stop and play, and
     * startPlayingAnimate uses it as its guard.
     */
    private boolean isPlaying;
    private PlayResourceEntity mResourceEntity;
    /**
     * Action of the refresh broadcast; any broadcast with this action makes the registered
     * receiver reload the play state.
     */
    public static final String REFRESH_PLAYER_FILTER = "refresh_player_filter";
    /**
     * A value of 0 means no resource is known. These start from the passed entity, are replaced by
     * device data in several callbacks, and are sent with every play, stop and favorite request.
     */
    private int playingResourceID = 0;
    private int playingAlbumID = 0;
    /**
     * 0 means the resource is not in favorites; any other value is the id that
     * deleteCollectResource sends to remove it.
     */
    private int playingFavoriteID = 0;
    /**
     * True while refreshListReceiver is registered, so registration happens once and onDestroy
     * unregisters only a receiver that was registered.
     */
    private boolean mReceiverTag = false;
    private BroadcastReceiver refreshListReceiver;

    private String resourceImgUrl;
    /**
     * The only message code the handler acts on; it is posted with a 1500 ms delay after previous
     * or next succeeds.
     */
    private final int MSG_DELAY_REFRESH_PLAY_UI = 1;
    /**
     * A Handler built without a Looper binds to the looper of the thread that creates the
     * activity, so the delayed refresh is started there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Any other message code is ignored.
            switch (msg.what){
                case MSG_DELAY_REFRESH_PLAY_UI:
                    handleDelayRefreshPlayUI();
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_player);

        mDeviceManager = new DeviceManager(this);
        mResourceManager = new ResourceManager(this);

        // Keys must match those written by launch. If the entity is absent, the playing ids stay 0
        // and getPlayState adopts whatever the device is playing.
        mResourceEntity = (PlayResourceEntity) getIntent().getSerializableExtra("playResourceEntity");
        resourceImgUrl = getIntent().getStringExtra("resourceImgUrl");
        mResourceManager = new ResourceManager(this);
        // The receiver is registered here and released in onDestroy; mReceiverTag keeps the two
        // calls paired.
        registerRefreshReceiver();
        // initView already needs mResourceEntity and resourceImgUrl, so both are read from the
        // intent before this call.
        initView();
        if (mResourceEntity != null){
            playingResourceID = mResourceEntity.getId();
            playingAlbumID = mResourceEntity.getCid();
            playingFavoriteID = mResourceEntity.getFavoriteId();
        }
        // Starts the startup chain: the play state is only requested from the success callback. If
        // the detail request fails, handleErrorMessage reports it and the screen keeps the
        // entity's data.
        getDeviceDetailInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //添加打点方法，进入 Activity 后调用，表示开始统计
        XFBeastTool.getInstance().recordInfos(this, "player_onResume");

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Records the matching stop event for the event recorded in onResume.
        XFBeastTool.getInstance().recordInfos(this,"player_onStop");
    }

    /**
     * Starts the screen with the entity and image URL under the two extra keys that onCreate reads
     * back.
     */
    public static void launch(Context context, PlayResourceEntity entity, String imgUrl) {
        Intent intent = new Intent(context, XFPlayerActivity.class);
        intent.putExtra("playResourceEntity", entity);
        intent.putExtra("resourceImgUrl", imgUrl);
        context.startActivity(intent);
    }


    /**
     * Finds each control and registers click handling on all of them except the icon, the resource
     * title and the go label.
     */
    private void initView() {

        btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        iv_resourceicon = (XFCircleImageView) findViewById(R.id.iv_resourceicon);
        tv_resourcename = (TextView) findViewById(R.id.tv_resourcename);
        tv_albumname = (TextView) findViewById(R.id.tv_albumname);
        tv_albumname.setOnClickListener(this);
        tv_go = (TextView) findViewById(R.id.tv_go);

        iv_like = (ImageView) findViewById(R.id.iv_like);
        iv_like.setOnClickListener(this);

        btn_play = (Button) findViewById(R.id.btn_play);
        btn_play.setOnClickListener(this);

        btn_preview = (Button) findViewById(R.id.btn_preview);
        btn_preview.setOnClickListener(this);

        btn_next = (Button) findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);


        btnSetVolume = (Button) findViewById(R.id.btn_setvolume);
        btnSetVolume.setOnClickListener(this);
        // Draws the passed entity's image, favorite state, name and album at once, before any
        // network reply arrives.
        if (mResourceEntity != null){
            handleRefreshPlayUI(resourceImgUrl,mResourceEntity.getFavoriteId(),mResourceEntity.getName(),mResourceEntity.getCname());
        }
    }

    /**
     * Uses setBackground on API 16 and later and setBackgroundDrawable before it; the button
     * variant below does the same.
     */
    private void setImageViewBackgroundDrawable(ImageView imageView, int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            imageView.setBackground(getResources().getDrawable(resId));
        } else {
            imageView.setBackgroundDrawable(getResources().getDrawable(resId));
        }
    }

    private void setButtonBackgroundDrawable(Button button, int resId){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackground(getResources().getDrawable(resId));
        } else {
            button.setBackgroundDrawable(getResources().getDrawable(resId));
        }
    }

    /**
     * Fetches the device detail, parses its "data" model with Gson into mMasterDetail and then
     * moves on to the play state.
     */
    private void getDeviceDetailInfo() {
        mDeviceManager.getDeviceDetail(new ResultListener() {
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                Gson gson = GsonUtils.getGson();
                mMasterDetail = gson.fromJson(resultSupport.getModel("data")
                        .toString(), DeviceDetail.class);
                XFLog.d(TAG, "mMasterDetail:" + mMasterDetail);
                getPlayState();
            }

            @Override
            public void onError(int code, String message) {
                XFLog.d(TAG, "code = " + code + "；message = " + message);
                handleErrorMessage(code, message);
            }
        });
    }

    /**
     * Opens the volume dialog and sends each volume the user picks to the device.
     */
    private void showVolumeSetDialog() {
        if (volumeSetDialog == null) {
            volumeSetDialog = new XFVolumeSetDialog(this);
        }
        volumeSetDialog.show();
        // A known volume above 0 is preset in the dialog; a missing detail or a volume of 0 leaves
        // the dialog's own value.
        if (mMasterDetail != null && mMasterDetail.getVolume() > 0) {
            volumeSetDialog.setVolume((int) mMasterDetail.getVolume());
        }
        // The listener is set again on each open, replacing the previous one, so only one is ever
        // active.
        volumeSetDialog.setVolumeChangedListener(new XFVolumeSetDialog.VolumeChangedListener() {
            @Override
            public void volumeChanged(final int volume) {
                mDeviceManager.changeDeviceVolume(volume, new ResultListener() {
                    @Override
                    public void onSuccess(ResultSupport resultSupport) {
                        if (mMasterDetail != null) {
                            // Keeps the cached volume in step, so the next open presets the new
                            // value; on error the cached value stays as it was.
                            mMasterDetail.setVolume(volume);
                        }
                    }

                    @Override
                    public void onError(int code, String message) {
                        handleErrorMessage(code, message);
                        XFLog.d(TAG, "onError: code = " + code + "message = " + message);
                    }
                });
            }
        });
    }

    /**
     * start playng animation
     */
    private void startPlayingAnimate() {
        // Repeated starts return here without reloading the animation. getPlayState clears
        // isPlaying first so that this guard does not skip its start.
        if (isPlaying){
            return;
        }
        isPlaying = true;
        setButtonBackgroundDrawable(btn_play, R.drawable.player_pause);
        // The rotation is only loaded and attached when none is running; stopPlayingAnimate clears
        // roundAnim so the next start builds a fresh one.
        if (roundAnim == null) {
            XFLog.d(TAG, "startPlayingAnimate()");
            roundAnim = AnimationUtils.loadAnimation(this, R.anim.playing_animation);
            // A linear interpolator keeps the rotation at a steady speed instead of easing in and
            // out.
            LinearInterpolator lir = new LinearInterpolator();
            roundAnim.setInterpolator(lir);
            iv_resourceicon.startAnimation(roundAnim);
        }
    }

    /**
     * Resets the play button to its play image and detaches and cancels the icon rotation.
     */
    private void stopPlayingAnimate() {
        isPlaying = false;
        setButtonBackgroundDrawable(btn_play, R.drawable.player_play);
        iv_resourceicon.setAnimation(null);
        // roundAnim is cleared whether or not it has drawn a frame, so the next start makes a new one.
        if (roundAnim != null) {
            roundAnim.cancel();
            roundAnim = null;
        }
    }

    private void setPlayEnable(boolean enable){
        btn_play.setEnabled(enable);
        btn_preview.setEnabled(enable);
        btn_next.setEnabled(enable);
    }

    /**
     * Reads the device's play state once at startup and reconciles it with the passed resource.
     * The device's resource is adopted when none was passed, the passed one is started when the
     * two differ, and the passed one is started when the device reports no content.
     */
    private void getPlayState() {
        mResourceManager.getPlayState(new ResultListener() {
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                Gson gson = GsonUtils.getGson();
                final MasterStatusData data = gson.fromJson(resultSupport.getModel("data").toString(), MasterStatusData.class);
                // isPlaying is forced to false so startPlayingAnimate runs. Both "ready" and
                // "start" count as playing here, while refreshPlayState treats only "start" as
                // playing.
                if (data != null && data.getPlayinfo() != null && data.getPlayinfo().getStatus()!=null){
                    isPlaying = false;
                    if (data.getPlayinfo().getStatus().equals("ready") || data.getPlayinfo().getStatus().equals("start")){
                        startPlayingAnimate();
                    }
                }
                // When the device reports content whose id equals playingResourceID, neither
                // branch below runs, and only the animation from the status check changes.
                if (data != null && data.getPlayinfo() != null
                        && data.getPlayinfo().getExtras()!=null && data.getPlayinfo().getExtras().getContent() != null) {
                    String cateImageUrl = data.getPlayinfo().getExtras().getContent().getCateImageUrl();
                    // The category image wins and the resource picture is the fallback; for
                    // example, a cateImageUrl of "" or null selects getPic().
                    final String finalIconUrl = (cateImageUrl == null || cateImageUrl.equals("")) ? data.getPlayinfo().getExtras().getContent().getPic(): cateImageUrl;
                    final String resourceName = data.getPlayinfo().getExtras().getContent().getTitle();
                    final String albumName = data.getPlayinfo().getExtras().getContent().getCname();
                    final int favoriteID = data.getPlayinfo().getExtras().getContent().getFavoriteId();
                    int id = data.getPlayinfo().getExtras().getContent().getId();

                    //no resource was passed in: take over the one the device currently has
                    if (playingResourceID == 0){
                        // The device's category id becomes the album id used by later play and
                        // favorite requests.
                        playingResourceID = data.getPlayinfo().getExtras().getContent().getId();
                        playingAlbumID = data.getPlayinfo().getExtras().getContent().getCatid();
                        playingFavoriteID = favoriteID;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handleRefreshPlayUI(finalIconUrl,favoriteID,resourceName,albumName);
                            }
                        });
                        // Ends handling of this reply; no play request is sent, so the device
                        // keeps its current resource.
                        return;
                    }else if(playingResourceID != 0 && playingResourceID != id){
                        //the device has another resource: play the one that was passed in
                        mResourceManager.playResource(0, playingAlbumID, playingResourceID, new ResultListener() {
                            @Override
                            public void onSuccess(ResultSupport resultSupport) {
                                startPlayingAnimate();
                            }

                            @Override
                            public void onError(int code, String message) {
                                handleErrorMessage(code,message);
                            }
                        });

                        // The screen shows the passed entity right away, without waiting for the
                        // play request to answer.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The titles and the icon come from the passed entity.
                                handleRefreshPlayUI(resourceImgUrl,mResourceEntity.getFavoriteId(),mResourceEntity.getName(),mResourceEntity.getCname());
                            }
                        });

                    }



                }else {

                    // With no content from the device, a known resource id is started and the
                    // passed entity is drawn. With id 0 the reply changes nothing but the
                    // animation.
                    if (playingResourceID != 0){
                        mResourceManager.playResource(0, playingAlbumID, playingResourceID, new ResultListener() {
                            @Override
                            public void onSuccess(ResultSupport resultSupport) {
                                startPlayingAnimate();
                            }

                            @Override
                            public void onError(int code, String message) {
                                handleErrorMessage(code,message);
                            }
                        });

                        // Copied into a final local so the Runnable below can capture it.
                        final String finalIconUrl = resourceImgUrl;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handleRefreshPlayUI(finalIconUrl,mResourceEntity.getFavoriteId(),mResourceEntity.getName(),mResourceEntity.getCname());
                            }
                        });
                    }
                }
            }

            @Override
            public void onError(int code, String message) {
                handleErrorMessage(code, message);
            }
        });
    }

    /**
     * Adds the current resource to the favorites and stores the favorite id the server returns for
     * it.
     */
    private void collectResource() {
        ArrayList<CollectionResourceReq> resources = new ArrayList<CollectionResourceReq>();
        // One request entry built from the current album and resource ids, with null as the third
        // argument.
        CollectionResourceReq favorite = new CollectionResourceReq(playingAlbumID,
                playingResourceID, null);
        resources.add(favorite);

        mResourceManager.addCollection(resources, new ResultListener() {
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                Toaster.show("收藏成功");
                //read the new favorite id of the resource from the response
                Gson gson = GsonUtils.getGson();
                XFAddCollectionResponseData data = gson.fromJson(resultSupport.getModel("data").toString(),
                        XFAddCollectionResponseData.class);
                String key = String.valueOf(playingResourceID);

                //[{"59606":"125061"}]
                Double dFavoriteId  = data.getList().get(0).get(key);
                playingFavoriteID = dFavoriteId.intValue();
                // Switches the like icon to its liked drawable, as handleRefreshPlayUI does for a
                // non-zero favorite id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    iv_like.setBackground(getResources().getDrawable(
                            R.drawable.playlist_item_like));
                } else {
                    iv_like.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.player_item_like));
                }
            }

            @Override
            public void onError(int code, String message) {
                handleErrorMessage(code, message);
            }
        });


    }


    /**
     * Removes the current favorite by its id; after success playingFavoriteID is 0 again, so the
     * next like click adds the resource back.
     */
    private void deleteCollectResource() {
        ArrayList<Integer> favoriteIds = new ArrayList<>();
        favoriteIds.add(playingFavoriteID);
        mResourceManager.deleteCollection(favoriteIds, new ResultListener() {
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                Toaster.show("取消收藏成功");
                playingFavoriteID = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    iv_like.setBackground(getResources().getDrawable(
                            R.drawable.player_item_notlike));
                } else {
                    iv_like.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.player_item_notlike));
                }
            }

            @Override
            public void onError(int code, String message) {
                handleErrorMessage(code, message);
            }
        });
    }

    /**
     * Starts the current album and resource ids with 0 as the first argument; the animation starts
     * on the UI thread only after the device accepts.
     */
    private void playResource(){
        mResourceManager.playResource(0, playingAlbumID, playingResourceID, new ResultListener() {
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startPlayingAnimate();
                    }
                });
            }

            @Override
            public void onError(int code, String message) {
                handleErrorMessage(code,message);
            }
        });
    }

    /**
     * Stops the current resource by id. The button and animation change only on success, so after
     * an error isPlaying stays true and the next click tries to stop again.
     */
    private void stopPlayResource(){
        mResourceManager.stopResource(playingResourceID, new ResultListener() {
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                stopPlayingAnimate();
            }

            @Override
            public void onError(int code, String message) {
                Log.d(TAG, "code = " + code + "；message = " + message);
                handleErrorMessage(code, message);
            }
        });
    }

    /**
     * Shows a loading dialog and sends the current ids with 1 as the first argument, where
     * playResource sends 0 and playNextResource sends 2.
     */
    private void playPreviewResource(){
        XFDialogUtil.showLoadingDialog(this,"");
        mResourceManager.playResource(1, playingAlbumID, playingResourceID, new ResultListener() {
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                // The new track's info is read back 1500 ms later by handleDelayRefreshPlayUI,
                // which also closes the loading dialog; on error the dialog closes in onError
                // instead.
                mHandler.sendEmptyMessageDelayed(MSG_DELAY_REFRESH_PLAY_UI, 1500);
                startPlayingAnimate();
            }

            @Override
            public void onError(int code, String message) {
                XFDialogUtil.dismissLoadingDialog();
                handleErrorMessage(code, message);
            }
        });
    }

    /**
     * Same flow as playPreviewResource, with 2 as the first argument to playResource.
     */
    private void playNextResource(){
        XFDialogUtil.showLoadingDialog(this,"");
        mResourceManager.playResource(2, playingAlbumID, playingResourceID, new ResultListener() {
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                mHandler.sendEmptyMessageDelayed(MSG_DELAY_REFRESH_PLAY_UI, 1500);
                startPlayingAnimate();
            }

            @Override
            public void onError(int code, String message) {
                XFDialogUtil.dismissLoadingDialog();
                handleErrorMessage(code, message);
            }
        });
    }

    /**
     * Runs 1500 ms after previous or next succeeds; it reads the play state, adopts the device's
     * resource and redraws without touching the animation.
     */
    private void handleDelayRefreshPlayUI(){
        mResourceManager.getPlayState(new ResultListener() {
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                // The loading dialog is closed before parsing, so it closes even when the reply
                // has no content.
                XFDialogUtil.dismissLoadingDialog();
                Gson gson = GsonUtils.getGson();
                final MasterStatusData data = gson.fromJson(resultSupport.getModel("data").toString(), MasterStatusData.class);
                if (data != null && data.getPlayinfo() != null
                        && data.getPlayinfo().getExtras()!=null && data.getPlayinfo().getExtras().getContent() != null) {
                    String cateImageUrl = data.getPlayinfo().getExtras().getContent().getCateImageUrl();
                    final String finalIconUrl = (cateImageUrl == null || cateImageUrl.equals("")) ? data.getPlayinfo().getExtras().getContent().getPic(): cateImageUrl;
                    final String resourceName = data.getPlayinfo().getExtras().getContent().getTitle();
                    final String albumName = data.getPlayinfo().getExtras().getContent().getCname();
                    final int favoriteID = data.getPlayinfo().getExtras().getContent().getFavoriteId();
                    int id = data.getPlayinfo().getExtras().getContent().getId();
                    int cat_id = data.getPlayinfo().getExtras().getContent().getCatid();

                    // The device's ids are taken unconditionally, so later play, stop and like
                    // clicks act on the resource the device moved to.
                    playingResourceID = id;
                    playingAlbumID = cat_id;
                    playingFavoriteID = favoriteID;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handleRefreshPlayUI(finalIconUrl,favoriteID,resourceName,albumName);
                        }
                    });
                }
            }

            @Override
            public void onError(int code, String message) {
                // On error only the dialog closes; the screen keeps its previous content.
                XFDialogUtil.dismissLoadingDialog();
            }
        });
    }

    /**
     * Applies the titles, icon and like state. The passed entity's image URL can replace an
     * empty icon.
     */
    private void handleRefreshPlayUI(String iconUrl, int favoriteID, String resourceName, String albumName){
        Log.d(TAG,"handleRefreshPlayUI: iconUrl = "+ iconUrl +"favoriteID = "+ favoriteID
                +"resourceName = "+ resourceName +"albumName = "+ albumName);
        // Every redraw enables play, previous and next.
        setPlayEnable(true);
        // An empty or null icon URL is replaced by resourceImgUrl only when the passed entity has
        // a non-empty src. When src is null or empty, the empty URL is passed on as it is.
        if (mResourceEntity != null && mResourceEntity.getSrc() !=  null && !mResourceEntity.getSrc().equals("")
                && (iconUrl == null || iconUrl.equals(""))){
            iconUrl = resourceImgUrl;
        }
        // Failures from the image load are printed and swallowed, so the titles and like state
        // below still update.
        try {
            GlideUtils.loadImageViewLoding(this, iconUrl, iv_resourceicon, R.drawable.default_pic, R.drawable.default_pic);
        }catch (IllegalArgumentException e){
            e.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }

        tv_resourcename.setText(resourceName);
        tv_albumname.setText(albumName);

        // A non-zero favorite id shows the liked icon and 0 shows the not-liked one.
        if (favoriteID==0 ? false : true){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                iv_like.setBackground(getResources().getDrawable(
                        R.drawable.playlist_item_like));
            } else {
                iv_like.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.player_item_like));
            }
        }else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                iv_like.setBackground(getResources().getDrawable(
                        R.drawable.player_item_notlike));
            } else {
                iv_like.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.player_item_notlike));
            }
        }

        //show or hide the resource and album titles depending on whether the resource name is empty
        tv_resourcename.setVisibility(View.VISIBLE);
        // An empty or null resource name hides the resource title, the album and the go label
        // while the like icon stays visible. Otherwise the album and the go label show unless the
        // album name is empty; for example, name "A" with album "" shows only the resource title
        // and the like icon.
        if (tv_resourcename == null || resourceName == null || resourceName.equals("")) {

            tv_resourcename.setVisibility(View.INVISIBLE);
            iv_like.setVisibility(View.VISIBLE);

            tv_albumname.setVisibility(View.INVISIBLE);
            tv_go.setVisibility(View.INVISIBLE);
        }else {
            tv_albumname.setVisibility(View.VISIBLE);
            tv_go.setVisibility(View.VISIBLE);
            if (albumName == null || albumName.equals("")) {
                tv_albumname.setVisibility(View.INVISIBLE);
                tv_go.setVisibility(View.INVISIBLE);
            }

            iv_like.setVisibility(View.VISIBLE);
            if (resourceName == null || resourceName.equals("")) {
                iv_like.setVisibility(View.VISIBLE);
                tv_albumname.setVisibility(View.INVISIBLE);
                tv_go.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Each branch records its own event name before it sends the request.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_next:
                XFBeastTool.getInstance().recordInfos(this,"player_chooseNextSong");
                playNextResource();
                break;
            case R.id.btn_play:
                // The play button toggles on isPlaying, which callbacks from the device set; it is
                // not changed by the click itself.
                if (isPlaying){
                    XFBeastTool.getInstance().recordInfos(this,"player_chooseStopPlay");
                    stopPlayResource();
                }else {
                    XFBeastTool.getInstance().recordInfos(this,"player_chooseStartPlay");
                    playResource();
                }

                break;
            case R.id.btn_preview:
                XFBeastTool.getInstance().recordInfos(this,"player_choosePreviousSong");
                playPreviewResource();
                break;
            case R.id.btn_setvolume:
                XFBeastTool.getInstance().recordInfos(this,"player_clickSetVolume");
                showVolumeSetDialog();
                break;
            case R.id.iv_like:
                // A favorite id of 0 means not yet in favorites, so the click adds; any other id
                // removes.
                if (playingFavoriteID == 0){
                    XFBeastTool.getInstance().recordInfos(this,"player_starSong");
                    collectResource();
                }else {
                    XFBeastTool.getInstance().recordInfos(this,"player_unstarSong");
                    deleteCollectResource();
                }
                break;
        }
    }

    /**
     * Unregisters only when mReceiverTag shows a registration, and clears the flag first.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mReceiverTag){
            mReceiverTag = false;
            unregisterReceiver(refreshListReceiver);
        }
    }

    /**
     * Creates the receiver and registers it for REFRESH_PLAYER_FILTER once; mReceiverTag blocks a
     * second registration.
     */
    private void registerRefreshReceiver() {
        if (!mReceiverTag){
            refreshListReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The broadcast's contents are not read; any matching broadcast triggers a
                    // full play-state reload.
                    refreshPlayState();
                }
            };

            IntentFilter intentFilter = new IntentFilter(REFRESH_PLAYER_FILTER);
            registerReceiver(refreshListReceiver, intentFilter);
            mReceiverTag = true;
        }
    }

    //refresh playing resource info
    private void refreshPlayState(){
        // Reloads the play state after a refresh broadcast. It sets the animation from the status,
        // adopts the device's ids and redraws the screen.
        mResourceManager.getPlayState(new ResultListener() {
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                Gson gson = GsonUtils.getGson();
                final MasterStatusData data = gson.fromJson(resultSupport.getModel("data").toString(), MasterStatusData.class);
                // Only "start" counts as playing here; any other status, or a missing status,
                // stops the animation.
                if (data != null && data.getPlayinfo() != null && data.getPlayinfo().getStatus()!=null
                        && data.getPlayinfo().getStatus().equals("start")){
                    startPlayingAnimate();
                }else {
                    stopPlayingAnimate();
                }
                if (data != null && data.getPlayinfo() != null
                        && data.getPlayinfo().getExtras()!=null && data.getPlayinfo().getExtras().getContent() != null) {
                    String cateImageUrl = data.getPlayinfo().getExtras().getContent().getCateImageUrl();
                    final String finalIconUrl = (cateImageUrl == null || cateImageUrl.equals("")) ? data.getPlayinfo().getExtras().getContent().getPic(): cateImageUrl;
                    final String resourceName = data.getPlayinfo().getExtras().getContent().getTitle();
                    final String albumName = data.getPlayinfo().getExtras().getContent().getCname();
                    final int favoriteID = data.getPlayinfo().getExtras().getContent().getFavoriteId();
                    int id = data.getPlayinfo().getExtras().getContent().getId();
                    int cat_id = data.getPlayinfo().getExtras().getContent().getCatid();

                    // The device's ids replace the current ones, as in handleDelayRefreshPlayUI.
                    playingResourceID = id;
                    playingAlbumID = cat_id;
                    playingFavoriteID = favoriteID;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handleRefreshPlayUI(finalIconUrl,favoriteID,resourceName,albumName);
                        }
                    });

                }
            }

            @Override
            public void onError(int code, String message) {
            }
        });
    }

}
