/*
 * Lets the user pick an employee from a spinner and send them a typed message through a web
 * service. When the view is created, it fills the header and shows the stored notification count.
 * If the device is online, it also starts a background task that loads the employee list. A Send
 * click is debounced, ignored for blank text, and starts a second task with the trimmed text and
 * the selected employee id. Both tasks share one progress dialog field. Their results lead to
 * alerts, a logout dialog, or a success dialog that pops back and reports to the target fragment.
 */
package com.mitaza.mbloads.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.R;
import com.mitaza.mbloads.model.NameIdModel;
import com.mitaza.mbloads.utils.Constants;
import com.mitaza.mbloads.utils.Preference;
import com.mitaza.mbloads.utils.Utils;
import com.mitaza.mbloads.webservices.WSConstants;
import com.mitaza.mbloads.webservices.WSGetEmployeeList;
import com.mitaza.mbloads.webservices.WSSendMessage;

import java.util.ArrayList;

/**
 * Creates the messages to the employees.<br/>
 * 
 */
public class CreateMessageFragment extends BaseFragment {

	private Button btnSend;

	private Spinner spEmployee;

	private EditText etWriteMessage;

	/**
	 * Shared by both tasks: each onPreExecute replaces it and each onPostExecute dismisses
	 * whatever instance is current.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Filled from the web service result; setEmployeeList appends a hint row to the end of this
	 * same list.
	 */
	private ArrayList<NameIdModel> employeeList;

	/**
	 * Sent as the thread argument of every message; nothing here reassigns it, so each send uses
	 * "0".
	 */
	private String THREAD_ID = "0";

	/**
	 * Kept so that a pending task can be started, a finished one replaced, and a running one
	 * cancelled in onDestroyView.
	 */
	private AsyncSendMessage asyncSendMessage;

	private AsyncGetEmployeeList asyncGetEmployeeList;

