/*
 * Shows the user's assigned loads in a list that is fetched from the loads web service one page at
 * a time, using the current filter. bindViews asks for page 1. Each time the last row scrolls into
 * view while pageNo is below totalPageCount, the next page is requested. A pull-to-refresh, an
 * applied filter or an OK result from the order detail screen clears the list and starts again
 * from page 1. Every request goes through callAsyncGetLoads, which keeps one AsyncGetLoads at a
 * time; its onPostExecute appends the page, moves the page counters and shows any error.
 */
package com.mitaza.mbloads.fragment;

import android.app.Activity;
import android.app.FragmentTransaction;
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mitaza.mbloads.R;
import com.mitaza.mbloads.adapter.AssignedLoadsAdapter;
import com.mitaza.mbloads.dialog.DialogFilter;
import com.mitaza.mbloads.model.FilterModel;
import com.mitaza.mbloads.model.LoadListModel;
import com.mitaza.mbloads.utils.Constants;
import com.mitaza.mbloads.utils.Utils;
import com.mitaza.mbloads.webservices.WSConstants;
import com.mitaza.mbloads.webservices.WSGetLoads;

import java.util.ArrayList;

public class AssignedFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    private ListView lvLoads;
    private AssignedLoadsAdapter adapter;
    /**
     * This is the last page received, not the last page requested. Each request asks for the page
     * after it, so the first call asks for page 1, and it is raised only when that page arrives.
     */
    private int pageNo = 0;
    private TextView tvEmpty;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ArrayList<LoadListModel> loadDetailList;
    private ProgressDialog progressDialog;
    private FilterModel filterModel;
    /**
     * Page count the server reported for the current filter. It starts at 1 so the first page can
     * be fetched, and onPostExecute holds it at pageNo until a page arrives.
     */
    private int totalPageCount = 1;
    /**
     * Time of the last accepted tap. onItemClick and onClick share it, so a row tap that comes
     * just after a filter tap, or the other way round, is dropped too.
     */
    private long mLastClickTime = 0;
    /**
     * The one fetch task in use; it is replaced only once finished, and refreshData or
     * onDestroyView cancel it while it runs.
     */
    private AsyncGetLoads asyncGetLoads;

    public AssignedFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_assigned, container, false);
        bindViews(view);
        return view;
    }

    /**
     * Create object of UI elements
     */
    @Override
    protected void bindViews(View view) {
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragment_assigned_swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_green_dark, android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark, android.R.color.holo_red_dark);
        swipeRefreshLayout.setOnRefreshListener(this);

        lvLoads = (ListView) view.findViewById(R.id.fragment_assigned_lv_loads);
        TextView tvFilter = (TextView) view.findViewById(R.id.row_filter_single_tv_filter);
        // The shared filter row's apply button is hidden, because here the filter takes effect
        // from the dialog's result.
        View tvApply = view.findViewById(R.id.row_filter_single_tv_apply);
        tvApply.setVisibility(View.GONE);

        lvLoads.setOnItemClickListener(this);
        lvLoads.setDrawSelectorOnTop(true);//show ripple effect on top

        tvFilter.setOnClickListener(this);//open filter click event
        lvLoads.setOnScrollListener(this);//load next page on scroll

        //set adapter for listview
        setAdapter();
        tvEmpty = (TextView) view.findViewById(R.id.fragment_assigned_tv_empty_view);

        // The first request and the first filter dialog get this new model rather than null.
        filterModel = new FilterModel();

        //check if internet is available.
        if (Utils.isNetworkAvailable(getActivity())) {
            callAsyncGetLoads();
        } else {
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
        }

    }

    /**
     * set adapter for list
     */
    private void setAdapter() {
        loadDetailList = new ArrayList<>();
        adapter = new AssignedLoadsAdapter(getActivity(), loadDetailList);
        lvLoads.setAdapter(adapter);
    }

    /**
     * Callback method after click on ListView item
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap less than Constants.MAX_CLICK_INTERVAL after the last accepted one is dropped;
        // only accepted taps move the timestamp.
        if ((SystemClock.elapsedRealtime() - mLastClickTime) < Constants.MAX_CLICK_INTERVAL) {
            return;//ignore repeated clicks
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        openOrderDetailFragment(position);
    }

    /**
     * Open Order detail fragment
     */
    private void openOrderDetailFragment(int position) {
        OrderDetailsFragment orderDetailsFragment = new OrderDetailsFragment();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // The order id of the tapped row is passed only when rows exist; with an empty list the
        // detail fragment gets no arguments.
        if (loadDetailList != null && loadDetailList.size() > 0) {
            Bundle bundle = new Bundle();
            bundle.putString("orderId", loadDetailList.get(position).getOrderId());
            orderDetailsFragment.setArguments(bundle);
        }
        // The detail screen reports back under this request code, and an OK result makes
        // onActivityResult reload from page 1.
        orderDetailsFragment.setTargetFragment(AssignedFragment.this, Constants.REQUEST_CODE_REFRESH_OR_BACK);
        fragmentTransaction.setCustomAnimations(R.animator.slide_fragment_horizontal_right_in, R.animator.slide_fragment_horizontal_left_out,
                R.animator.slide_fragment_horizontal_left_in, R.animator.slide_fragment_horizontal_right_out);
        // The detail is added over the home container and the tab fragment is hidden rather than
        // removed, so popping the back stack shows the tabs again as they were left.
        fragmentTransaction.add(R.id.activity_home_container, orderDetailsFragment, OrderDetailsFragment.class.getSimpleName());
        fragmentTransaction.addToBackStack(OrderDetailsFragment.class.getSimpleName());
        TabFragment fragment = (TabFragment) getFragmentManager().
                findFragmentByTag(TabFragment.class.getSimpleName());
        if (fragment != null) {
            fragmentTransaction.hide(fragment);
        }
        fragmentTransaction.commit();

        // The opened row's modified flag is cleared and the list redrawn to reflect it.
        loadDetailList.get(position).setIsModified(false);
        adapter.notifyDataSetChanged();
    }

    /**
     * Refresh and increment of existing data
     */
    @Override
    public void onRefresh() {
        refreshData();
    }

    /**
     * Refresh Data
     */
    private void refreshData() {
        if (Utils.isNetworkAvailable(getActivity())) {
            // A request still running is for the old list or filter: it is cancelled, so its page
            // never lands, and dropped, so the call below starts a new one.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (asyncGetLoads != null && asyncGetLoads.getStatus() == AsyncTask.Status.RUNNING) {
                asyncGetLoads.cancel(true);
                asyncGetLoads = null;
            }
            // Setting pageNo to 0 and totalPageCount to 1 makes the next request ask for page 1
            // and lets onScroll page again. Clearing and redrawing first removes the old rows at
            // once.
            totalPageCount = 1;
            pageNo = 0;
            loadDetailList.clear();
            adapter.notifyDataSetChanged();
            callAsyncGetLoads();
        } else {
            // Offline, no task will run to stop the pull-to-refresh spinner, so it is stopped
            // here.
            swipeRefreshLayout.setRefreshing(false);
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
        }
    }

    /**
     * Callback method while scrolling; loads the next page when the end of the list is reached
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Runs on every scroll frame and passes only when pages remain, rows exist and the last
        // row is visible. Example: with 20 rows, first visible 12 and 8 visible, 12 + 8 equals 20,
        // so the next page is asked for. Repeat calls while that request runs are absorbed by
        // callAsyncGetLoads.
        if (pageNo < totalPageCount) {
            // Without this check the empty list would match, since 0 + 0 equals 0, and would start
            // a fetch alongside the one from bindViews.
            if (adapter != null && adapter.getCount() > 0) {
                if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
                    getNextPostListBundle();
                }
            }
        }
    }

    /**
     * Get data when new page is requested
     */
    private void getNextPostListBundle() {
        //check if internet is available.
        if (Utils.isNetworkAvailable(getActivity())) {
            callAsyncGetLoads();
        } else {
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
        }
    }

    /**
     * Listener for scroll state change
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Asynchronously get loads from web service
     */
    private class AsyncGetLoads extends AsyncTask<Void, Void, Void> {
        private WSGetLoads wsGetLoads;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new dialog is made for every request. It is shown only when the activity is not
            // finishing and the swipe spinner is not already turning, so a pull-to-refresh shows
            // one indicator. It cannot be cancelled while loading.
            progressDialog = new ProgressDialog(AssignedFragment.this.getActivity());
            if (!AssignedFragment.this.getActivity().isFinishing() && !swipeRefreshLayout.isRefreshing()) {
                progressDialog.show();
                progressDialog.setCancelable(false);
                progressDialog.setContentView(R.layout.progress_indicator);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                wsGetLoads = new WSGetLoads(AssignedFragment.this.getActivity());
                // Asks for the page after the last one received. Any exception is logged and
                // swallowed, so onPostExecute acts on the service object's status alone.
                wsGetLoads.executeService("assigned", String.valueOf(pageNo + 1), filterModel);
            } catch (Exception e) {
                Log.e("TAG", "Error :" + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // A cancelled request changes no state, which lets refreshData and onDestroyView drop
            // it safely.
            if (!this.isCancelled()) {
                // Until a page arrives, paging stops where the loaded pages end, so a failed page
                // is never skipped and the next refresh asks for it again.
                totalPageCount = pageNo;
                // Example: with pageNo 2 and 5 pages, page 3 is requested. If it arrives, pageNo
                // becomes 3 and totalPageCount 5, so paging goes on. If it fails, or succeeds with
                // no list, totalPageCount stays 2 and onScroll stops until refreshData resets
                // both.
                if (wsGetLoads.getStatus() == WSConstants.STATUS_SUCCESS) {
                    if (wsGetLoads.getLoadList() != null) {
                        // The page number and total are updated only when a list arrives. Each page
                        // is appended to the rows already held.
                        pageNo++;
                        totalPageCount = wsGetLoads.getTotalPage();
                        loadDetailList.addAll(wsGetLoads.getLoadList());
                    }
                    handlePermissionChange(wsGetLoads.isUserPermissionsChanged());
                } else if (wsGetLoads.getStatus() == WSConstants.STATUS_FAIL) {
                    // Logout and suspended codes get the logout dialog, any other failure shows
                    // the server's message, and an unknown status shows a generic error.
                    if (wsGetLoads.getCode() == WSConstants.STATUS_LOGOUT || wsGetLoads.getCode() == WSConstants.STATUS_SUSPENDED) {
                        Utils.displayLogoutDialog(AssignedFragment.this.getActivity(), getString(R.string.app_name), wsGetLoads.getMessage());
                    } else {
                        Utils.displayDialog(AssignedFragment.this.getActivity(), getString(R.string.app_name), wsGetLoads.getMessage());
                    }
                } else {
                    Utils.displayDialog(AssignedFragment.this.getActivity(), getString(R.string.app_name), getString(R.string.alert_error_occurred));
                }

                // These steps run for every outcome: the spinner stops, the list is redrawn, and
                // the empty view shows only when no rows are held.
                swipeRefreshLayout.setRefreshing(false);
                adapter.notifyDataSetChanged();

                if (loadDetailList != null && loadDetailList.size() > 0) {
                    tvEmpty.setVisibility(View.GONE);
                } else {
                    tvEmpty.setVisibility(View.VISIBLE);
                }
                TabFragment fragment = (TabFragment) AssignedFragment.this.getActivity().getFragmentManager().
                        findFragmentByTag(TabFragment.class.getSimpleName());
                if (fragment != null) {
                    fragment.updateMessageBadge();
                }
            }
        }
    }

    /**
     * Callback after filter is applied or order detail is closed
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A filter result replaces filterModel and reloads from page 1; a result without the extra
        // is ignored. An OK result from the order detail also reloads.
        if (requestCode == Constants.REQUEST_CODE_SET_FILTER && resultCode == Activity.RESULT_OK) {//filter applied
            if (data != null && data.hasExtra("filterModel")) {
                filterModel = data.getParcelableExtra("filterModel");
                refreshData();
            }
        } else if (requestCode == Constants.REQUEST_CODE_REFRESH_OR_BACK && resultCode == Activity.RESULT_OK) {
            refreshData();
        }
    }

    /**
     * Destroy object associated with fragment
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog is dismissed along with the view, and a running fetch is cancelled so its
        // result never touches views being torn down.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        //cancel async task for get loads
        if (asyncGetLoads != null && asyncGetLoads.getStatus() == AsyncTask.Status.RUNNING) {
            asyncGetLoads.cancel(true);
        }
    }

    /**
     * Get loads information
     */
    private void callAsyncGetLoads() {
        // A running task is left alone, so repeated scroll callbacks start no second request. A
        // pending task is started, and a finished one is replaced, because an AsyncTask can be
        // executed only once.
        if (asyncGetLoads != null && asyncGetLoads.getStatus() == AsyncTask.Status.PENDING) {
            asyncGetLoads.execute();
        } else if (asyncGetLoads == null || asyncGetLoads.getStatus() == AsyncTask.Status.FINISHED) {
            asyncGetLoads = new AsyncGetLoads();
            asyncGetLoads.execute();
        }
    }

    /**
     * Click listener for Views
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if ((SystemClock.elapsedRealtime() - mLastClickTime) < Constants.MAX_CLICK_INTERVAL) {
            return;//ignore repeated clicks
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        switch (v.getId()) {
            case R.id.row_filter_single_tv_filter:
                DialogFilter dialogFilter = new DialogFilter();
                // The current filter is given to the dialog, and the target fragment and request
                // code send its result back to onActivityResult.
                dialogFilter.setRequiredFields(false, true, false, false, false, filterModel);
                dialogFilter.setTargetFragment(AssignedFragment.this, Constants.REQUEST_CODE_SET_FILTER);
                dialogFilter.show(getFragmentManager(), AssignedFragment.class.getSimpleName());
                break;
        }
    }
}
