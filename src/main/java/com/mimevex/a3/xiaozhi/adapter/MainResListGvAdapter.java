/*
 * Fills a grid with at most four category tiles, each showing a title and a thumbnail loaded
 * through GlideUtils. Tapping a tile passes an event string to XFBeastTool and logs the category.
 * It then opens XFPlayListActivity with the category's id, title and thumbnail, plus the section
 * name given to the constructor. Inflated views are reused through a ViewHolder stored as each
 * view's tag.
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
import com.mimevex.a3.xiaozhi.model.ModuleDetail;
import com.mimevex.a3.xiaozhi.util.XFLog;
import com.mimevex.a3.xiaozhi.view.XFPlayListActivity;
import com.mimevex.xfbg.beasttool.XFBeastTool;

import java.util.List;

public class MainResListGvAdapter extends BaseAdapter implements View.OnClickListener {
	private static final String TAG = "MainResListGvAdapter";

	private Context context;// 上下文
	private LayoutInflater inflater;
	private List<ModuleDetail.ModulesInfo.CategoriesInfo> categories; // 数据集合
	private ViewHolder holder;
	/**
	 * Section label passed unchanged to every play-list launch started from this grid.
	 */
	private String category_name;

	public MainResListGvAdapter(Context context, List<ModuleDetail.ModulesInfo.CategoriesInfo> categories, String category_name) {
		this.context = context;
		this.categories = categories;
		this.category_name = category_name;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// Caps the grid at four cells: a list of 7 gives 4, a list of 3 gives 3, and null gives 0.
		if (categories != null) {
			if (categories.size() > 4) {
				return 4;
			} else {
				return categories.size();
			}
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("NewApi") @Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The field holds only the holder of the view being bound right now; it is reset on every
		// call.
		holder = null;
		if (convertView == null) {
			// The view is inflated without a parent, so the layout_* attributes on the XML root
			// are not applied.
			convertView = inflater.inflate(R.layout.mainreslist_gv_item, null);
			holder = new ViewHolder();
			holder.gv_ll = (LinearLayout) convertView.findViewById(R.id.gv_ll);
			holder.gv_item_icon = (ImageView) convertView.findViewById(R.id.gv_item_icon);
			holder.gv_item_txt = (TextView) convertView.findViewById(R.id.gv_item_txt);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (categories != null) {
			// position stays below 4 because getCount caps the count, so only the first four
			// entries are ever read.
			final ModuleDetail.ModulesInfo.CategoriesInfo info = categories.get(position);
			holder.gv_item_txt.setText(info.getTitle());
			GlideUtils.loadImageView(context, info.getThumb(), holder.gv_item_icon);

			// A new listener is set on every bind and replaces the one from the view's previous
			// position, so a recycled tile opens the category it now shows.
			holder.gv_ll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					XFBeastTool.getInstance().recordInfos(context, "mainResource_clickAlbum");
					XFLog.d(TAG, "gv_item click: " + info);

					//启动播放列表
					XFPlayListActivity.launch(context, info.getId(), info.getTitle(), info.getThumb(), category_name);
				}
			});
		}
		return convertView;
	}

	public static class ViewHolder {
		private LinearLayout gv_ll;
		private ImageView gv_item_icon;
		private TextView gv_item_txt;
	}

	@Override
	public void onClick(View v) {
	}

}