	// Handle multiple click on any button.
	private long mLastClickTime = 0;
 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_create_message, container, false);
		bindViews(view);
		return view;
	}

	@Override
	protected void bindViews(View view) {
		TextView tvTitle = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_title);
		ImageButton ibBack = (ImageButton) view.findViewById(R.id.actionbar_with_back_ib_back);
		ImageButton ibNotification = (ImageButton) view.findViewById(R.id.actionbar_with_toggle_ib_notification);
		ImageButton ibMessage = (ImageButton) view.findViewById(R.id.actionbar_with_toggle_ib_message);
		TextView tvNotificationCount = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_notification_count);

		etWriteMessage = (EditText) view.findViewById(R.id.fragment_create_message_etWriteMessage);
		btnSend = (Button) view.findViewById(R.id.fragment_create_message_btnSend);

		spEmployee = (Spinner) view.findViewById(R.id.fragment_create_message_sp_to_list);

		tvTitle.setText(getActivity().getResources().getString(R.string.create_message_header_title));
		ibMessage.setVisibility(View.INVISIBLE);

		// Updating notification count.
		Preference preference = ((MbLoads) getActivity().getApplicationContext()).getPreference();
		// The count is kept as a string, so the badge hides only for the exact text "0".
		if (preference.getNotificationCount().equalsIgnoreCase("0")) {
			tvNotificationCount.setVisibility(View.GONE);
		} else {
			tvNotificationCount.setVisibility(View.VISIBLE);
			tvNotificationCount.setText("" + preference.getNotificationCount());
		}

		ibBack.setOnClickListener(this);
		btnSend.setOnClickListener(this);
		ibNotification.setVisibility(View.INVISIBLE);
		// With no network the employee list is never requested, so the spinner gets no adapter.
		if (Utils.isNetworkAvailable(getActivity())) {
			callAsyncGetEmployeeList();
		} else {
			Utils.displayDialogWithPopBackStack(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
		}
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);

		// A click within MAX_CLICK_INTERVAL milliseconds of the last accepted click is dropped;
		// only accepted clicks move the timestamp forward.
		if (SystemClock.elapsedRealtime() - mLastClickTime < Constants.MAX_CLICK_INTERVAL) {
			return;
		}

		mLastClickTime = SystemClock.elapsedRealtime();

		// Clicks on other views, or a message that is empty after trimming, do nothing here beyond
		// updating the debounce timestamp.
		if (view == btnSend && !TextUtils.isEmpty(etWriteMessage.getText().toString().trim())) {
			if (Utils.isNetworkAvailable(getActivity())) {
				callAsyncSendMessage();
			} else {
				Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
			}
		}
	}

	/**
	 * Calls Asynchronous Modal for sending the written message to the selected employee.
	 */
	private void callAsyncSendMessage() {
		// setEmployeeList selects the hint row by default and never sets its id, so the isEmpty
		// check below blocks a send until a real employee is chosen, as long as an unset id reads
		// as null or empty.
		NameIdModel model = (NameIdModel) spEmployee.getSelectedItem();
		String toId = model.getId();
		if (!TextUtils.isEmpty(toId)) {
			// An AsyncTask can run only once. A pending task is started and a finished one is
			// replaced. A running one is left alone, so a second send while one is in flight is
			// dropped.
			if (asyncSendMessage != null && asyncSendMessage.getStatus() == AsyncTask.Status.PENDING) {
				asyncSendMessage.execute(etWriteMessage.getText().toString().trim(), toId);
			} else if (asyncSendMessage == null || asyncSendMessage.getStatus() == AsyncTask.Status.FINISHED) {
				asyncSendMessage = new AsyncSendMessage();
				asyncSendMessage.execute(etWriteMessage.getText().toString().trim(), toId);
			}
		}
	}

	/**
	 * Calls Asynchronous Modal for getting employee list.
	 */
	private void callAsyncGetEmployeeList() {
		// Same start-or-replace pattern as callAsyncSendMessage, so a reload requested while the
		// list is still loading is ignored.
		if (asyncGetEmployeeList != null && asyncGetEmployeeList.getStatus() == AsyncTask.Status.PENDING) {
			asyncGetEmployeeList.execute();
		} else if (asyncGetEmployeeList == null || asyncGetEmployeeList.getStatus() == AsyncTask.Status.FINISHED) {
			asyncGetEmployeeList = new AsyncGetEmployeeList();
			asyncGetEmployeeList.execute();
		}
	}

	/**
	 * Displays the dialog message; on OK it pops the fragment backstack and reports the result to the target fragment.
	 * 
	 * @param title
	 *            - Dialog Title
	 * @param message
	 *            - Display Message
	 */
	private void displaySuccessDialog(String title, String message) {
		// Not cancelable, so the user must press OK, which is the only path here that pops the
		// back stack and notifies the caller.
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
		alertDialog.setTitle(title);
		alertDialog.setCancelable(false);
		alertDialog.setMessage(message);

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Requires whoever opened this fragment to have set a target fragment; it receives
				// REQUEST_CODE_REFRESH_OR_BACK with RESULT_OK and no data.
				getFragmentManager().popBackStack();
				getTargetFragment().onActivityResult(Constants.REQUEST_CODE_REFRESH_OR_BACK, Activity.RESULT_OK, null);
			}
		});

		// The dialog is skipped when the activity is already finishing.
		if (!getActivity().isFinishing()) {
			alertDialog.show();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dismissed here so the progress dialog does not outlive the fragment's view.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		// Running tasks are cancelled, and their onPostExecute then skips all result handling.
		if (asyncSendMessage != null && asyncSendMessage.getStatus() == AsyncTask.Status.RUNNING) {
			asyncSendMessage.cancel(true);
		}

		if (asyncGetEmployeeList != null && asyncGetEmployeeList.getStatus() == AsyncTask.Status.RUNNING) {
			asyncGetEmployeeList.cancel(true);
		}
	}

	/**
	 * This asynchronous modal for getting the employee list seperately.
	 */
	private class AsyncGetEmployeeList extends AsyncTask<Void, Void, Void> {

		private WSGetEmployeeList wsGetEmployeeList;

		@Override
		protected Void doInBackground(Void... params) {
			// The service runs synchronously on the worker thread. Its status, code, message and
			// list are read afterwards in onPostExecute on the main thread.
			wsGetEmployeeList = new WSGetEmployeeList(getActivity());
			wsGetEmployeeList.executeService();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (!isCancelled()) {
				if (wsGetEmployeeList.getStatus() == WSConstants.STATUS_SUCCESS) {
					// A null or empty list is treated as a failure: the server message is shown
					// instead of an empty spinner.
					if (wsGetEmployeeList.getEmployeeList() != null && wsGetEmployeeList.getEmployeeList().size() > 0) {
						employeeList = wsGetEmployeeList.getEmployeeList();
						setEmployeeList();
					} else {
						Utils.displayDialogWithPopBackStack(getActivity(), getString(R.string.app_name), wsGetEmployeeList.getMessage());
					}
				} else if (wsGetEmployeeList.getStatus() == WSConstants.STATUS_FAIL) {
					// Logout and suspended codes get the logout dialog; any other failure code
					// shows the server's message.
					if (wsGetEmployeeList.getCode() == WSConstants.STATUS_LOGOUT || wsGetEmployeeList.getCode() == WSConstants.STATUS_SUSPENDED) {
						Utils.displayLogoutDialog(getActivity(), getString(R.string.app_name), wsGetEmployeeList.getMessage());
					} else {
						Utils.displayDialogWithPopBackStack(getActivity(), getString(R.string.app_name), wsGetEmployeeList.getMessage());
					}
				} else {
					Utils.displayDialogWithPopBackStack(getActivity(), getString(R.string.app_name), getString(R.string.alert_error_occurred));
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(getActivity());
			// The dialog object is created even when the activity is finishing but only shown
			// otherwise. setContentView is called after show to swap in the custom indicator
			// layout.
			if (!getActivity().isFinishing()) {
				progressDialog.show();
				progressDialog.setCancelable(false);
				progressDialog.setContentView(R.layout.progress_indicator);
			}
		}
	}

	/**
	 * This is used for setting the employee list on the spinner.
	 */
	private void setEmployeeList() {
		// Example with three employees: the hint is appended at index 3, giving four items.
		// getCount reports 3, so the dropdown lists only the employees, and setSelection(3)
		// selects the hidden hint so it appears as the initial prompt.
		if (employeeList != null && employeeList.size() > 0) {
			NameIdModel model = new NameIdModel();
			model.setName(getString(R.string.spinner_message_to));
			employeeList.add(model);
			ArrayAdapter<NameIdModel> adapter = new ArrayAdapter<NameIdModel>(getActivity(), R.layout.row_location, employeeList) {
				@Override
				public int getCount() {
					int count = super.getCount();
					// Hides the last item, the hint, from the dropdown; an empty adapter keeps its
					// count of zero.
					return count > 0 ? count - 1 : count;
				}
			};
			spEmployee.setAdapter(adapter);
			spEmployee.setSelection(adapter.getCount());
		}
	}

	/**
	 * This asynchronous modal for sending the messages to employee list seperately.
	 */
	private class AsyncSendMessage extends AsyncTask<String, Void, Void> {

		private WSSendMessage wsSendMessage;

		@Override
		protected Void doInBackground(String... params) {
			wsSendMessage = new WSSendMessage(getActivity());
			// params hold the trimmed text, then the recipient id, in the order
			// callAsyncSendMessage passes them.
			wsSendMessage.executeService(params[0], THREAD_ID, params[1]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (!isCancelled()) {
				// A success without a message model shows nothing and leaves the typed text in
				// place.
				if (wsSendMessage.getStatus() == WSConstants.STATUS_SUCCESS) {
					if (wsSendMessage.getMessageModel() != null) {
						etWriteMessage.setText("");
						displaySuccessDialog(getString(R.string.app_name), wsSendMessage.getMessage());
					}
				} else if (wsSendMessage.getStatus() == WSConstants.STATUS_FAIL) {
					if (wsSendMessage.getCode() == WSConstants.STATUS_LOGOUT || wsSendMessage.getCode() == WSConstants.STATUS_SUSPENDED) {
						Utils.displayLogoutDialog(getActivity(), getString(R.string.app_name), wsSendMessage.getMessage());
					} else {
						// Unlike the list task, failures here use displayDialog, and the typed
						// text is not cleared, so it remains for a retry.
						Utils.displayDialog(getActivity(), getString(R.string.app_name), wsSendMessage.getMessage());
					}
				} else {
					Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_error_occurred));
				}

			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Same progress setup as the list task, replacing the shared field with a new dialog.
			progressDialog = new ProgressDialog(getActivity());
			if (!getActivity().isFinishing()) {
				progressDialog.show();
				progressDialog.setCancelable(false);
				progressDialog.setContentView(R.layout.progress_indicator);
			}
		}
	}
}
