/*
 * Shows a list of rank rows fetched from the server for a month chosen in a filter dialog.
 * bindViews wires the action bar and the list, then starts AsyncGetRank: its background step calls
 * WSGetRank with the filter's from-month, and its UI step appends the returned rows to rankList
 * and refreshes MyRankAdapter. A filter dialog result arrives in onActivityResult, which replaces
 * filterModel and calls refreshData to empty the list and fetch again. progressDialog and
 * asyncGetRank are shared between the fragment and its task, and onDestroyView dismisses the one
 * and cancels the other.
 */
package com.mitaza.mbloads.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.R;
import com.mitaza.mbloads.adapter.MyRankAdapter;
import com.mitaza.mbloads.dialog.DialogFilter;
import com.mitaza.mbloads.model.FilterModel;
import com.mitaza.mbloads.model.MyRankModel;
import com.mitaza.mbloads.utils.Constants;
import com.mitaza.mbloads.utils.Preference;
import com.mitaza.mbloads.utils.Utils;
import com.mitaza.mbloads.webservices.WSConstants;
import com.mitaza.mbloads.webservices.WSGetRank;

import java.util.ArrayList;

public class MyRankFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Progress Dialog
     */
    private ProgressDialog progressDialog;

    /**
     * Service Handler
     */
    private AsyncGetRank asyncGetRank;

    /**
     * ListView Resources
     */
    private ListView lvRank;

    /**
     * Model classes
     */
    private ArrayList<MyRankModel> rankList;

    /**
     * Adapters
     */
    private MyRankAdapter rankAdapter;

    /**
     * Filter Model
     */
    private FilterModel filterModel;

    /**
     * Double click checker
     */
    private long mLastClickTime = 0;

    @Override
    protected void bindViews(View rootView) {
        // View Initialization
        lvRank = (ListView) rootView.findViewById(R.id.fragment_my_rank_lv_loads);
        // The ListView shows this empty view whenever the adapter has no rows, for example before
        // the first fetch returns or when the server sends no ranks.
        lvRank.setEmptyView(rootView.findViewById(R.id.fragment_my_rank_tv_empty_view));
        lvRank.setDrawSelectorOnTop(true);

        // ActionBar Toggle
        ImageButton ivToggle = (ImageButton) rootView.findViewById(R.id.actionbar_with_toggle_ib_toggle);
        ImageButton ivNotification = (ImageButton) rootView.findViewById(R.id.actionbar_with_toggle_ib_notification);
        ImageButton ivMessage = (ImageButton) rootView.findViewById(R.id.actionbar_with_toggle_ib_message);
        TextView tvMessageNotify = (TextView) rootView.findViewById(R.id.actionbar_with_toggle_tv_message_notify);
        TextView tvTitle = (TextView) rootView.findViewById(R.id.actionbar_with_toggle_tv_title);
        TextView tvFilter = (TextView) rootView.findViewById(R.id.row_filter_single_tv_filter);
        TextView tvNotificationCount = (TextView) rootView.findViewById(R.id.actionbar_with_toggle_tv_notification_count);
        tvTitle.setText(R.string.my_rank);

        // Badge views
        setBadgeViews(tvMessageNotify, tvNotificationCount);

        Preference pref = ((MbLoads) getActivity().getApplicationContext()).getPreference();
        // The badge is hidden only when the stored count string is exactly "0"; any other value,
        // such as "3", is shown as the badge text.
        if (pref.getNotificationCount().equalsIgnoreCase("0")) {
            tvNotificationCount.setVisibility(View.GONE);
        } else {
            tvNotificationCount.setVisibility(View.VISIBLE);
            tvNotificationCount.setText("" + pref.getNotificationCount());
        }
        ivMessage.setOnClickListener(MyRankFragment.this);
        ivNotification.setOnClickListener(MyRankFragment.this);
        // Adding Listener
        ivToggle.setOnClickListener(MyRankFragment.this);

        // Initialization of Model classes
        rankList = new ArrayList<>();

        // Initialization of Adapters
        rankAdapter = new MyRankAdapter(getActivity(), rankList);
        // The adapter holds the same rankList object, so later updates must change that list in
        // place and then call notifyDataSetChanged rather than assign a new list.
        lvRank.setAdapter(rankAdapter);

        // Initializing Filter Model
        filterModel = new FilterModel();

        // Calling rank Service
        if (Utils.isNetworkAvailable(getActivity())) {
            // The fetch starts from bindViews, so each new view starts a new request with a
            // freshly created FilterModel.
            callAsyncGetRank();
        } else {
            Utils.displayDialog(getActivity(), getString(R.string.app_name),
                    getString(R.string.alert_no_internet));
        }

        // Filter click listener
        tvFilter.setOnClickListener(this);

    }

    /**
     * Handles the filter dialog result: only an OK result that carries a "filterModel" extra
     * replaces the filter and reloads; any other result leaves the current rows and filter
     * unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Constants.REQUEST_CODE_SET_FILTER:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.hasExtra("filterModel")) {
                        filterModel = data.getParcelableExtra("filterModel");
                        refreshData();
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Debounce: super.onClick has already received the tap, but a tap within
        // Constants.MAX_CLICK_INTERVAL ms of the last accepted one stops here, and a dropped tap
        // does not reset the timer.
        if (SystemClock.elapsedRealtime() - mLastClickTime < Constants.MAX_CLICK_INTERVAL) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        switch (view.getId()) {

            case R.id.row_filter_single_tv_filter:
                DialogFilter dialogFilter = new DialogFilter();

                dialogFilter.setRequiredFields(false, false, true, false, false, filterModel);
                // Sets this fragment and REQUEST_CODE_SET_FILTER as the dialog's target, so a
                // result that the dialog sends to its target reaches onActivityResult above.
                dialogFilter.setTargetFragment(MyRankFragment.this, Constants.REQUEST_CODE_SET_FILTER);
                dialogFilter.show(getFragmentManager(), AssignedFragment.class.getSimpleName());

                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_rank, container, false);
        bindViews(view);
        return (view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing here keeps a showing dialog from outliving the view; a running task is
        // cancelled with interruption so that showResult skips its UI updates.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (asyncGetRank != null && asyncGetRank.getStatus() == AsyncTask.Status.RUNNING) {
            asyncGetRank.cancel(true);
        }
    }

    /**
     * Runs the rank request with fetchRank on a worker thread (via doInBackground) and applies it
     * with showResult on the UI thread (via onPostExecute); the WSGetRank object carries status,
     * code, message and rows between the two steps.
     */
    private class AsyncGetRank extends AsyncTask<Void, Void, Void> {

        /**
         * Web Service Handler
         */
        private WSGetRank wsRank;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(
                    getActivity());
            // The dialog is shown only while the activity is not finishing. setContentView comes
            // after show so that it replaces the layout the ProgressDialog installs when first
            // shown.
            if (!getActivity().isFinishing()) {
                progressDialog.show();
                progressDialog.setCancelable(false);
                progressDialog.setContentView(R.layout.progress_indicator);
            }
        }


        protected Void fetchRank(Void... params) {

            wsRank = new WSGetRank(getActivity());

            // A null filter sends an empty from-month rather than failing.
            String fromMonth = filterModel != null ? filterModel.getFromMonth() : "";

            // Service call
            wsRank.executeService(fromMonth);

            return null;
        }


        /**
         * Outcomes: on success with a non-null list, rows are appended. A failure with a logout or
         * suspended code shows the logout dialog. Any other failure shows the server message, and
         * any other status shows the generic error text.
         */
        protected void showResult(Void aVoid) {
            super.onPostExecute(aVoid);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (!isCancelled()) {
                if (wsRank.getStatus() == WSConstants.STATUS_SUCCESS) {
                    if (wsRank.getRankList() != null) {
                        // The rows are appended, not swapped in; refreshData empties the list
                        // before each filtered fetch, so rows from two months do not mix.
                        rankList.addAll(wsRank.getRankList());
                        rankAdapter.notifyDataSetChanged();
                    }
                } else if (wsRank.getStatus() == WSConstants.STATUS_FAIL) {
                    if (wsRank.getCode() == WSConstants.STATUS_LOGOUT || wsRank.getCode() == WSConstants.STATUS_SUSPENDED) {
                        Utils.displayLogoutDialog(
                                getActivity(), getString(R.string.app_name)
                                , wsRank.getMessage());
                    } else {
                        Utils.displayDialog(
                                getActivity(), getString(R.string.app_name)
                                , wsRank.getMessage());
                    }
                } else {
                    Utils.displayDialog(
                            getActivity(),
                            getString(R.string.app_name),
                            getString(R.string.alert_error_occurred));
                }
            }
        }


        @Override
        protected Void doInBackground(Void... params) {
            return fetchRank(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showResult(aVoid);
        }
    }

    /**
     * An AsyncTask can run only once, so a PENDING task is started and a missing or FINISHED one
     * is replaced by a new instance. While a task is RUNNING, nothing new starts, and the running
     * task's rows are the ones that get appended.
     */
    private void callAsyncGetRank() {
        if (asyncGetRank != null && asyncGetRank.getStatus() == AsyncTask.Status.PENDING) {
            asyncGetRank.execute();
        } else if (asyncGetRank == null || asyncGetRank.getStatus() == AsyncTask.Status.FINISHED) {
            asyncGetRank = new AsyncGetRank();
            asyncGetRank.execute();
        }
    }

    private void refreshData() {
        // The network check comes before clearing, so when offline the old rows stay visible under
        // the no-internet dialog.
        if (Utils.isNetworkAvailable(getActivity())) {
            rankList.clear();
            rankAdapter.notifyDataSetChanged();
            callAsyncGetRank();
        } else {
            Utils.displayDialog(getActivity(), getString(R.string.app_name),
                    getString(R.string.alert_no_internet));
        }
    }
}
