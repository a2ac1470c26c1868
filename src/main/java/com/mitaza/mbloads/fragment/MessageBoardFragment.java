/*
 * Shows a paged list of message threads from a web service: bindViews builds the adapter over
 * threadList and starts the first AsyncGetThreads, whose background step asks WSGetThreads for
 * page pageNo + 1 and whose UI-thread step appends the page and advances the paging counters.
 * onScroll requests the next page when the last row is visible and pageNo is below totalPageCount,
 * while a swipe or an OK result from the detail screen goes through refreshData, which resets
 * paging and empties the list first. Tapping a row marks it read and opens MessageDetailFragment
 * on top of this hidden fragment, which keeps its list. progressDialog, pageNo, totalPageCount and
 * threadList are shared by these paths on the UI thread.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.mitaza.mbloads.R;
import com.mitaza.mbloads.adapter.MessageBoardAdapter;
import com.mitaza.mbloads.model.MessageBoardModel;
import com.mitaza.mbloads.utils.Constants;
import com.mitaza.mbloads.utils.Utils;
import com.mitaza.mbloads.webservices.WSConstants;
import com.mitaza.mbloads.webservices.WSGetThreads;

import java.util.ArrayList;

/**
 * This screen will display a list of all message threads.
 */
public class MessageBoardFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener {

    /**
     * Kept so callAsyncGetThreads can tell whether a load is already running and so onDestroyView
     * and refreshData can cancel it. An AsyncTask runs only once, so each finished task is
     * replaced.
     */
    private AsyncGetThreads asyncGetThreads;
    /**
     * The only list the adapter reads; refreshData clears it in place rather than replacing it, so
     * the adapter built in setAdapter keeps showing the same object.
     */
    private ArrayList<MessageBoardModel> threadList;
    private MessageBoardAdapter adapter;

    /**
     * Replaced by each load and also dismissed by refreshData and onDestroyView, so whichever runs
     * last closes the current spinner.
     */
    private ProgressDialog progressDialog;

    private ListView lvMessages;
    private TextView tvEmpty;

    /**
     * pageNo is the last page received, and 0 means none yet. totalPageCount starts at 1 so the
     * first page passes the onScroll check before the server's total is known.
     */
    private int pageNo = 0;
    private int totalPageCount = 1;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Time in elapsedRealtime milliseconds of the last accepted tap, shared by onClick and
     * onItemClick, so a tap on either within MAX_CLICK_INTERVAL of the other is ignored.
     */
    private long mLastClickTime = 0;

    public MessageBoardFragment() {
        // Required empty public constructor
    }

    /**
     * One page load: doInBackground makes the blocking service call off the UI thread, and
     * onPostExecute applies its result to the list and views on the UI thread.
     */
    private class AsyncGetThreads extends
            AsyncTask<Void, Void, Void> {
        private WSGetThreads wsGetThreads;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(getActivity());

            if (!getActivity().isFinishing()) {
                // During a pull the swipe layout shows its own indicator, so the modal spinner is
                // used only for loads not started by a swipe.
                if (!swipeRefreshLayout.isRefreshing()) {
                    progressDialog.show();
                    progressDialog.setCancelable(false);
                    progressDialog.setContentView(R.layout.progress_indicator);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Asks for the page after pageNo, so the first call asks for page "1". pageNo counts
            // pages received, not pages requested.
            wsGetThreads = new WSGetThreads(getActivity());
            wsGetThreads.executeService(String.valueOf(pageNo + 1));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The spinner is closed before the result is examined, so it goes away on success,
            // failure and error alike.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (!isCancelled()) {
                // Until a page arrives, paging stops where the loaded pages end, so a failed page
                // is never skipped and the next refresh asks for it again.
                totalPageCount = pageNo;
                // A success with a null list leaves pageNo unchanged and totalPageCount equal to
                // it, which stops paging: after page 2 of 5, pageNo is 2, total becomes 2, and 2 <
                // 2 fails in onScroll until a refresh.
                if (wsGetThreads.getStatus() == WSConstants.STATUS_SUCCESS) {
                    if (wsGetThreads.getThreadList() != null) {

                        // Example: with pageNo 0 the request was page "1"; pageNo becomes 1 and
                        // totalPageCount takes the server total, say 3, so onScroll keeps loading
                        // until pageNo reaches 3.
                        pageNo++;
                        totalPageCount = wsGetThreads.getTotalPage();
                        threadList.addAll(wsGetThreads.getThreadList());
                        adapter.notifyDataSetChanged();
                    }

                } else if (wsGetThreads.getStatus() == WSConstants.STATUS_FAIL) {
                    // Logout and suspended codes get the logout dialog; any other failure code
                    // shows the server's own message.
                    if (wsGetThreads.getCode()==WSConstants.STATUS_LOGOUT||wsGetThreads.getCode()==WSConstants.STATUS_SUSPENDED) {
                        Utils.displayLogoutDialog(getActivity(),
                                getString(R.string.app_name),
                                wsGetThreads.getMessage());
                    }
                    else {
                        Utils.displayDialog(getActivity(),
                                getString(R.string.app_name),
                                wsGetThreads.getMessage());
                    }
                } else {
                    Utils.displayDialog(getActivity(),
                            getString(R.string.app_name),
                            getString(R.string.alert_error_occurred));
                }

                // Stops the pull indicator after every completed load, whether or not a swipe
                // started it.
                swipeRefreshLayout.setRefreshing(false);

                // The empty text shows when nothing is loaded, including after a failed first
                // page.
                if (threadList != null && threadList.size() > 0) {
                    tvEmpty.setVisibility(View.GONE);
                } else {
                    tvEmpty.setVisibility(View.VISIBLE);
                }

            }
        }

    }

