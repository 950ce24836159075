/*
 * Shows single-song search results, and each row offers three actions: play the song, add it to or
 * remove it from the collection, or put it into one of four custom albums. RecyclerView binds rows
 * from the list given to setItems, and each bind attaches listeners that capture the row's
 * PlayResourceEntity and view holder. Like taps go through ResourceManager, and on success they
 * store or clear the entity's favourite id and swap the icon in place. The collect icon opens a
 * dialog while the custom album list is fetched into the shared categories field. The dialog's row
 * choice then indexes into that list to pick the target album.
 */
package com.mimevex.a3.xiaozhi.adapter;

import android.app.Activity;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.roobo.appcommon.util.Toaster;
import com.roobo.basic.bean.ResultSupport;
import com.roobo.basic.net.ResultListener;
import com.roobo.sdk.GsonUtils;
import com.roobo.sdk.resource.ResourceManager;
import com.roobo.sdk.resource.bean.CollectionResourceReq;
import com.mimevex.a3.xiaozhi.R;
import com.mimevex.a3.xiaozhi.model.HomeCatModluesData;
import com.mimevex.a3.xiaozhi.model.HomePageCateItem;
import com.mimevex.a3.xiaozhi.model.PlayResourceEntity;
import com.mimevex.a3.xiaozhi.model.XFAddCollectionResponseData;
import com.mimevex.a3.xiaozhi.util.XFLog;
import com.mimevex.a3.xiaozhi.view.XFPlayerActivity;
import com.mimevex.a3.xiaozhi.widget.XFDefaultListDialog;
import com.mimevex.xfbg.beasttool.XFBeastTool;

import java.util.ArrayList;
import java.util.List;

