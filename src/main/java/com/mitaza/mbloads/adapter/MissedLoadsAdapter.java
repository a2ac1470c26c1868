/*
 * Backs a ListView of missed loads: getView inflates row_missed_loads only when no recycled view
 * is given, caches its five TextViews in a Holder kept as the view's tag, and on every call fills
 * them from the LoadListModel at that position. The driver-name column is hidden when the
 * application object reports a driver user and shown otherwise. That visibility is decided only at
 * inflation, so recycled rows keep it and the role is assumed not to change while the list is
 * shown. The constructor keeps the caller's list itself, so the rows follow that list.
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

public class MissedLoadsAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<LoadListModel> loadDetailList;

    public MissedLoadsAdapter(Context context, ArrayList<LoadListModel> loadDetailList) {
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
        // The id is just the position, so it is not stable when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Holder holder;

        // Inflate the view if null
        if (convertView == null) {
            holder = new Holder();

            // Inflating with a null parent means the row's root layout params come from no parent
            // and are not applied as inflated.
            convertView = LayoutInflater.from(context).inflate(R.layout.row_missed_loads, null);


            holder.tvDate = (TextView) convertView.findViewById(R.id.row_missed_loads_tv_date);
            holder.tvFromLocation = (TextView) convertView.findViewById(R.id.row_missed_loads_tv_from_location);
            holder.tvToLocation = (TextView) convertView.findViewById(R.id.row_missed_loads_tv_to_location);
            holder.tvReason = (TextView) convertView.findViewById(R.id.row_missed_loads_tv_reason);
            holder.tvDriverName = (TextView) convertView.findViewById(R.id.row_missed_loads_tv_driver_name);

            // The application context must be an MbLoads instance, or this cast throws
            // ClassCastException.
            final MbLoads mbLoads = (MbLoads) context.getApplicationContext();
            if (mbLoads.isDriver()) {
                holder.tvDriverName.setVisibility(View.GONE);
            } else {
                holder.tvDriverName.setVisibility(View.VISIBLE);
            }

            convertView.setTag(holder);

            // Else view is replaced, get the viewHolder instance
        } else {
            // A recycled row already holds its Holder and its driver-name visibility, so no view
            // lookups are repeated.
            holder = (Holder) convertView.getTag();
        }


        // Set data to the item's views
        LoadListModel model = loadDetailList.get(position);

        holder.tvDate.setText(model.getDate());
        holder.tvFromLocation.setText(model.getFromLocationName());
        holder.tvToLocation.setText(model.getToLocationName());
        holder.tvReason.setText(model.getMissedReason());
        // The driver name is set even when its view is gone, keeping binding the same for both
        // roles.
        holder.tvDriverName.setText(model.getDriverName());

        return convertView;
    }


    /** Holds the views of one row */
    private class Holder {
        private TextView tvDate, tvFromLocation, tvToLocation, tvReason, tvDriverName;
    }
}
