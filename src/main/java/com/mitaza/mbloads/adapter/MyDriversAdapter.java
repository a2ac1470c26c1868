/*
 * Lists DriverModel rows with a thumbnail and a name, and turns taps into fragment navigation.
 * getView binds each row and tags its clickable views with the row position; the adapter is the
 * one click listener for all of them, and onClick reads the tag back to find the driver id. Each
 * navigation method adds a new fragment into activity_home_container with the driver id in its
 * arguments, pushes it on the back stack under its simple class name, and hides the fragment
 * tagged with MyDriversFragment's simple name in the same transaction, so a back press removes the
 * new fragment and shows the list again. A shared timestamp drops taps that come too soon after
 * the last accepted one.
 */
package com.mitaza.mbloads.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.R;
import com.mitaza.mbloads.activity.BaseActivity;
import com.mitaza.mbloads.fragment.CreateDriverFragment;
import com.mitaza.mbloads.fragment.MyDriversFragment;
import com.mitaza.mbloads.fragment.MyProfileFragment;
import com.mitaza.mbloads.fragment.MyReportCardFragment;
import com.mitaza.mbloads.model.DriverModel;
import com.mitaza.mbloads.utils.Constants;
import com.mitaza.mbloads.utils.Utils;

import java.util.ArrayList;

public class MyDriversAdapter extends BaseAdapter implements View.OnClickListener {
    private Context context;
    private ArrayList<DriverModel> driverList;
    /**
     * Elapsed-realtime milliseconds of the last accepted tap; starting at 0 lets the first tap
     * through once the interval has passed since boot.
     */
    private long mLastClickTime = 0;
    private MbLoads mbLoads;

    public MyDriversAdapter(Context context, ArrayList<DriverModel> driverList) {
        this.context = context;
        this.driverList = driverList;
        // The application context must be an MbLoads instance; it supplies the image loader and
        // its options.
        mbLoads = (MbLoads) context.getApplicationContext();
    }
    /**
     * Opens CreateDriverFragment for an existing driver under the argument key
     * "driverIdforProfile". The context must be a BaseActivity for the cast, and the list fragment
     * must have been added with its simple class name as tag for the lookup below to find it.
     */
    private void setCreateDriver(String driverIdforProfile) {
        FragmentManager fragmentManager = ((BaseActivity) context).getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.animator.slide_fragment_horizontal_right_in, R.animator.slide_fragment_horizontal_left_out, R.animator.slide_fragment_horizontal_left_in, R.animator.slide_fragment_horizontal_right_out);
        CreateDriverFragment createDriverFragment = new CreateDriverFragment();
        Bundle bundle=new Bundle();
        bundle.putString("driverIdforProfile",driverIdforProfile);
        createDriverFragment.setArguments(bundle);
        transaction.add(R.id.activity_home_container, createDriverFragment, CreateDriverFragment.class.getSimpleName());
        transaction.addToBackStack(CreateDriverFragment.class.getSimpleName());

        Fragment myDriversFragment = fragmentManager.findFragmentByTag(MyDriversFragment.class.getSimpleName());

