/*
 * Shows play-history entries as numbered rows with a like icon and an add-to-album icon, and sends
 * taps on them to the resource service. The like icon toggles favorite state: it deletes or adds a
 * collection entry. Only after the server reports success does it flip the entry's fav_able flag
 * and redraw the icon. The album icon opens a dialog of four fixed custom albums, fetches the
 * album list at the same time, and then adds the entry's resource id to the chosen album. Click
 * listeners are created on each bind and hold that row's holder and entry.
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
import com.mimevex.a3.xiaozhi.model.HistoryDetail;
import com.mimevex.a3.xiaozhi.model.HomeCatModluesData;
import com.mimevex.a3.xiaozhi.model.HomePageCateItem;
import com.mimevex.a3.xiaozhi.util.XFLog;
import com.mimevex.a3.xiaozhi.widget.XFDefaultListDialog;
import com.mimevex.xfbg.beasttool.XFBeastTool;

import java.util.ArrayList;
import java.util.List;

public class PlayHistoryItemAdapter extends BaseAdapter implements View.OnClickListener {
    private static final String TAG = "PlayHistoryItemAdapter";

    private Context context;
    private LayoutInflater inflater;
    private List<HistoryDetail.HistoryInfo> list;
    /**
     * Shared by every request started from a row; results arrive later through ResultListener
     * callbacks.
     */
    private ResourceManager mResourceManager;

    public PlayHistoryItemAdapter(Context context, List<HistoryDetail.HistoryInfo> list, ResourceManager mResourceManager) {
        this.context = context;
        this.list = list;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mResourceManager = mResourceManager;
    }

    /**
     * Keeps the caller's list reference itself, so later edits the caller makes to it appear after
     * the next refresh.
     */
    public void setList(List<HistoryDetail.HistoryInfo> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    /**
     * Appends in place to the list currently held, so that list must accept addAll; a null
     * argument throws from addAll.
     */
    public void addList(List<HistoryDetail.HistoryInfo> list) {
        if (this.list == null) {
            this.list = new ArrayList<>();
        }
        this.list.addAll(list);
        notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (list != null) {
            return list.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("NewApi") @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Reads the list directly; this relies on getCount having returned a nonzero count, which
        // means the list is not null.
        final  HistoryDetail.HistoryInfo info = list.get(position);
        // The fresh holder is used only when a view is inflated; for a recycled view it is
        // replaced by the holder stored in the tag.
        ViewHolder holder = new ViewHolder();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.playhistorylist_item, null);
            holder.item_ll_bg = (LinearLayout) convertView.findViewById(R.id.item_ll_bg);
            holder.item_tv_index = (TextView) convertView.findViewById(R.id.item_tv_index);
            holder.item_tv_name = (TextView) convertView.findViewById(R.id.item_tv_name);
            holder.item_iv_collect = (ImageView) convertView.findViewById(R.id.item_iv_collect);
            holder.item_iv_like = (ImageView) convertView.findViewById(R.id.item_iv_like);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The shown index is 1-based: position 0 is labeled "1".
        holder.item_tv_index.setText(position + 1 + "");
        holder.item_tv_name.setText(info.getName());

        // The like icon is the background, here and after a toggle.
        if(info.isFav_able()){
            holder.item_iv_like.setBackground(context.getResources().getDrawable(R.drawable.playlist_item_like));
        }else{
            holder.item_iv_like.setBackground(context.getResources().getDrawable(R.drawable.playlist_item_notlike));
        }

        // Listeners are replaced on every bind, so a recycled row acts on the entry it now shows,
        // not on the earlier one.
        holder.item_iv_like.setOnClickListener(new MyAdapterListener(position, holder, info));
        holder.item_iv_collect.setOnClickListener(new MyCollectionListener(position, holder, info));
        return convertView;
    }

     public static class ViewHolder {
        private LinearLayout item_ll_bg;
        private TextView item_tv_index;
        private TextView item_tv_name;
        private ImageView item_iv_like;
        private ImageView item_iv_collect;
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * 添加资源到自定义专辑
     */
    class MyCollectionListener implements View.OnClickListener {
        private int position;
        private HistoryDetail.HistoryInfo entity;
        /**
         * Created again on each tap; the success callback in addToAlbum cancels the dialog most
         * recently created by this listener.
         */
        private XFDefaultListDialog defaultListDialog;
        /**
         * Filled by the callback in initDefaultList and read by index in addToAlbum.
         */
        private List<HomePageCateItem> categories;
        private ViewHolder holder;

        public MyCollectionListener(int position, ViewHolder holder, HistoryDetail.HistoryInfo entity) {
            this.position = position;
            this.holder = holder;
            this.entity = entity;
        }

        @Override
        public void onClick(View v) {
            // The entry's resource id is the item that gets added to the chosen album.
            addAlbum(entity.getRes_id());
        }

        /** 添加资源到自定义专辑 */
        private void addAlbum(final int id) {
            // The album list request is asynchronous; categories stays null until it returns, and a
            // choice made before then does nothing.
            initDefaultList();
            defaultListDialog = new XFDefaultListDialog(context, new XFDefaultListDialog.XFDefaultDialogListener() {
                @Override
                public void onClick(View view) {
                    XFBeastTool.getInstance().recordInfos(context, "playHistory_addToDefaultList");
                    // The indexes assume the server returns the custom albums in the order
                    // English, Chinese classics, fairy tales, nursery rhymes; a choice past the
                    // end of a shorter list does nothing.
                    switch (view.getId()) {
                        case R.id.default_dialog_yingyu_layout:
                            //添加到英语专辑
                            addToAlbum(0, id);
                            break;
                        case R.id.default_dialog_tonghua_layout:
                            //添加到童话专辑
                            addToAlbum(2, id);
                            break;
                        case R.id.default_dialog_guoxue_layout:
                            //添加到国学专辑
                            addToAlbum(1, id);
                            break;
                        case R.id.default_dialog_erge_layout:
                            //添加到儿歌专辑
                            addToAlbum(3, id);
                            break;
                    }
                }

            });
            defaultListDialog.show();

            // Looked up after show(), so the dialog's content view already exists.
            Button btn = (Button) defaultListDialog.findViewById(R.id.default_dialog_close_btn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    defaultListDialog.dismiss();
                }
            });
        }

        /** 获取自定义专辑 */
        private void initDefaultList() {
            mResourceManager.getCustomAlbumList(new ResultListener() {
                @Override
                public void onSuccess(ResultSupport resultSupport) {
                    // The response's data field is turned back into JSON text and parsed with
                    // Gson, and its category list becomes the album list that addToAlbum indexes.
                    HomeCatModluesData data = GsonUtils.getGson().fromJson(resultSupport.getModel("data").toString(), HomeCatModluesData.class);
                    categories = data.getCategories();

                }

                @Override
                public void onError(int i, String s) {
                    XFLog.d(TAG, "code = " + i + "；message = " + s);
                    // On failure categories keeps its earlier value, which may be null, so choices
                    // in the dialog do nothing.
                    Toaster.show("获取自定义专辑失败");
                }

            });
        }

       /** 添加到自定义专辑 */
        private void addToAlbum(int i, int id) {
            // With 3 albums loaded, a choice mapped to index 3 returns here without sending a
            // request.
            if (categories == null || categories.size() <= i) {
                return;
            }
            ArrayList<Integer> resIds = new ArrayList<Integer>();
            resIds.add(id);
            // The request takes a list of ids, sent here with one id, plus the id of the album at
            // the chosen index.
            mResourceManager.addCustomResource(resIds, categories.get(i).getId(), new ResultListener() {

                @Override
                public void onSuccess(ResultSupport resultSupport) {
                    Toaster.show("添加成功");
                    // The dialog closes only on success; after an error it stays open so the user
                    // can pick again.
                    defaultListDialog.cancel();
                }

                @Override
                public void onError(int error, String msg) {
                    Log.d(TAG, "code = " + error + "；message = " + msg);
                    Toaster.show("添加资源到自定义专辑失败");
                }

            });
        }
    }

    /**
     * 收藏资源
     **/
    private void addFavorite(ArrayList<CollectionResourceReq> resources, final LikeListener likeListener) {
        // Only a success reaches likeListener; on error a toast is shown and the row's like state
        // is left unchanged.
        mResourceManager.addCollection(resources, new ResultListener() {
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                Toaster.show("收藏成功");
                likeListener.onLikeSuccess();
            }

            @Override
            public void onError(int error, String msg) {
                Log.d(TAG, "code = " + error + "；message = " + msg);
                Toaster.show("收藏失败");
            }
        });
    }

    /**
     * Callback that addFavorite uses to report the result back to the row that started it.
     */
    interface LikeListener{
        void onLikeSuccess();
        void onLikeFailed();
    }

    /**
     * 喜欢资源
     * */
    class MyAdapterListener implements View.OnClickListener {
        private int position;
        private HistoryDetail.HistoryInfo entity;
        private ViewHolder holder;

        public MyAdapterListener(int position, ViewHolder holder, HistoryDetail.HistoryInfo entity) {
            this.position = position;
            this.holder = holder;
            this.entity = entity;
        }

        @Override
        public void onClick(View v) {
            // The current fav_able flag decides the direction: true sends deleteCollection, false
            // sends addCollection.
            if (entity.isFav_able()) {
                ArrayList<Integer> ids = new ArrayList<Integer>();
                ids.add(entity.getRes_id());
                mResourceManager.deleteCollection(ids, new ResultListener() {
                    @Override
                    public void onSuccess(ResultSupport resultSupport) {
                        XFBeastTool.getInstance().recordInfos(context, "playHistory_unstarHistorySong");
                        // The flag and icon change only inside the success callback, so the row
                        // keeps its old state while the request is pending or if it fails.
                        entity.setFav_able(false);
                        holder.item_iv_like.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.playlist_item_notlike, null));
                    }

                    @Override
                    public void onError(int i, String message) {
                        Toaster.show("取消收藏失败");
                    }
                });
            } else {
                ArrayList<CollectionResourceReq> resources = new ArrayList();
                // The request carries the entry's resource id together with the fixed values
                // passed here.
                resources.add(new CollectionResourceReq(0, entity.getRes_id(), "aires"));
                addFavorite(resources, new LikeListener() {
                    @Override
                    public void onLikeSuccess() {
                        XFBeastTool.getInstance().recordInfos(context, "playHistory_starHistorySong");
                        Log.d(TAG, "onLikeSuccess: 回调");
                        // Setting the flag here makes the next tap on this row send a delete
                        // instead of another add.
                        entity.setFav_able(true);
                        holder.item_iv_like.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.playlist_item_like, null));
                        Log.d(TAG, "onLikeSuccess: 回调2");
                    }

                    @Override
                    public void onLikeFailed() {

                    }
                });
            }

        }
    }

}
