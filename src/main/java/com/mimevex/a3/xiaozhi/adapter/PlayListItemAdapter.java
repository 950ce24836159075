/*
 * Shows a list of playable resources as rows with a 1-based index, the name and a like icon, and
 * lets each row change the resource on the server through the shared ResourceManager. On every
 * bind, getView creates two click listeners for the row's entity. The like listener either deletes
 * the favorite or adds one through addFavorite, then updates the entity and redraws the row. The
 * collect listener requests the user's custom albums, opens a dialog with four fixed choices and
 * sends the resource to the chosen album. Server replies arrive through ResultListener callbacks;
 * nothing waits for them.
 */
package com.mimevex.a3.xiaozhi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.mimevex.a3.xiaozhi.widget.XFDefaultListDialog;
import com.mimevex.xfbg.beasttool.XFBeastTool;

import java.util.ArrayList;
import java.util.List;

public class PlayListItemAdapter extends BaseAdapter implements View.OnClickListener {

    private static final String TAG = "AlbumListItemAdapter";
    private Context context;
    /**
     * May be null: getCount and getItem allow for that, but getView and addList call into it
     * directly.
     */
    private List<PlayResourceEntity> list;
    private LayoutInflater inflater;
    /**
     * Reassigned by every getView call; listeners keep the holder they were given at bind time,
     * not this field.
     */
    private ViewHolder holder;
    private ResourceManager mResourceManager;
    /**
     * Passed in by the caller and stored; no code reads it.
     */
    private int cid = 0;

