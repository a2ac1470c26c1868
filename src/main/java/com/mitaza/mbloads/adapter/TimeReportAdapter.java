/*
 * Lists delivery time entries as a time and a status, with an icon beside the time. getView
 * inflates row_time_report only when no recycled view is given, keeps both TextViews in a Holder
 * stored as the view's tag, and on every call sets the texts and picks the icon from the status.
 */
package com.mitaza.mbloads.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mitaza.mbloads.R;
import com.mitaza.mbloads.model.DeliveryTimeReportModel;

import java.util.ArrayList;

public class TimeReportAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<DeliveryTimeReportModel> timeList;

    public TimeReportAdapter(Context context, ArrayList<DeliveryTimeReportModel> timeList) {
        this.context = context;
        this.timeList = timeList;
    }

    @Override
    public int getCount() {
        return timeList.size();
    }

    @Override
    public DeliveryTimeReportModel getItem(int position) {
        return timeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position is used as the id, so ids are not stable across list changes.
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
            convertView = LayoutInflater.from(context).inflate(R.layout.row_time_report, null);

            holder.tvTime = (TextView) convertView.findViewById(R.id.row_time_report_tv_time);
            holder.tvStatus = (TextView) convertView.findViewById(R.id.row_time_report_tv_status);

            convertView.setTag(holder);

            // Else view is replaced, get the viewHolder instance
        } else {
            holder = (Holder) convertView.getTag();
        }


        // Set data to the item's views
        holder.tvTime.setText(getItem(position).getTime());
        holder.tvStatus.setText(getItem(position).getStatus());

        // The status is matched ignoring case against three string resources, so the check follows
        // the app's locale; a status of "FREIGHT" equals a resource "Freight" and gets the dollar
        // icon, while any other status gets the truck.
        if(getItem(position).getStatus().equalsIgnoreCase(context.getString(R.string.waiting_charges))
                || getItem(position).getStatus().equalsIgnoreCase(context.getString(R.string.earnings))
                || getItem(position).getStatus().equalsIgnoreCase(context.getString(R.string.freight))) {

            // Both branches set the left drawable, so a recycled row never keeps the icon of its
            // earlier entry.
            holder.tvTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_dollar,0,0,0);
        } else {
            holder.tvTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_truck,0,0,0);
        }

        return convertView;
    }


    /** Holds the views of one row */
    private class Holder {
        private TextView tvTime,tvStatus;
    }
}
