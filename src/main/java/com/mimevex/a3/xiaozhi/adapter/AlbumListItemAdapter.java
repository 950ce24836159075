/*
 * Binds a list of category items to rows that show the title with its total in parentheses and a
 * cropped thumbnail loaded through GlideUtils. Rows are recycled through a ViewHolder kept in the
 * row tag. Each row's background cycles through eight drawables according to its position.
 */
package com.mimevex.a3.xiaozhi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.roobo.appcommon.util.GlideUtils;
import com.mimevex.a3.xiaozhi.R;
import com.mimevex.a3.xiaozhi.model.HomePageCateItem;

import java.util.List;

public class AlbumListItemAdapter extends BaseAdapter implements View.OnClickListener{
    private final static String TAG = "AlbumListItemAdapter";
    /**
     * Held by reference; setCategories replaces it, and null shows an empty list.
     */
    private List<HomePageCateItem> categories;
    private Context context;
    private ViewHolder holder;
    private LayoutInflater inflater;

    public AlbumListItemAdapter(Context context, List<HomePageCateItem> categories){
        this.context = context;
        this.categories = categories;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setCategories(List<HomePageCateItem> categories) {
        this.categories = categories;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if(categories != null){
            return categories.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if(categories != null){
            return categories.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        holder = null;
        // A row is inflated only when there is no view to recycle; a recycled row supplies its
        // holder from the tag, so the view lookups run once per row view.
        if(convertView == null){
            view = inflater.inflate(R.layout.albumlist_item,null);
            holder = new ViewHolder();
            holder.lv_item_ll = (LinearLayout)view.findViewById(R.id.lv_item_ll);
            holder.lv_item_icon = (ImageView)view.findViewById(R.id.lv_item_icon);
            holder.lv_item_name = (TextView)view.findViewById(R.id.lv_item_name);
            view.setTag(holder);
        }else{
            view = convertView;
            holder = (ViewHolder)view.getTag();
        }
        if(categories != null){
            HomePageCateItem item = categories.get(position);
            // For example, the title "Songs" with a total of 12 shows "Songs(12)".
            holder.lv_item_name.setText(item.getTitle() + "(" + item.getTotal() + ")");
            // Runs on every bind, so a recycled row is given the thumbnail for its new position.
            GlideUtils.loadImageViewCrop(context, item.getThumb(), holder.lv_item_icon);
            // Position modulo 8 picks the background, so the pattern repeats every eight rows:
            // position 10 gives index 2 and albumlist_bg2. The branches cover every index from 0
            // to 7, so a recycled row never keeps its old background.
            int index = position % 8;
            if(index == 0){
                holder.lv_item_ll.setBackground(context.getResources().getDrawable(R.drawable.albumlist_bg0));
            }else if(index == 1){
                holder.lv_item_ll.setBackground(context.getResources().getDrawable(R.drawable.albumlist_bg1));
            }else if(index == 2){
                holder.lv_item_ll.setBackground(context.getResources().getDrawable(R.drawable.albumlist_bg2));
            }else if(index == 3){
                holder.lv_item_ll.setBackground(context.getResources().getDrawable(R.drawable.albumlist_bg3));
            }else if(index == 4){
                holder.lv_item_ll.setBackground(context.getResources().getDrawable(R.drawable.albumlist_bg4));
            }else if(index == 5){
                holder.lv_item_ll.setBackground(context.getResources().getDrawable(R.drawable.albumlist_bg5));
            }else if(index == 6){
                holder.lv_item_ll.setBackground(context.getResources().getDrawable(R.drawable.albumlist_bg6));
            }else if(index == 7){
                holder.lv_item_ll.setBackground(context.getResources().getDrawable(R.drawable.albumlist_bg7));
            }
        }

        return view;
    }

    @Override
    public void onClick(View view) {

    }

    public static class ViewHolder{
        private LinearLayout lv_item_ll;
        private ImageView lv_item_icon;
        private TextView lv_item_name;
    }
}
