/*
 * Shows album search results as a list where each row has a title and a like icon, and lets the
 * user open an album or add or remove it from their collection. RecyclerView asks for rows through
 * getItemCount, onCreateViewHolder and onBindViewHolder, all of which read the list given to
 * setItems. Each bind attaches two click listeners that capture that row's AlbumEntity and view
 * holder. A row tap records an event and opens the playlist screen for the album. A like-icon tap
 * sends a delete or add request through ResourceManager, and on success it updates the entity's
 * fid and the icon in place.
 */
package com.mimevex.a3.xiaozhi.adapter;

import android.app.Activity;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.roobo.appcommon.util.Toaster;
import com.roobo.basic.bean.ResultSupport;
import com.roobo.basic.net.ResultListener;
import com.roobo.sdk.resource.ResourceManager;
import com.roobo.sdk.resource.bean.CollectionResourceReq;
import com.mimevex.a3.xiaozhi.R;
import com.mimevex.a3.xiaozhi.model.AlbumEntity;
import com.mimevex.a3.xiaozhi.view.XFPlayListActivity;
import com.mimevex.xfbg.beasttool.XFBeastTool;

import java.util.ArrayList;
import java.util.List;

public class XFSearchAlbumResourceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "XFSearchResourceListAda";
    /**
     * The activity supplies the icon resources and is also the context for toasts, event records
     * and launching the playlist screen.
     */
    private Activity mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Held by reference: setItems stores the caller's list, so clearItems empties that same list,
     * and every bind reads from it.
     */
    private List<AlbumEntity> mItems;
    private ResourceManager mResourceManager;


    public XFSearchAlbumResourceListAdapter(Activity context, ResourceManager resourceManager) {
        this.mContext = context;
        this.mResourceManager = resourceManager;
        this.mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * Does nothing while no list is set; otherwise it empties the list in place and redraws, so
     * getItemCount then returns 0.
     */
    public void clearItems() {
        if (mItems == null) {
            return;
        }
        mItems.clear();
        notifyDataSetChanged();
    }


    public void setItems(List<AlbumEntity> items) {
        this.mItems = items;
        notifyDataSetChanged();
    }

    /**
     * Assumes a list is set and the position is in range; otherwise the null reference or List.get
     * throws.
     */
    public AlbumEntity getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows show before the first setItems.
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed only for layout params; the row is not attached here because
        // RecyclerView attaches rows itself.
        View view = mLayoutInflater.inflate(R.layout.layout_search_album_item, parent, false);
        return new MasterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final AlbumEntity detail = getItem(position);
        MasterViewHolder viewHolder = (MasterViewHolder) holder;
        // The icon follows fid: 1 shows the liked drawable, and any other value, such as 0, shows
        // the unliked one.
        if (detail.getFid() == 1) {
            viewHolder.like.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.playlist_item_like, null));
        } else {
            viewHolder.like.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.playlist_item_notlike, null));
        }
        viewHolder.name.setText(detail.getTitle());
        viewHolder.root_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XFBeastTool.getInstance().recordInfos(mContext,"searchResource_clickAlbum");
                XFPlayListActivity.launch(mContext, (int) detail.getId(), detail.getTitle(), detail.getThumb(), null);//跳转ui
            }
        });
        viewHolder.like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The branch is chosen by isFavorite when the tap happens, not at bind time,
                // because detail is read inside the listener.
                if (detail.isFavorite()) {//已经收藏 -》点击去取消
                    ArrayList<Integer> ids = new ArrayList<>();
                    ids.add((int) detail.getId());
                    // Removal is keyed by the album id alone. A failed request changes nothing but
                    // the message.
                    mResourceManager.deleteCollection(ids, new ResultListener() {
                        @Override
                        public void onSuccess(ResultSupport resultSupport) {
                            XFBeastTool.getInstance().recordInfos(mContext,"searchResource_unstarAlbum");
                            // Setting fid to 0 and swapping the icon updates this one row without
                            // notifyDataSetChanged; a later rebind reads the same fid and keeps
                            // the unliked icon.
                            detail.setFid(0);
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
                    // The add request carries the album id and 0 as its second field.
                    details.add(new CollectionResourceReq((int) detail.getId(), 0));
                    addFavorite(details, new LikeListener() {
                        @Override
                        public void onLikeSuccess() {
                            XFBeastTool.getInstance().recordInfos(mContext,"searchResource_clickStarAlbum");
                            Log.d(TAG, "onLikeSuccess: 回调1 收藏专辑成功");
                            // fid 1 matches the liked case of the bind check, so the liked icon
                            // survives a rebind.
                            detail.setFid(1);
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

    }

    /**
     * Lets addFavorite report back to the row that made the request; onLikeSuccess runs only after
     * the server accepts it.
     */
    interface LikeListener {
        void onLikeSuccess();

        void onLikeFailed();
    }


    /**
     * Sends all requests in one addCollection call and shows the success message before calling
     * the listener. On error it only logs the code and message and shows a failure message, so the
     * row stays unliked.
     */
    private void addFavorite(ArrayList<CollectionResourceReq> requests, LikeListener likeListener) {
        mResourceManager.addCollection(requests, new ResultListener() {
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                Toaster.show("收藏成功");
                likeListener.onLikeSuccess();
            }

            @Override
            public void onError(int i, String s) {
                Log.d(TAG, "code = " + i + "；message = " + s);
                Toaster.show("收藏失败");
            }
        });
    }

    /**
     * Finds the name, row and like views once per inflated row, so later binds reuse them instead
     * of searching again.
     */
    class MasterViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        RelativeLayout root_layout;
        ImageView like;

        public MasterViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.search_Album_Item_name);
            root_layout = (RelativeLayout) view.findViewById(R.id.search_Album_Item_layout);
            like = (ImageView) view.findViewById(R.id.search_Album_Item_like);
        }
    }
}
