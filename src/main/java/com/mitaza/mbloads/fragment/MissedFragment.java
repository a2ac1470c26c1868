/*
 * Shows a paged list of missed loads, fetched one page at a time in the background from the
 * "missed" service using the current filter. The first page loads when the views are bound, and
 * each later page loads when the last row scrolls into view. Pull-to-refresh and a newly chosen
 * filter both clear the list and start again from page 1. The paths share pageNo, totalPageCount,
 * loadDetailList and the single AsyncGetLoads task, and callAsyncGetLoads never starts a second
 * fetch while one is running. Each completed fetch updates the empty view and asks the tab
 * container to refresh its message badge.
 */
package com.mitaza.mbloads.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.mitaza.mbloads.R;
import com.mitaza.mbloads.adapter.MissedLoadsAdapter;
import com.mitaza.mbloads.dialog.DialogFilter;
import com.mitaza.mbloads.model.FilterModel;
import com.mitaza.mbloads.model.LoadListModel;
import com.mitaza.mbloads.utils.Constants;
import com.mitaza.mbloads.utils.Utils;
import com.mitaza.mbloads.webservices.WSConstants;
import com.mitaza.mbloads.webservices.WSGetLoads;

import java.util.ArrayList;

public class MissedFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener {

    private FilterModel filterModel;

    /**
     * Number of the last page received. Each request asks for the page after it, so the first
     * fetch asks for page "1", and it is incremented only when that page arrives.
     */
    private int pageNo      = 0;
    /**
     * Last page the server reports; onScroll keeps paging only while pageNo is below it. It starts
     * at 1 so that, with pageNo at 0, one page is allowed before the real total is known.
     */
    private int totalPageCount = 1;

    /**
     * Time of the last accepted click, from SystemClock.elapsedRealtime, used to drop quick repeat
     * clicks.
     */
    private long mLastClickTime = 0;

    /**
     * The single fetch task, started only through callAsyncGetLoads.
     */
    private AsyncGetLoads asyncGetLoads;

    private ListView lvLoads;
    private ArrayList<LoadListModel> loadDetailList;
    private MissedLoadsAdapter adapter;
    /**
     * Shared by the task, refreshData and onDestroyView, each of which dismisses it if it is
     * showing; a new one is built for each fetch.
     */
    private ProgressDialog progressDialog;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView tvEmpty;

    /**
     * Starts a fetch only if none is running. A pending task is executed, and a finished or absent
     * one is replaced by a new task. A running one is left alone, so repeated scroll callbacks
     * during a load start nothing.
     */
    private void callAsyncGetLoads() {
        if (asyncGetLoads != null && asyncGetLoads.getStatus() == AsyncTask.Status.PENDING)
            asyncGetLoads.execute();
        else if (asyncGetLoads == null || asyncGetLoads.getStatus() == AsyncTask.Status.FINISHED) {
            asyncGetLoads = new AsyncGetLoads();
            asyncGetLoads.execute();
        }
    }

    /**
     * Fetches page pageNo + 1 off the main thread. Then, on the main thread, it appends the page,
     * advances paging and reports any error in a dialog.
     */
    private class AsyncGetLoads extends AsyncTask<Void, Void, Void> {

        private WSGetLoads wsGetLoads;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is always built so that onPostExecute can dismiss it. It is shown only
            // when the swipe spinner is not already visible, so a pull-to-refresh shows just one
            // indicator.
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
                wsGetLoads = new WSGetLoads(getActivity());
                // Requests the page after the last one received; with pageNo at 2 it asks for "3".
                // Exceptions are logged and swallowed, so onPostExecute still decides the outcome
                // from the service status.
                wsGetLoads.executeService("missed", String.valueOf(pageNo + 1), filterModel);
            } catch (Exception e) {
                Log.e("TAG", "Error :" + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            // A cancelled fetch belongs to a list that refreshData has already cleared, so its
            // page is not added.
            if (isCancelled())
                return;

            // Until a page arrives, paging stops where the loaded pages end, so a failed page is
            // never skipped and the next refresh asks for it again.
            totalPageCount = pageNo;

            if (wsGetLoads.getStatus() == WSConstants.STATUS_SUCCESS) {
                if (wsGetLoads.getLoadList() != null) {
                    // The page number and total are updated only when a list came back, so the
                    // scroll limit stays at the pages loaded otherwise.
                    pageNo++;
                    totalPageCount = wsGetLoads.getTotalPage();
                    loadDetailList.addAll(wsGetLoads.getLoadList());
                    adapter.notifyDataSetChanged();
                }

                // Runs on every successful response, even when no list came back.
                handlePermissionChange(wsGetLoads.isUserPermissionsChanged());

            } else if (wsGetLoads.getStatus() == WSConstants.STATUS_FAIL) {
                // Logout and suspended codes get the logout dialog with the server's message; any
                // other failure code gets a plain dialog with that message.
                if (wsGetLoads.getCode() == WSConstants.STATUS_LOGOUT || wsGetLoads.getCode() == WSConstants.STATUS_SUSPENDED)
                    Utils.displayLogoutDialog(getActivity(), getString(R.string.app_name), wsGetLoads.getMessage());
                else
                    Utils.displayDialog(getActivity(), getString(R.string.app_name), wsGetLoads.getMessage());
            } else {
                // A status other than success or fail shows the generic error text.
                Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_error_occurred));
            }

