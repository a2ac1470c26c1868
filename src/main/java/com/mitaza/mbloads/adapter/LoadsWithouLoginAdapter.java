/*
 * Lists loads as simple rows of date, origin, destination and commodity, reusing recycled rows
 * through a Holder kept in the view tag. Unlike the other load adapters, it shows city names
 * rather than location names and reads no user role or application state.
 */
package com.mitaza.mbloads.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mitaza.mbloads.R;
import com.mitaza.mbloads.model.LoadListModel;

import java.util.ArrayList;

public class LoadsWithouLoginAdapter extends BaseAdapter {

	private ArrayList<LoadListModel> loadDetailList;

	private Context context;

	public LoadsWithouLoginAdapter(Context context, ArrayList<LoadListModel> loadDetailList) {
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
		// Views are looked up only when a new row is inflated; a recycled row returns its Holder
		// from the tag.
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(R.layout.row_loads_without_login, null);

			holder.tvDate = (TextView) convertView.findViewById(R.id.row_loads_without_login_tv_date);
			holder.tvFromLocation = (TextView) convertView.findViewById(R.id.row_loads_without_login_tv_from_location);
			holder.tvToLocation = (TextView) convertView.findViewById(R.id.row_loads_without_login_tv_to_location);
			holder.tvCommodity = (TextView) convertView.findViewById(R.id.row_loads_without_login_tv_commodity);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// Every field below is set on each bind, so a reused row carries nothing over from its
		// previous load.
		LoadListModel loadData = loadDetailList.get(position);

		holder.tvDate.setText(loadData.getDate());
		// The origin and destination columns take the city names from the model.
		holder.tvFromLocation.setText(loadData.getFromCityName());
		holder.tvToLocation.setText(loadData.getToCityName());

		holder.tvCommodity.setText(loadData.getCommodity());

		return convertView;
	}

	/**
	 * Caches the row's four text views.
	 */
	private class Holder {
		private TextView  tvToLocation, tvDate, tvFromLocation, tvCommodity;
	}

}
