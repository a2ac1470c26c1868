/*
 * Shows MyRankModel rows of date, miles, loads committed and loads hauled. getView inflates
 * row_my_rank only when no recycled view is given, keeps its four TextViews in a Holder stored as
 * the view's tag, and on every call overwrites all four from getItem(position), so a recycled row
 * keeps nothing of the entry it showed before.
 */
package com.mitaza.mbloads.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mitaza.mbloads.R;
import com.mitaza.mbloads.model.MyRankModel;

import java.util.ArrayList;

public class MyRankAdapter extends BaseAdapter{
    private Context context;
    private ArrayList<MyRankModel> rankList;

    public MyRankAdapter(Context context, ArrayList<MyRankModel> rankList) {
        this.context = context;
        this.rankList = rankList;
    }

    @Override
    public int getCount() {
        return rankList.size();
    }

    @Override
    public MyRankModel getItem(int position) {
        return rankList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id, so ids shift when the list changes.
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
            convertView = LayoutInflater.from(context).inflate(R.layout.row_my_rank, null);

            holder.tvDate = (TextView) convertView.findViewById(R.id.row_my_rank_tv_date);
            holder.tvMiles = (TextView) convertView.findViewById(R.id.row_my_rank_tv_miles);
            holder.tvLoadCommited = (TextView) convertView.findViewById(R.id.row_my_rank_tv_load_commited);
            holder.tvLoadHauled = (TextView) convertView.findViewById(R.id.row_my_rank_tv_load_hauled);

            convertView.setTag(holder);

            // Else view is replaced, get the viewHolder instance
        } else {
            // A recycled row already carries its Holder, so the four lookups run once per inflated
            // view.
            holder = (Holder) convertView.getTag();
        }


        // Set data to the item's views
        holder.tvLoadHauled.setText(getItem(position).getLoadHauled());
        holder.tvLoadCommited.setText(getItem(position).getLoadCommited());
        holder.tvMiles.setText(getItem(position).getMiles());
        holder.tvDate.setText(getItem(position).getDate());

        return convertView;
    }

    /** Holds the views of one row */
    private class Holder {
        private TextView tvDate,tvMiles,tvLoadCommited,tvLoadHauled;
    }
}
