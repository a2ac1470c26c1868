/*
 * Drives the slide-out menu: each item either swaps a new screen into the home activity's
 * container, opens a share dialog or starts a logout. Every handled tap except share then calls
 * toggleSlideMenu. bindViews loads the avatar and name from the stored preferences, hides items by
 * role, and keeps mbLoads and preference in fields for setUserProfilePicture. Logout runs
 * AsyncTaskLogout, which calls the logout web service and, only on success, clears the
 * preferences, cancels notifications and opens LoginActivity. The progress dialog and logout task
 * are fields so onDestroyView can dismiss and cancel them.
 */
package com.mitaza.mbloads.fragment;

import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.R;
import com.mitaza.mbloads.activity.LoginActivity;
import com.mitaza.mbloads.utils.Constants;
import com.mitaza.mbloads.utils.Preference;
import com.mitaza.mbloads.utils.Utils;
import com.mitaza.mbloads.webservices.WSConstants;
import com.mitaza.mbloads.webservices.WSLogout;

public class SlideMenuFragment extends BaseFragment implements View.OnClickListener {
    private ImageView ivProfilePicture;
    private TextView tvUserName;
    private long mLastClickTime = 0;
    /**
     * Holds at most one tracked logout request. A new one starts only when this is null or
     * FINISHED, so a second tap during a running logout does nothing.
     */
    private AsyncTaskLogout asyncTaskLogout;
    private Preference preference;
    /**
     * Created by AsyncTaskLogout and kept here so onDestroyView can dismiss it.
     */
    private ProgressDialog progressDialog;
    private MbLoads mbLoads;

    /**
     * This method used to clear user data and go back to the login screen
     */
    private void performLogout() {
        ((MbLoads) getActivity().getApplicationContext()).getPreference().clearAllPreferenceData();
        ((NotificationManager) getActivity().getSystemService(
                Context.NOTIFICATION_SERVICE)).cancelAll();
        // Preferences and notifications are cleared before LoginActivity starts. finish() then
        // removes the home activity, so Back from the login screen does not return to it.
        startActivity(new Intent(getActivity(), LoginActivity.class));
        getActivity().finish();
    }

    /**
     * This method used to replace alerts fragment called from slide out menu
     */
    private void setAlertsFragment() {
        FragmentManager fragmentManager = getFragmentManager();

        FragmentTransaction ft = fragmentManager.beginTransaction();

        // replace removes every fragment currently added to the container, and without
        // addToBackStack, Back does not restore the previous screen. The same holds for each of
        // the set...Fragment methods below.
        ft.replace(R.id.activity_home_container, new AlertsFragment(), AlertsFragment.class.getSimpleName());
        ft.commit();
    }

