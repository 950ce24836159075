/*
 * Backs a list of the user's collected items, either songs or albums depending on typeId, with one
 * row per CollectionResponse showing a 1-based index and a title. Each getView call attaches fresh
 * click listeners bound to that row's position and item. The delete icon asks ResourceManager to
 * remove the collection entry, reloads the list from the server and drops the row locally. The add
 * icon is shown only for songs and opens a dialog for adding the song to one of four custom lists.
 * Callers feed data through setList or addList, which also set typeId and refresh the view.
 */
package com.mimevex.a3.xiaozhi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.roobo.appcommon.util.Toaster;
import com.roobo.basic.bean.ResultSupport;
import com.roobo.basic.net.ResultListener;
import com.roobo.sdk.GsonUtils;
import com.roobo.sdk.resource.ResourceManager;
import com.mimevex.a3.xiaozhi.R;
import com.mimevex.a3.xiaozhi.model.CollectionReponseData;
import com.mimevex.a3.xiaozhi.model.CollectionResponse;
import com.mimevex.a3.xiaozhi.model.HomeCatModluesData;
import com.mimevex.a3.xiaozhi.model.HomePageCateItem;
import com.mimevex.a3.xiaozhi.util.XFLog;
import com.mimevex.a3.xiaozhi.widget.XFDefaultListDialog;
import com.mimevex.xfbg.beasttool.XFBeastTool;

import java.util.ArrayList;
import java.util.List;

public class CollectionListItemAdapter extends BaseAdapter implements View.OnClickListener {

    private static final String TAG = "CollectionListItemAdapter";
    private Context context;

    /**
     * Held by reference, not copied, so addList and the delete path change the caller's list in
     * place.
     */
    private List<CollectionResponse> list;
    private LayoutInflater inflater;
    private ViewHolder holder;
    private ResourceManager mResourceManager;
    /**
     * Also decides which tracking event follows a delete and whether the add icon shows in each
     * row.
     */
    private int typeId = 1;// 1: collected songs, otherwise collected albums

    /**
     * The list may be null, and getCount then reports zero rows; addList needs a non-null list,
     * since it appends in place.
     */
    public CollectionListItemAdapter(Context context, List<CollectionResponse> list, ResourceManager mResourceManager) {
        this.context = context;
        this.list = list;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mResourceManager = mResourceManager;
    }

    /**
     * Replaces the backing list and type, then redraws; both reload callbacks use this to apply
     * the server's reply.
     */
    public void setList(List<CollectionResponse> list, int typeID) {
        this.list = list;
        this.typeId = typeID;
        this.notifyDataSetChanged();
    }

    /**
     * Appends to the current list rather than replacing it, so that list must be non-null and
     * modifiable; typeId is overwritten with the new value.
     */
    public void addList(List<CollectionResponse> list, int mTypeId) {
        this.list.addAll(list);
        this.typeId = mTypeId;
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
        // Every row reports id 0, so nothing here tells rows apart by id.
        return 0;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final CollectionResponse detail = list.get(position);
        ViewHolder holder;

        // A recycled row already carries its ViewHolder in its tag, so the view lookups run only
        // when a row is first inflated.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.collectionlist_item,
                    null);
            holder = new ViewHolder();

            holder.item_ll_bg = (LinearLayout) convertView.findViewById(R.id.item_ll_bg);


            holder.item_tv_index = (TextView) convertView.findViewById(R.id.item_tv_index);
            holder.item_tv_name = (TextView) convertView.findViewById(R.id.item_tv_name);
            holder.item_iv_delete = (ImageView) convertView.findViewById(R.id.item_iv_delete);
            holder.item_iv_add = (ImageView) convertView.findViewById(R.id.item_iv_add);


            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Same element as detail; the delete listener is given detail and the add listener is
        // given this one.
        CollectionResponse detail_item = list.get(position);

        // The index is 1-based: position 0 shows "1" and position 4 shows "5".
        holder.item_tv_index.setText("" + (position + 1));
        holder.item_tv_name.setText(detail_item.getTitle());

        // Listeners are replaced on every call because a recycled row may have shown another item;
        // each new listener captures this position and item.
        holder.item_iv_delete.setOnClickListener(new MyDeleteListener(position, holder, detail));
        holder.item_iv_add.setOnClickListener(new MyCollectionListener(position, holder, detail_item));



