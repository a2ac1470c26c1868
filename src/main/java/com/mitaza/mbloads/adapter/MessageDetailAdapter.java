/*
 * Shows the messages of one thread as rows of sender name, text and time, recycling rows through a
 * Holder kept in the view tag. A message flagged as sent by the current user is labelled "Me"
 * instead of showing its sender name.
 */
package com.mitaza.mbloads.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mitaza.mbloads.R;
import com.mitaza.mbloads.model.MessageBoardModel;

import java.util.ArrayList;

public class MessageDetailAdapter extends BaseAdapter {

	private ArrayList<MessageBoardModel> threadList;
	private Context context;

	public MessageDetailAdapter(Context context, ArrayList<MessageBoardModel> threadList) {
		this.context = context;
		this.threadList = threadList;
	}

	@Override
	public int getCount() {
		return threadList.size();
	}

	@Override
	public MessageBoardModel getItem(int position) {
		return threadList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Holder holder;
		// The row is inflated and its three views are looked up only when no recycled view is
		// given; a recycled row brings its Holder.
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(R.layout.row_message_detail, null);

			holder.tvName = (TextView) convertView.findViewById(R.id.row_message_detail_tv_name);
			holder.tvMessage = (TextView) convertView.findViewById(R.id.row_message_detail_tv_message);
			holder.tvTime = (TextView) convertView.findViewById(R.id.row_message_detail_tv_date);

			convertView.setTag(holder);
		} else
			holder = (Holder) convertView.getTag();

		// The label comes from the isFromMe flag, so the same sender can appear as "Me" or by name
		// depending on who is viewing the thread.
		if (getItem(position).isFromMe())
			holder.tvName.setText("Me");
		else
			holder.tvName.setText(getItem(position).getFromName());

		// Message and time are set on every bind, so no field of a recycled row keeps old text.
		holder.tvMessage.setText(getItem(position).getMessage());
		holder.tvTime.setText(getItem(position).getDate());

		return convertView;
	}

	/**
	 * Caches the three text views so that binds skip findViewById.
	 */
	private class Holder {
		private TextView tvName, tvMessage, tvTime;
	}
}