        transaction.hide(myDriversFragment);
        transaction.commit();
    }
    /**
     * Same transaction shape as setCreateDriver but shows MyProfileFragment, using the same
     * argument key string.
     */
    private void setDriverProfileFragment(String driverIdforProfile) {
        FragmentManager fragmentManager = ((BaseActivity) context).getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.animator.slide_fragment_horizontal_right_in, R.animator.slide_fragment_horizontal_left_out, R.animator.slide_fragment_horizontal_left_in, R.animator.slide_fragment_horizontal_right_out);
        MyProfileFragment profileFragment = new MyProfileFragment();
        Bundle bundle=new Bundle();
        bundle.putString("driverIdforProfile",driverIdforProfile);
        profileFragment.setArguments(bundle);
        transaction.add(R.id.activity_home_container, profileFragment, MyProfileFragment.class.getSimpleName());
        transaction.addToBackStack(MyProfileFragment.class.getSimpleName());

        Fragment myDriversFragment = fragmentManager.findFragmentByTag(MyDriversFragment.class.getSimpleName());

        transaction.hide(myDriversFragment);
        transaction.commit();
    }

    /**
     * Same transaction shape again, but the key is "driverIdforReportCard", which differs from the
     * profile key.
     */
    private void setReportCardFragment(String driverIdForReportCard) {

        FragmentManager fragmentManager = ((BaseActivity) context).getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.animator.slide_fragment_horizontal_right_in, R.animator.slide_fragment_horizontal_left_out, R.animator.slide_fragment_horizontal_left_in, R.animator.slide_fragment_horizontal_right_out);
        MyReportCardFragment myReportCardFragment = new MyReportCardFragment();
        Bundle bundle=new Bundle();
        bundle.putString("driverIdforReportCard",driverIdForReportCard);
        myReportCardFragment.setArguments(bundle);
        transaction.add(R.id.activity_home_container, myReportCardFragment, MyReportCardFragment.class.getSimpleName());
        transaction.addToBackStack(MyReportCardFragment.class.getSimpleName());

        Fragment myDriversFragment = fragmentManager.findFragmentByTag(MyDriversFragment.class.getSimpleName());

        transaction.hide(myDriversFragment);
        transaction.commit();
    }

    @Override
    public int getCount() {
        return driverList.size();
    }

    @Override
    public DriverModel getItem(int position) {
        return driverList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it is not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;

        // Inflate the view if null
        if (convertView == null) {
            holder = new Holder();

            convertView = LayoutInflater.from(context).inflate(R.layout.row_my_drivers, null);

            holder.ivThumb = (ImageView) convertView.findViewById(R.id.row_my_drivers_iv_thumb);
            holder.tvName = (TextView) convertView.findViewById(R.id.row_my_drivers_tv_name);
            holder.tvRank = (TextView) convertView.findViewById(R.id.row_my_drivers_tv_rank);
            holder.tvRankLbl = (TextView) convertView.findViewById(R.id.row_my_drivers_tv_rank_lbl);
            holder.tvViewProfile = (TextView) convertView.findViewById(R.id.row_my_drivers_tv_view_profile);
            holder.tvViewReportCard = (TextView) convertView.findViewById(R.id.row_my_drivers_tv_view_report_card);
            holder.llMain = (LinearLayout) convertView.findViewById(R.id.row_my_drivers_ll_main);

            convertView.setTag(holder);

            // Else view is replaced, get the viewHolder instance
        } else {
            holder = (Holder) convertView.getTag();
        }


        // Set data to the item's views
        holder.tvName.setText(getItem(position).getName());
        holder.tvRank.setText(getItem(position).getRank());

        //Loading image to view
        mbLoads.getImageLoader().displayImage(getItem(position).getProfileImage(), holder.ivThumb, mbLoads.getImageOptions());

        // Tags are rewritten on every bind because a recycled row still holds the position it
        // showed before; a view first bound at 3 and reused for 10 would otherwise open driver 3.
        holder.tvViewProfile.setTag(position);
        holder.tvViewReportCard.setTag(position);
        holder.llMain.setTag(position);

        // Every row shares this adapter as its listener, and onClick tells the three targets apart
        // by view id.
        holder.tvViewProfile.setOnClickListener(this);
        holder.tvViewReportCard.setOnClickListener(this);
        holder.llMain.setOnClickListener(this);

        // These three views are hidden on every bind, whatever the driver data holds.
        holder.tvViewReportCard.setVisibility(View.GONE);
        holder.tvRank.setVisibility(View.GONE);
        holder.tvRankLbl.setVisibility(View.GONE);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Preventing multiple clicks, using threshold of 1 second
        if (SystemClock.elapsedRealtime() - mLastClickTime < Constants.MAX_CLICK_INTERVAL){
            return;
        }
        // Only accepted taps move the timestamp, so the window is measured from the last tap that
        // passed, not from dropped ones.
        mLastClickTime = SystemClock.elapsedRealtime();

        int viewId = v.getId();

        if (viewId == R.id.row_my_drivers_tv_view_profile) {
            // The tag is the boxed Integer set in getView, unboxed by this cast.
            int position = (int) v.getTag();
            setDriverProfileFragment(driverList.get(position).getId());
        } else if (viewId == R.id.row_my_drivers_tv_view_report_card) {
            int position = (int) v.getTag();
            setReportCardFragment(driverList.get(position).getId());
        }else if (viewId == R.id.row_my_drivers_ll_main) {
            int position = (int) v.getTag();
            // Only the whole-row tap checks connectivity; offline it shows a dialog and stays on
            // the list.
            if(Utils.isNetworkAvailable(context)) {
                setCreateDriver(driverList.get(position).getId());
            }else {
                Utils.displayDialog(context,context.getString(R.string.app_name),context.getString(R.string.alert_no_internet));
            }
        }
    }

    /**
     * Holds the views of one row
     */
    private class Holder {
        private ImageView ivThumb;
        private TextView tvName, tvRank, tvRankLbl, tvViewProfile, tvViewReportCard;
        private LinearLayout llMain;
    }

}
