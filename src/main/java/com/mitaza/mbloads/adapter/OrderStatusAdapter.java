/*
 * Lists orders with date, route and status, choosing one of two row layouts by the user role read
 * from the application object. The contractor layout adds a driver-name view, which is looked up
 * at inflation and filled at bind time only when the user is not a driver. The role is checked in
 * both places, and the two checks must agree because tvDriver is set only in the non-driver
 * branch; recycled rows keep whichever layout they were inflated with.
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

public class OrderStatusAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<LoadListModel> orderList;
    private MbLoads mbLoads;

    public OrderStatusAdapter(Context context, ArrayList<LoadListModel> orderList) {
        this.context = context;
        this.orderList = orderList;
        // The application context must be an MbLoads instance, or this cast throws
        // ClassCastException.
        mbLoads = (MbLoads) context.getApplicationContext();
    }

    @Override
    public int getCount() {
        return orderList.size();
    }

    @Override
    public LoadListModel getItem(int position) {
        return orderList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it is not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // rowView starts as the recycled view and is replaced only when a new row is inflated; it
        // is what the method returns.
        View rowView = convertView;
        Holder holder;

        // Inflate the view if null
        if (convertView == null) {
            holder = new Holder();
            if(mbLoads.isDriver()){
                rowView = LayoutInflater.from(context).inflate(R.layout.row_order_status, null);
            }else{
                rowView = LayoutInflater.from(context).inflate(R.layout.row_order_status_contractor, null);
                // Only the contractor layout has this view, so in driver rows tvDriver stays null.
                holder.tvDriver = (TextView) rowView.findViewById(R.id.row_order_status_tv_driver_name);
            }

            // Both layouts must use these same ids, since the lookups run after either inflation.
            holder.tvDate = (TextView) rowView.findViewById(R.id.row_order_status_tv_date);
            holder.tvFromLocation = (TextView) rowView.findViewById(R.id.row_order_status_tv_from_location);
            holder.tvToLocation = (TextView) rowView.findViewById(R.id.row_order_status_tv_to_location);
            holder.tvStatus = (TextView) rowView.findViewById(R.id.row_order_status_tv_status);

            rowView.setTag(holder);

            // Else view is replaced, get the viewHolder instance
        } else {
            holder = (Holder) rowView.getTag();
        }


        // Set data to the item's views
        holder.tvDate.setText(getItem(position).getDate());
        // This guard matches the inflation branch, so tvDriver is non-null whenever it is used
        // here.
        if(!mbLoads.isDriver()) {
            holder.tvDriver.setText(getItem(position).getDriverName());
        }
        holder.tvFromLocation.setText(getItem(position).getFromLocationName());
        holder.tvToLocation.setText(getItem(position).getToLocationName());
        holder.tvStatus.setText(getItem(position).getOrderStatus());

        return rowView;
    }


    /** Holds the views of one row */
    private class Holder {
        private TextView tvDate, tvDriver, tvFromLocation, tvToLocation, tvStatus;
    }
}