    /**
     * A RUNNING task falls through both branches, so the repeated onScroll calls made while the
     * last row stays visible start no second request for the same page.
     */
    private void callAsyncGetThreads() {	/* Start a new worker thread if one does not exist, or if it is finished */
        if (asyncGetThreads != null
                && asyncGetThreads.getStatus() == AsyncTask.Status.PENDING) {
            asyncGetThreads
                    .execute();
        } else if (asyncGetThreads == null
                || asyncGetThreads.getStatus() == AsyncTask.Status.FINISHED) {
            asyncGetThreads = new AsyncGetThreads();
            asyncGetThreads
                    .execute();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_message_board,
                container, false);
        bindViews(view);
        return view;
    }

    private void openMessageDetailFragment(int position) {

        // An empty list opens nothing; position is used as an index into threadList.
        if (threadList != null && threadList.size() > 0) {
            // Marked read locally so the row shows as read when this fragment is shown again and
            // onHiddenChanged redraws it.
            threadList.get(position).setIsRead("1");
            MessageDetailFragment fragment = new MessageDetailFragment();

            FragmentTransaction transaction = getFragmentManager()
                    .beginTransaction();

            Bundle bundle = new Bundle();
            bundle.putString("threadId",
                    threadList.get(position).getThreadId());
            fragment.setArguments(bundle);
            // The request code and target let the detail screen report back through
            // onActivityResult, where RESULT_OK triggers refreshData.
            fragment.setTargetFragment(MessageBoardFragment.this,
                    Constants.REQUEST_CODE_REFRESH_OR_BACK);

            transaction.setCustomAnimations(
                    R.animator.slide_fragment_horizontal_right_in,
                    R.animator.slide_fragment_horizontal_left_out,
                    R.animator.slide_fragment_horizontal_left_in,
                    R.animator.slide_fragment_horizontal_right_out);

            // Added and this fragment hidden, not replaced, so its view, list and scroll position
            // survive under the detail screen and reappear when the back stack pops.
            transaction.add(R.id.activity_home_container, fragment,
                    MessageDetailFragment.class.getSimpleName());
            transaction.addToBackStack(MessageBoardFragment.class
                    .getSimpleName());
            transaction.hide(this);
            transaction.commit();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code or result keeps the current list as it is.
        if (requestCode == Constants.REQUEST_CODE_REFRESH_OR_BACK
                && resultCode == Activity.RESULT_OK) {

            /** Refresh list to show updated status of message thread **/
            refreshData();
        }
    }

    @Override
    protected void bindViews(View view) {

        final TextView tvTitle = (TextView) view
                .findViewById(R.id.actionbar_with_toggle_tv_title);
        ImageButton ibBack = (ImageButton) view
                .findViewById(R.id.actionbar_with_back_ib_back);
        ImageButton ibNotification = (ImageButton) view
                .findViewById(R.id.actionbar_with_toggle_ib_notification);
        final TextView tvCount = (TextView) view
                .findViewById(R.id.actionbar_with_toggle_tv_notification_count);
        ImageButton ibMessage = (ImageButton) view
                .findViewById(R.id.actionbar_with_toggle_ib_message);
        ImageButton ibCreateMessage = (ImageButton) view
                .findViewById(R.id.actionbar_with_toggle_ib_createMsg);

        tvTitle.setText(getActivity().getResources().getString(
                R.string.message_board_header_title));
        tvCount.setVisibility(View.INVISIBLE);
        ibNotification.setVisibility(View.INVISIBLE);
        ibMessage.setVisibility(View.GONE);
        ibCreateMessage.setVisibility(View.VISIBLE);
        // Both buttons route to onClick, which relies on super.onClick for their handling, since
        // the switch below has no cases.
        ibCreateMessage.setOnClickListener(this);
        ibBack.setOnClickListener(this);

        lvMessages = (ListView) view
                .findViewById(R.id.fragment_message_board_lv_messages);

        swipeRefreshLayout = (SwipeRefreshLayout) view
                .findViewById(R.id.fragment_message_board_swipe_refresh_layout);

        swipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark,
                android.R.color.holo_red_dark);

        swipeRefreshLayout.setOnRefreshListener(this);
        lvMessages.setOnItemClickListener(this);
        lvMessages.setDrawSelectorOnTop(true);
        lvMessages.setOnScrollListener(this);

        // Must follow the lookup of lvMessages, which it sets the adapter on, and precede the
        // first load, whose onPostExecute adds to threadList.
        setAdapter();

        tvEmpty = (TextView) view
                .findViewById(R.id.fragment_message_board_tv_empty_view);

        // Without a network the first page is not requested and the list stays empty behind the
        // dialog; tvEmpty is already bound before this point, as onPostExecute sets its
        // visibility.
        if (Utils.isNetworkAvailable(getActivity())) {
            callAsyncGetThreads();

        } else {
            Utils.displayDialog(getActivity(), getString(R.string.app_name),
                    getString(R.string.alert_no_internet));
        }
    }


