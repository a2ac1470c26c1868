/*
 * Shows the driver loads as a paged, filterable list with pull-to-refresh, under an action bar
 * with toggle, notification and message buttons. bindViews wires the bar and its badges, builds an
 * empty list and adapter, then starts AsyncGetLoads. That task fetches one page through
 * WSDriverLoads off the main thread and appends it on success. onScroll asks for the next page
 * once the last row is visible and pageNo is below totalPageCount, while a swipe or a filter
 * result from the dialog goes through refreshData, which cancels any running fetch, clears the
 * list and restarts at page 1.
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.R;
import com.mitaza.mbloads.adapter.DriverLoadssAdapter;
import com.mitaza.mbloads.dialog.DialogFilter;
import com.mitaza.mbloads.model.FilterModel;
import com.mitaza.mbloads.model.LoadListModel;
import com.mitaza.mbloads.utils.Constants;
import com.mitaza.mbloads.utils.Preference;
import com.mitaza.mbloads.utils.Utils;
import com.mitaza.mbloads.webservices.WSConstants;
import com.mitaza.mbloads.webservices.WSDriverLoads;

import java.util.ArrayList;

public class DriverLoadsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

  private SwipeRefreshLayout swipeRefreshLayout;

  private ListView lvLoads;

  private TextView tvEmpty;

  private DriverLoadssAdapter adapter;

  private ArrayList<LoadListModel> loadList;

  private ProgressDialog progressDialog;

  /**
   * Null until the filter dialog returns one; that null is what the first requests and the dialog
   * receive.
   */
  private FilterModel filterModel;

  private int pageNo = 0;

  private int totalPageCount = 1;

  /**
   * Only one fetch runs at a time, because callAsyncGetLoads starts a task only when none exists
   * or the last one finished.
   */
  private AsyncGetLoads asyncLoads;

  /**
   * Time of the last accepted click, used to drop clicks that come within MAX_CLICK_INTERVAL of
   * it.
   */
  private long mLastClickTime = 0;

  /**
   * This class is used to get the next page of driver loads
   */
  private class AsyncGetLoads extends AsyncTask<Void, Void, Void> {

    /**
     * Created in doInBackground and read in onPostExecute for the status, code, message, page
     * count and loads.
     */
    private WSDriverLoads wsDriverLoads;

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      progressDialog = new ProgressDialog(getActivity());
      // The dialog is shown only when the activity is not finishing and no swipe spinner is
      // active, so a pull-to-refresh shows just the spinner.
      if (!getActivity().isFinishing() && !swipeRefreshLayout.isRefreshing()) {
        progressDialog.show();
        progressDialog.setCancelable(false);
        progressDialog.setContentView(R.layout.progress_indicator);
      }
    }

    @Override
    protected Void doInBackground(Void... params) {
      // pageNo is the last page received and starts at 0, so the first call asks for page 1.
      // refreshData() resets it to 0.
      wsDriverLoads = new WSDriverLoads(getActivity());
      wsDriverLoads.executeService(String.valueOf(pageNo + 1), filterModel);
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      // The dialog is dismissed on every outcome, but the list and views are touched only when the
      // task was not cancelled.
      if (progressDialog != null && progressDialog.isShowing())
        progressDialog.dismiss();

      if (!isCancelled()) {
        // Until a page arrives, paging stops where the loaded pages end, so a failed page is never
        // skipped and the next refresh asks for it again.
        totalPageCount = pageNo;
        // IF TASK COMPLETED SUCCESSFULLY
        if (wsDriverLoads.getStatus() == WSConstants.STATUS_SUCCESS) {
          // IF LOAD LIST IS AVAILABLE
          if (wsDriverLoads.getLoadList() != null) {
            //FOR SETTING THE PAGE NUMBER AND THE TOTAL PAGE COUNT
            pageNo++;
            // Example: the first page reports 4 pages, giving pageNo 1 and totalPageCount 4; pages
            // 2 to 4 follow on scroll, then 4 < 4 fails and paging stops.
            totalPageCount = wsDriverLoads.getTotalPage();
            //FOR SETTING THE LOAD LIST
            loadList.addAll(wsDriverLoads.getLoadList());

          }
        } else if (wsDriverLoads.getStatus() == WSConstants.STATUS_FAIL) {
          // Logout and suspended codes open the logout dialog, other failures show the server's
          // message, and any other status gets a generic error.
          if (wsDriverLoads.getCode() == WSConstants.STATUS_LOGOUT || wsDriverLoads.getCode() == WSConstants.STATUS_SUSPENDED)
            Utils.displayLogoutDialog(getActivity(), getString(R.string.app_name), wsDriverLoads.getMessage());
          else
            Utils.displayDialog(getActivity(), getString(R.string.app_name), wsDriverLoads.getMessage());
        } else {
          Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_error_occurred));
        }
        // This call, made on every outcome, shows the list with any page just added.
        adapter.notifyDataSetChanged();
        swipeRefreshLayout.setRefreshing(false);

        // The empty view follows the whole list, so rows from earlier pages stay visible after a
        // later page fails.
        if (loadList != null && loadList.size() > 0)
          tvEmpty.setVisibility(View.GONE);
        else
          tvEmpty.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  protected void bindViews(View view) {
    TextView tvNotificationCnt = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_notification_count);
    ImageButton ibToggle = (ImageButton) view.findViewById(R.id.actionbar_with_toggle_ib_toggle);
    ImageButton ibNotification = (ImageButton) view.findViewById(R.id.actionbar_with_toggle_ib_notification);
    ImageButton ibMessage = (ImageButton) view.findViewById(R.id.actionbar_with_toggle_ib_message);
    TextView tvMessageBadge = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_message_notify);
    // The message and notification badge views are handed to BaseFragment.
    setBadgeViews(tvMessageBadge, tvNotificationCnt);
    TextView tvTitle = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_title);
    swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragment_driver_loads_swipe_refresh_layout);
    swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_green_dark,
        android.R.color.holo_orange_dark,
        android.R.color.holo_blue_dark,
        android.R.color.holo_red_dark);
    swipeRefreshLayout.setOnRefreshListener(this);

    tvTitle.setText(R.string.driver_loads);

    //FOR SETTING THE NOTIFICATION COUNT BADGE
    Preference mPreference = ((MbLoads) getActivity().getApplicationContext()).getPreference();
    // The stored count is a string, and only "0" hides the badge; any other value is shown as it
    // is.
    if (mPreference.getNotificationCount().equalsIgnoreCase("0")) {
      tvNotificationCnt.setVisibility(View.GONE);
    } else {
      tvNotificationCnt.setVisibility(View.VISIBLE);
      tvNotificationCnt.setText("" + mPreference.getNotificationCount());
    }

    // These buttons and the filter row send clicks to onClick, which passes every click to
    // super.onClick before its own debounce.
    ibMessage.setOnClickListener(this);
    ibNotification.setOnClickListener(this);
    ibToggle.setOnClickListener(this);

    TextView tvFilter = (TextView) view.findViewById(R.id.row_filter_single_tv_filter);
    lvLoads = (ListView) view.findViewById(R.id.fragment_driver_loads_lv_loads);
    // The scroll listener is attached before setAdapter runs, which is one reason onScroll checks
    // adapter for null.
    lvLoads.setOnScrollListener(this);
    // FOR SETTING THE ADAPTER
    setAdapter();
    lvLoads.setDrawSelectorOnTop(true);
    tvFilter.setOnClickListener(this);

    // tvEmpty is bound before the first fetch, because onPostExecute shows or hides it.
    tvEmpty = (TextView) view.findViewById(R.id.fragment_driver_loads_tv_empty_view);

    // FOR CHECKING INTERNET AVAILABILITY
    if (Utils.isNetworkAvailable(getActivity())) {
      callAsyncGetLoads();
    } else {
      Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
    }
  }

  /**
   * This method will call the async task to get the the new page data
   */
  private void getNextPageDate() {
    if (Utils.isNetworkAvailable(getActivity())) {
      callAsyncGetLoads();
    } else {
      Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
    }
  }


  /**
   * This method will be used to call the AsyncGetLoads
   */
  private void callAsyncGetLoads() {
    // An AsyncTask instance runs only once, so a finished task is replaced. A running one is left
    // alone, which keeps repeated onScroll calls at the list end from starting duplicate fetches.
    if (asyncLoads != null && asyncLoads.getStatus() == AsyncTask.Status.PENDING) {
      asyncLoads.execute();
    } else if (asyncLoads == null || asyncLoads.getStatus() == AsyncTask.Status.FINISHED) {
      asyncLoads = new AsyncGetLoads();
      asyncLoads.execute();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == Constants.REQUEST_CODE_SET_FILTER) {
      // Only an OK result carrying a filterModel extra changes the filter, which then reloads the
      // list from page 1.
      if (resultCode == Activity.RESULT_OK && data != null) {
        if (data.hasExtra("filterModel")) {
          filterModel = data.getParcelableExtra("filterModel");
          refreshData();
        }
      }
    }
  }

  private void setAdapter() {
    // The adapter shares this list, so pages are appended to it and refreshData clears it in
    // place.
    loadList = new ArrayList<>();
    adapter = new DriverLoadssAdapter(getActivity(), loadList);
    lvLoads.setAdapter(adapter);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_driver_loads, container, false);
    bindViews(view);
    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Cancels a running fetch so its result is not applied to the destroyed views, and dismisses
    // the dialog so it does not outlive them.
    if (asyncLoads != null && asyncLoads.getStatus() == AsyncTask.Status.RUNNING) {
      asyncLoads.cancel(true);
    }
    if (progressDialog != null && progressDialog.isShowing())
      progressDialog.dismiss();
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    // Runs on every scroll step and fetches when pages remain, the list has rows and the last row
    // is visible; for example, with 10 rows, first visible 4 and 6 visible, 4 + 6 == 10 requests
    // the next page.
    if (pageNo < totalPageCount && adapter != null && adapter.getCount() > 0) {
      if (firstVisibleItem + visibleItemCount == totalItemCount) {
        getNextPageDate();
      }
    }
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    //DO NOTHING
  }

  @Override
  public void onClick(View view) {
    super.onClick(view);
    if (SystemClock.elapsedRealtime() - mLastClickTime < Constants.MAX_CLICK_INTERVAL) {
      return;
    }
    mLastClickTime = SystemClock.elapsedRealtime();
    if (view.getId() == R.id.row_filter_single_tv_filter) {
      DialogFilter dialogFilter = new DialogFilter();
      // The current filterModel, possibly null, is passed in, and the result returns through the
      // target fragment to onActivityResult.
      dialogFilter.setRequiredFields(false, false, false, false, true, filterModel);
      dialogFilter.setTargetFragment(this, Constants.REQUEST_CODE_SET_FILTER);
      dialogFilter.show(getFragmentManager(), AssignedFragment.class.getSimpleName());
    }
  }

  @Override
  public void onRefresh() {
    // FOR REFRESHING THE DATA
    refreshData();
  }

  /**
   * FOR REFRESHING THE DATA
   */
  private void refreshData() {
    if (Utils.isNetworkAvailable(getActivity())) {
      // A request still running is for the old list or filter: it is cancelled, so its page never
      // lands, and dropped, so the call below starts a new one.
      if (asyncLoads != null && asyncLoads.getStatus() == AsyncTask.Status.RUNNING) {
        asyncLoads.cancel(true);
        asyncLoads = null;
      }
      if (progressDialog != null && progressDialog.isShowing())
        progressDialog.dismiss();
      // Paging restarts before page 1, and the list is cleared and redrawn at once so old rows
      // vanish before the new page arrives.
      totalPageCount = 1;
      pageNo = 0;
      loadList.clear();
      adapter.notifyDataSetChanged();
      callAsyncGetLoads();
    } else {
      // No fetch starts here, so nothing else would stop the swipe spinner.
      swipeRefreshLayout.setRefreshing(false);
      Utils.displayDialog(getActivity(),
          getString(R.string.app_name),
          getString(R.string.alert_no_internet));
    }
  }
}
