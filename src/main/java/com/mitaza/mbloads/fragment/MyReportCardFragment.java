/*
 * Shows a report card (name, avatar, blurred cover image, three ranks, commitment percentage and
 * totals) fetched from the server for an optional driver id and a month from a filter dialog.
 * onCreateView reads driverId from the arguments and calls bindViews, which looks up the views,
 * sets up the action bar header and starts AsyncTaskMyReportCard. Its background step calls
 * WSMyReportCard with driverId and the filter's from-month, and its UI step either fills the views
 * through setDataToView or switches to the no-data container. An empty driverId gives the
 * drawer-menu header and a non-empty one gives a back-button header. A filter result triggers a
 * new fetch, and onDestroyView dismisses the shared progressDialog and cancels a running task.
 */
package com.mitaza.mbloads.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.R;
import com.mitaza.mbloads.dialog.DialogFilter;
import com.mitaza.mbloads.model.FilterModel;
import com.mitaza.mbloads.model.MyReportCardModel;
import com.mitaza.mbloads.utils.Constants;
import com.mitaza.mbloads.utils.Preference;
import com.mitaza.mbloads.utils.Utils;
import com.mitaza.mbloads.webservices.WSConstants;
import com.mitaza.mbloads.webservices.WSMyReportCard;

public class MyReportCardFragment extends BaseFragment {

    //views
    private ImageView ivCoverPicture, ivProfileImage;
    private TextView tvUserName, tvHauledRankValue, tvDeliveryRankValue, tvMileRankValue, tvCommitmentPercentage,
            tvMilesClockedValue, tvTotalEarningValue, tvLoadsCommittedValue, tvLoadsDeliveredValue;
    /**
     * showResult switches these two as a pair, so after a successful fetch exactly one of them is
     * visible.
     */
    private LinearLayout llDataContainer, llNoDataContainer;
    /**
     * Circular bar whose progress is the commitment value that setDataToView parses.
     */
    private ProgressBar pBar;




    /**
     * Progress Dialog
     */
    private ProgressDialog progressDialog;

    //web service method
    private AsyncTaskMyReportCard asyncTaskMyReportCard;
    /**
     * The application object, assigned in bindViews before any fetch starts. setDataToView uses it
     * for the image loader and its display options.
     */
    private MbLoads mbLoads;

    /**
     * Filter Model
     */
    private FilterModel filterModel;

    /**
     * View click checker
     */
    private long mLastClickTime = 0;

    /**
     * Empty means the header is set up for the drawer menu. onCreateView overwrites it from the
     * arguments, which can yield null when the key is absent. It is passed to the task as
     * params[0].
     */
    private String driverId = "";

    /**
     * Follows the single-use AsyncTask rule: a PENDING task is executed and a null or FINISHED one
     * is replaced. While a task is RUNNING the call does nothing, so a filter change during a
     * fetch starts no new request.
     */
    private void callAsyncTaskMyReportCard() {
        if (asyncTaskMyReportCard != null && asyncTaskMyReportCard.getStatus() == AsyncTask.Status.PENDING) {
            asyncTaskMyReportCard.execute(driverId);
        } else if (asyncTaskMyReportCard == null || asyncTaskMyReportCard.getStatus() == AsyncTask.Status.FINISHED) {
            asyncTaskMyReportCard = new AsyncTaskMyReportCard();
            asyncTaskMyReportCard.execute(driverId);
        }
    }

    /**
     * The String parameter is the driverId. fetchReportCard runs on a worker thread and showResult
     * runs on the UI thread, with wsMyReportCard carrying the result between them.
     */
    private class AsyncTaskMyReportCard extends AsyncTask<String, Void, Void> {

        private WSMyReportCard wsMyReportCard;

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(
                    getActivity());
            progressDialog.setCancelable(false);
            // isVisible() is false while the view is still inside onCreateView, before it is
            // attached. The first fetch therefore creates the dialog but does not show it, while a
            // fetch started by a filter result shows it. setContentView follows show so that it
            // replaces the ProgressDialog's own layout.
            if (isVisible()) {
                progressDialog.show();
                progressDialog.setContentView(R.layout.progress_indicator);
            }
        }

        protected Void fetchReportCard(String... params) {
            // filterModel stays null here until the first filter result, so the first request
            // sends an empty from-month.
            String fromMonth = filterModel != null ? filterModel.getFromMonth() : "";
            wsMyReportCard = new WSMyReportCard(getActivity());
            wsMyReportCard.executeService(params[0], fromMonth);
            return null;
        }

