/*
 * Binds delivered loads to rows of the delivered-loads layout, reusing recycled rows through a
 * Holder kept in the view tag. Each bind copies the load's details from the model. Rows whose load
 * is not admin-verified are highlighted and show a dash where the earnings would be. The
 * driver-name column is visible only when the application object reports a non-driver user.
 */
package com.mitaza.mbloads.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.R;
import com.mitaza.mbloads.model.LoadListModel;

import java.util.ArrayList;

public class DeliveredLoadsAdapter extends BaseAdapter {

	private ArrayList<LoadListModel> loadDetailList;
	private Context context;

	public DeliveredLoadsAdapter(Context context, ArrayList<LoadListModel> loadDetailList) {
		this.context = context;
		this.loadDetailList = loadDetailList;
	}

	@Override
	public int getCount() {
		return loadDetailList.size();
	}

	@Override
	public Object getItem(int position) {
		return loadDetailList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Holder holder;
		// Views are looked up only when a new row is inflated; a recycled row hands back its
		// Holder through the tag.
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(R.layout.row_delivered_loads, null);

			holder.tvDate = (TextView) convertView.findViewById(R.id.row_delivered_loads_tv_date);
			holder.tvEarning = (TextView) convertView.findViewById(R.id.row_delivered_loads_tv_earnings);
			holder.tvMile = (TextView) convertView.findViewById(R.id.row_delivered_loads_tv_miles);
			holder.tvFromLocation = (TextView) convertView.findViewById(R.id.row_delivered_loads_tv_from_location);
			holder.tvLoadCount = (TextView) convertView.findViewById(R.id.row_delivered_loads_tv_load_count);
			holder.tvToLocation = (TextView) convertView.findViewById(R.id.row_delivered_loads_tv_to_location);
			holder.tvRate = (TextView) convertView.findViewById(R.id.row_delivered_loads_tv_rate);
			holder.tvUnit = (TextView) convertView.findViewById(R.id.row_delivered_loads_tv_unit);
			holder.tvTicketNo = (TextView) convertView.findViewById(R.id.row_delivered_loads_tv_ticket_no);
			holder.tvQuantity = (TextView) convertView.findViewById(R.id.row_delivered_loads_tv_quantity);
			holder.tvDriverName = (TextView) convertView.findViewById(R.id.row_delivered_loads_tv_driver_name);

			// The role is the same for every row, so visibility is set once on inflation. The name
			// text is still set on every bind below, even while the column is hidden.
			if (((MbLoads) context.getApplicationContext()).isDriver()) {
				holder.tvDriverName.setVisibility(View.GONE);
			} else
				holder.tvDriverName.setVisibility(View.VISIBLE);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		LoadListModel loadData = loadDetailList.get(position);
		// Both branches set the background and the earnings text, so a recycled row never keeps
		// the previous load's verified styling. Unverified loads show "-" instead of earnings.
		if (loadData.isAdminVerified()) {
			convertView.setBackgroundColor(Color.TRANSPARENT);
			holder.tvEarning.setText(loadData.getEarnings());
		} else {
			holder.tvEarning.setText("-");
			convertView.setBackgroundColor(context.getResources().getColor(R.color.bg_row_order_modified));
		}

		// The remaining fields are copied from the model on every bind, overwriting whatever a
		// recycled row showed before.
		holder.tvDate.setText(loadData.getDate());
		holder.tvFromLocation.setText(loadData.getFromLocationName());
		holder.tvToLocation.setText(loadData.getToLocationName());
		holder.tvLoadCount.setText(loadData.getLoadCount());
		holder.tvRate.setText(loadData.getPrice());
		holder.tvUnit.setText(loadData.getUnit());
		holder.tvTicketNo.setText(loadData.getTicketNo());
		holder.tvQuantity.setText(loadData.getQuantity());
		holder.tvDriverName.setText(loadData.getDriverName());
		holder.tvMile.setText(loadData.getMile());

		return convertView;
	}

	/**
	 * Holds the looked-up views so that binds skip findViewById.
	 */
	private class Holder {
		private TextView tvLoadCount, tvFromLocation, tvToLocation, tvDate, tvEarning, tvMile, tvRate, tvUnit,
				tvTicketNo, tvQuantity, tvDriverName;
	}

}
