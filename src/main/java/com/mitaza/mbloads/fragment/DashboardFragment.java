/*
 * Shows a paged, pull-to-refresh list of loads split across three radio tabs ("recent", "today",
 * "pickup"), fetching each page through a background task that calls the loads and filters web
 * services. Tab changes, swipe refresh and detail-screen results all go through refreshData, which
 * resets paging and clears the shared list before a new fetch, while scrolling to the bottom
 * fetches the next page. Each fetch carries the tab id it started for, so results that arrive
 * after the user has switched tabs are dropped. Tapping a row opens a load or order detail
 * fragment over the tab bar, and an OK result from it triggers a reload.
 */
package com.mitaza.mbloads.fragment;

import android.app.Activity;
import android.app.FragmentManager;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.R;
import com.mitaza.mbloads.adapter.DashboardLoadsAdapter;
import com.mitaza.mbloads.model.FilterModel;
import com.mitaza.mbloads.model.LoadListModel;
import com.mitaza.mbloads.utils.Constants;
import com.mitaza.mbloads.utils.Utils;
import com.mitaza.mbloads.webservices.WSActivityMetric;
import com.mitaza.mbloads.webservices.WSConstants;
import com.mitaza.mbloads.webservices.WSFilters;
import com.mitaza.mbloads.webservices.WSGetLoads;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DashboardFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

  private SwipeRefreshLayout swipeRefreshLayout;
  private RadioGroup rgTab;
  private ListView lvLoads;
  private TextView tvEmpty;
  private TextView tvTodayLoad;

  private DashboardLoadsAdapter adapter;
  private AsyncGetLoads asyncGetLoads;
  private AsyncAppUtilize asyncAppUtilize;

  private ProgressDialog progressDialog;
  /**
   * Last page number requested; it is incremented in the background task before each call, so 0
   * means nothing fetched yet.
   */
  private int pageNo = 0;
  /**
   * Page count reported by the server; starting at 1 lets the first page load before the real
   * count is known.
   */
  private int totalPageCount = 1;
  private long mLastClickTime = 0;

  /**
   * One of "recent", "today" or "pickup"; sent to the loads service and used to choose which
   * detail screen a tap opens.
   */
  private String loadType = "recent";
  /**
   * The same list instance is handed to the adapter, so it is only cleared or appended to, never
   * reassigned.
   */
  private ArrayList<LoadListModel> loadDetailList;


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
    bindViews(view);
    return view;
  }

  @Override
  protected void bindViews(View view) {
    swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragment_dashboard_swipe_refresh_layout);
    swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_green_dark,
        android.R.color.holo_orange_dark,
        android.R.color.holo_blue_dark,
        android.R.color.holo_red_dark);
    swipeRefreshLayout.setOnRefreshListener(this);

    rgTab = (RadioGroup) view.findViewById(R.id.fragment_dashboard_rg_tabs);
    lvLoads = (ListView) view.findViewById(R.id.fragment_dashboard_lv_loads);
    tvTodayLoad = (TextView) view.findViewById(R.id.fragment_delivered_tv_today_load);

    lvLoads.setOnScrollListener(this);

    // The adapter and list must exist before any fetch can append to them.
    setAdapter();
    setTodaysDate();

    hideTabViewPermissionwise(view);
    // Attached after hideTabViewPermissionwise, so checking the "today" button there does not fire
    // an extra refresh.
    rgTab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        if(Utils.isNetworkAvailable(getActivity())) {
          if (group.getCheckedRadioButtonId() == R.id.fragment_dashboard_rb_available) {
            tvTodayLoad.setVisibility(View.GONE);
            loadType = "recent";
            refreshData();
          } else if (group.getCheckedRadioButtonId() == R.id.fragment_dashboard_rb_today) {
            tvTodayLoad.setVisibility(View.VISIBLE);
            loadType = "today";
            refreshData();
          } else if (group.getCheckedRadioButtonId() == R.id.fragment_dashboard_rb_pickedup) {
            tvTodayLoad.setVisibility(View.GONE);
            loadType = "pickup";
            refreshData();
          }
			}
      }

    });

    lvLoads.setDrawSelectorOnTop(true);

    if (Utils.isNetworkAvailable(getActivity())) {
      callAsyncGetAppUtility();
    }

    tvEmpty = (TextView) view.findViewById(R.id.fragment_dashboard_tv_empty_view);

    lvLoads.setOnItemClickListener(this);

    if (Utils.isNetworkAvailable(getActivity())) {
      callAsyncGetLoads();
    } else {
      Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
    }
  }

  private void hideTabViewPermissionwise(View view) {
    boolean accept_load,is_driver;

    // Drivers without the "accept_load" permission lose the "available" tab and start on "today".
    accept_load = ((MbLoads)this.getActivity().getApplication()).getUserPermissions().contains("accept_load");
    is_driver = ((MbLoads)this.getActivity().getApplication()).isDriver();

    if(!accept_load && is_driver){
      RadioButton rb_available  = (RadioButton)view.findViewById(R.id.fragment_dashboard_rb_available);
      rb_available.setVisibility(View.GONE);
      // The row now holds two buttons instead of three.
      rgTab.setWeightSum(2);
      RadioButton rb_today = (RadioButton)view.findViewById(R.id.fragment_dashboard_rb_today);
      rb_today.setChecked(true);
      tvTodayLoad.setVisibility(View.VISIBLE);
      loadType = "today";
    }
  }

  private void setTodaysDate() {
    Date todaysDate;
    String formattedDate;
    Calendar calendar = Calendar.getInstance(Locale.getDefault());
    todaysDate = calendar.getTime();
    // Weekday, month abbreviation and two-digit day, without a year, in the default locale.
    SimpleDateFormat df = new SimpleDateFormat("EEE MMM dd");
    formattedDate = df.format(todaysDate);
    tvTodayLoad.setText(formattedDate);
  }

  /**
   * A PENDING task is reused, a missing or FINISHED one is replaced, and while one is RUNNING the
   * call does nothing.
   */
  private void callAsyncGetAppUtility() {
    if (null != asyncAppUtilize && asyncAppUtilize.getStatus() == AsyncTask.Status.PENDING) {
      asyncAppUtilize.execute();
    } else if (null == asyncAppUtilize || asyncAppUtilize.getStatus() == AsyncTask.Status.FINISHED) {
      asyncAppUtilize = new AsyncAppUtilize();
      asyncAppUtilize.execute();
    }
  }

  private void callAsyncGetLoads() {
    if (null != asyncGetLoads && asyncGetLoads.getStatus() == AsyncTask.Status.PENDING) {
      // The checked button id is passed along so onPostExecute can tell whether the tab is still
      // the same.
      asyncGetLoads.execute(loadType, String.valueOf(rgTab.getCheckedRadioButtonId()));
    } else if (null == asyncGetLoads || asyncGetLoads.getStatus() == AsyncTask.Status.FINISHED) {
      asyncGetLoads = new AsyncGetLoads();
      asyncGetLoads.execute(loadType, String.valueOf(rgTab.getCheckedRadioButtonId()));
    }
  }

  private class AsyncAppUtilize extends AsyncTask<String, Void, Void> {
    private WSActivityMetric wsActivityMetric;

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected Void doInBackground(String... params) {
      // Only constructs the metric service object; no result is read back.
      wsActivityMetric = new WSActivityMetric(getActivity());
      return null;
    }

    @Override
    protected void onPostExecute(Void o) {
      super.onPostExecute(o);
    }
  }

  private class AsyncGetLoads extends AsyncTask<String, Void, Integer> {

    private WSGetLoads wsGetLoads;

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      progressDialog = new ProgressDialog(getActivity());
      // During a swipe refresh the layout's own spinner already shows progress, so the dialog is
      // only shown for other fetches.
      if (!getActivity().isFinishing() && !swipeRefreshLayout.isRefreshing()) {
        progressDialog.show();
        progressDialog.setCancelable(false);
        progressDialog.setContentView(R.layout.progress_indicator);
      }
    }

    @Override
    protected Integer doInBackground(String... params) {
      try {
        // Runs before the request, so the first call after refreshData asks for page 1.
        pageNo++;
        wsGetLoads = new WSGetLoads(getActivity());
        wsGetLoads.executeService(params[0], String.valueOf(pageNo), new FilterModel());

        // The filters service is called on every page fetch as well, and any exception from either
        // call is only logged.
        WSFilters wsFilters = new WSFilters(getActivity(), false);
        wsFilters.executeService(true);
      } catch (Exception e) {
        Log.e("TAG", "Error :" + e.getMessage());
      }
      // The checked tab id is returned so stale results for another tab are ignored
      return Integer.valueOf(params[1]);
    }

    @Override
    protected void onPostExecute(Integer result) {
      super.onPostExecute(result);
      if (progressDialog != null && progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
      // Example: a fetch started on "today" returns while "pickup" is checked; the ids differ, so
      // the page is not added to the list and the tab is left as it is.
      if (!isCancelled() && rgTab.getCheckedRadioButtonId() == result) {

        if (wsGetLoads.getStatus() == WSConstants.STATUS_SUCCESS) {
          if (wsGetLoads.getLoadList() != null) {
            // New rows are appended, so page 2 follows page 1 in the same list.
            totalPageCount = wsGetLoads.getTotalPage();
            loadDetailList.addAll(wsGetLoads.getLoadList());
          }
          handlePermissionChange(wsGetLoads.isUserPermissionsChanged());
        } else if (wsGetLoads.getStatus() == WSConstants.STATUS_FAIL) {
          // Logout and suspended codes get the logout dialog; any other failure shows the server
          // message.
          if (wsGetLoads.getCode() == WSConstants.STATUS_LOGOUT || wsGetLoads.getCode() == WSConstants.STATUS_SUSPENDED){
            Utils.displayLogoutDialog(getActivity(), getString(R.string.app_name), wsGetLoads.getMessage());
          } else {
            Utils.displayDialog(getActivity(), getString(R.string.app_name), wsGetLoads.getMessage());
          }
        } else {
          Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_error_occurred));
        }

        swipeRefreshLayout.setRefreshing(false);
        adapter.setLoadType(loadType);
        adapter.notifyDataSetChanged();
        // Re-enables the tabs that onRefresh disabled for the duration of the swipe refresh.
        setRadioTabEnable(true);

        //Handle the Empty view
        if (loadDetailList != null && loadDetailList.size() > 0) {
          tvEmpty.setVisibility(View.GONE);
        } else {
          tvEmpty.setVisibility(View.VISIBLE);
        }

        // The tab bar fragment is looked up by its simple class name, the same tag
        // openDetailFragment hides.
        TabFragment tabFragment = (TabFragment) getActivity().getFragmentManager().findFragmentByTag(
            TabFragment.class.getSimpleName()
        );

        if(tabFragment != null) {
          tabFragment.updateMessageBadge();
        }
      }
    }
  }

  private void setAdapter() {
    loadDetailList = new ArrayList<LoadListModel>();
    adapter = new DashboardLoadsAdapter(getActivity(), loadDetailList);
    lvLoads.setAdapter(adapter);
  }

  @Override
  public void onRefresh() {
    // Tabs stay disabled until a matching result arrives or the network check fails, so a tab
    // switch cannot start during the refresh.
    setRadioTabEnable(false);
    refreshData();
  }

  private void setRadioTabEnable(boolean isEnable) {
    for (int i = 0; i < rgTab.getChildCount(); i++) {
      rgTab.getChildAt(i).setEnabled(isEnable);
    }
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {

  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    // Example: pageNo 1, totalPageCount 3, first visible 10, visible 5, total 15 gives 10 + 5 ==
    // 15, so page 2 is requested; once pageNo reaches 3 no more requests are made.
    if (pageNo < totalPageCount && adapter != null && adapter.getCount() > 0 && ((firstVisibleItem + visibleItemCount) == totalItemCount)) {
      getNextPostListBundle();
    }
  }

  private void getNextPostListBundle() {
    if (Utils.isNetworkAvailable(getActivity())) {
      callAsyncGetLoads();
    } else {
      Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // A tap within Constants.MAX_CLICK_INTERVAL of the last accepted tap is ignored, which keeps a
    // double tap from adding two detail fragments.
    if ((SystemClock.elapsedRealtime() - mLastClickTime) < Constants.MAX_CLICK_INTERVAL) {
      return;
    }
    mLastClickTime = SystemClock.elapsedRealtime();
    openDetailFragment(position);
  }

  private void openDetailFragment(int position) {
    FragmentManager fragmentManager = getFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    // The four animators cover entering, leaving, and the reverse pair used when the back stack is
    // popped.
    fragmentTransaction.setCustomAnimations(R.animator.slide_fragment_horizontal_right_in,
        R.animator.slide_fragment_horizontal_left_out, R.animator.slide_fragment_horizontal_left_in,
        R.animator.slide_fragment_horizontal_right_out);
    // The "recent" tab opens load details by load id, while "today" and "pickup" open order
    // details by order id.
    if(loadType == "recent") {
      LoadDetailsFragment fragment = new LoadDetailsFragment();
      if (loadDetailList != null && loadDetailList.size() > 0) {
        Bundle bundle = new Bundle();
        bundle.putString("loadId", loadDetailList.get(position).getLoadId());
        fragment.setArguments(bundle);
      }
      // 501 is the request code onActivityResult checks to reload after load details return.
      fragment.setTargetFragment(this, 501);
      fragmentTransaction.add(R.id.activity_home_container, fragment, LoadDetailsFragment.class.getSimpleName());
      // Added on top with a back-stack entry, so Back removes the detail screen and shows this
      // list again.
      fragmentTransaction.addToBackStack(LoadDetailsFragment.class.getSimpleName());
    } else if(loadType == "today" || loadType == "pickup") {
      OrderDetailsFragment fragment = new OrderDetailsFragment();
      if (loadDetailList != null && loadDetailList.size() > 0) {
        Bundle bundle = new Bundle();
        bundle.putString("orderId", loadDetailList.get(position).getOrderId());
        fragment.setArguments(bundle);
      }
      fragment.setTargetFragment(this, Constants.REQUEST_CODE_REFRESH_OR_BACK);
      fragmentTransaction.add(R.id.activity_home_container, fragment, OrderDetailsFragment.class.getSimpleName());
      fragmentTransaction.addToBackStack(OrderDetailsFragment.class.getSimpleName());
      // Opening an order clears its modified flag, and the row is redrawn to reflect that.
      loadDetailList.get(position).setIsModified(false);
      adapter.notifyDataSetChanged();
    }
    TabFragment tabFragment = (TabFragment) fragmentManager.findFragmentByTag(
        TabFragment.class.getSimpleName()
    );
    if (tabFragment != null) {
      // Hiding the tab bar in the same transaction means popping the back stack shows it again.
      fragmentTransaction.hide(tabFragment);
    }
    fragmentTransaction.commit();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Either detail screen returning RESULT_OK reloads the current tab from page 1.
    if (resultCode == Activity.RESULT_OK && requestCode == 501) {
      refreshData();
    } else if (requestCode == Constants.REQUEST_CODE_REFRESH_OR_BACK && resultCode == Activity.RESULT_OK) {
      refreshData();
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Cancelling makes AsyncTask skip onPostExecute, which would otherwise touch views that no
    // longer exist.
    if (asyncGetLoads != null && asyncGetLoads.getStatus() == AsyncTask.Status.RUNNING) {
      asyncGetLoads.cancel(true);
    }
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }

  private void refreshData() {
    if (Utils.isNetworkAvailable(getActivity())) {
      // Resetting to page 0 of 1 makes the next fetch ask for page 1 and keeps onScroll from
      // paging until the server reports a count.
      totalPageCount = 1;
      pageNo = 0;
      // The list is cleared here, before the fetch, so the adapter shows an empty list until the
      // new page arrives.
      loadDetailList.clear();
      callAsyncGetLoads();
    } else {
      // Without a network the fetch is skipped, so the tabs are re-enabled here instead of in
      // onPostExecute.
      setRadioTabEnable(true);
      Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
    }
  }
}
