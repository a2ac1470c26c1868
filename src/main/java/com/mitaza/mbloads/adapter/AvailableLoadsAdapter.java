/*
 * ListView adapter for available loads, reusing row views through a Holder kept in each view's
 * tag. Each row shows the date, from and to locations, commodity, price with its unit and load
 * count from a LoadListModel.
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

public class AvailableLoadsAdapter extends BaseAdapter {
   private ArrayList<LoadListModel> loadDetailList;
   private Context context;

   public AvailableLoadsAdapter(Context context, ArrayList<LoadListModel> loadDetailList) {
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
      // The id is the position, not a load id.
      return position;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      Holder viewHolder;
      // Views are looked up only when a row is first inflated; a recycled row reads its Holder
      // back from the tag.
      if (convertView == null) {
         viewHolder = new Holder();
         convertView = LayoutInflater.from(context).inflate(R.layout.row_available_loads, null);
         viewHolder.tvDate = (TextView) convertView.findViewById(R.id.row_available_loads_tv_date);
         viewHolder.tvLocationFrom = (TextView) convertView.findViewById(R.id.row_available_loads_tv_locationFrom);
         viewHolder.tvLocationTo = (TextView) convertView.findViewById(R.id.row_available_loads_tv_locationTo);
         viewHolder.tvCommodity = (TextView) convertView.findViewById(R.id.row_available_loads_tv_comodity);
         viewHolder.tvPrice = (TextView) convertView.findViewById(R.id.row_available_loads_tv_price);
         viewHolder.tvLoadCount = (TextView) convertView.findViewById(R.id.row_available_loads_tv_load_count);
         convertView.setTag(viewHolder);
      } else {
         viewHolder = (Holder) convertView.getTag();
      }
      // All six fields are set on every bind, so a recycled row shows nothing from the load it
      // held before.
      LoadListModel model = loadDetailList.get(position);
      viewHolder.tvDate.setText(model.getDate());
      viewHolder.tvLocationFrom.setText(model.getFromLocationName());
      viewHolder.tvLocationTo.setText(model.getToLocationName());
      // Price and unit are joined with a slash, so a price of 250 with unit ton shows as 250/ton;
      // a null part shows as the text null.
      viewHolder.tvPrice.setText(model.getPrice() + "/" + model.getUnit());
      viewHolder.tvCommodity.setText(model.getCommodity());
      viewHolder.tvLoadCount.setText(model.getLoadCount());
      return convertView;
   }

   private class Holder {
      private TextView tvDate;
      private TextView tvLocationFrom;
      private TextView tvLocationTo;
      private TextView tvCommodity;
      private TextView tvPrice;
      private TextView tvLoadCount;
   }
}
