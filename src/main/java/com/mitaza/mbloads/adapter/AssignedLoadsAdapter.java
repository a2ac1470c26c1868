/*
 * ListView adapter for assigned loads, reusing row views through a Holder kept in each view's tag.
 * Each row shows the date, from and to locations, and one line that reads as commodity for drivers
 * and as driver name for others, each with its own icon. The row background marks modified loads
 * for drivers and loads whose order status is Arrived.
 */
package com.mitaza.mbloads.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.R;
import com.mitaza.mbloads.model.LoadListModel;

import java.util.ArrayList;

public class AssignedLoadsAdapter extends BaseAdapter {

   private Context context;
   private ArrayList<LoadListModel> loadDetailList;
   private boolean isDriver;

   public AssignedLoadsAdapter(Context context, ArrayList<LoadListModel> loadDetailList) {
      this.context = context;
      this.loadDetailList = loadDetailList;
      // Driver mode is read from the application once, when the adapter is built, and later used
      // for the background choice.
      this.isDriver = ((MbLoads) context.getApplicationContext()).isDriver();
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
      // The id is just the position, so it does not follow a load when the list is reordered.
      return position;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      LoadListModel model = loadDetailList.get(position);
      Holder holder;
      // A recycled row already has a Holder in its tag, so views are looked up only when a row is
      // first inflated.
      if (convertView == null) {
         holder = new Holder();
         convertView = LayoutInflater.from(context).inflate(R.layout.row_assigned_loads, null);
         holder.tvDate = (TextView) convertView.findViewById(R.id.row_assigned_loads_tv_date);
         holder.tvFromLocation = (TextView) convertView.findViewById(R.id.row_assigned_loads_tv_from_location);
         holder.tvToLocation = (TextView) convertView.findViewById(R.id.row_assigned_loads_tv_to_location);
         holder.tvDriverName = (TextView) convertView.findViewById(R.id.row_assigned_loads_tv_driver_name);
         convertView.setTag(holder);
      } else {
         holder = (Holder) convertView.getTag();
      }
      // For a driver the line shows the commodity with the commodity icon; otherwise it shows the
      // driver name with the truck icon. Both the text and the icon are set each time, so a
      // recycled row keeps nothing from the load it showed before.
      if (((MbLoads) context.getApplicationContext()).isDriver()) {
         holder.tvDriverName.setText(model.getCommodity());
         holder.tvDriverName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_commodity, 0, 0, 0);
      } else {
         holder.tvDriverName.setText(model.getDriverName());
         holder.tvDriverName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_truck, 0, 0, 0);
      }
      holder.tvDate.setText(model.getDate());
      holder.tvFromLocation.setText(model.getFromLocationName());
      holder.tvToLocation.setText(model.getToLocationName());
      // The modified colour comes first but only for drivers. Otherwise a status of Arrived, in
      // any case, gives the unread colour. Every other row is set to transparent, so a recycled
      // row does not keep an old highlight.
      if (model.isModified() && isDriver) {
         convertView.setBackgroundColor(context.getResources().getColor(R.color.bg_row_order_modified));
      } else if (model.getOrderStatus().equalsIgnoreCase("Arrived")) {
         convertView.setBackgroundColor(context.getResources().getColor(R.color.bg_row_message_unread));
      } else {
         convertView.setBackgroundColor(Color.TRANSPARENT);
      }
      return convertView;
   }

   private class Holder {
      private TextView tvDate;
      private TextView tvFromLocation;
      private TextView tvToLocation;
      private TextView tvDriverName;
   }
}