    private void refreshData() {
        if (Utils.isNetworkAvailable(getActivity())) {
            // Paging is reset and the list cleared before the call, so the next request is page 1
            // into an empty list. A page request still running is cancelled and dropped, so its
            // threads never land in the cleared list and a new task starts.
            totalPageCount = 1;
            pageNo = 0;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (asyncGetThreads != null
                    && asyncGetThreads.getStatus() == AsyncTask.Status.RUNNING) {
                asyncGetThreads.cancel(true);
                asyncGetThreads = null;
            }
            threadList.clear();
            adapter.notifyDataSetChanged();
            callAsyncGetThreads();
        } else {
            // No load will start, so the pull indicator has to be stopped here.
            swipeRefreshLayout.setRefreshing(false);
            Utils.displayDialog(getActivity(), getString(R.string.app_name),
                    getString(R.string.alert_no_internet));
        }
    }

    private void setAdapter() {
        threadList = new ArrayList<>();
        adapter = new MessageBoardAdapter(getActivity(), threadList);
        lvMessages.setAdapter(adapter);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Redraws when the detail screen is popped, so changes made while hidden, such as the read
        // flag, appear.
        if (!hidden && adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {

        super.onClick(v);

        // Debounce: a tap within MAX_CLICK_INTERVAL of the last accepted tap is dropped.
        if (SystemClock.elapsedRealtime() - mLastClickTime < Constants.MAX_CLICK_INTERVAL) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        switch (v.getId()) {

        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        // Example: with 20 rows, firstVisibleItem 15 and 5 visible, 15 + 5 == 20, so the next page
        // is requested. The adapter count check keeps an empty list from triggering paging, as
        // bindViews loads the first page.
        if (pageNo < totalPageCount && adapter != null && adapter.getCount() > 0
                && (firstVisibleItem + visibleItemCount) == totalItemCount) {
            getNextPostListBundle();
        }
    }

    private void getNextPostListBundle() {

        // Scroll-triggered loads also need a network; otherwise a dialog is shown and no page is
        // requested.
        if (Utils.isNetworkAvailable(getActivity())) {
            callAsyncGetThreads();
        } else {
            Utils.displayDialog(getActivity(), getString(R.string.app_name),
                    getString(R.string.alert_no_internet));
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // AsyncTask runs onCancelled rather than onPostExecute for a cancelled task, so the late
        // result never touches this destroyed view.
        if (asyncGetThreads != null
                && asyncGetThreads.getStatus() == AsyncTask.Status.RUNNING) {
            asyncGetThreads.cancel(true);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Same debounce as onClick, sharing mLastClickTime.
        if (SystemClock.elapsedRealtime() - mLastClickTime < Constants.MAX_CLICK_INTERVAL) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        openMessageDetailFragment(position);

    }

    @Override
    public void onRefresh() {
        refreshData();
    }

}
