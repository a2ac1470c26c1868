package com.mitaza.mbloads.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mitaza.mbloads.R;
import com.mitaza.mbloads.model.NotificationsModel;

import java.util.ArrayList;

/**
 * Backs the notifications list with one row per NotificationsModel: the notification text, and
 * its date on the next line when there is one. It keeps the list it is given, so the fragment's
 * changes to that list show after notifyDataSetChanged. Item ids are positions.
 */
public class NotificationsAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<NotificationsModel> notificationList;

    public NotificationsAdapter(Context context, ArrayList<NotificationsModel> notificationList) {
        this.context = context;
        this.notificationList = notificationList;
    }

    @Override
    public int getCount() {
        return notificationList.size();
    }

    @Override
    public NotificationsModel getItem(int position) {
        return notificationList.get(position);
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
            convertView = LayoutInflater.from(context).inflate(R.layout.row_notifications, null);

            holder.tvNotificationMessage = (TextView) convertView.findViewById(R.id.row_not_tvNotificationMessage);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        NotificationsModel notification = getItem(position);
        if (TextUtils.isEmpty(notification.getDate())) {
            holder.tvNotificationMessage.setText(notification.getNotifyText());
        } else {
            holder.tvNotificationMessage.setText(notification.getNotifyText() + "\n" + notification.getDate());
        }

        return convertView;
    }

    /** Holds the views of one row */
    private class Holder {
        private TextView tvNotificationMessage;
    }
}