public class XFSearchResourceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "XFSearchResourceListAda";
    private Activity mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Held by reference: setItems stores the caller's list, so clearItems empties that same list.
     */
    private List<PlayResourceEntity> mItems;
    /**
     * The custom album list from the last successful fetch. It is shared by every row and kept
     * across dialogs, so a later dialog can use a list fetched for an earlier one.
     */
    private List<HomePageCateItem> categories;
    private ResourceManager mResourceManager;
    private boolean likeFlag=false;


    public XFSearchResourceListAdapter(Activity context, ResourceManager resourceManager) {
        this.mContext = context;
        this.mResourceManager = resourceManager;
        this.mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * Does nothing while no list is set; otherwise it empties the list in place and redraws.
     */
    public void clearItems() {
        if (mItems == null) {
            return;
        }
        mItems.clear();
        notifyDataSetChanged();
    }


    public void setItems(List<PlayResourceEntity> items) {
        this.mItems = items;
        notifyDataSetChanged();
    }

    /**
     * Assumes a list is set and the position is in range; otherwise it throws.
     */
    public PlayResourceEntity getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows show before the first setItems.
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.layout_search_single_music_item, parent, false);
        return new MasterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Log.d(TAG, "onBindViewHolder:点击的 position " + position);
        final PlayResourceEntity detail = getItem(position);
        MasterViewHolder viewHolder = (MasterViewHolder) holder;
        // The icon here follows isFavorite, and the like tap below also branches on isFavorite
        // when the tap happens.
        if (detail.isFavorite()) {
            viewHolder.like.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.playlist_item_like, null));
        } else {
            viewHolder.like.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.playlist_item_notlike, null));
        }
        viewHolder.name.setText(detail.getName());
        viewHolder.root_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XFBeastTool.getInstance().recordInfos(mContext,"searchResource_playSingleSong");
                int id=detail.getId();
                boolean ifLike=detail.isFavorite();
                String name=detail.getName();
                String url=detail.getSrc();
                int categoryId=detail.getCid();
                String category_name=detail.getCname();
                // The whole entity goes to the player screen, with an empty string as the last
                // argument.
                XFPlayerActivity.launch(mContext, detail, "");//单独跳转ui
                Log.d(TAG, "onClick:this music detail  "+detail.toString());
            }
        });
        viewHolder.like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (detail.isFavorite()) {//已经收藏 -》点击去取消
                    ArrayList<Integer> ids = new ArrayList<>();
                    ids.add(detail.getFavoriteId());
                    // Removal is keyed by the favourite id. A failed request changes nothing but
                    // the message.
                    mResourceManager.deleteCollection(ids, new ResultListener() {
                        @Override
                        public void onSuccess(ResultSupport resultSupport) {
                            XFBeastTool.getInstance().recordInfos(mContext,"searchResource_unstarSingleSong");
                            // Clears the stored favourite id, since a later add gets a new one
                            // back from the server.
                            detail.setFavoriteId(0);
                            viewHolder.like.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.playlist_item_notlike, null));
                            Toast.makeText(mContext, "取消收藏成功", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError(int i, String s) {
                            Toaster.show("取消收藏失败");
                        }
                    });
                } else {//没有收藏 -》点击去收藏
                    ArrayList<CollectionResourceReq> details = new ArrayList<>();
                    // The add request carries the category id, the resource id and the source URL
                    // of the song.
                    details.add(new CollectionResourceReq(detail.getCid(), detail.getId(), detail.getSrc()));
                    addFavorite(details, new LikeListener() {
                        @Override
                        public void onLikeSuccess(int favoriteId) {
                            XFBeastTool.getInstance().recordInfos(mContext,"searchResource_clickStarSingleSong");
                            Log.d(TAG, "onLikeSuccess: 回调");
                            // The id stored here is the one a later removal sends to
                            // deleteCollection.
                            detail.setFavoriteId(favoriteId);
                            viewHolder.like.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.playlist_item_like, null));
                            Log.d(TAG, "onLikeSuccess: 回调2");
                        }

                        @Override
                        public void onLikeFailed() {
                        }
                    });
                }
            }
        });

        viewHolder.collect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XFBeastTool.getInstance().recordInfos(mContext,"searchResource_clickAddToDefaultList");
                // Uses the song's resource id, not its favourite id, to add it to the custom album
                // the user picks.
                addAlbum(detail.getId());
            }
        });

    }

    /**
     * Holds the most recently opened dialog; when addToAlbum succeeds, it closes whichever dialog
     * this field holds at the time the reply arrives.
     */
    XFDefaultListDialog defaultListDialog;
    /**
     * Starts the custom album fetch and opens the dialog right away without waiting for it. If the
     * user picks an album before categories arrives, addToAlbum does nothing.
     */
    private void addAlbum(final int id) {
        // The fetch runs while the dialog opens, and categories keeps its previous value until the
        // reply is parsed.
        initDefaultList();
        defaultListDialog = new XFDefaultListDialog(mContext, new XFDefaultListDialog.XFDefaultDialogListener() {
            @Override
            public void onClick(View v) {
                // Each dialog row maps to a fixed index into categories, from 0 to 3. The server's
                // list must keep that order, or the wrong album is used; a row past its end does
                // nothing.
                switch (v.getId()) {
                    case R.id.default_dialog_yingyu_layout:
                        addToAlbum(0, id);
                        break;
                    case R.id.default_dialog_guoxue_layout:
                        addToAlbum(1, id);
                        break;
                    case R.id.default_dialog_tonghua_layout:
                        addToAlbum(2, id);
                        break;
                    case R.id.default_dialog_erge_layout:
                        addToAlbum(3, id);
                        break;
                }
            }
        });
        // The transparent window background leaves only the dialog layout's own drawing visible.
        defaultListDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        defaultListDialog.show();
        // The close button only dismisses the dialog and adds nothing.
        Button close = (Button) defaultListDialog.findViewById(R.id.default_dialog_close_btn);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                defaultListDialog.dismiss();
            }
        });
    }

    /**
     * Parses the reply's data model into HomeCatModluesData and replaces categories with its list.
     * On error, categories keeps whatever it held before, possibly null, and a failure message is
     * shown.
     */
    private void initDefaultList() {
        mResourceManager.getCustomAlbumList(new ResultListener() {
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                HomeCatModluesData resultData = GsonUtils.getGson().fromJson(resultSupport.getModel("data").toString(), HomeCatModluesData.class);
                categories = resultData.getCategories();
            }

            @Override
            public void onError(int i, String s) {
                XFLog.d(TAG, "code = " + i + "；message = " + s);
                Toaster.show("获取自定义专辑失败");
            }
        });
    }

    private void addToAlbum(int postion, int id) {
        // If categories has size 3, a pick at index 3 returns here. The null check covers a fetch
        // that has not finished yet or has never succeeded.
        if (categories == null || categories.size() <= postion) {
            return;
        }
        ArrayList<Integer> resIds = new ArrayList<>();
        resIds.add(id);
        // The target album is identified by the id of the category at the chosen index; for
        // example, index 1 sends categories.get(1).getId().
        mResourceManager.addCustomResource(resIds, categories.get(postion).getId(), new ResultListener() {
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                Toaster.show("添加成功");
                // The user may already have closed the dialog, so it is cancelled only if it is
                // still showing. On error the dialog stays open for another pick.
                if (defaultListDialog != null && defaultListDialog.isShowing()) {
                    defaultListDialog.cancel();
                }
            }

            @Override
            public void onError(int i, String s) {
                Log.d(TAG, "code = " + i + "；message = " + s);
                Toaster.show("添加资源到自定义专辑失败");
            }
        });
    }

    /**
     * Carries the favourite id the server assigned back to the row that made the request.
     */
    interface LikeListener {
        void onLikeSuccess(int favoriteId);

        void onLikeFailed();
    }


    /**
     * Sends all requests in one addCollection call and shows the success message before calling
     * the listener. On error it only logs and shows a failure message, so the row stays unliked.
     */
    private void addFavorite(ArrayList<CollectionResourceReq> requests, LikeListener likeListener) {
        mResourceManager.addCollection(requests, new ResultListener() {
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                Toaster.show("收藏成功");
                // The reply maps the resource id, as a string, to its new favourite id.
                XFAddCollectionResponseData data = GsonUtils.getGson().fromJson(resultSupport.getModel("data").toString(), XFAddCollectionResponseData.class);
                // Only the first map in the list and the first request are read, so a call with
                // several requests reports just the first song's id. For a request with resId 42,
                // the key "42" is looked up, and its number, say 1007, becomes the favourite id.
                likeListener.onLikeSuccess(data.getList().get(0).get(String.valueOf(requests.get(0).getResId())).intValue());
            }

            @Override
            public void onError(int i, String s) {
                Log.d(TAG, "code = " + i + "；message = " + s);
                Toaster.show("收藏失败");
            }
        });
    }

    /**
     * Finds the row's views once per inflated row, so later binds reuse them instead of searching
     * again.
     */
    class MasterViewHolder extends RecyclerView.ViewHolder {
        TextView index;
        TextView name;
        RelativeLayout root_layout;
        ImageView like;
        ImageView collect;

        public MasterViewHolder(View view) {
            super(view);
            index = (TextView) view.findViewById(R.id.search_singleMusicItem_index);
            name = (TextView) view.findViewById(R.id.search_singleMusicItem_name);
            root_layout = (RelativeLayout) view.findViewById(R.id.search_singleMusicItem_layout);
            like = (ImageView) view.findViewById(R.id.search_singleMusicItem_like);
            collect = (ImageView) view.findViewById(R.id.search_singleMusicItem_collect);
        }
    }

}
