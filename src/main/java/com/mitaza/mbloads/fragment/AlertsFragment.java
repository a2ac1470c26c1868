/*
 * Shows the user's alerts as a paged list fetched from a web service, and lets the user switch any
 * alert between active and inactive. Pages are appended as the list is scrolled to its last row.
 * Pull-to-refresh, a return to this fragment and a successful toggle each clear the list and
 * reload it from page 1. The pageNo/totalPageCount pair, the list shared with the adapter and one
 * progress dialog field are shared by both background tasks. The adapter must exist before the
 * first fetch, because the fetch result is appended to its list and the adapter is then notified.
 */
package com.mitaza.mbloads.fragment;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.R;
import com.mitaza.mbloads.adapter.AlertsAdapter;
import com.mitaza.mbloads.model.AlertModel;
import com.mitaza.mbloads.utils.Constants;
import com.mitaza.mbloads.utils.Preference;
import com.mitaza.mbloads.utils.Utils;
import com.mitaza.mbloads.webservices.WSActivateAlert;
import com.mitaza.mbloads.webservices.WSConstants;
import com.mitaza.mbloads.webservices.WSGetAlerts;

import java.util.ArrayList;

/**
 * The fragment is its own pull-to-refresh, scroll and row-click listener, and it also receives
 * view clicks through BaseFragment's onClick.
 */
