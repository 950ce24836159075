/*
 * Shows a settings list where each row has a title, a value and an arrow icon. The rows are driven
 * by three parallel arrays read at the same position. titles fixes the row count, and setValues
 * swaps only the values and redraws.
 */
package com.mimevex.a3.xiaozhi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimevex.a3.xiaozhi.R;

public class DeviceSetItemAdapter extends BaseAdapter implements View.OnClickListener {

	private Context context;

	private String[] titles;
	private String[] values;
	private LayoutInflater inflater;
	private ViewHolder holder;
	@SuppressWarnings("unused")
	private static final String TAG = "DeviceSetItemAdapter";

	/**
	 * Parallel to titles: rows marked true show a right arrow, and rows marked false show a
	 * transparent background.
	 */
	private boolean[] clickalbes;


	/**
	 * The row count comes from titles, so values and clickalbes need at least titles.length
	 * entries, since getView reads each at the same position.
	 */
	public DeviceSetItemAdapter(Context context, String[] titles, String[] values, boolean[] clickalbes) {
		this.context = context;
		this.titles = titles;
		this.values = values;
		this.clickalbes = clickalbes;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Replaces only the values and redraws; titles and flags stay fixed, so the new array needs at
	 * least as many entries as titles.
	 */
	public void setValues(String[] values){
		this.values = values;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if (titles != null)
			return titles.length;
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

	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.deviceset_item,
					null);
			holder = new ViewHolder();

			holder.item_tv_title = (TextView) convertView.findViewById(R.id.item_tv_title);
			holder.item_tv_value = (TextView) convertView.findViewById(R.id.item_tv_value);
			holder.item_iv_icon = (ImageView) convertView.findViewById(R.id.item_iv_icon);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}


		// For example, at position 2 the row shows titles[2] and values[2], with an arrow only if
		// clickalbes[2] is true.
		holder.item_tv_title.setText(titles[position]);
		holder.item_tv_value.setText(values[position]);
		if (clickalbes[position]) {
			holder.item_iv_icon.setBackground(context.getResources().getDrawable(R.drawable.right_arrow));
		} else {
			// A transparent color drawable keeps the icon slot in the layout while showing
			// nothing.
			holder.item_iv_icon.setBackground(context.getResources().getDrawable(R.color.transparent));
		}


		return convertView;
	}

	@Override
	public void onClick(View v) {
	}

	public static class ViewHolder {
		private TextView item_tv_title;
		private TextView item_tv_value;
		private ImageView item_iv_icon;
	}


}