    /**
     * This method used to replace driver loads fragment called from slide out menu
     */
    private void setDriverLoadsFragment() {
        DriverLoadsFragment driverLoadsFragment = new DriverLoadsFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.activity_home_container, driverLoadsFragment, DriverLoadsFragment.class.getSimpleName());
        ft.commit();
    }

    /**
     * This method used to replace leader board fragment called from slide out menu
     */
    private void setLeaderBoardFragment() {
        FragmentManager fragmentManager = getFragmentManager();

        FragmentTransaction ft = fragmentManager.beginTransaction();

        ft.replace(R.id.activity_home_container, new LeaderBoardFragment(), LeaderBoardFragment.class.getSimpleName());
        ft.commit();
    }

    /**
     * This method used to replace my drivers fragment called from slide out menu
     */
    private void setMyDriversFragment() {
        MyDriversFragment myDriversFragment = new MyDriversFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.activity_home_container, myDriversFragment, MyDriversFragment.class.getSimpleName());
        ft.commit();
    }

    /**
     * This method used to replace my profile fragment called from slide out menu
     */
    private void setMyProfileFragment() {
        MyProfileFragment myProfileFragment = new MyProfileFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.activity_home_container, myProfileFragment, MyProfileFragment.class.getSimpleName());
        ft.commit();
    }

    /**
     * This method used to replace my rank fragment called from slide out menu
     */
    private void setMyRankFragment() {
        FragmentManager fragmentManager = getFragmentManager();

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.activity_home_container, new MyRankFragment(), MyRankFragment.class.getSimpleName());
        ft.commit();
    }

    /**
     * This method used to replace my report card fragment called from slide out menu
     */
    private void setMyReportCardFragment() {
        FragmentManager fragmentManager = getFragmentManager();

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.activity_home_container, new MyReportCardFragment(), MyReportCardFragment.class.getSimpleName());
        ft.commit();
    }

    /**
     * This method used to replace order status fragment called from slide out menu
     */
    private void setOrderStatusFragment() {
        OrderStatusFragment orderStatusFragment = new OrderStatusFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.activity_home_container, orderStatusFragment, OrderStatusFragment.class.getSimpleName());
        ft.commit();
    }

    /**
     * This method used to replace Settings fragment called from slide out menu
     */
    private void setSettingsFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The tag is SettingsFragment's simple class name, which SettingsFragment looks up to hide
        // itself when opening the change-password screen; that lookup depends on this tag.
        ft.replace(R.id.activity_home_container, new SettingsFragment(), SettingsFragment.class.getSimpleName());
        ft.commit();
    }

    /**
     * This method used to replace Tabbed fragment called from slide out menu
     */
    private void setTabFragment() {
        TabFragment tabFragment = new TabFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.activity_home_container, tabFragment, TabFragment.class.getSimpleName());
        ft.commit();
    }

    /**
     * This method used to show share application dialog
     */
    private void showShareAppDialog() {
        final Dialog dialog = new Dialog(getActivity());
        // No title bar and a transparent window background leave only the dialog_share_app layout
        // visible. Its views exist only once setContentView has run, which is why the lookups
        // below come after it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        dialog.setContentView(R.layout.dialog_share_app);
        dialog.show();

        ImageView ivViaText = (ImageView) dialog.findViewById(R.id.dlg_share_app_ivViaText);
        ImageView ivViaEmail = (ImageView) dialog.findViewById(R.id.dlg_share_app_ivViaEmail);

        ivViaText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sending SMS
                Intent sharingIntent = new Intent(Intent.ACTION_VIEW);
                // The text travels in the "sms_body" extra with an "sms:" URI that has no
                // recipient, so the user picks one in the messaging app.
                sharingIntent.putExtra("sms_body", getString(R.string.share_string_sms));
                sharingIntent.setType("vnd.android-dir/mms-sms");
                sharingIntent.setData(Uri.parse("sms:"));
                try {
                    startActivity(sharingIntent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), "There are no messaging apps installed.", Toast.LENGTH_SHORT).show();
                }
                // The dialog closes and the menu toggles here whether or not an app was found,
                // since onClick leaves the menu alone for the share item. If the dialog is
                // dismissed any other way, the menu stays as it was.
                dialog.dismiss();
                toggleSlideMenu();
            }
        });

        ivViaEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Sending as an email
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                // message/rfc822 limits the chooser to apps that handle mail messages, and
                // Html.fromHtml turns the HTML share text into styled text.
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(getString(R.string.share_string)));
                try {
                    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
                toggleSlideMenu();
            }
        });

    }

    /*
      * Method to bind layout views*/
    @Override
    protected void bindViews(View view) {
        // Both fields are set here and reused later by setUserProfilePicture.
        mbLoads = (MbLoads) getActivity().getApplicationContext();
        preference = ((MbLoads) getActivity().getApplicationContext()).getPreference();

        TextView tvDashboard = (TextView) view.findViewById(R.id.fragment_slide_menu_tv_dashboard);
        TextView tvOrderStatus = (TextView) view.findViewById(R.id.fragment_slide_menu_tv_order_status);
        TextView tvMyReportCard = (TextView) view.findViewById(R.id.fragment_slide_menu_tv_my_report_card);
        TextView tvMyRank = (TextView) view.findViewById(R.id.fragment_slide_menu_tv_my_rank);
        TextView tvLeaderBoard = (TextView) view.findViewById(R.id.fragment_slide_menu_tv_leader_board);
        TextView tvSettings = (TextView) view.findViewById(R.id.fragment_slide_menu_tv_settings);
        TextView tvShare = (TextView) view.findViewById(R.id.fragment_slide_menu_tv_share);
        TextView tvMyDrivers = (TextView) view.findViewById(R.id.fragment_slide_menu_tv_my_drivers);
        TextView tvDriverLoads = (TextView) view.findViewById(R.id.fragment_slide_menu_tv_driver_loads);
        TextView tvAlerts = (TextView) view.findViewById(R.id.fragment_slide_menu_tv_alerts);

        TextView tvLogout = (TextView) view.findViewById(R.id.fragment_slide_menu_tv_logout);

        // For dynamic user info
        LinearLayout llProfile = (LinearLayout) view.findViewById(R.id.fragment_slide_menu_ll_profile);
        ivProfilePicture = (ImageView) view.findViewById(R.id.fragment_slide_menu_iv_profile_pic);
        tvUserName = (TextView) view.findViewById(R.id.fragment_slide_menu_tv_name);

        // Loading profile picture
        mbLoads.getImageLoader().displayImage(preference.getAvatar(), ivProfilePicture, mbLoads.getImageOptions());

        tvUserName.setText(preference.getUserName());

        // Drivers lose My Drivers and Driver Loads; everyone else loses My Rank, Alerts and My
        // Report Card.
        if (mbLoads.isDriver()) {
            tvMyDrivers.setVisibility(View.GONE);
            tvDriverLoads.setVisibility(View.GONE);
        } else {
            tvMyRank.setVisibility(View.GONE);
            tvAlerts.setVisibility(View.GONE);
            tvMyReportCard.setVisibility(View.GONE);
        }

        // Listeners are attached even to items hidden above; their cases in onClick can be reached
        // only if those views are shown again.
        tvDashboard.setOnClickListener(this);
        tvOrderStatus.setOnClickListener(this);
        tvMyReportCard.setOnClickListener(this);
        tvMyRank.setOnClickListener(this);
        tvLeaderBoard.setOnClickListener(this);
        tvSettings.setOnClickListener(this);
        tvShare.setOnClickListener(this);
        tvMyDrivers.setOnClickListener(this);
        tvDriverLoads.setOnClickListener(this);
        tvLogout.setOnClickListener(this);
        tvAlerts.setOnClickListener(this);
        llProfile.setOnClickListener(this);

        // Applied after the role checks, so whatever the role, Leader Board, My Report Card and My
        // Rank end up hidden. Of the items bound here, drivers keep Dashboard, Order Status,
        // Alerts, Settings, Share and Logout, while others keep Dashboard, Order Status, My
        // Drivers, Driver Loads, Settings, Share and Logout.
        tvLeaderBoard.setVisibility(View.GONE);
        tvMyReportCard.setVisibility(View.GONE);
        tvMyRank.setVisibility(View.GONE);


    }

    /**
     * This method used to call logout web service
     */
    public void callAsyncTaskLogout() {
        if (asyncTaskLogout != null && asyncTaskLogout.getStatus() == AsyncTask.Status.PENDING) {
            asyncTaskLogout.execute();
        } else if (asyncTaskLogout == null || asyncTaskLogout.getStatus() == AsyncTask.Status.FINISHED) {
            // A new task is built each time because an AsyncTask can be executed only once.
            asyncTaskLogout = new AsyncTaskLogout();
            asyncTaskLogout.execute();
        }
    }

    /*
           * Click events on views*/
    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Preventing multiple click events within 1 second
        if (SystemClock.elapsedRealtime() - mLastClickTime < Constants.MAX_CLICK_INTERVAL) {
            return;
        }
        // Taps rejected by this guard return above, so they neither switch screens nor toggle the
        // menu.
        mLastClickTime = SystemClock.elapsedRealtime();
        switch (v.getId()) {
            case R.id.fragment_slide_menu_ll_profile:
                setMyProfileFragment();
                break;

            case R.id.fragment_slide_menu_tv_driver_loads:
                setDriverLoadsFragment();
                break;

            case R.id.fragment_slide_menu_tv_my_drivers:
                setMyDriversFragment();
                break;

            case R.id.fragment_slide_menu_tv_order_status:
                setOrderStatusFragment();
                break;

            case R.id.fragment_slide_menu_tv_share:
                showShareAppDialog();
                break;

            case R.id.fragment_slide_menu_tv_settings:
                setSettingsFragment();
                break;

            case R.id.fragment_slide_menu_tv_dashboard:
                setTabFragment();
                break;

            case R.id.fragment_slide_menu_tv_leader_board:
                setLeaderBoardFragment();
                break;

            case R.id.fragment_slide_menu_tv_my_rank:
                setMyRankFragment();
                break;

            case R.id.fragment_slide_menu_tv_my_report_card:
                setMyReportCardFragment();
                break;

            case R.id.fragment_slide_menu_tv_alerts:
                setAlertsFragment();
                break;

            case R.id.fragment_slide_menu_tv_logout:
                // Network availability is checked before any request. When offline, a no-internet
                // dialog is shown and the local session is left untouched; the menu still toggles
                // afterwards.
                if (Utils.isNetworkAvailable(getActivity())) {
                    callAsyncTaskLogout();
                } else {
                    Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
                }
                break;
        }
        // Keeping the slide out menu open while the share dialog is shown
        if (v.getId() != R.id.fragment_slide_menu_tv_share) {
            toggleSlideMenu();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_slide_menu, container, false);

        // Binding layout views
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling prevents onPostExecute from running, so a logout still in flight when the
        // view is destroyed never clears the preferences or opens the login screen.
        if (asyncTaskLogout != null && asyncTaskLogout.getStatus() == AsyncTask.Status.RUNNING) {
            asyncTaskLogout.cancel(true);
        }

        // Dismissed here because the cancelled task never reaches its own dismissal in
        // onPostExecute.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

    }

    /**
     * Clears the disk and memory image caches before reloading, so the avatar is loaded again from
     * preference.getAvatar() rather than from a cached copy; the name is refreshed too. This
     * relies on mbLoads, preference, ivProfilePicture and tvUserName, which bindViews sets, so it
     * must not run before bindViews.
     */
    public void setUserProfilePicture() {
        mbLoads.getImageLoader().clearDiskCache();
        mbLoads.getImageLoader().clearMemoryCache();

        mbLoads.getImageLoader().displayImage(preference.getAvatar(), ivProfilePicture, mbLoads.getImageOptions());

        tvUserName.setText(preference.getUserName());
    }

    /**
     * Async task calling the logout web service.
     */

    private class AsyncTaskLogout extends AsyncTask<String, Void, Void> {
        private WSLogout wsLogout;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled by the user and is shown only while this fragment is
            // visible. The progress_indicator layout is set after show, so the dialog's own layout
            // does not overwrite it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            if (isVisible()) {
                progressDialog.show();
                progressDialog.setContentView(R.layout.progress_indicator);
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            // WSLogout is built with the activity and run on the worker thread; onPostExecute then
            // reads its status, code and message on the UI thread.
            wsLogout = new WSLogout(getActivity());
            wsLogout.executeService();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (!isCancelled()) {
                // Only a success status logs the user out locally. On failure the user stays
                // signed in and sees either the logout dialog, for logout or suspended codes, or
                // the server's message.
                if (wsLogout.getStatus() == WSConstants.STATUS_SUCCESS) {
                    performLogout();
                } else if (wsLogout.getStatus() == WSConstants.STATUS_FAIL) {
                    if (wsLogout.getCode() == WSConstants.STATUS_LOGOUT || wsLogout.getCode() == WSConstants.STATUS_SUSPENDED)
                        Utils.displayLogoutDialog(getActivity(), getString(R.string.app_name), wsLogout.getMessage());
                    else
                        Utils.displayDialog(getActivity(), getString(R.string.app_name), wsLogout.getMessage());
                } else {
                    // Any status other than success or fail gets the generic error text.
                    Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_error_occurred));
                }
            }
        }
    }
}
