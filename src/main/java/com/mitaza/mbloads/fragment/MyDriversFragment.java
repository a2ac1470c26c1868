/*
 * Shows a paged list of the user's drivers under an action bar that offers toggle and
 * create-driver buttons. AsyncGetDrivers fetches each page in the background and then also
 * requests updated filters. The first page loads when the views are bound, and later pages load
 * when the last row becomes visible. Pull-to-refresh and the fragment being shown again both clear
 * the list and start again from page 1. These paths share pageNo, totalPageCount, driverList and
 * the single asyncDrivers task, and callAsyncGetDrivers never starts a second fetch while one is
 * running.
 */
package com.mitaza.mbloads.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.mitaza.mbloads.R;
import com.mitaza.mbloads.adapter.MyDriversAdapter;
import com.mitaza.mbloads.model.DriverModel;
import com.mitaza.mbloads.utils.Utils;
import com.mitaza.mbloads.webservices.WSConstants;
import com.mitaza.mbloads.webservices.WSFilters;
import com.mitaza.mbloads.webservices.WSGetDrivers;

import java.util.ArrayList;

public class MyDriversFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener {

    /**
     * Number of the last page received. Each request asks for the page after it, so the first
     * fetch asks for page "1", and it is incremented only when that page arrives.
     */
    private int pageNo      = 0;
    /**
     * Last page the server reports; onScroll pages only while pageNo is below it. It starts at 1
     * so the first page is allowed before the real total is known.
     */
    private int totalPageCount = 1;

    private long mLastClickTime = 0;

    private ListView lvDrivers;
    private ArrayList<DriverModel> driverList;

    private ProgressDialog progressDialog;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView tvEmpty;

    /**
     * The single fetch task, started only through callAsyncGetDrivers.
     */
    private AsyncGetDrivers asyncDrivers;

    /**
     * Fetches driver page pageNo + 1 and then the filters off the main thread. On the main thread
     * it appends the page, advances paging and reports errors.
     */
    private class AsyncGetDrivers extends AsyncTask<Void, Void, Void> {
        private WSGetDrivers wsGetDrivers;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Always built so that onPostExecute can dismiss it, but shown only when the swipe
            // spinner is not already visible.
            progressDialog = new ProgressDialog(getActivity());
            if (!getActivity().isFinishing() && !swipeRefreshLayout.isRefreshing()) {
                progressDialog.show();
                progressDialog.setCancelable(false);
                progressDialog.setContentView(R.layout.progress_indicator);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                wsGetDrivers = new WSGetDrivers(getActivity());
                // With pageNo at 1 this asks for page "2". The filter request runs after it in the
                // same try block, so an exception from the driver request skips the filter
                // request. Exceptions are printed and swallowed.
                wsGetDrivers.executeService(String.valueOf(pageNo + 1));

                // getting updated filters
                new WSFilters(getActivity(), false).executeService(true);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            // A cancelled fetch belongs to a list that refreshData has cleared, so nothing is
            // added.
            if (isCancelled())
                return;

            // Until a page arrives, paging stops where the loaded pages end, so a failed page is
            // never skipped and the next refresh asks for it again.
            totalPageCount = pageNo;

            // A success without a list leaves paging stopped at the pages already loaded.
            if (wsGetDrivers.getStatus() == WSConstants.STATUS_SUCCESS) {
                if (wsGetDrivers.getDriverList() != null) {
                    pageNo++;
                    totalPageCount = wsGetDrivers.getTotalPage();
                    driverList.addAll(wsGetDrivers.getDriverList());
                }
            } else if (wsGetDrivers.getStatus() == WSConstants.STATUS_FAIL) {
                // Logout and suspended codes get the logout dialog; any other failure code gets a
                // plain dialog with the server's message.
                if (wsGetDrivers.getCode() == WSConstants.STATUS_LOGOUT || wsGetDrivers.getCode() == WSConstants.STATUS_SUSPENDED)
                    Utils.displayLogoutDialog(getActivity(), getString(R.string.app_name), wsGetDrivers.getMessage());
                else
                    Utils.displayDialog(getActivity(), getString(R.string.app_name), wsGetDrivers.getMessage());
            } else {
                // A status other than success or fail shows the generic error text.
                Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_error_occurred));
            }

            // The adapter is notified on every outcome, which redraws the list with any page just
            // added.
            driverAdapter.notifyDataSetChanged();
            swipeRefreshLayout.setRefreshing(false);

            // The empty view shows when no drivers have been loaded, for example after a failed
            // first page.
            if (driverList != null && driverList.size() > 0)
                tvEmpty.setVisibility(View.GONE);
            else
                tvEmpty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A pending task is executed, and a finished or absent one is replaced. A running one is left
     * alone, so scroll callbacks during a load start nothing.
     */
    private void callAsyncGetDrivers() {
        if (asyncDrivers != null && asyncDrivers.getStatus() == AsyncTask.Status.PENDING)
            asyncDrivers.execute();
        else if (asyncDrivers == null || asyncDrivers.getStatus() == AsyncTask.Status.FINISHED) {
            asyncDrivers = new AsyncGetDrivers();
            asyncDrivers.execute();
        }
    }

