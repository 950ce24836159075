/*
 * Backs a list of tracks (PlayResourceEntity) from one of the user's custom lists, each row
 * showing a 1-based index, the name, a heart for favorite state and a delete icon. The custom list
 * is picked by listIndex, an index into the categories handed in at construction. Each getView
 * call binds fresh listeners. Delete removes the track from that custom list through
 * ResourceManager and, on success, from the local list. The heart toggles favorite state, calling
 * deleteCollection to unlike or addCollection through addFavorite to like, then updates the
 * entity's favorite id and redraws.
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
import com.mimevex.a3.xiaozhi.model.HomePageCateItem;
import com.mimevex.a3.xiaozhi.model.PlayResourceEntity;
import com.mimevex.a3.xiaozhi.model.XFAddCollectionResponseData;
import com.mimevex.a3.xiaozhi.util.XFLog;
import com.mimevex.xfbg.beasttool.XFBeastTool;

import java.util.ArrayList;
import java.util.List;

public class DefaultPlayListItemAdapter extends BaseAdapter implements View.OnClickListener {

    private static final String TAG = "DefaultPlayListItemAdapter";
    private Context context;
    /**
     * Index into categories for the list being shown; it is 0 until setList sets it, and delete
     * uses it to find the list's server id.
     */
    private int listIndex;

    private List<PlayResourceEntity> list;
    /**
     * Supplied by the caller and never reloaded here, so its order must match the index passed to
     * setList.
     */
    List<HomePageCateItem> categories;
    private LayoutInflater inflater;
    private ViewHolder holder;
    private ResourceManager mResourceManager;

    public DefaultPlayListItemAdapter(Context context, List<PlayResourceEntity> list, ResourceManager mResourceManager, List<HomePageCateItem> categories) {
        this.context = context;
        this.list = list;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mResourceManager = mResourceManager;
        this.categories = categories;
    }

    /**
     * The caller must pass this list's index in categories, because deletes go to the list at
     * categories.get(listIndex).
     */
    public void setList(List<PlayResourceEntity> list, int listIndex) {
        this.list = list;
        this.listIndex = listIndex;
        Log.d("默认列表", "onClick: a id " + this.listIndex);
        this.notifyDataSetChanged();
    }

    /**
     * Returns the live list, so changes made through it show after the next notifyDataSetChanged.
     */
    public List<PlayResourceEntity> getList() {
        return list;
    }

    /**
     * Appends in place, so the current list must be non-null and modifiable.
     */
    public void addList(List<PlayResourceEntity> list) {
        this.list.addAll(list);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (list != null)
            return list.size();
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (list != null)
            return list.get(position);
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // holder is a field that is reset on every call; each listener bound below keeps the
        // reference it held at the end of this call.
        holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.defaultplaylist_item,
                    null);
            holder = new ViewHolder();

            holder.item_ll_bg = (LinearLayout) convertView.findViewById(R.id.item_ll_bg);


            holder.item_tv_index = (TextView) convertView.findViewById(R.id.item_tv_index);
            holder.item_tv_name = (TextView) convertView.findViewById(R.id.item_tv_name);
            holder.item_iv_like = (ImageView) convertView.findViewById(R.id.item_iv_like);
            holder.item_iv_delete = (ImageView) convertView.findViewById(R.id.item_iv_delete);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PlayResourceEntity detail = list.get(position);

        holder.item_tv_index.setText("" + (position + 1));
        holder.item_tv_name.setText(detail.getName());
        if (detail.isFavorite()) {
            holder.item_iv_like.setBackground(context.getResources().getDrawable(R.drawable.playlist_item_like));
        } else {
            holder.item_iv_like.setBackground(context.getResources().getDrawable(R.drawable.playlist_item_notlike));
        }

        // New listeners are bound each time, since a recycled row may have held another track;
        // both capture this row's holder and entity.
        holder.item_iv_like.setOnClickListener(new MyAdapterListener(position, holder, detail));
        holder.item_iv_delete.setOnClickListener(new MyDeleteListener(position, holder, detail));
        return convertView;
    }

    @Override
    public void onClick(View v) {
    }

    public static class ViewHolder {
        private LinearLayout item_ll_bg;

        private TextView item_tv_index;
        private TextView item_tv_name;
        private ImageView item_iv_like;
        private ImageView item_iv_delete;
    }

    /**
     * Removes one track from the custom list chosen by listIndex.
     */
    class MyDeleteListener implements View.OnClickListener {
        private int position;
        private ViewHolder holder;
        private PlayResourceEntity detail;

        public MyDeleteListener(int position, ViewHolder holder, PlayResourceEntity detail) {
            this.position = position;
            this.holder = holder;
            this.detail = detail;

        }

        @Override
        public void onClick(View v) {

            XFLog.d(TAG, "你点击了" + position);
            ArrayList<Integer> ids = new ArrayList<>();
            ids.add(detail.getId());

            // The target list id comes from categories.get(listIndex), so listIndex must be a valid
            // index when delete is tapped.
            mResourceManager.deleteCustomResource(ids, categories.get(listIndex).getId(), new ResultListener() {
                @Override
                public void onSuccess(ResultSupport resultSupport) {
                    XFBeastTool.getInstance().recordInfos(context, "allDefaultList_deleteSingleSong");
                    // Removes this row's own track, wherever earlier removals have moved it.
                    list.remove(detail);
                    notifyDataSetChanged();
                    Log.d("默认列表", "删除成功 " + listIndex);
                }

                @Override
                public void onError(int i, String s) {
                    // On failure the row stays and the user is shown nothing; only a log line is
                    // written.
                    Log.d("默认列表", "删除失败 " + listIndex);
                }
            });
        }
    }

    /**
     * Toggles favorite state for one track, choosing the path by entity.isFavorite() at tap time.
     */
    class MyAdapterListener implements View.OnClickListener {
        private int position;
        private ViewHolder holder;
        private PlayResourceEntity entity;


        public MyAdapterListener(int position, ViewHolder holder, PlayResourceEntity entity) {
            this.position = position;
            this.holder = holder;
            this.entity = entity;
        }

        @Override
        public void onClick(View view) {

            if (entity.isFavorite()) {
                ArrayList<Integer> ids = new ArrayList<>();
                // Unliking sends the favorite id, not the resource id, because the favorite entry
                // is what gets deleted.
                ids.add(entity.getFavoriteId());

                mResourceManager.deleteCollection(ids, new ResultListener() {
                    @Override
                    public void onSuccess(ResultSupport resultSupport) {
                        XFBeastTool.getInstance().recordInfos(context, "allDefaultList_unstarSingleSong");
                        // Favorite id 0 makes this row count as not favorite; the like path later
                        // sets it to the server's id.
                        entity.setFavoriteId(0);
                        // The heart is the background, as getView sets it.
                        holder.item_iv_like.setBackground(ResourcesCompat.getDrawable(context.getResources(),
                                R.drawable.playlist_item_notlike, null));
                        notifyDataSetChanged();
                    }

                    // On failure the heart and the favorite id stay unchanged.
                    @Override
                    public void onError(int i, String s) {

                    }
                });
            } else {
                ArrayList<CollectionResourceReq> arrayList = new ArrayList<>();
                // A like request carries the entity's cid and id plus a fixed type string.
                arrayList.add(new CollectionResourceReq(entity.getCid(), entity.getId(), "aires"));

                addFavorite(arrayList, new LikeListener() {
                    @Override
                    public void onLikeSuccess(int favoriteId) {
                        XFBeastTool.getInstance().recordInfos(context, "allDefaultList_starSingleSong");
                        XFLog.d(TAG, "onLikeSuccess: 回调");
                        // Keeps the id the server assigned, which the unlike path later sends to
                        // deleteCollection.
                        entity.setFavoriteId(favoriteId);


                        // Updates the heart on the captured holder at once, then
                        // notifyDataSetChanged rebinds the visible rows.
                        holder.item_iv_like.setBackground(ResourcesCompat.getDrawable(context.getResources(),
                                R.drawable.playlist_item_like, null));
                        DefaultPlayListItemAdapter.this.notifyDataSetChanged();
                        XFLog.d(TAG, "onLikeSuccess: 回调2");
                    }

                    // addFavorite's error path only logs and toasts and does not call this.
                    @Override
                    public void onLikeFailed() {
                    }
                });
            }
        }
    }

    /**
     * Only the first request's resource id is used to read the reply.
     */
    private void addFavorite(ArrayList<CollectionResourceReq> mCollectionResourceReqs, final LikeListener likeListener) {
        mResourceManager.addCollection(mCollectionResourceReqs, new ResultListener() {
            @Override
            public void onSuccess(ResultSupport result) {
                Toaster.show("收藏成功");
                // The reply maps the resource id, as a string, to its new favorite id.
                XFAddCollectionResponseData data = GsonUtils.getGson().fromJson(result.getModel("data").toString(), XFAddCollectionResponseData.class);
                // For example, a request with resId 57 looks up key "57" in the first map of the
                // reply list; if that key maps to 903, onLikeSuccess receives 903.
                likeListener.onLikeSuccess(data.getList().get(0).get(String.valueOf(mCollectionResourceReqs.get(0).getResId())).intValue());
            }

            @Override
            public void onError(int code, String message) {
                XFLog.d(TAG, "code = " + code + "；message = " + message);
                Toaster.show("收藏失败");
            }
        });
    }

    /**
     * Lets addFavorite hand the new favorite id back to the listener that started the like.
     */
    interface LikeListener {
        void onLikeSuccess(int favoriteId);

        void onLikeFailed();
    }

}
