/*
 * Shows the orders from a status web service as a paged list with pull-to-refresh and a filter
 * dialog. The first page loads when the view is built, the next one when the last row scrolls into
 * view. AsyncOrderStatus fetches one page at a time, appends it to orderStatusList, which the
 * adapter shows, and moves pageNo and totalPageCount, which onScroll checks before asking for
 * more. The action bar shows a notification count read from the app's Preference, and the filter
 * dialog is set up differently for drivers and for other users.
 */
package com.mitaza.mbloads.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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
import android.widget.ListView;
import android.widget.TextView;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.R;
import com.mitaza.mbloads.adapter.OrderStatusAdapter;
import com.mitaza.mbloads.dialog.DialogFilter;
import com.mitaza.mbloads.model.FilterModel;
import com.mitaza.mbloads.model.LoadListModel;
import com.mitaza.mbloads.utils.Constants;
import com.mitaza.mbloads.utils.Preference;
import com.mitaza.mbloads.utils.Utils;
import com.mitaza.mbloads.webservices.WSConstants;
import com.mitaza.mbloads.webservices.WSOrderStatus;

import java.util.ArrayList;

public class OrderStatusFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    private ListView lvLoads;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView tvEmpty;

    private OrderStatusAdapter adapter;
    /**
     * The list the adapter draws from. It is only cleared and appended, then notifyDataSetChanged
     * shows the change.
     */
    private ArrayList<LoadListModel> orderStatusList;
    /**
     * The task last created. It is executed again only while pending and replaced only once
     * finished.
     */
    private AsyncOrderStatus asyncOrderStatus;

    /**
     * pageNo is the last page received, 0 before any arrives. totalPageCount starts at 1 so page 1
     * is always allowed, then the server sets it.
     */
    private int pageNo = 0, totalPageCount = 1;
    /**
     * Made by each task's onPreExecute, and closed by the task, refreshData and onDestroyView.
     */
    private ProgressDialog progressDialog;

    /**
     * Last accepted click time, shared by onClick and onItemClick to drop taps inside
     * Constants.MAX_CLICK_INTERVAL.
     */
    private long mLastClickTime = 0;
    /**
     * Sent with every page request. A filter dialog result replaces it and reloads from page 1.
     */
    private FilterModel filterModel;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_order_status, container, false);
        // bindViews also starts the first page request.
        bindViews(v);
        return v;
    }

    @Override
    protected void bindViews(View view) {

        ImageButton mIbToggle = (ImageButton) view.findViewById(R.id.actionbar_with_toggle_ib_toggle);
        ImageButton mIbNotification = (ImageButton) view.findViewById(R.id.actionbar_with_toggle_ib_notification);
        ImageButton mIbMessage = (ImageButton) view.findViewById(R.id.actionbar_with_toggle_ib_message);
        TextView mTvMessageNotify = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_message_notify);
        TextView mTvTitle = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_title);
        TextView mTvNotificationCount = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_notification_count);

        setBadgeViews(mTvMessageNotify, mTvNotificationCount);


        TextView mTvFilter = (TextView) view.findViewById(R.id.row_filter_single_tv_filter);
        TextView mTvApply = (TextView) view.findViewById(R.id.row_filter_single_tv_apply);
        // The apply label is hidden, so only the filter label is offered in that row.
        mTvApply.setVisibility(View.GONE);

        Preference preference = ((MbLoads) getActivity().getApplicationContext()).getPreference();
        // The stored count is a string: "0" hides the badge, and any other value is shown as
        // stored, so "3" shows 3.
        if (preference.getNotificationCount().equalsIgnoreCase("0")) {
            mTvNotificationCount.setVisibility(View.GONE);
        } else {
            mTvNotificationCount.setVisibility(View.VISIBLE);
            mTvNotificationCount.setText("" + preference.getNotificationCount());
        }

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragment_order_status_swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_green_dark, android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark, android.R.color.holo_red_dark);
        swipeRefreshLayout.setOnRefreshListener(this);

        mTvTitle.setText(R.string.order_status);
        mTvFilter.setOnClickListener(this);
        // These three buttons have no case in onClick's switch, so any reaction is left to
        // BaseFragment.onClick.
        mIbMessage.setOnClickListener(this);
        mIbNotification.setOnClickListener(this);
        mIbToggle.setOnClickListener(this);

        lvLoads = (ListView) view.findViewById(R.id.fragment_order_status_lv_loads);
        lvLoads.setOnScrollListener(this);
        // Needs lvLoads, which is assigned just above.
        setAdapter();
        lvLoads.setDrawSelectorOnTop(true);
        tvEmpty = (TextView) view.findViewById(R.id.fragment_order_status_tv_empty_view);
        lvLoads.setOnItemClickListener(this);

        // Created before the first request, because doInBackground passes it to the service.
        filterModel = new FilterModel();

        // Without a network only a dialog is shown, and the list stays empty until a
        // pull-to-refresh finds a connection.
        if (Utils.isNetworkAvailable(getActivity()))
            callAsyncGetOrderStatus();
        else {
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
        }
    }

    private void setAdapter() {
        // Later code clears and appends this instance and never replaces it.
        orderStatusList = new ArrayList<>();
        adapter = new OrderStatusAdapter(getActivity(), orderStatusList);
        lvLoads.setAdapter(adapter);
    }

    @Override
    public void onRefresh() {
        refreshData();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The next page is fetched only while pageNo < totalPageCount and the list has rows. After
        // page 3 of 4, page 4 is allowed; after page 4 it stops.
        if (pageNo < totalPageCount && adapter != null && adapter.getCount() > 0) {
            // Last row on screen, for example first visible 12 plus 6 visible equals 18 rows.
            if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
                getNextPostListBundle();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    private void getNextPostListBundle() {
        if (Utils.isNetworkAvailable(getActivity()))
            callAsyncGetOrderStatus();
        else {
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
        }
    }

    private void refreshData() {
        if (Utils.isNetworkAvailable(getActivity())) {
            // A request still running is for the old list or filter: it is cancelled, so its page
            // never lands, and dropped, so the call below starts a new one.
            if (asyncOrderStatus != null && asyncOrderStatus.getStatus() == AsyncTask.Status.RUNNING) {
                asyncOrderStatus.cancel(true);
                asyncOrderStatus = null;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Back to the first-page state: the next task asks for page 1, and onScroll allows
            // nothing more until the server sends a count.
            totalPageCount = 1;
            pageNo = 0;

            // Cleared before the new request, so page 1 replaces the old rows.
            orderStatusList.clear();
            adapter.notifyDataSetChanged();
            callAsyncGetOrderStatus();
        } else {
            // No task runs to stop the spinner, so it stops here.
            swipeRefreshLayout.setRefreshing(false);
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A cancelled task skips its result handling, so nothing touches the destroyed view's list
        // or empty view.
        if (asyncOrderStatus != null && asyncOrderStatus.getStatus() == AsyncTask.Status.RUNNING) {
            asyncOrderStatus.cancel(true);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void callAsyncGetOrderStatus() {
        // A pending task is executed, and a missing or finished one is replaced, since an
        // AsyncTask runs once. A running task is left alone, so scroll events at the list end
        // start no second request.
        if (asyncOrderStatus != null && asyncOrderStatus.getStatus() == AsyncTask.Status.PENDING) {
            asyncOrderStatus.execute();
        } else if (asyncOrderStatus == null || asyncOrderStatus.getStatus() == AsyncTask.Status.FINISHED) {
            asyncOrderStatus = new AsyncOrderStatus();
            asyncOrderStatus.execute();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Taps inside MAX_CLICK_INTERVAL of the last accepted one are dropped after super.onClick
        // has already run for them.
        if (SystemClock.elapsedRealtime() - mLastClickTime < Constants.MAX_CLICK_INTERVAL) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        switch (v.getId()) {
            case R.id.row_filter_single_tv_filter:
                DialogFilter mDialogFilter = new DialogFilter();
                // Drivers and other users get different flag sets, each with the same current
                // filterModel.
                if (((MbLoads) getActivity().getApplicationContext()).isDriver()) {
                    mDialogFilter.setRequiredFields(true, true,
                            false, false, false,filterModel);
                } else {
                    mDialogFilter.setRequiredFields(false, true,
                            false, false, true,filterModel);
                }
                mDialogFilter.setTargetFragment(this, Constants.REQUEST_CODE_SET_FILTER);
                mDialogFilter.show(getFragmentManager(), AssignedFragment.class.getSimpleName());
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.REQUEST_CODE_SET_FILTER && resultCode == Activity.RESULT_OK) {
            // Without the filterModel extra the result is ignored and the list is not reloaded.
            if (data != null && data.hasExtra("filterModel")) {
                filterModel = data.getParcelableExtra("filterModel");
                refreshData();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (SystemClock.elapsedRealtime() - mLastClickTime < Constants.MAX_CLICK_INTERVAL) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
    }

    /**
     * Fetches one page. It reads pageNo and filterModel on a worker thread, then updates the
     * fragment's list, counters and views on the UI thread.
     */
    private class AsyncOrderStatus extends AsyncTask<Void, Void, Void> {

        private WSOrderStatus wsOrderStatus;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Made even when not shown, so later dismiss calls find this task's dialog. Showing is
            // skipped while the activity finishes or the swipe spinner already shows loading.
            progressDialog = new ProgressDialog(getActivity());
            if (getActivity().isFinishing() || swipeRefreshLayout.isRefreshing())
                return;
            progressDialog.show();
            progressDialog.setCancelable(false);
            progressDialog.setContentView(R.layout.progress_indicator);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The page after the last one received, so the first run after a reset sends "1".
            wsOrderStatus = new WSOrderStatus(getActivity());
            // Blocks the worker thread. wsOrderStatus keeps status, code, message, list and page
            // count for onPostExecute.
            wsOrderStatus.executeService(String.valueOf(pageNo + 1), filterModel);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            if (isCancelled())
                return;

            // Until a page arrives, paging stops where the loaded pages end, so a failed page is
            // never skipped and the next refresh asks for it again.
            totalPageCount = pageNo;

            // Status 1 is success, and pageNo and totalPageCount move on only when a list came
            // back. Status 0 shows the server message, with codes 101 and 102 showing the logout
            // dialog. Any other status shows a generic error.
            if (wsOrderStatus.getStatus() == WSConstants.STATUS_SUCCESS) {
                // A success without a list leaves totalPageCount at pageNo, so onScroll asks for
                // nothing more.
                if (wsOrderStatus.getLoadList() != null) {
                    pageNo++;
                    // After page 2 of 5, pageNo is 2 and totalPageCount 5, so scrolling may fetch
                    // pages 3 to 5.
                    totalPageCount = wsOrderStatus.getTotalPage();
                    orderStatusList.addAll(wsOrderStatus.getLoadList());
                }
            } else if (wsOrderStatus.getStatus() == WSConstants.STATUS_FAIL) {
                if (wsOrderStatus.getCode() == WSConstants.STATUS_LOGOUT || wsOrderStatus.getCode() == WSConstants.STATUS_SUSPENDED) {
                    Utils.displayLogoutDialog(getActivity(), getString(R.string.app_name), wsOrderStatus.getMessage());
                } else {
                    Utils.displayDialog(getActivity(), getString(R.string.app_name), wsOrderStatus.getMessage());
                }
            } else {
                Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_error_occurred));
            }

            // Runs for every outcome, so the swipe spinner stops after success and failure alike.
            swipeRefreshLayout.setRefreshing(false);
            adapter.notifyDataSetChanged();

            // The empty view follows the list size after each response, failed ones included.
            if (orderStatusList != null && orderStatusList.size() > 0) {
                tvEmpty.setVisibility(View.GONE);
            } else {
                tvEmpty.setVisibility(View.VISIBLE);
            }
        }
    }
}