    /**
     * Loads the next page when scrolling reaches the end. Without a network it shows a dialog and
     * leaves the paging state unchanged, so the next scroll to the end retries.
     */
    private void getNextPageDate() {
        if (Utils.isNetworkAvailable(getActivity()))
            callAsyncGetDrivers();
        else
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
    }

    /**
     * Used for pull-to-refresh and whenever the fragment is shown again. Without a network it
     * stops the spinner and keeps the current rows.
     */
    private void refreshData() {
        if (Utils.isNetworkAvailable(getActivity())) {
            // A fetch still running is for the old list: it is cancelled, so its page never lands,
            // and dropped, so the call below starts a new one.
            if (asyncDrivers != null && asyncDrivers.getStatus() == AsyncTask.Status.RUNNING) {
                asyncDrivers.cancel(true);
                asyncDrivers = null;
            }
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            // With pageNo at 0 and the total at 1, the next fetch asks for page "1".
            totalPageCount  = 1;
            pageNo          = 0;
            driverList.clear();
            driverAdapter.notifyDataSetChanged();

            callAsyncGetDrivers();
        } else {
            swipeRefreshLayout.setRefreshing(false);
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
        }
    }

    /**
     * Wraps driverList itself, so changes to the list appear after notifyDataSetChanged. It stays
     * null until bindViews runs, which is why onScroll checks it.
     */
    private MyDriversAdapter driverAdapter;

    @Override
    protected void bindViews(View view) {

        // notify count
        TextView tvNotifyCount = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_notification_count);

        // swipeRefreshLayout
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragment_my_drivers_swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark,
                android.R.color.holo_red_dark);
        swipeRefreshLayout.setOnRefreshListener(this);

        lvDrivers = (ListView) view.findViewById(R.id.fragment_my_drivers_lv_drivers);

        tvEmpty = (TextView) view.findViewById(R.id.fragment_my_drivers_tv_empty_view);

        lvDrivers.setDrawSelectorOnTop(true);

        // action bar views
        ImageButton ibToggle = (ImageButton) view.findViewById(R.id.actionbar_with_toggle_ib_toggle);
        ImageButton ibNotification = (ImageButton) view.findViewById(R.id.actionbar_with_toggle_ib_notification);
        ImageButton ibCeateDriver = (ImageButton) view.findViewById(R.id.actionbar_with_toggle_ib_create_driver);
        FrameLayout flMessage = (FrameLayout) view.findViewById(R.id.actionbar_with_toggle_fl_message);

        // message badges
        TextView tvMessageCount = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_message_notify);
        // The message and notification badge views are handed to BaseFragment; the notification
        // count is hidden further down.
        setBadgeViews(tvMessageCount, tvNotifyCount);

        // title
        TextView tvTitle = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_title);
        tvTitle.setText(R.string.my_drivers);

        // set listeners
        ibToggle.setOnClickListener(this);
        ibCeateDriver.setOnClickListener(this);

        // create driver button visible
        ibCeateDriver.setVisibility(View.VISIBLE);

        // gone views
        ibNotification.setVisibility(View.GONE);
        tvNotifyCount.setVisibility(View.GONE);
        flMessage.setVisibility(View.GONE);

        // The list and adapter are created before the first fetch below, because onPostExecute
        // appends to them.
        driverList = new ArrayList<>();
        driverAdapter = new MyDriversAdapter(getActivity(), driverList);
        lvDrivers.setAdapter(driverAdapter);
        lvDrivers.setOnScrollListener(this);

        if (Utils.isNetworkAvailable(getActivity()))
            callAsyncGetDrivers();
        else
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
    }

    /**
     * Click handling for the toggle and create-driver buttons is left entirely to
     * BaseFragment.onClick.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_drivers, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fragment's views are gone after this, so a running fetch is cancelled and its dialog
        // dismissed.
        if (asyncDrivers != null && asyncDrivers.getStatus() == AsyncTask.Status.RUNNING)
            asyncDrivers.cancel(true);
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Each time the fragment is shown again, the list reloads from page 1 and drops any pages
        // already scrolled in.
        if (!hidden)
            refreshData();
    }

    @Override
    public void onRefresh() {
        refreshData();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: with firstVisibleItem 30, visibleItemCount 10 and totalItemCount 40, the last
        // row is visible, so the next page loads. The getCount() > 0 check stops an empty list,
        // where 0 + 0 == 0, from triggering a load.
        if (pageNo < totalPageCount && driverAdapter != null && driverAdapter.getCount() > 0) {
            if (firstVisibleItem + visibleItemCount == totalItemCount) {
                getNextPageDate();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
