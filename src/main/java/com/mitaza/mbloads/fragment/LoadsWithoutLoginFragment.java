/*
 * Shows a paged list of loads to a user who has not signed in. Each background request fetches one
 * page and appends it to a single list behind the adapter. The first page is requested when the
 * view is bound, and later pages are requested when the list is scrolled to its last row. A
 * pull-to-refresh cancels a running request, clears the rows and starts again from page one.
 * pageNo and totalPageCount are shared between the scroll handler and the task's completion, and a
 * new request only starts when none is running. Tapping a row shows a dialog with a linkified
 * message instead of opening the load.
 */
package com.mitaza.mbloads.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.mitaza.mbloads.R;
import com.mitaza.mbloads.adapter.AvailableLoadsAdapter;
import com.mitaza.mbloads.model.FilterModel;
import com.mitaza.mbloads.model.LoadListModel;
import com.mitaza.mbloads.utils.Constants;
import com.mitaza.mbloads.utils.Utils;
import com.mitaza.mbloads.webservices.WSConstants;
import com.mitaza.mbloads.webservices.WSGetLoadsWithoutLogin;

import java.util.ArrayList;

/**
 * Registered as its own refresh, scroll, item click and back button listener, so the screen's UI
 * events land in the methods below.
 */
public class LoadsWithoutLoginFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    /* Widgets*/
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView lvLoads;
    private TextView tvEmpty;

    /* Model*/
    private FilterModel filterModel;

    /* Adapter*/
    private AvailableLoadsAdapter adapter;
    /**
     * The same list object given to the adapter, so rows are appended and cleared here and then
     * announced with notifyDataSetChanged.
     */
    private ArrayList<LoadListModel> loadDetailList;

    /* WebService*/
    private AsyncGetLoads asyncGetLoads;

    /* Dialog*/
    private ProgressDialog progressDialog;
    /**
     * Kept so onPause can cancel the row dialog if it is still showing.
     */
    private AlertDialog alertDialog;

    /* Paging and click state*/
    private int pageNo = 0;
    /**
     * pageNo is the last page received and totalPageCount the last total reported by the service,
     * or pageNo after a failed page. Paging stops once they are equal; for example, a total of 3
     * allows requests for pages 1, 2 and 3.
     */
    private int totalPageCount = 1;
    /**
     * Time of the last accepted click on the elapsedRealtime clock, which wall clock changes do
     * not move; onClick uses it to drop repeated taps.
     */
    private long mLastClickTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loads_without_login, container, false);
        bindViews(view);
        return view;
    }

    @Override
    protected void bindViews(View view) {
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragment_loads_without_login_swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_green_dark, android.R.color.holo_orange_dark, android.R.color.holo_blue_dark, android.R.color.holo_red_dark);
        swipeRefreshLayout.setOnRefreshListener(this);

        TextView tvNotificationCount = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_notification_count);
        ImageButton ibBack = (ImageButton) view.findViewById(R.id.actionbar_with_back_ib_back);
        ImageButton ibNotification = (ImageButton) view.findViewById(R.id.actionbar_with_toggle_ib_notification);
        ImageButton ibMessage = (ImageButton) view.findViewById(R.id.actionbar_with_toggle_ib_message);
        TextView tvTitle = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_title);
        tvTitle.setText(R.string.loads_without_login_title);

        lvLoads = (ListView) view.findViewById(R.id.fragment_loads_without_login_lv_loads);
        TextView tvFilter = (TextView) view.findViewById(R.id.row_filter_single_tv_filter);
        lvLoads.setDrawSelectorOnTop(true);
        lvLoads.setOnScrollListener(this);

        /* Calling AsycnTask to get loads*/
        setAdapter();
        // The adapter above and this empty view must both exist before the first request starts,
        // because its completion appends to loadDetailList, notifies the adapter and toggles
        // tvEmpty.
        tvEmpty = (TextView) view.findViewById(R.id.fragment_loads_without_login_tv_empty_view);
        lvLoads.setOnItemClickListener(this);

        // Without a connection no request is made and only a dialog is shown. Because onScroll
        // needs at least one row, the list then stays empty until a pull-to-refresh.
        if (Utils.isNetworkAvailable(getActivity())) {
            callAsyncGetLoads();
        } else {
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
        }

        // The back button's click reaches onClick in this class, which passes it to the base
        // fragment's handler first.
        ibBack.setOnClickListener(this);
        // Hidden with INVISIBLE rather than GONE, so these views still take up their space in the
        // action bar layout.
        ibMessage.setVisibility(View.INVISIBLE);
        ibNotification.setVisibility(View.INVISIBLE);
        tvNotificationCount.setVisibility(View.INVISIBLE);

    }

    /* Calling AsyncGetLoads*/
    private void callAsyncGetLoads() {

        // A task that was never executed is started, and an absent or finished one is replaced by
        // a new task. A RUNNING task matches neither branch, so the call does nothing. This keeps
        // repeated scroll events during a request from fetching the same page twice.
        if (asyncGetLoads != null && asyncGetLoads.getStatus() == AsyncTask.Status.PENDING) {
            asyncGetLoads.execute();
        } else if (asyncGetLoads == null || asyncGetLoads.getStatus() == AsyncTask.Status.FINISHED) {
            asyncGetLoads = new AsyncGetLoads();
            asyncGetLoads.execute();
        }
    }

    /**
     * Called from onScroll for the next page. The page number is not passed here; the task reads
     * it from pageNo when it runs.
     */
    private void getNextPostListBundle() {
        if (Utils.isNetworkAvailable(getActivity())) {
            callAsyncGetLoads();
        } else {
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
        }
    }

    private void refreshData() {
        if (Utils.isNetworkAvailable(getActivity())) {
            // A request still running is for the old list: it is cancelled, so its page never
            // lands, and dropped, so the call below starts a new one.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (asyncGetLoads != null && asyncGetLoads.getStatus() == AsyncTask.Status.RUNNING) {
                asyncGetLoads.cancel(true);
                asyncGetLoads = null;
            }
            // Reset to the field's starting values, so the next request asks for page 1 and its
            // response sets the real total.
            totalPageCount = 1;
            pageNo = 0;
            loadDetailList.clear();
            adapter.notifyDataSetChanged();
            callAsyncGetLoads();
        } else {
            // Stops the spinner the user started, since no request will run to stop it.
            swipeRefreshLayout.setRefreshing(false);
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
        }
    }

    private void setAdapter() {
        loadDetailList = new ArrayList<LoadListModel>();
        adapter = new AvailableLoadsAdapter(getActivity(), loadDetailList);
        lvLoads.setAdapter(adapter);
    }

    // On Click
    @Override
    public void onClick(View view) {
        // The base fragment's handler runs before the double-click check below, so it sees every
        // click, including those this method then drops.
        super.onClick(view);

        // To prevent double click event on button
        if (SystemClock.elapsedRealtime() - mLastClickTime < Constants.MAX_CLICK_INTERVAL) {
            return;
        }
        // Updated only when a click is accepted, so a run of fast taps is measured from the last
        // accepted one.
        mLastClickTime = SystemClock.elapsedRealtime();


        switch (view.getId()) {
        }

    }

    /**
     * Builds the dialog shown for any row tap. The message becomes a SpannableString so Linkify
     * can mark web URLs in it, and LinkMovementMethod makes those spans respond to taps.
     */
    public void displayAlert() {

        TextView tvMsg = new TextView(getActivity());
        tvMsg.setPadding(10, 10, 10, 10);
        SpannableString message = new SpannableString(getText(R.string.alert_please_contact_admin));
        Linkify.addLinks(message, Linkify.WEB_URLS);
        tvMsg.setText(message);
        tvMsg.setMovementMethod(LinkMovementMethod.getInstance());

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(R.string.app_name).setCancelable(true).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(android.R.string.ok, null).setView(tvMsg);
        alertDialog = alertBuilder.create();
        // The dialog is created and stored in every case, but it is shown only while the activity
        // is not finishing.
        if (!getActivity().isFinishing()) {
            alertDialog.show();
        }
    }

    // On Destroy View
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Cancelling keeps the running request's completion from updating the list, spinner and
        // empty view after this view is destroyed.
        if (asyncGetLoads != null && asyncGetLoads.getStatus() == AsyncTask.Status.RUNNING) {
            asyncGetLoads.cancel(true);
        }


    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires when the last row is in view: for example, 20 rows with row 12 first and 8 visible
        // gives 12 + 8 == 20. The count check keeps an empty list, where 0 + 0 == 0, from
        // fetching, and pageNo < totalPageCount stops paging after the last page or a failed one.
        if (pageNo < totalPageCount && adapter != null && adapter.getCount() > 0 && (firstVisibleItem + visibleItemCount) == totalItemCount) {
            getNextPostListBundle();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onRefresh() {
        refreshData();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Every row opens the same dialog; position and id are not used.
        displayAlert();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancelled so the row dialog does not stay open across the pause.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.cancel();
        }

    }


    /* AsyncTask to get loads*/
    private class AsyncGetLoads extends AsyncTask<Void, Void, Void> {

        /**
         * Set in doInBackground and read in onPostExecute, which runs after it on the main thread.
         */
        private WSGetLoadsWithoutLogin wsGetLoads;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A new dialog is created for each request and stored in the fragment's field, so
            // refreshData and onDestroyView dismiss the current one. It is shown only when no
            // swipe refresh is running, because the refresh spinner already shows progress then.
            progressDialog = new ProgressDialog(getActivity());
            if (!getActivity().isFinishing()) {
                if (!swipeRefreshLayout.isRefreshing()) {
                    progressDialog.show();
                    progressDialog.setCancelable(false);
                    progressDialog.setContentView(R.layout.progress_indicator);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The page after the last one received, so a pageNo of 0 requests page "1".
            wsGetLoads = new WSGetLoadsWithoutLogin(getActivity());
            wsGetLoads.executeService(String.valueOf(pageNo + 1));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (!isCancelled()) {

                // Until a page arrives, paging stops where the loaded pages end, so a failed page
                // is never skipped and the next refresh asks for it again.
                totalPageCount = pageNo;

                // Status 1 means success, 0 means a server error with its own message, and any
                // other status gets the generic error. A success with a null list leaves the rows
                // and pageNo unchanged.
                if (wsGetLoads.getStatus() == WSConstants.STATUS_SUCCESS) {
                    if (wsGetLoads.getLoadList() != null) {
                        pageNo = pageNo + 1;
                        totalPageCount = wsGetLoads.getTotalPage();
                        loadDetailList.addAll(wsGetLoads.getLoadList());
                        adapter.notifyDataSetChanged();


                    }
                } else if (wsGetLoads.getStatus() == WSConstants.STATUS_FAIL) {
                    if (wsGetLoads.getCode() == WSConstants.STATUS_LOGOUT || wsGetLoads.getCode() == WSConstants.STATUS_SUSPENDED) {
                        Utils.displayLogoutDialog(getActivity(), getString(R.string.app_name), wsGetLoads.getMessage());
                    } else {
                        Utils.displayDialog(getActivity(), getString(R.string.app_name), wsGetLoads.getMessage());
                    }
                } else {
                    Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_error_occurred));
                }

                // Reached for every outcome, so the pull-to-refresh spinner stops whether the page
                // loaded or failed.
                swipeRefreshLayout.setRefreshing(false);



                // The empty view is set again after each response: a failed first page leaves zero
                // rows and shows it, while a failed later page keeps the earlier rows and leaves
                // it hidden.
                if (loadDetailList != null && loadDetailList.size() > 0) {
                    tvEmpty.setVisibility(View.GONE);
                } else {
                    tvEmpty.setVisibility(View.VISIBLE);
                }
            }

        }
    }
}