public class AlertsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    private ListView lvAlerts;
    /**
     * After setAdapter this list is only cleared and appended to, so the adapter keeps reading the
     * same instance.
     */
    private ArrayList<AlertModel> alertList;
    private AlertsAdapter adapter;
    /**
     * pageNo counts the pages loaded so far and totalPageCount holds the page total the server
     * last reported. For example, with 3 pages, loading page 1 gives 1 of 3, and scrolling loads
     * page 2 and then page 3. At 3 of 3 the scroll check stops fetching. Starting at 0 of 1 lets
     * the first page load.
     */
    private int pageNo = 0, totalPageCount = 1;
    private AsyncGetAlerts asyncAlerts;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Both tasks put a new dialog here in onPreExecute, and onPostExecute, refreshData and
     * onDestroyView dismiss whatever this field holds at that time.
     */
    private ProgressDialog progressDialog;
    private AsyncActivateAlert asyncActivateAlert;
    private TextView tvEmpty;
    /**
     * One timestamp serves both onClick and onItemClick, so a tap on either is ignored if it comes
     * within MAX_CLICK_INTERVAL of the last accepted tap on either.
     */
    private long mLastClickTime = 0;

    /**
     * Called from onScroll, which can fire many times while the last row stays visible. The
     * repeated calls are harmless because callAsyncGetAlerts drops any request made while a fetch
     * is running.
     */
    private void getNextPageDate() {
        if (Utils.isNetworkAvailable(getActivity())) {
            callAsyncGetAlerts();
        } else {
            Utils.displayDialog(getActivity(),
                    getString(R.string.app_name),
                    getString(R.string.alert_no_internet));
        }
    }


    /**
     * An AsyncTask can execute only once. A pending task is run, and a finished or absent task is
     * replaced by a new one. A running task makes neither branch match, so a second toggle during
     * a request is dropped.
     */
    private void callAsyncActivateAlert(int position) {
        if (asyncActivateAlert != null && asyncActivateAlert.getStatus() == AsyncTask.Status.PENDING) {
            asyncActivateAlert.execute(position);
        } else if (asyncActivateAlert == null || asyncActivateAlert.getStatus() == AsyncTask.Status.FINISHED) {
            asyncActivateAlert = new AsyncActivateAlert();
            asyncActivateAlert.execute(position);
        }
    }

    /**
     * Runs on pull-to-refresh, when the fragment is shown again and after a successful toggle.
     */
    private void refreshData() {
        if (Utils.isNetworkAvailable(getActivity())) {
            // Resetting to page 0 of 1 lets the next fetch request page 1 again. The list is
            // cleared first so that page is not appended after old rows. A page request still
            // running is cancelled and dropped, so its rows never land in the cleared list and a
            // new fetch starts.
            totalPageCount = 1;
            pageNo = 0;
            if (progressDialog != null && progressDialog.isShowing()) {
                // A task cancelled below gets onCancelled instead of onPostExecute, so its dialog
                // would otherwise never be dismissed.
                progressDialog.dismiss();
            }
            if (asyncAlerts != null && asyncAlerts.getStatus() == AsyncTask.Status.RUNNING) {
                asyncAlerts.cancel(true);
                // A cancelled task reports RUNNING until its background call returns. Clearing the
                // field keeps callAsyncGetAlerts from skipping the new fetch because of that
                // status.
                asyncAlerts = null;
            }
            alertList.clear();
            adapter.notifyDataSetChanged();
            callAsyncGetAlerts();
        } else {
            // No task starts here, so nothing else would stop the pull-to-refresh spinner.
            swipeRefreshLayout.setRefreshing(false);
            Utils.displayDialog(getActivity(),
                    getString(R.string.app_name),
                    getString(R.string.alert_no_internet));
        }
    }

    /**
     * Works like callAsyncActivateAlert: a pending task is run, a finished or absent task is
     * replaced, and a call made while a fetch is running is dropped. This keeps at most one page
     * request in flight.
     */
    private void callAsyncGetAlerts() {
        if (asyncAlerts != null && asyncAlerts.getStatus() == AsyncTask.Status.PENDING) {
            asyncAlerts.execute();
        } else if (asyncAlerts == null || asyncAlerts.getStatus() == AsyncTask.Status.FINISHED) {
            asyncAlerts = new AsyncGetAlerts();
            asyncAlerts.execute();
        }
    }

    /**
     * bindViews calls this before it starts the first fetch, which appends to alertList and
     * notifies adapter.
     */
    private void setAdapter() {
        alertList = new ArrayList<>();
        adapter = new AlertsAdapter(getActivity(), alertList);
        lvAlerts.setAdapter(adapter);
    }

    @Override
    protected void bindViews(View view) {

        ImageButton ibToggle = (ImageButton) view.findViewById(R.id.actionbar_with_toggle_ib_toggle);
        ImageButton ibNotification = (ImageButton) view.findViewById(R.id.actionbar_with_toggle_ib_notification);
        TextView tvNotification = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_notification_count);
        ImageButton ibMessage = (ImageButton) view.findViewById(R.id.actionbar_with_toggle_ib_message);
        TextView tvMessageNotify = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_message_notify);
        TextView tvTitle = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_title);

        setBadgeViews(tvMessageNotify, tvNotification);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragment_alerts_swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_green_dark, android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark, android.R.color.holo_red_dark);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Set Title
        tvTitle.setText(R.string.alerts);

        Preference preference = ((MbLoads) getActivity().getApplicationContext()).getPreference();
        // Notification
        if (preference.getNotificationCount().equalsIgnoreCase("0")) {
            tvNotification.setVisibility(View.GONE);
        } else {
            tvNotification.setVisibility(View.VISIBLE);
            tvNotification.setText("" + preference.getNotificationCount());
        }
        // Listeners
        ibMessage.setOnClickListener(this);
        ibNotification.setOnClickListener(this);
        ibToggle.setOnClickListener(this);

        lvAlerts = (ListView) view.findViewById(R.id.fragment_alerts_lv_alerts);
        LinearLayout llCreateAlert = (LinearLayout) view.findViewById(R.id.fragment_alerts_ll_create_new);

        lvAlerts.setOnScrollListener(this);

        setAdapter();

        lvAlerts.setDrawSelectorOnTop(true);
        tvEmpty = (TextView) view.findViewById(R.id.fragment_alerts_tv_empty_view);

        lvAlerts.setOnItemClickListener(this);

        // The first page must be started here, because onScroll needs a non-empty adapter before
        // it fetches anything.
        if (Utils.isNetworkAvailable(getActivity())) {
            callAsyncGetAlerts();
        } else {
            Utils.displayDialog(getActivity(),
                    getString(R.string.app_name),
                    getString(R.string.alert_no_internet));
        }
        llCreateAlert.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // super.onClick runs before the debounce check, so it sees every tap, even those the check
        // below ignores.
        super.onClick(v);
        if (SystemClock.elapsedRealtime() - mLastClickTime < Constants.MAX_CLICK_INTERVAL) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        switch (v.getId()) {
            case R.id.fragment_alerts_ll_create_new:
                // While a refresh is in progress, the create screen is not opened.
                if (!swipeRefreshLayout.isRefreshing())
                    setCreateAlertFragment();
                break;
        }
    }

    /**
     * The create screen is added over this fragment and this fragment is hidden, not replaced, so
     * its view survives. Pressing back reverses the transaction and shows this fragment again,
     * which fires onHiddenChanged(false) and reloads the list. The four animations are enter,
     * exit, pop-enter and pop-exit.
     */
    private void setCreateAlertFragment() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(
                R.animator.slide_fragment_horizontal_right_in,
                R.animator.slide_fragment_horizontal_left_out,
                R.animator.slide_fragment_horizontal_left_in,
                R.animator.slide_fragment_horizontal_right_out);

        ft.add(R.id.activity_home_container, new CreateAlertFragment(),
                CreateAlertFragment.class.getSimpleName());
        ft.addToBackStack(CreateAlertFragment.class.getSimpleName());
        ft.hide(AlertsFragment.this);
        ft.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alerts, container, false);
        bindViews(view);
        return view;
    }

    /**
     * A cancelled task gets no onPostExecute, so the shared dialog is dismissed here directly.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (asyncAlerts != null && asyncAlerts.getStatus() == AsyncTask.Status.RUNNING) {
            asyncAlerts.cancel(true);
        }
        if (asyncActivateAlert != null && asyncActivateAlert.getStatus() == AsyncTask.Status.RUNNING) {
            asyncActivateAlert.cancel(true);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only becoming visible reloads. Being hidden does nothing.
        if (!hidden)
            refreshData();
    }

    @Override
    public void onRefresh() {
        refreshData();
    }


    /**
     * Fetches only while pages remain, while the list already has rows and when the last row is on
     * screen. For example, with 20 rows, firstVisibleItem 12 and 8 visible, 12 + 8 = 20 and a
     * fetch starts. An empty list right after refreshData clears it never triggers a second fetch
     * from here.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (pageNo < totalPageCount && adapter != null && adapter.getCount() > 0
                && firstVisibleItem + visibleItemCount == totalItemCount) {
            // fetch new data
            getNextPageDate();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Fetches one page in the background, then appends its rows and updates the paging counters on
     * the UI thread.
     */
    private class AsyncGetAlerts extends AsyncTask<Void, Void, Void> {

        /**
         * Filled in doInBackground and read in onPostExecute for status, rows, page total and
         * messages.
         */
        private WSGetAlerts wsGetAlerts;

        @Override
        protected Void doInBackground(Void... params) {
            // The page after pageNo is asked for, so after refreshData sets it to 0 the first
            // fetch asks for page 1, the next scroll asks for page 2, and so on. pageNo advances
            // only when a page arrives.
            wsGetAlerts = new WSGetAlerts(getActivity());
            wsGetAlerts.executeService(String.valueOf(pageNo + 1));
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            if (!getActivity().isFinishing() && !swipeRefreshLayout.isRefreshing()) {
                progressDialog.show();
                progressDialog.setCancelable(false);
                progressDialog.setContentView(R.layout.progress_indicator);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (!isCancelled()) {
                // Until a page arrives, paging stops where the loaded pages end, so a failed page
                // is never skipped and the next refresh asks for it again.
                totalPageCount = pageNo;
                int status = wsGetAlerts.getStatus();
                if (status == WSConstants.STATUS_SUCCESS) {
                    // A null list leaves pageNo and the rows unchanged.
                    if (wsGetAlerts.getAlertList() != null) {
                        pageNo++;
                        // The server's total replaces the one set above. For example, page 2 of 5
                        // arriving moves pageNo from 1 to 2 and sets totalPageCount to 5.
                        totalPageCount = wsGetAlerts.getTotalPage();
                        alertList.addAll(wsGetAlerts.getAlertList());
                    }
                } else if (status == WSConstants.STATUS_FAIL) {
                    int code = wsGetAlerts.getCode();
                    // Logout and suspended codes get the logout dialog, and every other failure
                    // code shows the server's message in a plain dialog.
                    if (code != WSConstants.STATUS_LOGOUT && code != WSConstants.STATUS_SUSPENDED) {
                        Utils.displayDialog(getActivity(),
                                getString(R.string.app_name),
                                wsGetAlerts.getMessage());
                    } else {
                        Utils.displayLogoutDialog(getActivity(),
                                getString(R.string.app_name),
                                wsGetAlerts.getMessage());
                    }
                } else {
                    // Any status other than success or fail shows the generic error text.
                    Utils.displayDialog(getActivity(),
                            getString(R.string.app_name),
                            getString(R.string.alert_error_occurred));
                }
                // This runs on failure too, so a list cleared by refreshData is redrawn empty and
                // the empty view appears.
                adapter.notifyDataSetChanged();
                swipeRefreshLayout.setRefreshing(false);
                if (alertList.size() > 0) {
                    tvEmpty.setVisibility(View.GONE);
                } else {
                    tvEmpty.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        if (SystemClock.elapsedRealtime() - mLastClickTime < Constants.MAX_CLICK_INTERVAL) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        // During a refresh the list may be cleared or reloading, so a position could point at a
        // different row or none at all.
        if (!swipeRefreshLayout.isRefreshing())
            displayActivationAlertDialog(position);
    }

    /**
     * Asks for confirmation before toggling, wording the question from the row's current state.
     * The dialog cannot be cancelled, so only Yes or No closes it. The clicked position is kept
     * and the row is read again when the request runs.
     */
    private void displayActivationAlertDialog(final int position) {

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(getString(R.string.app_name));
        alertDialog.setCancelable(false);
        if (alertList.get(position).isActive()) {
            alertDialog.setMessage(getString(R.string.alert_deactivate_alert));
        } else {
            alertDialog.setMessage(getString(R.string.alert_activate_alert));
        }
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (Utils.isNetworkAvailable(getActivity())) {
                    callAsyncActivateAlert(position);
                } else {
                    Utils.displayDialog(getActivity(),
                            getString(R.string.app_name),
                            getString(R.string.alert_no_internet));
                }
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        if (!getActivity().isFinishing())
            alertDialog.show();
    }

    private class AsyncActivateAlert extends AsyncTask<Integer, Void, Void> {

        private WSActivateAlert wsActivateAlert;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This dialog is shown whatever the swipe state is, unlike the one in the page fetch.
            progressDialog = new ProgressDialog(getActivity());
            if (!getActivity().isFinishing()) {
                progressDialog.show();
                progressDialog.setCancelable(false);
                progressDialog.setContentView(R.layout.progress_indicator);
            }
        }

        @Override
        protected Void doInBackground(Integer... params) {
            try {
                int position = params[0];
                String alertId = alertList.get(position).getAlertId();
                // An active row sends false, which deactivates it. This matches the question the
                // confirm dialog asked.
                boolean activateAlert = !alertList.get(position).isActive();
                wsActivateAlert = new WSActivateAlert(getActivity());
                wsActivateAlert.executeService(alertId, activateAlert);
            } catch (Exception e) {

            }
            return null;
        }

        /**
         * On success the row is not updated in place. refreshData reloads everything from page 1,
         * so the new state comes from the server, and refreshData repeats its own network check.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (!isCancelled()) {

                // No result means the request was never made (the row was gone), which shows the
                // generic error.
                int status = wsActivateAlert != null ? wsActivateAlert.getStatus() : -1;
                if (status == WSConstants.STATUS_SUCCESS) {
                    refreshData();
                } else if (status == WSConstants.STATUS_FAIL) {
                    int code = wsActivateAlert.getCode();
                    if (code != WSConstants.STATUS_LOGOUT && code != WSConstants.STATUS_SUSPENDED) {
                        Utils.displayDialog(getActivity(),
                                getString(R.string.app_name),
                                wsActivateAlert.getMessage());
                    } else {
                        Utils.displayLogoutDialog(getActivity(),
                                getString(R.string.app_name),
                                wsActivateAlert.getMessage());
                    }
                } else {
                    Utils.displayDialog(getActivity(),
                            getString(R.string.app_name),
                            getString(R.string.alert_error_occurred));
                }
            }
        }
    }
}