    public PlayListItemAdapter(Context context, List<PlayResourceEntity> list, ResourceManager mResourceManager, int cid) {
        super();
        this.context = context;
        this.list = list;
        this.mResourceManager = mResourceManager;
        this.cid = cid;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public List<PlayResourceEntity> getList() {
        return list;
    }

    /**
     * Keeps the caller's list itself rather than a copy, then redraws all rows.
     */
    public void setList(List<PlayResourceEntity> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    /**
     * Appends in place, so the list first given to the constructor or setList also grows; it must
     * be non-null and modifiable.
     */
    public void addList(List<PlayResourceEntity> list) {
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position throws from List.get rather than returning null.
        return list != null ? list.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row carries its ViewHolder in its tag, so findViewById runs only when a row
        // is first inflated.
        holder = null;
        if (view == null) {
            view = inflater.inflate(R.layout.playlist_item, null);
            holder = new ViewHolder();

            holder.item_ll_bg = (LinearLayout) view.findViewById(R.id.item_ll_bg);
            holder.item_tv_index = (TextView) view.findViewById(R.id.item_tv_index);
            holder.item_tv_name = (TextView) view.findViewById(R.id.item_tv_name);
            holder.item_iv_collect = (ImageButton) view.findViewById(R.id.item_iv_collect);
            holder.item_iv_like = (ImageView) view.findViewById(R.id.item_iv_like);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        PlayResourceEntity entity = list.get(position);
        // Row numbers start at 1: position 0 shows "1", position 9 shows "10".
        holder.item_tv_index.setText((position + 1) + "");
        holder.item_tv_name.setText(entity.getName());
        // The icon is set as the view's background, as the listeners below also do when they
        // toggle it.
        if (entity.isFavorite()) {
            holder.item_iv_like.setBackground(context.getResources().getDrawable(R.drawable.playlist_item_like));
        } else {
            holder.item_iv_like.setBackground(context.getResources().getDrawable(R.drawable.playlist_item_notlike));
        }
        // New listeners are built on every bind, so a recycled row acts on the entity it currently
        // shows, not on the one it showed before.
        holder.item_iv_like.setOnClickListener(new MyAdapterListener(position, holder, entity));
        holder.item_iv_collect.setOnClickListener(new MyCollectionListener(position, holder, entity));

        return view;
    }

    @Override
    public void onClick(View view) {

    }

    public static class ViewHolder {
        private LinearLayout item_ll_bg;
        private TextView item_tv_index;
        private TextView item_tv_name;
        private ImageButton item_iv_collect;
        private ImageView item_iv_like;
    }

    /**
     * Handles the add-to-album button of one row; each tap builds a new dialog and repeats the
     * album request.
     */
    class MyCollectionListener implements View.OnClickListener {

        private int position;
        private PlayResourceEntity entity;
        private ViewHolder holder;

        public MyCollectionListener(int position, ViewHolder holder, PlayResourceEntity entity) {
            this.position = position;
            this.holder = holder;
            this.entity = entity;
        }

        @Override
        public void onClick(View view) {
            // The usage event is recorded before any network request, so it is counted even if the
            // add later fails.
            XFBeastTool.getInstance().recordInfos(context, "albumPlayList_addSongToDefaultList");

            addAlbum(entity.getId());
        }

        /**
         * Filled only by the reply to initDefaultList and held per listener instance; null until
         * that reply arrives.
         */
        private List<HomePageCateItem> categories;

        private void initDefaultList() {
            mResourceManager.getCustomAlbumList(new ResultListener() {
                @Override
                public void onSuccess(ResultSupport resultSupport) {
                    // The "data" model is turned back into JSON text and parsed into
                    // HomeCatModluesData, whose categories list holds the user's albums.
                    HomeCatModluesData homePageData = GsonUtils.getGson().fromJson(resultSupport.getModel("data").toString(), HomeCatModluesData.class);
                    categories = homePageData.getCategories();
                }

                @Override
                public void onError(int code, String message) {
                    XFLog.d(TAG, "code = " + code + "；message = " + message);
                    Toaster.show("获取自定义专辑失败");
                }
            });
        }

        /**
         * Kept as a field so that the success callback in addToAlbum and the close button can both
         * close the dialog that is showing.
         */
        XFDefaultListDialog defaultListDialog;

        /**
         * initDefaultList runs before the dialog opens, but its reply is not awaited, so a quick
         * tap can reach addToAlbum before categories is set; it then does nothing.
         */
        private void addAlbum(final int id) {
            initDefaultList();

            defaultListDialog = new XFDefaultListDialog(context, new XFDefaultListDialog.XFDefaultDialogListener() {

                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        // Each dialog row maps to a fixed index in categories: 0, 1, 2, 3 in
                        // dialog order, as the server lists them.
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
                        default:
                            break;
                    }
                }
            });

            defaultListDialog.show();

            // The close button only dismisses the dialog; it sends no request.
            Button close = (Button) defaultListDialog.findViewById(R.id.default_dialog_close_btn);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    defaultListDialog.dismiss();
                }
            });


        }

        /**
         * Returns silently when the chosen index has no category: if the server sent 3 albums,
         * choosing the fourth row (pos 3) does nothing.
         */
        private void addToAlbum(int pos, int id) {
            if (categories == null || categories.size() <= pos) {
                return;
            }
            // addCustomResource takes a list of ids, so the single resource id is wrapped in one.
            ArrayList<Integer> resids = new ArrayList<>();
            resids.add(id);
            mResourceManager.addCustomResource(resids, categories.get(pos).getId(), new ResultListener() {
                @Override
                public void onSuccess(ResultSupport resultSupport) {
                    Toaster.show("添加成功");
                    // The dialog closes only after a successful add; after an error it stays open
                    // so another choice can be made.
                    defaultListDialog.cancel();
                }

                @Override
                public void onError(int i, String s) {
                    Log.d(TAG, "code = " + i + "；message = " + s);
                    Toaster.show("添加资源到自定义专辑失败");
                }
            });

        }

    }

    /**
     * Toggles the favorite state of one row's entity on the server and redraws the icon when the
     * reply succeeds.
     */
    class MyAdapterListener implements View.OnClickListener {

        private int position;
        private PlayResourceEntity entity;
        private ViewHolder holder;

        public MyAdapterListener(int position, ViewHolder holder, PlayResourceEntity entity) {
            this.position = position;
            this.holder = holder;
            this.entity = entity;
        }

        @Override
        public void onClick(View view) {
            if (entity.isFavorite()) {
                ArrayList<Integer> resids = new ArrayList<>();
                // Deleting sends the favorite id stored on the entity, not the resource id.
                resids.add(entity.getFavoriteId());
                mResourceManager.deleteCollection(resids, new ResultListener() {
                    @Override
                    public void onSuccess(ResultSupport resultSupport) {
                        XFBeastTool.getInstance().recordInfos(context, "albumPlayList_unstarSong");
                        //取消收藏，favoriteId先设为0
                        entity.setFavoriteId(0);
                        // The icon is the background, as getView sets it.
                        holder.item_iv_like.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.playlist_item_notlike, null));
                        // Redrawing all rows makes getView set the icon again from the entity,
                        // which matches the background set just above.
                        notifyDataSetChanged();
                    }

                    // On an error the icon stays unchanged.
                    @Override
                    public void onError(int i, String s) {
                        Toaster.show("取消收藏失败");
                    }
                });
            } else {
                ArrayList<CollectionResourceReq> list = new ArrayList<>();
                // The add request carries the entity's cid, its resource id and a fixed type
                // string.
                list.add(new CollectionResourceReq(entity.getCid(), entity.getId(), "aires"));
                addFavorite(list, new LikeListener() {
                    @Override
                    public void onLikeSuccess(int favoriteId) {
                        XFBeastTool.getInstance().recordInfos(context, "albumPlayList_starSong");
                        Log.d(TAG, "onLikeSuccess: 回调");
                        // The favorite id from the reply marks the item as favorite and is what a
                        // later delete sends.
                        entity.setFavoriteId(favoriteId);
                        holder.item_iv_like.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.playlist_item_like, null));
                        notifyDataSetChanged();
                        Log.d(TAG, "onLikeSuccess: 回调2");
                    }

                    @Override
                    public void onLikeFailed() {

                    }
                });

            }
        }
    }

    /**
     * Callback from addFavorite; onLikeFailed is never invoked.
     */
    interface LikeListener {
        void onLikeSuccess(int favoriteId);

        void onLikeFailed();
    }

    /**
     * Sends the add request and passes the new favorite id to likeListener; the error path only
     * logs and shows a toast.
     */
    private void addFavorite(ArrayList<CollectionResourceReq> list, final LikeListener likeListener) {
        mResourceManager.addCollection(list, new ResultListener() {
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                Toaster.show("收藏成功");
                // The reply maps the resource id, as a string, to its new favorite id.
                XFAddCollectionResponseData data = GsonUtils.getGson().fromJson(resultSupport.getModel("data").toString(), XFAddCollectionResponseData.class);
                // Only the first request item is looked up: a request for resource id 123 reads
                // key "123" from the first map in the reply's list, and that number becomes the
                // favorite id.
                likeListener.onLikeSuccess(data.getList().get(0).get(String.valueOf(list.get(0).getResId())).intValue());
            }

            @Override
            public void onError(int i, String s) {
                Log.d(TAG, "code = " + i + "；message = " + s);
                Toaster.show("收藏失败");
            }
        });
    }
}
