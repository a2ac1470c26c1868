package com.mitaza.mbloads.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mitaza.mbloads.R;
import com.mitaza.mbloads.model.AlertModel;

import java.util.ArrayList;

/**
 * Backs the alerts list with one row per AlertModel: location, distance in miles and whether the
 * alert is active or suspended. It keeps the list it is given, so the fragment's changes to that
 * list show after notifyDataSetChanged. Item ids are positions.
 */
public class AlertsAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<AlertModel> alertList;

    public AlertsAdapter(Context context, ArrayList<AlertModel> alertList) {
        this.context = context;
        this.alertList = alertList;
    }

    @Override
    public int getCount() {
        return alertList.size();
    }

    @Override
    public AlertModel getItem(int position) {
        return alertList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;

        if (convertView == null) {
            holder = new Holder();
            convertView = LayoutInflater.from(context).inflate(R.layout.row_alerts, null);

            holder.tvMiles = (TextView) convertView.findViewById(R.id.row_alerts_tv_miles);
            holder.tvLocation = (TextView) convertView.findViewById(R.id.row_alerts_tv_location);
            holder.tvStatus = (TextView) convertView.findViewById(R.id.row_alerts_tv_status);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        AlertModel alert = getItem(position);
        holder.tvLocation.setText(alert.getLocation());
        holder.tvMiles.setText(alert.getMiles() + " " + context.getString(R.string.miles));
        // Both branches set text and colour, so a recycled row is fully reset.
        if (alert.isActive()) {
            holder.tvStatus.setText(R.string.active);
            holder.tvStatus.setTextColor(context.getResources().getColor(android.R.color.holo_green_dark));
        } else {
            holder.tvStatus.setText(R.string.suspend);
            holder.tvStatus.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
        }

        return convertView;
    }

    /** Holds the views of one row */
    private class Holder {
        private TextView tvMiles, tvLocation, tvStatus;
    }
}
