/*
 * Shows loads as rows of date, driver name, route and order status. It inflates the driver-loads
 * row layout only when no recycled view is given and caches that row's views in a Holder kept in
 * the tag. getItem is typed to LoadListModel, so getView reads each field from it without a cast.
 */
package com.mitaza.mbloads.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.R;
import com.mitaza.mbloads.model.LoadListModel;

import java.util.ArrayList;

public class DriverLoadssAdapter extends BaseAdapter {
	
	private ArrayList<LoadListModel> orderList;
	private Context context;
	private MbLoads mbLoads;

	public DriverLoadssAdapter(Context context, ArrayList<LoadListModel> orderList) {
		this.context = context;
		this.orderList = orderList;
		mbLoads = (MbLoads) this.context.getApplicationContext();
	}

	@Override
	public int getCount() {
		return orderList.size();
	}

	/**
	 * Returns the model type rather than Object, so callers and getView need no cast.
	 */
	@Override
	public LoadListModel getItem(int position) {
		return orderList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		Holder holder;
		// Only a fresh row is inflated and has its views looked up; a recycled row brings its
		// Holder in the tag.
		if (view == null) {

			holder = new Holder();
			view = LayoutInflater.from(context).inflate(R.layout.row_driver_loads, null);

			holder.tvDate = (TextView) view.findViewById(R.id.row_driver_loads_tv_date);
			holder.tvFromLocation = (TextView) view.findViewById(R.id.row_driver_loads_tv_from_location);
			holder.tvToLocation = (TextView) view.findViewById(R.id.row_driver_loads_tv_to_location);
			holder.tvStatus = (TextView) view.findViewById(R.id.row_driver_loads_tv_status);
			holder.tvDriver = (TextView) view.findViewById(R.id.row_driver_loads_tv_driver_name);

			view.setTag(holder);

		} else {
			holder = (Holder) view.getTag();

		}
		// Each field goes through getItem, which is a plain list lookup. All five texts are set on
		// every bind, so a recycled row shows no stale values.
		holder.tvDate.setText(getItem(position).getDate());
		holder.tvDriver.setText(getItem(position).getDriverName());
		holder.tvFromLocation.setText(getItem(position).getFromLocationName());
		holder.tvToLocation.setText(getItem(position).getToLocationName());
		holder.tvStatus.setText(getItem(position).getOrderStatus());

		return view;
	}

	private class Holder {

		private TextView tvDate, tvToLocation, tvFromLocation, tvStatus, tvDriver;

	}
}