            // Stops the pull-to-refresh spinner whatever the outcome.
            swipeRefreshLayout.setRefreshing(false);

            // The empty view shows whenever the list still has no rows, for example after a failed
            // first page.
            if (loadDetailList != null && loadDetailList.size() > 0)
                tvEmpty.setVisibility(View.GONE);
            else
                tvEmpty.setVisibility(View.VISIBLE);

            // Looks up TabFragment by its simple class name used as a tag; if it is not attached,
            // the badge update is skipped.
            TabFragment fragment = (TabFragment) getActivity().getFragmentManager().findFragmentByTag(TabFragment.class.getSimpleName());
            if (fragment != null)
                fragment.updateMessageBadge();
        }
    }

    /**
     * Loads the next page when scrolling reaches the end. Without a network it only shows a dialog
     * and leaves the paging state as it was, so the next scroll to the end tries again.
     */
    private void getNextPostListBundle() {
        if (Utils.isNetworkAvailable(getActivity()))
            callAsyncGetLoads();
        else
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
    }

    /**
     * Restarts paging from the first page for a swipe or a new filter. Without a network it stops
     * the spinner, and the list keeps its rows.
     */
    private void refreshData() {
        if (Utils.isNetworkAvailable(getActivity())) {
            // A fetch still running is for the old list or filter: it is cancelled, so its page
            // never lands, and dropped, so the call below starts a new one.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            if (asyncGetLoads != null && asyncGetLoads.getStatus() == AsyncTask.Status.RUNNING) {
                asyncGetLoads.cancel(true);
                asyncGetLoads = null;
            }

            // With pageNo at 0 and the total at 1, the next fetch asks for page "1".
            totalPageCount  = 1;
            pageNo          = 0;
            loadDetailList.clear();

            // clear old data
            adapter.notifyDataSetChanged();

            callAsyncGetLoads();
        } else {
            swipeRefreshLayout.setRefreshing(false);
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
        }
    }

    /**
     * The adapter is given this same list object, so addAll and clear on loadDetailList change
     * what the ListView shows once notifyDataSetChanged is called.
     */
    private void setAdapter() {
        loadDetailList = new ArrayList<>();
        adapter = new MissedLoadsAdapter(getActivity(), loadDetailList);
        lvLoads.setAdapter(adapter);
    }

    @Override
    protected void bindViews(View view) {
        // swipeRefreshLayout
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragment_missed_swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark,
                android.R.color.holo_red_dark);
        swipeRefreshLayout.setOnRefreshListener(this);

        lvLoads = (ListView) view.findViewById(R.id.fragment_missed_lv_loads);
        TextView tvFilter = (TextView) view.findViewById(R.id.row_filter_single_tv_filter);
        TextView tvApply = (TextView) view.findViewById(R.id.row_filter_single_tv_apply);
        tvApply.setVisibility(View.GONE);

        lvLoads.setDrawSelectorOnTop(true);
        tvFilter.setOnClickListener(this);
        lvLoads.setOnScrollListener(this);

        // The list and adapter must exist before the first fetch below, because onPostExecute
        // appends to them.
        setAdapter();

        tvEmpty = (TextView) view.findViewById(R.id.fragment_missed_tv_empty_view);

        // The first request carries a new FilterModel; onActivityResult replaces it when a filter
        // is chosen.
        filterModel = new FilterModel();

        if (Utils.isNetworkAvailable(getActivity()))
            callAsyncGetLoads();
        else
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // refresh data after filter selection
        if (requestCode == Constants.REQUEST_CODE_SET_FILTER && resultCode == Activity.RESULT_OK
                && data != null && data.hasExtra("filterModel")) {
            // Only an OK result that carries a "filterModel" extra replaces the filter and
            // reloads; any other result keeps the current filter and list.
            filterModel = data.getParcelableExtra("filterModel");
            refreshData();
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        // prevent multiple clicks
        if (SystemClock.elapsedRealtime() - mLastClickTime < Constants.MAX_CLICK_INTERVAL)
            return;
        // Only accepted clicks update the timestamp, so the interval counts from the last accepted
        // click.
        mLastClickTime = SystemClock.elapsedRealtime();

        // filter
        if (view.getId() == R.id.row_filter_single_tv_filter) {
            DialogFilter fragment = new DialogFilter();
            fragment.setRequiredFields(false, true, false, false, false, filterModel);
            // Targeting this fragment with REQUEST_CODE_SET_FILTER routes the chosen filter back
            // through onActivityResult.
            fragment.setTargetFragment(this, Constants.REQUEST_CODE_SET_FILTER);
            fragment.show(getFragmentManager(), AssignedFragment.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_missed, container, false);
        bindViews(view);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        // The fragment's views are gone after this, so a running fetch is cancelled before its
        // page would be applied to them.
        if (asyncGetLoads != null && asyncGetLoads.getStatus() == AsyncTask.Status.RUNNING)
            asyncGetLoads.cancel(true);
    }

    @Override
    public void onRefresh() {
        refreshData();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: with firstVisibleItem 12, visibleItemCount 8 and totalItemCount 20, the sum
        // equals the total, so the last row is visible and the next page loads. The
        // adapter.getCount() > 0 check stops an empty list, where 0 + 0 == 0, from triggering a
        // load.
        if (pageNo < totalPageCount && adapter != null && adapter.getCount() > 0) {
            if (firstVisibleItem + visibleItemCount == totalItemCount) {
                getNextPostListBundle();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