        // For albums the add icon is GONE, so it takes no space in the row.
        if (this.typeId == 1) {
            holder.item_iv_add.setVisibility(ImageView.VISIBLE);
        } else {
            holder.item_iv_add.setVisibility(ImageView.GONE);
        }
        return convertView;
    }

    /**
     * Deletes one collection entry on tap, using the position and item captured when the row was
     * bound.
     */
    class MyDeleteListener implements View.OnClickListener {
        private int position;
        private ViewHolder holder;
        private CollectionResponse detail;

        public MyDeleteListener(int position, ViewHolder holder, CollectionResponse detail) {
            this.position = position;
            this.holder = holder;
            this.detail = detail;
        }

        @Override
        public void onClick(View v) {
            XFLog.d(TAG, "你点击了" + position);
            ArrayList<Integer> ids = new ArrayList<>();
            // The request carries only this item's id, so only that one entry is asked to be
            // removed on the server.
            ids.add(detail.getId());

            mResourceManager.deleteCollection(ids, new ResultListener() {
                @Override
                public void onSuccess(ResultSupport resultSupport) {
                    if (typeId == 1){
                        XFBeastTool.getInstance().recordInfos(context, "personnalStar_deleteStaredSong");

                        // reloadSongs and reloadAlbums send the same request; the branch only
                        // picks which tracking event is recorded.
                        reloadSongs();
                    }   else {
                        XFBeastTool.getInstance().recordInfos(context, "personnalStar_deleteStaredAlbum");

                        reloadAlbums();
                    }


                    // Removes by the position captured at bind time from whatever list the adapter
                    // holds when this line runs; the reload above delivers its result through
                    // setList, which replaces the whole list.
                    list.remove(position);
                    notifyDataSetChanged();

                }

                @Override
                public void onError(int i, String s) {
                    // On failure nothing is removed and no reload is sent; the user only sees a
                    // short toast.
                    Toast.makeText(context, "取消收藏失败", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public void removeItem(int position) {
    }

    /**
     * Fetches the collection for the current typeId, passing 1 as well, and on success parses the
     * data model with Gson into CollectionReponseData and hands its list to setList, which redraws
     * the rows.
     */
    private void reloadSongs() {
        mResourceManager.getCollectionList(typeId, 1, new ResultListener() {
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                final CollectionReponseData reponseData = GsonUtils.getGson().fromJson(resultSupport.getModel("data").toString(), CollectionReponseData.class);
                setList(reponseData.getList(), typeId);
            }

            @Override
            public void onError(int i, String response) {
                // On error the current rows stay as they are and only a toast is shown.
                Toaster.show("获取失败");
            }
        });
    }

    private void reloadAlbums() {
        mResourceManager.getCollectionList(typeId, 1, new ResultListener() {
            @Override
            public void onSuccess(ResultSupport resultSupport) {
                final CollectionReponseData reponseData = GsonUtils.getGson().fromJson(resultSupport.getModel("data").toString(), CollectionReponseData.class);
                setList(reponseData.getList(), typeId);
            }

            @Override
            public void onError(int i, String response) {
                Toaster.show("获取失败");
            }
        });
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Caches a row's child views and is stored in the row's tag, so recycled rows skip
     * findViewById.
     */
    public static class ViewHolder {
        private LinearLayout item_ll_bg;

        private TextView item_tv_index;
        private TextView item_tv_name;
        private ImageView item_iv_delete;
        private ImageView item_iv_add;
    }

    /**
     * Handles the add icon of a song row: each tap fetches the user's custom lists and opens a
     * dialog whose four choices add this song to one of them.
     */
    class MyCollectionListener implements View.OnClickListener {
        private int position;
        private ViewHolder holder;
        private CollectionResponse entity;
        /**
         * Filled only by initDefaultList's success callback; a new listener is made on each bind,
         * so it starts null every time.
         */
        private List<HomePageCateItem> categories;
        /**
         * The most recent dialog built by addAlbum; a successful add in addToAlbum cancels this
         * one.
         */
        XFDefaultListDialog defaultListDialog;

        public MyCollectionListener(int position, ViewHolder holder, CollectionResponse entity) {
            this.position = position;
            this.holder = holder;
            this.entity = entity;
        }

        @Override
        public void onClick(View v) {
            // The item's rid, not its id, is the resource that gets added.
            addAlbum(entity.getRid());
        }

        /**
         * The category list is requested before the dialog is shown, but categories is only set
         * when that request succeeds, so a tap before then finds it null and does nothing.
         */
        private void addAlbum(final int id) {
            initDefaultList();
            // A new dialog is built on every tap; its listener receives the clicked view and maps
            // it to a category index.
            defaultListDialog = new XFDefaultListDialog(context, new XFDefaultListDialog.XFDefaultDialogListener() {
                @Override
                public void onClick(View v) {
                    // Recorded for every click the dialog passes here, before the id is matched,
                    // including ids that fall through the switch.
                    XFBeastTool.getInstance().recordInfos(context, "personnalStar_addSongToDefaultList");
                    switch (v.getId()) {
                        // The four layouts map in order to indices 0 to 3 of categories; for
                        // example, the third choice calls addToAlbum(2, id), which targets
                        // categories.get(2).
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
            defaultListDialog.show();
            // Looked up only after show(), once the dialog's content view exists; the close button
            // just dismisses without adding anything.
            Button close = (Button) defaultListDialog.findViewById(R.id.default_dialog_close_btn);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    defaultListDialog.dismiss();
                }
            });
        }

        private void initDefaultList() {
            mResourceManager.getCustomAlbumList(new ResultListener() {
                @Override
                public void onSuccess(ResultSupport resultSupport) {
                    // Parses the data model into HomeCatModluesData and keeps its category list
                    // for addToAlbum.
                    final HomeCatModluesData data = GsonUtils.getGson().fromJson(resultSupport.getModel("data").toString(), HomeCatModluesData.class);
                    categories = data.getCategories();
                }

                @Override
                public void onError(int i, String response) {
                    XFLog.d(TAG, "code = " + i + "；message = " + response);
                    // On error categories stays null, so the dialog's choices do nothing.
                    Toaster.show("获取自定义专辑失败");
                }
            });
        }

        private void addToAlbum(int i, int resId) {
            // Until the lists have arrived (or when there are fewer of them) the choice does nothing.
            if (categories == null || categories.size() <= i) {
                return;
            }
            // A one-element list, so only this resource is added, to the list whose id is
            // categories.get(i).getId().
            final ArrayList<Integer> resIds = new ArrayList<>();
            resIds.add(resId);
            mResourceManager.addCustomResource(resIds, categories.get(i).getId(), new ResultListener() {
                @Override
                public void onSuccess(ResultSupport resultSupport) {
                    Toaster.show("添加成功");
                    // The dialog closes only when the add succeeds; on error it stays open and
                    // another choice can be tried.
                    defaultListDialog.cancel();
                }

                @Override
                public void onError(int i, String response) {
                    XFLog.d(TAG, "code = " + i + "；message = " + response);
                    Toaster.show("添加资源到自定义专辑失败");
                }
            });
        }
    }
}
