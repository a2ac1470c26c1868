/*
 * Shows message threads as rows of sender, message, time and a reply marker, recycling rows
 * through a Holder in the view tag. Each bind styles the row from two model flags. Messages from
 * the current user get the off-white colour and "Replied", others get green and "Reply". Unread
 * threads get a highlighted background.
 */
package com.mitaza.mbloads.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mitaza.mbloads.R;
import com.mitaza.mbloads.model.MessageBoardModel;

import java.util.ArrayList;

public class MessageBoardAdapter extends BaseAdapter {

	private ArrayList<MessageBoardModel> threadList;
	private Context context;

	public MessageBoardAdapter(Context context, ArrayList<MessageBoardModel> threadList) {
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
		// Fetched once for the read check below; the other fields are read through getItem, which
		// returns the same list entry.
		MessageBoardModel messageData = threadList.get(position);

		Holder holder;
		// A new row is inflated and its four views are looked up only when no recycled view is
		// passed in.
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(R.layout.row_message_board, null);

			holder.tvUserName = (TextView) convertView.findViewById(R.id.row_msg_board_tvUserName);
			holder.tvMessage = (TextView) convertView.findViewById(R.id.row_msg_board_tvMessage);
			holder.tvTime = (TextView) convertView.findViewById(R.id.row_msg_board_tvTime);
			holder.tvReplyReplied = (TextView) convertView.findViewById(R.id.row_msg_board_tvReplyNReplied);

			convertView.setTag(holder);
		} else
			holder = (Holder) convertView.getTag();

		// Both branches set the colours and the marker text, so a recycled row does not keep the
		// previous thread's styling.
		if (getItem(position).isFromMe()) {
			holder.tvMessage.setTextColor(context.getResources().getColor(R.color.font_off_white));
			holder.tvReplyReplied.setTextColor(context.getResources().getColor(R.color.font_off_white));
			holder.tvReplyReplied.setText("Replied");
		} else {
			holder.tvMessage.setTextColor(context.getResources().getColor(R.color.green));
			holder.tvReplyReplied.setTextColor(context.getResources().getColor(R.color.green));
			holder.tvReplyReplied.setText("Reply");
		}

		holder.tvUserName.setText(getItem(position).getEmployeeName());
		holder.tvMessage.setText(getItem(position).getMessage());
		holder.tvTime.setText(getItem(position).getDate());

		// The read flag is a string, and only "0" marks a thread unread and highlights it. Any
		// other value, such as "1", resets the background to transparent.
		if (messageData.getIsRead().equalsIgnoreCase("0"))
			convertView.setBackgroundColor(context.getResources().getColor(R.color.bg_row_message_unread));
		else
			convertView.setBackgroundColor(Color.TRANSPARENT);

		return convertView;
	}

	private class Holder {
		private TextView tvUserName, tvMessage, tvTime, tvReplyReplied;
	}

}