        /**
         * Runs on the UI thread. A successful status always toggles the containers, a FAIL status
         * shows a logout or message dialog depending on the code, and any other status shows the
         * generic error. A cancelled task changes nothing.
         */
        protected void showResult(Void aVoid) {
            super.onPostExecute(aVoid);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (!isCancelled()) {
                if (wsMyReportCard.getStatus() == WSConstants.STATUS_SUCCESS) {
                    // A successful response without a model counts as "no data" rather than as an
                    // error.
                    if (wsMyReportCard.getMyReportCardModel() != null) {
                        llDataContainer.setVisibility(View.VISIBLE);
                        llNoDataContainer.setVisibility(View.GONE);
                        setDataToView(wsMyReportCard.getMyReportCardModel());
                    } else {
                        llDataContainer.setVisibility(View.GONE);
                        llNoDataContainer.setVisibility(View.VISIBLE);
                    }
                } else if (wsMyReportCard.getStatus() == WSConstants.STATUS_FAIL) {
                    if (wsMyReportCard.getCode() == WSConstants.STATUS_LOGOUT || wsMyReportCard.getCode() == WSConstants.STATUS_SUSPENDED) {
                        Utils.displayLogoutDialog(
                                getActivity(), getString(R.string.app_name)
                                , wsMyReportCard.getMessage());
                    } else {
                        Utils.displayDialog(
                                getActivity(), getString(R.string.app_name)
                                , wsMyReportCard.getMessage());
                    }
                } else {
                    Utils.displayDialog(getActivity(),
                            getString(R.string.app_name),
                            getString(R.string.alert_error_occurred));
                }
            }
        }

        protected Void doInBackground(String... params) {
            return fetchReportCard(params);
        }

