/*
 * Shows a ranked list from the leaderboard web service for the criterion chosen in a spinner and
 * an optional month chosen in a filter dialog. bindViews wires the views, builds the list and
 * spinner adapters, and starts the first fetch. Later fetches come from a spinner change, a swipe
 * refresh or a filter result, and all go through refreshData, which drops any running fetch,
 * empties the list and starts a new one. The task appends results to leaderBoardList, which the
 * adapter also holds. It then updates the adapter's criterion, stops the refresh indicator and
 * toggles the empty view.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mitaza.mbloads.R;
import com.mitaza.mbloads.adapter.LeaderBoardAdapter;
import com.mitaza.mbloads.dialog.DialogFilter;
import com.mitaza.mbloads.model.FilterModel;
import com.mitaza.mbloads.model.LeaderBoardModel;
import com.mitaza.mbloads.utils.Constants;
import com.mitaza.mbloads.utils.Utils;
import com.mitaza.mbloads.webservices.WSConstants;
import com.mitaza.mbloads.webservices.WSGetLeaderBoard;

import java.util.ArrayList;

public class LeaderBoardFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener
{

	private SwipeRefreshLayout swipeRefreshLayout;
	private ListView lvLeaderBoard;
	/**
	 * The same instance is held by boardAdapter, so it is cleared and appended in place rather
	 * than reassigned; the list redraws only after notifyDataSetChanged.
	 */
	private ArrayList<LeaderBoardModel> leaderBoardList;
	private LeaderBoardAdapter boardAdapter;
	private Spinner spCriteria;
	private long mLastClickTime = 0;
	private TextView tvEmpty;

	/**
	 * Null until the filter dialog returns a result; the background task reads its from-month, and
	 * the current value is handed back to the dialog when it is opened again.
	 */
	private FilterModel filterModel;
	private ProgressDialog progressDialog;

	/**
	 * Only one fetch is tracked at a time; refreshData and onDestroyView both look at its status.
	 */
	private AsyncGetLeaderBoard asyncGetLeaderBoard;

	private void callAsyncGetLeaderBoard()
	{
		// Same single-use rule as any AsyncTask: a pending instance is run, a finished one is
		// replaced, and a running one makes this call do nothing. The selected spinner text
		// becomes the criterion sent to the service.
		if (asyncGetLeaderBoard != null && asyncGetLeaderBoard.getStatus() == android.os.AsyncTask.Status.PENDING)
		{
			asyncGetLeaderBoard.execute(spCriteria.getSelectedItem().toString());
		}
		else if (asyncGetLeaderBoard == null || asyncGetLeaderBoard.getStatus() == android.os.AsyncTask.Status.FINISHED)
		{
			asyncGetLeaderBoard = new AsyncGetLeaderBoard();
			asyncGetLeaderBoard.execute(spCriteria.getSelectedItem().toString());
		}
	}

	private void refreshData()
	{
		if (Utils.isNetworkAvailable(getActivity()))
		{
			// onPostExecute appends with addAll, so the list must be emptied first or each refresh
			// would duplicate rows. A fetch still running is cancelled and dropped, so its rows for
			// the old criterion or month never land and a new fetch starts.
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			if (asyncGetLeaderBoard != null && asyncGetLeaderBoard.getStatus() == android.os.AsyncTask.Status.RUNNING)
			{
				asyncGetLeaderBoard.cancel(true);
				// cancel() leaves the status at RUNNING until the task winds down, so without
				// clearing the field, callAsyncGetLeaderBoard would match neither branch and no
				// new fetch would start.
				asyncGetLeaderBoard = null;
			}
			leaderBoardList.clear();
			boardAdapter.notifyDataSetChanged();
			callAsyncGetLeaderBoard();
		}
		else
		{
			// Without a network the swipe indicator is stopped here, because no task will stop it;
			// the old rows stay on screen.
			swipeRefreshLayout.setRefreshing(false);
			Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
		}
	}

	private void setAdapters()
	{
		// Must run before any fetch, since refreshData and onPostExecute both use this list and
		// adapter.
		leaderBoardList = new ArrayList<>();
		boardAdapter = new LeaderBoardAdapter(getActivity(), leaderBoardList);
		lvLeaderBoard.setAdapter(boardAdapter);

		// The criteria come from a string array resource; index 0 is selected by default and sent
		// with the first fetch.
		String[] criteria = getResources().getStringArray(R.array.rank_criteria);
		ArrayAdapter<String> criteriaAdapter = new ArrayAdapter<>(getActivity(), R.layout.row_location, criteria);
		spCriteria.setAdapter(criteriaAdapter);
		spCriteria.setSelection(0);
	}

	@Override
	public void onRefresh()
	{
		refreshData();
	}

	@Override
	protected void bindViews(View v)
	{
		swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.fragment_leader_board_swipe_refresh_layout);
		swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_green_dark, android.R.color.holo_orange_dark, android.R.color.holo_blue_dark, android.R.color.holo_red_dark);
		swipeRefreshLayout.setOnRefreshListener(this);

		TextView tvNotificationCount = (TextView) v.findViewById(R.id.actionbar_with_toggle_tv_notification_count);

		lvLeaderBoard = (ListView) v.findViewById(R.id.fragment_leader_board_lv_loads);
		spCriteria = (Spinner) v.findViewById(R.id.fragment_leader_board_sp_rating_criteria);
		tvEmpty = (TextView) v.findViewById(R.id.fragment_leader_board_tv_empty_view);

		lvLeaderBoard.setDrawSelectorOnTop(true);

		ImageButton imgNav = (ImageButton) v.findViewById(R.id.actionbar_with_toggle_ib_toggle);
		ImageButton imgNotification = (ImageButton) v.findViewById(R.id.actionbar_with_toggle_ib_notification);
		ImageButton imgMassageAlert = (ImageButton) v.findViewById(R.id.actionbar_with_toggle_ib_message);
		TextView tvNotificationMessage = (TextView) v.findViewById(R.id.actionbar_with_toggle_tv_message_notify);
		setBadgeViews(tvNotificationMessage, tvNotificationCount);

		TextView tvTitle = (TextView) v.findViewById(R.id.actionbar_with_toggle_tv_title);

		TextView tvFilter = (TextView) v.findViewById(R.id.row_filter_single_tv_filter);

		tvTitle.setText(R.string.leader_board);

		// Action bar buttons and the filter label all route to onClick below, which handles the
		// filter itself and leaves the rest to the base class.
		imgMassageAlert.setOnClickListener(this);
		imgNotification.setOnClickListener(this);
		imgNav.setOnClickListener(this);
		tvFilter.setOnClickListener(this);

		setAdapters();

		spCriteria.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Skipped during a swipe refresh, whose fetch is already running.
				if (!swipeRefreshLayout.isRefreshing())
					refreshData();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});

		// The first fetch skips refreshData because the list was just created empty and there is
		// nothing to cancel.
		if (Utils.isNetworkAvailable(getActivity()))
		{
			callAsyncGetLeaderBoard();
		}
		else
		{
			Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A filter result is used only when it is OK, carries data and has a filterModel extra; it
		// then triggers a full re-fetch with the new month.
		if (requestCode == Constants.REQUEST_CODE_SET_FILTER && resultCode == Activity.RESULT_OK && data != null)
		{
			if (data.hasExtra("filterModel"))
			{
				filterModel = data.getParcelableExtra("filterModel");
				refreshData();
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		super.onClick(v);

		// super.onClick runs before this throttle, so the base class sees every tap and only the
		// filter handling here is throttled.
		if (SystemClock.elapsedRealtime() - mLastClickTime < Constants.MAX_CLICK_INTERVAL)
			return;
		mLastClickTime = SystemClock.elapsedRealtime();

		switch (v.getId())
		{
			case R.id.row_filter_single_tv_filter:

				DialogFilter dialogFilter = new DialogFilter();
				// The current filterModel is passed in so the dialog can start from the last
				// chosen values.
				dialogFilter.setRequiredFields(false, false, true, false, false, filterModel);
				// Setting this fragment as target sends the dialog's result to onActivityResult
				// with REQUEST_CODE_SET_FILTER.
				dialogFilter.setTargetFragment(this, Constants.REQUEST_CODE_SET_FILTER);
				dialogFilter.show(getFragmentManager(), AssignedFragment.class.getSimpleName());

				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_leader_board, container, false);
		bindViews(v);
		return v;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		if (asyncGetLeaderBoard != null && asyncGetLeaderBoard.getStatus() == android.os.AsyncTask.Status.RUNNING)
			asyncGetLeaderBoard.cancel(true);
	}

	private class AsyncGetLeaderBoard extends AsyncTask<String, Void, Void>
	{

		private WSGetLeaderBoard wsGetLeaderBoard;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			progressDialog = new ProgressDialog(getActivity());

			// The progress dialog is always created but shown only when the activity is not
			// finishing and no swipe indicator is showing, so the two indicators never appear
			// together.
			if (!getActivity().isFinishing() && !swipeRefreshLayout.isRefreshing())
			{
				progressDialog.show();
				progressDialog.setCancelable(false);
				progressDialog.setContentView(R.layout.progress_indicator);
			}
		}

		@Override
		protected Void doInBackground(String... params)
		{
			wsGetLeaderBoard = new WSGetLeaderBoard(getActivity());
			// An empty string is sent for the month when no filter has been chosen.
			wsGetLeaderBoard.executeService(params[0], filterModel != null ? filterModel.getFromMonth() : "");
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();

			if (!isCancelled())
			{
				if (wsGetLeaderBoard.getStatus() == WSConstants.STATUS_SUCCESS)
				{
					// A successful response with a null list adds nothing, so the empty view is
					// shown below.
					if (wsGetLeaderBoard.getLeaderBoardList() != null)
					{
						leaderBoardList.addAll(wsGetLeaderBoard.getLeaderBoardList());
					}
				}
				else if (wsGetLeaderBoard.getStatus() == WSConstants.STATUS_FAIL)
				{

					if (wsGetLeaderBoard.getCode() == WSConstants.STATUS_LOGOUT || wsGetLeaderBoard.getCode() == WSConstants.STATUS_SUSPENDED)
					{
						Utils.displayLogoutDialog(getActivity(), getString(R.string.app_name), wsGetLeaderBoard.getMessage());
					}
					else
					{
						Utils.displayDialog(getActivity(), getString(R.string.app_name), wsGetLeaderBoard.getMessage());
					}
				}
				else
				{
					Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_error_occurred));
				}

				// The criterion is read from the spinner when the result arrives, and the adapter
				// uses it for the rows already appended.
				boardAdapter.setCriteria(spCriteria.getSelectedItem().toString());
				boardAdapter.notifyDataSetChanged();
				// This runs for every result that was not cancelled, including failures, so the
				// swipe indicator always stops.
				swipeRefreshLayout.setRefreshing(false);

				// After a failed refresh the list is empty, because refreshData cleared it, so the
				// empty view is shown.
				if (leaderBoardList != null && leaderBoardList.size() > 0)
				{
					tvEmpty.setVisibility(View.GONE);
				}
				else
				{
					tvEmpty.setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
