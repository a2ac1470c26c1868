/*
 * Shows the delivered loads as a paged, filterable list with pull-to-refresh. bindViews builds an
 * empty list and adapter, then starts AsyncGetLoads. That task fetches one page through WSGetLoads
 * off the main thread. On success it appends the page, advances pageNo, sets totalPageCount and
 * updates the totals and the tab badge. onScroll asks for the next page once the last row is
 * visible and pageNo is below totalPageCount, while a swipe or a filter result goes through
 * refreshData, which cancels any running fetch, empties the list and restarts at page 1. Tapping a
 * row opens the delivery report for that load's order id.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.R;
import com.mitaza.mbloads.adapter.DeliveredLoadsAdapter;
import com.mitaza.mbloads.dialog.DialogFilter;
import com.mitaza.mbloads.model.FilterModel;
import com.mitaza.mbloads.model.LoadListModel;
import com.mitaza.mbloads.utils.Constants;
import com.mitaza.mbloads.utils.Utils;
import com.mitaza.mbloads.webservices.WSConstants;
import com.mitaza.mbloads.webservices.WSGetLoads;

import java.util.ArrayList;

public class DeliveredFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener,
    AdapterView.OnItemClickListener {

  private SwipeRefreshLayout swipeRefreshLayout;

  private ListView lvLoads;

  private TextView tvEmpty;

  private DeliveredLoadsAdapter adapter;

  private ArrayList<LoadListModel> loadDetailList;

  private FilterModel filterModel;

  private LinearLayout llTotal;

  private TextView tvTotalEarnings;

  private TextView tvTotalMileage;

  private ProgressDialog progressDialog;

  private int pageNo = 0;

  /**
   * Page count from the last successful response; it starts at 1 and refreshData sets it back to
   * 1.
   */
  private int totalPageCount = 1;

  /**
   * Only one fetch runs at a time, because callAsyncGetLoads starts a task only when this is null
   * or finished.
   */
  private AsyncGetLoads asyncGetLoads;

  private MbLoads mbLoads;

  /**
   * Time of the last accepted click, shared by onClick and onItemClick, so one debounce window
   * covers both the filter and the list rows.
   */
  private long mLastClickTime = 0;

  /**
   * This class is used to get the next page of delivered loads
   */
  private class AsyncGetLoads extends AsyncTask<Void, Void, Void> {

    /**
     * Created in doInBackground and read in onPostExecute for the status, code, message, page
     * count, totals and loads.
     */
    private WSGetLoads wsGetLoads;

    /**
     * A new dialog is made before every fetch, but it is shown only when the activity is not
     * finishing and no swipe spinner is active, so a pull-to-refresh shows just the spinner.
     */
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      progressDialog = new ProgressDialog(getActivity());
      if (!getActivity().isFinishing() && !swipeRefreshLayout.isRefreshing()) {
        progressDialog.show();
        progressDialog.setCancelable(false);
        // Swaps the dialog's content for the app's indicator layout once the dialog is showing.
        progressDialog.setContentView(R.layout.progress_indicator);
      }
    }

    @Override
    protected Void doInBackground(Void... params) {
      try {
        // pageNo is the last page received and starts at 0, so the first call asks for page 1.
        // refreshData() resets it to 0 so the next call fetches page 1 again.
        wsGetLoads = new WSGetLoads(getActivity());
        wsGetLoads.executeService("delivered", String.valueOf(pageNo + 1), filterModel);
      } catch (final Exception e) {
        // Any exception is only logged, and onPostExecute then reads whatever status the service
        // object holds.
        Log.e("TAG", "Erro :" + e.getMessage());
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      // The dialog is dismissed on every outcome, but the list, totals and badge are touched only
      // when the task was not cancelled.
      super.onPostExecute(result);
      if (progressDialog != null && progressDialog.isShowing())
        progressDialog.dismiss();

      if (!isCancelled()) {
        // Until a page arrives, paging stops where the loaded pages end, so a failed page is never
        // skipped and the next refresh asks for it again.
        totalPageCount = pageNo;
        // IF TASK COMPLETED SUCCESSFULLY
        if (wsGetLoads.getStatus() == WSConstants.STATUS_SUCCESS) {
          // IF LOAD LIST IS AVAILABLE
          if (wsGetLoads.getLoadList() != null) {
            // Drivers lacking the view_rate permission never see totals; everyone else sees the
            // earnings and mileage from the latest response.
            if(mbLoads.isDriver() && !mbLoads.getUserPermissions().contains("view_rate")) {
              llTotal.setVisibility(View.GONE);
              tvTotalEarnings.setVisibility(View.GONE);
              tvTotalMileage.setVisibility(View.GONE);
            } else {
              llTotal.setVisibility(View.VISIBLE);
              tvTotalEarnings.setVisibility(View.VISIBLE);
              tvTotalMileage.setVisibility(View.VISIBLE);
              //FOR SETTING THE TOTAL EARNINGS AND MILEAGE
              tvTotalEarnings.setText(getString(R.string.total_earnings, wsGetLoads.getTotalEarnings()));
              tvTotalMileage.setText(getString(R.string.total_mileage) + " : " + wsGetLoads.getTotalMileage());
            }
            //FOR SETTING THE PAGE NUMBER AND THE TOTAL PAGE COUNT
            pageNo++;
            // Example: the first page reports 3 pages, giving pageNo 1 and totalPageCount 3;
            // scrolling to the end fetches pages 2 and 3, then 3 < 3 fails and paging stops.
            totalPageCount = wsGetLoads.getTotalPage();
            //FOR SETTING THE LOAD LIST
            loadDetailList.addAll(wsGetLoads.getLoadList());
            //FOR REFRESHING THE DATA
            adapter.notifyDataSetChanged();
          }
          // FOR HANDLING A CHANGE IN USER PERMISSIONS
          handlePermissionChange(wsGetLoads.isUserPermissionsChanged());
        } else if (wsGetLoads.getStatus() == WSConstants.STATUS_FAIL) {
          // Logout and suspended codes open the logout dialog, other failures show the server's
          // message, and any status other than success or fail gets a generic error.
          if (wsGetLoads.getCode() == WSConstants.STATUS_LOGOUT || wsGetLoads.getCode() == WSConstants.STATUS_SUSPENDED)
            Utils.displayLogoutDialog(getActivity(), getString(R.string.app_name), wsGetLoads.getMessage());
          else
            Utils.displayDialog(getActivity(), getString(R.string.app_name), wsGetLoads.getMessage());
        } else {
          Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_error_occurred));
        }
        // Stops the swipe spinner after every fetch that was not cancelled, whether or not it
        // succeeded.
        swipeRefreshLayout.setRefreshing(false);

        // The empty view follows the whole list, so rows from earlier pages stay visible after a
        // later page fails.
        if (loadDetailList != null && loadDetailList.size() > 0)
          tvEmpty.setVisibility(View.GONE);
        else
          tvEmpty.setVisibility(View.VISIBLE);

        //FOR UPDATING THE BADGE OF THE TAB FRAGMENT
        TabFragment tabFragment = (TabFragment) getActivity().getFragmentManager().findFragmentByTag(TabFragment.class.getSimpleName());
        // The tab fragment is found by its class-name tag; if it is absent, the badge update is
        // skipped.
        if (tabFragment != null)
          tabFragment.updateMessageBadge();
      }
    }
  }

  /**
   * This method will call the async task to get the the new page data
   */
  private void getNextPostListBundle() {
    //FOR CHECKING NETWORK AVAILABILITY
    if (Utils.isNetworkAvailable(getActivity())) {
      //FOR CALLING ASYNC
      callAsyncGetLoads();
    } else {
      Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
    }
  }

  /**
   * This method will be used to call the AsyncGetLoads
   */
  private void callAsyncGetLoads() {
    // An AsyncTask instance runs only once, so a finished task is replaced by a new one. A running
    // task is left alone, which stops the repeated onScroll calls at the list end from starting
    // duplicate fetches.
    if (asyncGetLoads != null && asyncGetLoads.getStatus() == AsyncTask.Status.PENDING) {
      asyncGetLoads.execute();
    } else if (asyncGetLoads == null || asyncGetLoads.getStatus() == AsyncTask.Status.FINISHED) {
      asyncGetLoads = new AsyncGetLoads();
      asyncGetLoads.execute();
    }
  }

  @Override
  protected void bindViews(View view) {
    // The application object supplies the driver flag and permissions that onPostExecute checks.
    mbLoads = (MbLoads) getActivity().getApplication();
    swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragment_delivered_swipe_refresh_layout);
    swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_green_dark,
        android.R.color.holo_orange_dark,
        android.R.color.holo_blue_dark,
        android.R.color.holo_red_dark);
    swipeRefreshLayout.setOnRefreshListener(this);

    lvLoads = (ListView) view.findViewById(R.id.fragment_delivered_lv_loads);
    llTotal = (LinearLayout) view.findViewById(R.id.fragment_delivered_ll_total);
    tvTotalEarnings = (TextView) view.findViewById(R.id.fragment_delivered_tv_total_earnings);
    tvTotalMileage = (TextView) view.findViewById(R.id.fragment_delivered_tv_total_mileage);

    TextView tvFilter = (TextView) view.findViewById(R.id.row_filter_single_tv_filter);

    View viewApply = view.findViewById(R.id.row_filter_single_tv_apply);
    // The apply control of the filter row is hidden, so filtering goes only through the dialog
    // opened from tvFilter.
    viewApply.setVisibility(View.GONE);

    lvLoads.setDrawSelectorOnTop(true);

    // Filter clicks go to onClick, scrolling to onScroll and row taps to onItemClick.
    tvFilter.setOnClickListener(this);
    lvLoads.setOnScrollListener(this);
    lvLoads.setOnItemClickListener(this);

    // FOR SETTING THE ADAPTER
    setAdapter();
    tvEmpty = (TextView) view.findViewById(R.id.fragment_delivered_tv_empty_view);

    // tvEmpty and filterModel are set before the first fetch below, because doInBackground reads
    // filterModel and onPostExecute shows or hides tvEmpty.
    filterModel = new FilterModel();

    // FOR CHECKING INTERNET AVAILABILITY
    if (Utils.isNetworkAvailable(getActivity())) {
      callAsyncGetLoads();
    } else {
      Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
    }
  }

  private void setAdapter() {
    // The adapter holds this same list, so pages are appended to it and refreshData clears it in
    // place rather than replacing it.
    loadDetailList = new ArrayList<>();
    adapter = new DeliveredLoadsAdapter(getActivity(), loadDetailList);
    lvLoads.setAdapter(adapter);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_delivered, container, false);
    bindViews(view);
    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Dismisses the dialog so it does not outlive the view, and cancels a running fetch so its
    // result is not applied to views that are gone.
    if (progressDialog != null && progressDialog.isShowing())
      progressDialog.dismiss();

    if (asyncGetLoads != null && asyncGetLoads.getStatus() == AsyncTask.Status.RUNNING) {
      asyncGetLoads.cancel(true);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only an OK filter result carrying a filterModel extra changes the filter, which then reloads
    // the list from page 1.
    if (requestCode == Constants.REQUEST_CODE_SET_FILTER) {
      if (resultCode == Activity.RESULT_OK && data != null) {
        if (data.hasExtra("filterModel")) {
          filterModel = data.getParcelableExtra("filterModel");
          refreshData();
        }
      }
    }
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    // Runs on every scroll step and fetches when pages remain, the list has rows and the last row
    // is visible; for example, with 20 rows, first visible 12 and 8 visible, 12 + 8 == 20 requests
    // the next page.
    if (pageNo < totalPageCount && adapter != null && adapter.getCount() > 0) {
      if (firstVisibleItem + visibleItemCount == totalItemCount) {
        getNextPostListBundle();
      }
    }
  }

  @Override
  public void onScrollStateChanged(AbsListView absListView, int i) {
  }

  @Override
  public void onClick(View view) {
    super.onClick(view);
    // super.onClick sees every click, while the debounce guards only this fragment's own handling;
    // a click within MAX_CLICK_INTERVAL of the last accepted one is dropped.
    if (SystemClock.elapsedRealtime() - mLastClickTime < Constants.MAX_CLICK_INTERVAL) {
      return;
    }
    mLastClickTime = SystemClock.elapsedRealtime();
    switch (view.getId()) {
      case R.id.row_filter_single_tv_filter:
        DialogFilter dialogFilter = new DialogFilter();
        dialogFilter.setRequiredFields(false, true, false, false, false, filterModel);
        // The result comes back to onActivityResult through this target fragment and
        // REQUEST_CODE_SET_FILTER.
        dialogFilter.setTargetFragment(this, Constants.REQUEST_CODE_SET_FILTER);
        dialogFilter.show(getFragmentManager(), AssignedFragment.class.getSimpleName());
        break;
    }
  }

  @Override
  public void onRefresh() {
    // REFRESH THE DATA
    refreshData();
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
    if (SystemClock.elapsedRealtime() - mLastClickTime < Constants.MAX_CLICK_INTERVAL) {
      return;
    }
    mLastClickTime = SystemClock.elapsedRealtime();
    openOrderDetailFragment(position);
  }

  /**
   * This method will open the DeliveryReportFragment
   *
   * @param position pos of item clicked
   */
  private void openOrderDetailFragment(int position) {
    //FOR CREATING THE INSTANCE OF DELIVERYREPORTFRAGMENT
    DeliveryReportFragment deliveryReportFragment = new DeliveryReportFragment();
    //FOR CREATING FRAGMENT TRANSACTION
    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
    // Arguments carrying the order id are set only when the list has rows.
    if (loadDetailList != null && loadDetailList.size() > 0) {
      Bundle bundle = new Bundle();
      bundle.putString("orderId", loadDetailList.get(position).getOrderId());
      deliveryReportFragment.setArguments(bundle);
    }
    // The animations are given in order for entering, leaving, and the two played when the back
    // stack pops the report.
    fragmentTransaction.setCustomAnimations(R.animator.slide_fragment_horizontal_right_in,
        R.animator.slide_fragment_horizontal_left_out,
        R.animator.slide_fragment_horizontal_left_in,
        R.animator.slide_fragment_horizontal_right_out);
    //FOR ADDING THE FRAGMENT
    fragmentTransaction.add(R.id.activity_home_container, deliveryReportFragment,
        DeliveryReportFragment.class.getSimpleName());
    fragmentTransaction.addToBackStack(DeliveryReportFragment.class.getSimpleName());
    TabFragment fragment = (TabFragment) getFragmentManager().findFragmentByTag(TabFragment.class.getSimpleName());
    // With the report on the back stack and the tab fragment hidden, Back removes the report and
    // shows the tabs again.
    if (fragment != null)
      fragmentTransaction.hide(fragment);
    fragmentTransaction.commit();
  }

  /**
   * FOR REFRESHING THE DATA
   */
  private void refreshData() {
    if (Utils.isNetworkAvailable(getActivity())) {
      // A request still running is for the old list or filter: it is cancelled, so its page never
      // lands, and dropped, so the call below starts a new one.
      if (progressDialog != null && progressDialog.isShowing())
        progressDialog.dismiss();
      if (asyncGetLoads != null && asyncGetLoads.getStatus() == AsyncTask.Status.RUNNING) {
        asyncGetLoads.cancel(true);
        asyncGetLoads = null;
      }
      //FOR HIDING THE TOTAL AND COUNT
      llTotal.setVisibility(View.GONE);
      tvTotalEarnings.setVisibility(View.GONE);
      tvTotalMileage.setVisibility(View.GONE);
      // Totals stay hidden until the new first page sets them, and clearing and redrawing now
      // makes old rows vanish before that page arrives.
      totalPageCount = 1;
      pageNo = 0;
      loadDetailList.clear();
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
