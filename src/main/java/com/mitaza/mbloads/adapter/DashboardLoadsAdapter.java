/*
 * Binds a list of LoadListModel entries to rows of the dashboard row layout, inflating a row only
 * when no recycled view is given and keeping its text views in a Holder stored as the view's tag.
 * The price format, the load label and the row background depend on the load type set through
 * setLoadType and on whether the application object reports a driver user. The route, count, date
 * and commodity texts are copied from the model at the row's position. setLoadType only stores the
 * value, so rows pick up a new type the next time getView binds them.
 */
package com.mitaza.mbloads.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.R;
import com.mitaza.mbloads.model.LoadListModel;

import java.util.ArrayList;

public class DashboardLoadsAdapter extends BaseAdapter {

	private ArrayList<LoadListModel> loadDetailList;
	private Context context;
	private MbLoads mbLoads;
	/**
	 * Read once from the application object at construction and used only by the modified-today
	 * highlight; the other role checks ask the application object again.
	 */
	private boolean isDriver;
	/**
	 * Starts empty, so until setLoadType is called neither "recent" nor "today" matches and rows
	 * show the bare price and the status-based background.
	 */
	private String loadType = "";

	public DashboardLoadsAdapter(Context context, ArrayList<LoadListModel> loadDetailList) {
		this.context = context;
		this.loadDetailList = loadDetailList;
		// The application context must be an MbLoads instance, or this cast throws when the
		// adapter is built.
		mbLoads = (MbLoads) context.getApplicationContext();
		isDriver = mbLoads.isDriver();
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
		// A null convertView means there is no recycled row, so a new one is inflated and its
		// views are looked up once; otherwise the Holder saved in the tag is reused.
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(R.layout.row_dashboard_loads, null);

			holder.tvDate = (TextView) convertView.findViewById(R.id.row_dashboard_loads_tv_date);
			holder.tvFromLocation = (TextView) convertView.findViewById(R.id.row_dashboard_loads_tv_from_location);
			holder.tvToLocation = (TextView) convertView.findViewById(R.id.row_dashboard_loads_tv_to_location);
			holder.tvPrice = (TextView) convertView.findViewById(R.id.row_dashboard_loads_tv_price);
			holder.tvLoadCount = (TextView) convertView.findViewById(R.id.row_dashboard_loads_tv_load_count);
			holder.tvLoadCountLbl = (TextView) convertView.findViewById(R.id.row_dashboard_loads_tv_load_lbl);
			holder.tvDriverName = (TextView) convertView.findViewById(R.id.row_dashboard_loads_tv_driver_name);
			holder.tvCommodity = (TextView) convertView.findViewById(R.id.row_dashboard_loads_tv_comodity);

			// Price visibility depends only on the user role and not on the row, so it is set once
			// when the row is inflated: drivers see the price and others do not.
			if (mbLoads.isDriver()) {
				holder.tvPrice.setVisibility(View.VISIBLE);
			} else {
				holder.tvPrice.setVisibility(View.GONE);
			}

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		LoadListModel loadData = loadDetailList.get(position);
		// For type "recent", matched ignoring case, the price is joined with its unit: price "25"
		// and unit "ton" give "25/ton". Any other type shows the bare price and the other label
		// string.
		if (loadType.equalsIgnoreCase("recent")) {
			holder.tvLoadCountLbl.setText(context.getString(R.string.load));
			holder.tvPrice.setText(loadData.getPrice() + "/" + loadData.getUnit());
		} 
		else {
			holder.tvLoadCountLbl.setText(context.getString(R.string.lbl_load));
			holder.tvPrice.setText(loadData.getPrice());
		}

		// The highlight that applies first wins. A modified load under type "today" seen by a
		// driver gets the modified colour. Otherwise a status of "Arrived" or "Arrived to deliver"
		// gets the unread colour. Every other row is reset to transparent, so a recycled row does
		// not keep an old colour.
		if (loadType.equalsIgnoreCase("today") && loadData.isModified() && isDriver) {
			convertView.setBackgroundColor(context.getResources().getColor(R.color.bg_row_order_modified));
		} else if (loadData.getOrderStatus().equalsIgnoreCase("Arrived") || loadData.getOrderStatus().equalsIgnoreCase("Arrived to deliver")) {
			convertView.setBackgroundColor(context.getResources().getColor(R.color.bg_row_message_unread));
		} else
			convertView.setBackgroundColor(Color.TRANSPARENT);

		holder.tvFromLocation.setText(loadData.getFromLocationName());
		holder.tvToLocation.setText(loadData.getToLocationName());
		holder.tvLoadCount.setText(loadData.getLoadCount());
		holder.tvDate.setText(loadData.getDate());
		holder.tvCommodity.setText(loadData.getCommodity());

		// The driver name is shown only to non-driver users and only when it is non-empty; in
		// every other case it is hidden, so a recycled row cannot show the previous load's name.
		if (!TextUtils.isEmpty(loadData.getDriverName()) && !mbLoads.isDriver()) {
			holder.tvDriverName.setText(loadData.getDriverName());
			holder.tvDriverName.setVisibility(View.VISIBLE);
		} else {
			holder.tvDriverName.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Caches the row's text views so findViewById runs once per inflated row rather than on every
	 * bind.
	 */
	private class Holder {
		private TextView tvLoadCountLbl, tvToLocation, tvPrice, tvDate, tvLoadCount, tvFromLocation, tvDriverName,
				tvCommodity;
	}

	public void setLoadType(String loadType) {
		this.loadType = loadType;
	}

}
