/*
 * Fills a grid of icon-and-label cells from two parallel arrays, one of drawable ids and one of
 * labels; the icon array sets the cell count, and updateTxt swaps the labels and redraws.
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

import com.mimevex.a3.xiaozhi.R;

public class SettingGvAdapter extends BaseAdapter implements View.OnClickListener{

    private static final String TAG = "SettingGvAdapter";
    private Context context;
    /**
     * Parallel to quick_txt: getView reads both at the same position, so quick_txt needs at least
     * as many entries as this array.
     */
    private int[] quick_iconid;
    private String[] quick_txt;
    private LayoutInflater inflater;
    private ViewHolder holder;

    public SettingGvAdapter(Context context, int[] quick_iconid, String[] quick_txt) {
        super();
        this.context = context;
        this.quick_iconid = quick_iconid;
        this.quick_txt = quick_txt;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void updateTxt(String[] quick_txt) {
        this.quick_txt = quick_txt;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return quick_iconid != null ? quick_iconid.length : 0;
    }

    @Override
    public Object getItem(int position) {
        // No item object exists here; a click handler has only the position to go by.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        holder = null;
        if (view == null) {
            view = inflater.inflate(R.layout.layout_setting_gv_item, null);
            holder = new ViewHolder();

            holder.gv_ll = (LinearLayout) view.findViewById(R.id.gv_ll);
            holder.gv_item_icon = (ImageView) view.findViewById(R.id.gv_item_icon);
            holder.gv_item_txt = (TextView) view.findViewById(R.id.gv_item_txt);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Because the count comes from quick_iconid, this check matters only when quick_txt is
        // null, and then a recycled cell keeps whatever it last showed.
        if (quick_iconid != null && quick_txt != null) {
            holder.gv_item_txt.setText(quick_txt[position]);
            // The icon is set as the view's background; setBackground needs API 16, which the
            // NewApi suppression on this method covers.
            holder.gv_item_icon.setBackground(context.getResources().getDrawable(quick_iconid[position]));
        }

        return view;
    }

    @Override
    public void onClick(View view) {

    }

    public static class ViewHolder {
        private LinearLayout gv_ll;
        private ImageView gv_item_icon;
        private TextView gv_item_txt;
    }
}