        protected void onPostExecute(Void aVoid) {
            showResult(aVoid);
        }
    }

    /**
     * Copies each model field into its view and loads the avatar and cover image through the
     * application's image loader, each with its own display options. Views are overwritten field
     * by field, so a reload needs no clearing step.
     */
    private void setDataToView(MyReportCardModel reportCardModel) {
        tvUserName.setText(reportCardModel.getName());

        mbLoads.getImageLoader().displayImage(reportCardModel.getAvatar(), ivProfileImage,
                mbLoads.getImageOptions());
        mbLoads.getImageLoader().displayImage(reportCardModel.getBlurImage(), ivCoverPicture,
                mbLoads.getImageOptionsProfileNReportCard());

        tvHauledRankValue.setText(reportCardModel.getHauledRank());
        tvDeliveryRankValue.setText(reportCardModel.getDeliveryRank());
        tvMileRankValue.setText(reportCardModel.getMilesRank());

        tvMilesClockedValue.setText(reportCardModel.getMilesClocked());
        tvTotalEarningValue.setText(reportCardModel.getTotalEarning());
        tvLoadsCommittedValue.setText(reportCardModel.getLoadCommitted());
        tvLoadsDeliveredValue.setText(reportCardModel.getLoadDelivered());

        tvCommitmentPercentage.setText(reportCardModel.getCommitment());

        // getCommitment must be a plain integer string: "85" sets the text to "85" and the
        // progress to 85, while a value such as "85.5" or "85%" makes Integer.valueOf throw
        // NumberFormatException.
        pBar.setProgress(Integer.valueOf(reportCardModel.getCommitment()));

    }

    /**
     * Looks up the header, badge and report card views, then starts the fetch, and after that
     * chooses the header style from driverId and attaches the click listeners. It is called from
     * onCreateView, so onCreateView must set driverId first.
     */
    @Override
    protected void bindViews(View rootView) {
        mbLoads = (MbLoads) getActivity().getApplicationContext();
        pBar = (ProgressBar) rootView.findViewById(R.id.circle_progress_bar);
        //header widget
        TextView tvTitle = (TextView) rootView.findViewById(R.id.actionbar_with_toggle_tv_title);

        // View Initialization
        TextView tvNotificationCount = (TextView) rootView.findViewById(R.id.actionbar_with_toggle_tv_notification_count);
        ImageButton ivNotification = (ImageButton) rootView.findViewById(R.id.actionbar_with_toggle_ib_notification);
        ImageButton ivToggle = (ImageButton) rootView.findViewById(R.id.actionbar_with_toggle_ib_toggle);
        ImageButton ivMessage = (ImageButton) rootView.findViewById(R.id.actionbar_with_toggle_ib_message);
        TextView tvMessageNotify = (TextView) rootView.findViewById(R.id.actionbar_with_toggle_tv_message_notify);
        setBadgeViews(tvMessageNotify, tvNotificationCount);
        TextView tvFilter = (TextView) rootView.findViewById(R.id.row_filter_single_tv_filter);

        // Initializing Views
        ivProfileImage = (ImageView) rootView.findViewById(R.id.frag_my_rep_card_ivProfileImage);
        ivCoverPicture = (ImageView) rootView.findViewById(R.id.frag_my_rep_card_ivCoverImage);

        tvUserName = (TextView) rootView.findViewById(R.id.frag_my_rep_card_tvUserName);
        tvHauledRankValue = (TextView) rootView.findViewById(R.id.frag_my_rep_card_tvHauledRankValue);
        tvDeliveryRankValue = (TextView) rootView.findViewById(R.id.frag_my_rep_card_tvDeliveryRankValue);
        tvMileRankValue = (TextView) rootView.findViewById(R.id.frag_my_rep_card_tvMileRankValue);
        tvCommitmentPercentage = (TextView) rootView.findViewById(R.id.frag_my_rep_card_tvPercentageValue);
        tvMilesClockedValue = (TextView) rootView.findViewById(R.id.frag_my_rep_card_tvMilesClockedValue);
        tvTotalEarningValue = (TextView) rootView.findViewById(R.id.frag_my_rep_card_tvTotalEarningValue);
        tvLoadsCommittedValue = (TextView) rootView.findViewById(R.id.frag_my_rep_card_tvLoadsCommittedValue);
        tvLoadsDeliveredValue = (TextView) rootView.findViewById(R.id.frag_my_rep_card_tvLoadsDeliveredValue);

        llDataContainer = (LinearLayout) rootView.findViewById(R.id.frag_my_rep_card_llDataContainer);
        llNoDataContainer = (LinearLayout) rootView.findViewById(R.id.frag_my_rep_card_llNoDataContainer);

        Preference pref = ((MbLoads) getActivity().getApplicationContext()).getPreference();
        // The badge is hidden only for the exact string "0"; any other count string is shown as
        // the badge text.
        if (pref.getNotificationCount().equalsIgnoreCase("0")) {
            tvNotificationCount.setVisibility(View.GONE);
        } else {
            tvNotificationCount.setVisibility(View.VISIBLE);
            tvNotificationCount.setText("" + pref.getNotificationCount());
        }

        // Calling report card Service
        if (Utils.isNetworkAvailable(getActivity())) {
            // execute runs onPreExecute synchronously on this thread, so the task and its dialog
            // exist before the header below is configured.
            callAsyncTaskMyReportCard();
        } else {
            Utils.displayDialog(getActivity(), getString(R.string.app_name),
                    getString(R.string.alert_no_internet));
        }


        // TextUtils.isEmpty treats both null and "" as empty, so a missing argument falls back to
        // the drawer-menu header.
        if (TextUtils.isEmpty(driverId)) {
            ivToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_drawer_menu));
            tvTitle.setText(getActivity().getResources().getString(R.string.my_report_card_header_title));
        } else {
            // Re-assigning the id makes the toggle button report the back-button id, so onClick
            // handlers that switch on view.getId() treat it as the back button.
            ivToggle.setId(R.id.actionbar_with_back_ib_back);
            ivToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_back));
            tvTitle.setText(getActivity().getResources().getString(R.string.driver_report_card));
        }

        ivToggle.setOnClickListener(MyReportCardFragment.this);
        ivMessage.setOnClickListener(MyReportCardFragment.this);
        ivNotification.setOnClickListener(MyReportCardFragment.this);

        // Filter click listener
        tvFilter.setOnClickListener(this);
    }


    /**
     * Handles only an OK filter result that carries a "filterModel" extra: it stores the filter
     * and refetches. The current values stay on screen until the new response overwrites them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Constants.REQUEST_CODE_SET_FILTER:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.hasExtra("filterModel")) {
                        filterModel = data.getParcelableExtra("filterModel");

                        // Calling report card Service
                        if (Utils.isNetworkAvailable(getActivity())) {
                            callAsyncTaskMyReportCard();
                        } else {
                            Utils.displayDialog(getActivity(), getString(R.string.app_name),
                                    getString(R.string.alert_no_internet));
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // super.onClick always receives the tap first. Only the filter handling here is debounced,
        // and a tap within Constants.MAX_CLICK_INTERVAL ms of the last accepted one is ignored
        // without resetting the timer.
        if (SystemClock.elapsedRealtime() - mLastClickTime < Constants.MAX_CLICK_INTERVAL) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        switch (view.getId()) {

            case R.id.row_filter_single_tv_filter:
                DialogFilter dialogFilter = new DialogFilter();

                dialogFilter.setRequiredFields(false, false, true, false, false, filterModel);
                // Sets this fragment and REQUEST_CODE_SET_FILTER as the dialog's target, so a
                // result sent to the target arrives in onActivityResult above.
                dialogFilter.setTargetFragment(MyReportCardFragment.this, Constants.REQUEST_CODE_SET_FILTER);
                dialogFilter.show(getFragmentManager(), AssignedFragment.class.getSimpleName());

                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.fragment_my_report_card, container, false);
        if (getArguments() != null) {
            driverId = getArguments().getString("driverIdforReportCard");
        }

        // driverId must be read before this call, because bindViews both sends it to the service
        // and picks the header from it.
        bindViews(view);
        return (view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Only a RUNNING task is cancelled. The dialog is dismissed first so that it cannot
        // outlive the view, and the cancel flag makes showResult skip touching the views.
        if (asyncTaskMyReportCard != null && asyncTaskMyReportCard.getStatus() == AsyncTask.Status.RUNNING) {
            asyncTaskMyReportCard.cancel(true);
        }
    }

}
