/*
 * Shows the notifications from a web service as a paged list. The first page loads when the view
 * is built, the next page when the last row scrolls into view, and the list starts over on
 * pull-to-refresh, on a new filter, or when an opened detail screen reports OK. Each page comes
 * from one AsyncTask kept in a field. On the UI thread it appends rows to notificationList, the
 * list the adapter shows, and moves pageNo and totalPageCount, which onScroll reads before asking
 * for more. Tapping a row of type load or order opens its detail fragment over this one.
 */
package com.mitaza.mbloads.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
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

import com.mitaza.mbloads.R;
import com.mitaza.mbloads.adapter.NotificationsAdapter;
import com.mitaza.mbloads.dialog.DialogFilter;
import com.mitaza.mbloads.model.FilterModel;
import com.mitaza.mbloads.model.NotificationsModel;
import com.mitaza.mbloads.utils.Constants;
import com.mitaza.mbloads.utils.Utils;
import com.mitaza.mbloads.webservices.WSConstants;
import com.mitaza.mbloads.webservices.WSGetNotifications;

import java.util.ArrayList;

/**
 * Listens to its own pull-to-refresh, list scroll and row taps. The back button and the filter
 * label reach onClick, which runs BaseFragment's handler before its own.
 */
public class NotificationsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    /**
     * pageNo is the last page received, 0 before any page arrived. totalPageCount starts at 1 so
     * the first page is always allowed; after that it comes from the server, or stays at pageNo
     * after a failed page.
     */
    private int pageNo = 0, totalPageCount = 1;

    private ListView lvNotifications;
    private SwipeRefreshLayout swipeRefreshLayout;

    private TextView tvEmpty;
    /**
     * Null until setAdapter runs, which is why onScroll checks it before reading the row count.
     */
    private NotificationsAdapter adapter = null;

    /**
     * The list the adapter draws from: rows are cleared or appended here, and notifyDataSetChanged
     * makes the list view show them.
     */
    private ArrayList<NotificationsModel> notificationList;
    /**
     * The task last created. callAsyncGetNotifications runs it again only while it is pending and
     * replaces it once it has finished.
     */
    private AsyncGetNotifications asyncGetNotifications;
    /**
     * Created anew in each task's onPreExecute, and dismissed by the task, by refreshData and by
     * onDestroyView.
     */
    private ProgressDialog progressDialog;
    /**
     * elapsedRealtime of the last accepted click, shared by onClick and onItemClick, so a tap on
     * either one blocks the other for the interval.
     */
    private long mLastClickTime = 0;

    /**
     * Sent with every page request, and replaced by the filter dialog's result, which also reloads
     * from page 1.
     */
    private FilterModel filterModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);
        // bindViews also starts the first page request, so the fetch begins while the view is
        // being created.
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissed here so the dialog does not stay up once the view is gone.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        // Only a running task is cancelled, and a cancelled task skips its result handling, so no
        // rows are added for a view that no longer exists.
        if (asyncGetNotifications != null && asyncGetNotifications.getStatus() == AsyncTask.Status.RUNNING) {
            asyncGetNotifications.cancel(true);
        }

    }

    @Override
    protected void bindViews(View view) {
        TextView mTvTitle = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_title);
        ImageButton mIbBack = (ImageButton) view.findViewById(R.id.actionbar_with_back_ib_back);
        ImageButton mIbNotification = (ImageButton) view.findViewById(R.id.actionbar_with_toggle_ib_notification);
        ImageButton mIbMessage = (ImageButton) view.findViewById(R.id.actionbar_with_toggle_ib_message);

        TextView mTvNotificationCount = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_notification_count);

        mTvTitle.setText(getActivity().getResources().getString(R.string.notifications_header_title));
        // This screen hides its own notification and message buttons and the count badge, leaving
        // the back button and title in the bar.
        mIbNotification.setVisibility(View.INVISIBLE);
        mTvNotificationCount.setVisibility(View.INVISIBLE);
        mIbMessage.setVisibility(View.INVISIBLE);

        // The switch in onClick has no case for this id, so any reaction to it is left to
        // BaseFragment.onClick.
        mIbBack.setOnClickListener(this);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragment_notification_swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_green_dark, android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark, android.R.color.holo_red_dark);
        swipeRefreshLayout.setOnRefreshListener(this);

        lvNotifications = (ListView) view.findViewById(R.id.fragment_notification_lv_notifications);

        TextView mTvFilter = (TextView) view.findViewById(R.id.row_filter_single_tv_filter);
        lvNotifications.setOnItemClickListener(this);
        lvNotifications.setDrawSelectorOnTop(true);
        mTvFilter.setOnClickListener(this);
        lvNotifications.setOnScrollListener(this);

        setAdapter();
        tvEmpty = (TextView) view.findViewById(R.id.fragment_notification_tv_empty_view);

        // Created before the first request, since doInBackground hands it to the service.
        filterModel = new FilterModel();

        // Without a network only a dialog appears and no task runs, so the list stays empty until
        // a pull-to-refresh finds a connection.
        if (Utils.isNetworkAvailable(getActivity()))
            callAsyncGetNotifications();
        else {
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
        }
    }

    private void setAdapter() {
        // Later code only clears and appends this instance and never replaces it, calling
        // notifyDataSetChanged after each change.
        notificationList = new ArrayList<>();
        adapter = new NotificationsAdapter(getActivity(), notificationList);
        lvNotifications.setAdapter(adapter);
    }

    private void callAsyncGetNotifications() {
        // A pending task is executed, and a missing or finished one is replaced, since an
        // AsyncTask runs only once. A running task is left alone, so repeated onScroll calls at
        // the list end start no second request.
        if (asyncGetNotifications != null && asyncGetNotifications.getStatus() == AsyncTask.Status.PENDING) {
            asyncGetNotifications.execute();
        } else if (asyncGetNotifications == null || asyncGetNotifications.getStatus() == AsyncTask.Status.FINISHED) {
            asyncGetNotifications = new AsyncGetNotifications();
            asyncGetNotifications.execute();
        }
    }

    @Override
    public void onRefresh() {
        refreshData();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // More pages are asked for only while pageNo is below totalPageCount. After page 2 of 5,
        // pageNo 2 < 5 allows page 3; after page 5 of 5 it stops. An empty adapter never triggers
        // a load here.
        if (pageNo < totalPageCount && adapter != null && adapter.getCount() > 0) {
            // True when the last row is on screen: first visible 10 plus 8 visible equals 18 rows
            // in total.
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
            callAsyncGetNotifications();
        else {
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
        }
    }

    /**
     * Resetting pageNo to 0 makes the next task request page 1. totalPageCount goes back to 1
     * until the server reports the real count. A page request still running is cancelled and
     * dropped, so its rows never land in the cleared list and a new task starts at page 1.
     */
    private void refreshData() {
        if (Utils.isNetworkAvailable(getActivity())) {
            totalPageCount = 1;
            pageNo = 0;

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            if (asyncGetNotifications != null && asyncGetNotifications.getStatus() == AsyncTask.Status.RUNNING) {
                asyncGetNotifications.cancel(true);
                asyncGetNotifications = null;
            }

            // The shared list is emptied before the new request, so page 1 replaces the old rows
            // instead of joining them.
            notificationList.clear();
            adapter.notifyDataSetChanged();
            callAsyncGetNotifications();
        } else {
            // No task will end the spinner here, so it is stopped directly.
            swipeRefreshLayout.setRefreshing(false);
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Taps closer than Constants.MAX_CLICK_INTERVAL to the last accepted one are dropped, but
        // super.onClick above has already run for them.
        if (SystemClock.elapsedRealtime() - mLastClickTime < Constants.MAX_CLICK_INTERVAL) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        switch (v.getId()) {
            case R.id.row_filter_single_tv_filter:
                DialogFilter mDialogFilter = new DialogFilter();
                // The dialog gets the current filterModel along with five flags.
                mDialogFilter.setRequiredFields(false, true,
                        false, false, false,filterModel);
                // With this target and request code, a result the dialog delivers to its target
                // arrives in onActivityResult below.
                mDialogFilter.setTargetFragment(this, Constants.REQUEST_CODE_SET_FILTER);
                mDialogFilter.show(getFragmentManager(), AssignedFragment.class.getSimpleName());
                break;
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.REQUEST_CODE_SET_FILTER && resultCode == Activity.RESULT_OK) {
            // A filter result without the filterModel extra changes nothing and triggers no
            // reload.
            if (data != null && data.hasExtra("filterModel")) {
                filterModel = data.getParcelableExtra("filterModel");
                refreshData();
            }
        } else if (requestCode == Constants.REQUEST_CODE_REFRESH_OR_BACK && resultCode == Activity.RESULT_OK) {
            refreshData();
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (SystemClock.elapsedRealtime() - mLastClickTime < Constants.MAX_CLICK_INTERVAL) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        openDetailFragment(position);
    }

    private void openDetailFragment(int position) {
        // position indexes notificationList directly. The type check ignores case, so LOAD and
        // load both open the load screen.
        if (notificationList != null && notificationList.size() > 0) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            Bundle bundle = new Bundle();
            Fragment fragment = null;

            if (notificationList.get(position).getObjectType().equalsIgnoreCase("load")) {
                fragment = new LoadDetailsFragment();
                bundle.putString("loadId", notificationList.get(position).getObjectId());
            }
            else if (notificationList.get(position).getObjectType().equalsIgnoreCase("order")) {
                fragment = new OrderDetailsFragment();
                bundle.putString("orderId", notificationList.get(position).getObjectId());
            }

            // Notifications of other object types have no detail screen
            if (fragment == null)
                return;

            // Every detail screen opened from here gets this flag, next to its loadId or orderId.
            bundle.putBoolean("isFromNotification", true);
            fragment.setArguments(bundle);
            fragment.setTargetFragment(NotificationsFragment.this, Constants.REQUEST_CODE_REFRESH_OR_BACK);
            transaction.setCustomAnimations(R.animator.slide_fragment_horizontal_right_in,
                    R.animator.slide_fragment_horizontal_left_out,
                    R.animator.slide_fragment_horizontal_left_in,
                    R.animator.slide_fragment_horizontal_right_out);
            // The detail fragment is added and this one hidden rather than replaced, so on back
            // its view, rows and page counters are still there. The back stack entry undoes both
            // the add and the hide.
            transaction.add(R.id.activity_home_container, fragment, fragment.getClass().getSimpleName());
            transaction.addToBackStack(OrderDetailsFragment.class.getSimpleName());
            transaction.hide(NotificationsFragment.this);
            transaction.commit();
        }
    }

    /**
     * Fetches one page. The inner class reads pageNo and filterModel on a worker thread, then
     * changes the fragment's list, counters and views in onPostExecute on the UI thread.
     */
    private class AsyncGetNotifications extends AsyncTask<Void, Void, Void> {

        private WSGetNotifications wsGetNotifications;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created even when it will not be shown, so later dismiss calls find this task's
            // dialog. It is not shown while the activity is finishing or the swipe spinner already
            // shows loading.
            progressDialog = new ProgressDialog(getActivity());
            if (getActivity().isFinishing() || swipeRefreshLayout.isRefreshing())
                return;
            progressDialog.show();
            progressDialog.setCancelable(false);
            progressDialog.setContentView(R.layout.progress_indicator);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Asks for the page after pageNo, so the first run after a reset sends "1".
            wsGetNotifications = new WSGetNotifications(getActivity());
            // Blocks this worker thread. The service object keeps status, code, message, list and
            // total page count for onPostExecute.
            wsGetNotifications.executeService(String.valueOf(pageNo + 1), filterModel);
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
            // Status 1 is success. pageNo moves on and totalPageCount takes the server's count only
            // when a list came back. Status 0 carries a server message, and codes 101 and 102 show
            // the logout dialog instead. Any other status shows a generic error.
            if (wsGetNotifications.getStatus() == WSConstants.STATUS_SUCCESS) {
                // A success without a list keeps the totalPageCount set above, so onScroll asks
                // for no more pages.
                if (wsGetNotifications.getNotificationList() != null) {
                    pageNo++;
                    // After page 1 of 3 arrives, pageNo is 1 and totalPageCount 3, so two more
                    // pages may follow.
                    totalPageCount = wsGetNotifications.getTotalPage();
                    notificationList.addAll(wsGetNotifications.getNotificationList());
                }
            } else if (wsGetNotifications.getStatus() == WSConstants.STATUS_FAIL) {
                if (wsGetNotifications.getCode() == WSConstants.STATUS_LOGOUT || wsGetNotifications.getCode() == WSConstants.STATUS_SUSPENDED) {
                    Utils.displayLogoutDialog(getActivity(), getString(R.string.app_name), wsGetNotifications.getMessage());
                } else {
                    Utils.displayDialog(getActivity(), getString(R.string.app_name), wsGetNotifications.getMessage());
                }
            } else {
                Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_error_occurred));
            }

            // Reached on every outcome, so the swipe spinner stops whether the page loaded or
            // failed.
            swipeRefreshLayout.setRefreshing(false);
            adapter.notifyDataSetChanged();

            // The empty view follows the list size after each response, failed ones included.
            if (notificationList != null && notificationList.size() > 0) {
                tvEmpty.setVisibility(View.GONE);
            } else {
                tvEmpty.setVisibility(View.VISIBLE);
            }
        }
    }
}
