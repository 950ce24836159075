/*
 * Shows device names in a dialog list, one row per DeviceDetail, reusing row views through a
 * ViewHolder kept in each row's tag.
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
import com.mimevex.a3.xiaozhi.model.DeviceDetail;

import java.util.ArrayList;

public class DeviceListDialogListAdapter extends BaseAdapter implements View.OnClickListener {

	private Context context;

	/**
	 * Starts empty, but the constructor replaces it with the given list, which may be null;
	 * getCount then reports zero rows.
	 */
	private ArrayList<DeviceDetail> devices = new ArrayList<>();
	/**
	 * -1 means no device is checked; the value is only stored and read back through the accessors,
	 * and getView does not use it.
	 */
	private int checkIndex = -1;
	private LayoutInflater inflater;
	private ViewHolder holder;
	@SuppressWarnings("unused")
	private static final String TAG = "DeviceListDialogListAdapter";


	public DeviceListDialogListAdapter(Context context, ArrayList<DeviceDetail> devices) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.devices = devices;
	}

	public int getCheckIndex() {
		return checkIndex;
	}

	public void setCheckIndex(int checkIndex) {
		this.checkIndex = checkIndex;
	}

	/**
	 * Swaps the list without notifying, so rows update only after the caller calls
	 * notifyDataSetChanged.
	 */
	public void setDevices(ArrayList<DeviceDetail> devices) {
		this.devices = devices;
	}

	@Override
	public int getCount() {
		if (devices != null)
			return devices.size();
		return 0;
	}

	@Override
	public Object getItem(int position) {

		// Always null, so callers read devices from their own list by position.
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
			convertView = inflater.inflate(R.layout.dialog_devicelist_item,
					null);
			holder = new ViewHolder();

			holder.txtView = (TextView) convertView.findViewById(R.id.item_txt);
			holder.iconkView = (ImageView) convertView.findViewById(R.id.item_icon);
			holder.checkView = (ImageView) convertView.findViewById(R.id.item_check);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}


		// Only the name is filled in; the icon and check views are looked up but left as the
		// layout defines them.
		if (devices.size() > 0)
			holder.txtView.setText(devices.get(position).getName());

		return convertView;
	}

	@Override
	public void onClick(View v) {
	}

	public static class ViewHolder {
		private TextView txtView;
		private ImageView iconkView;
		private ImageView checkView;
	}


}
