/*
 * Collects an email address, checks it, and sends it with a role taken from the fragment arguments
 * to the password-reset web service on a background task. A tap on Send is throttled, then checked
 * in order for an empty field, email format and network, and only then reaches
 * callAsyncTaskForgotPassword. The task shows a non-cancelable progress dialog, calls the service
 * off the main thread, and on success opens a dialog that shows the email and leaves the screen.
 * onDestroyView cancels a running task and dismisses the progress dialog.
 */
package com.mitaza.mbloads.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mitaza.mbloads.R;
import com.mitaza.mbloads.utils.Constants;
import com.mitaza.mbloads.utils.Utils;
import com.mitaza.mbloads.webservices.WSConstants;
import com.mitaza.mbloads.webservices.WSForgotPassword;

public class ForgotPasswordFragment extends BaseFragment
{
	/**
	 * Trimmed text from the last accepted Send tap; the success dialog shows this value.
	 */
	private String emailID;
	private EditText etEmailID;
	private Button btnSend;
	/**
	 * Elapsed-realtime timestamp of the last accepted Send tap, used to drop taps that come within
	 * Constants.MAX_CLICK_INTERVAL of it.
	 */
	private long mLastClickTime = 0;
	private ProgressDialog progressDialog;
	/**
	 * Stays null when the fragment has no arguments; it is passed as the second service parameter
	 * either way.
	 */
	private String role = null;

	private AsyncTaskForgotPassword asyncTaskForgotPassword;

	private void callAsyncTaskForgotPassword(String emailId, String role)
	{
		// An AsyncTask can be executed only once, so an unexecuted instance is run, a finished one
		// is replaced, and a RUNNING one matches neither branch, so a second request is ignored
		// while one is in flight.
		if (asyncTaskForgotPassword != null && asyncTaskForgotPassword.getStatus() == android.os.AsyncTask.Status.PENDING)
		{
			asyncTaskForgotPassword.execute(emailId, role);
		}
		else if (asyncTaskForgotPassword == null || asyncTaskForgotPassword.getStatus() == android.os.AsyncTask.Status.FINISHED)
		{
			asyncTaskForgotPassword = new AsyncTaskForgotPassword();
			asyncTaskForgotPassword.execute(emailId, role);
		}
	}

	/************************************************
	 * SHOW SUCCESS DIALOG
	 **************************************************/

	private void dialogForgotPassword()
	{
		Dialog dlg = new Dialog(getActivity());
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = dlg.getWindow();
		// The transparent window background lets the layout draw its own shape instead of the
		// default dialog frame.
		window.setBackgroundDrawableResource(android.R.color.transparent);
		dlg.setContentView(R.layout.dialog_forgot_password);
		dlg.show();
		// Views are looked up after show(), once the content view has been inflated into the
		// dialog.
		TextView btnOk = (TextView) dlg.findViewById(R.id.dlg_frgt_pass_btnOk);
		TextView tvEmailId = (TextView) dlg.findViewById(R.id.dlg_frgt_pass_tvEmailId);
		tvEmailId.setText(emailID);
		btnOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dlg.dismiss();
				// OK also pops the back stack, so a successful reset closes this screen.
				getFragmentManager().popBackStack();
			}
		});
	}

	private class AsyncTaskForgotPassword extends android.os.AsyncTask<String, Void, Void>
	{

		private WSForgotPassword wsForgotPassword;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setCancelable(false);
			// The dialog is always created, so the later isShowing checks are safe, but it is
			// shown only while the fragment is visible.
			if (isVisible())
			{
				progressDialog.show();
				progressDialog.setContentView(R.layout.progress_indicator);
			}
		}

		@Override
		protected Void doInBackground(String... params)
		{
			wsForgotPassword = new WSForgotPassword(getActivity());
			// params[0] is the email and params[1] the role, matching the order used in
			// callAsyncTaskForgotPassword.
			wsForgotPassword.executeService(params[0], params[1]);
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
				if (wsForgotPassword.getStatus() == WSConstants.STATUS_SUCCESS)
				{
					dialogForgotPassword();
				}
				else if (wsForgotPassword.getStatus() == WSConstants.STATUS_FAIL)
				{
					// Logout and suspended codes get the logout dialog; any other failure shows
					// the server's message.
					if (wsForgotPassword.getCode() == WSConstants.STATUS_LOGOUT || wsForgotPassword.getCode() == WSConstants.STATUS_SUSPENDED)
					{
						Utils.displayLogoutDialog(getActivity(), getString(R.string.app_name), wsForgotPassword.getMessage());
					}
					else
					{
						Utils.displayDialog(getActivity(), getString(R.string.app_name), wsForgotPassword.getMessage());
					}
				}
				else
				{
					// Any status other than success or fail falls back to a generic error alert.
					Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_error_occurred));
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_forgot_password, container, false);

		Bundle bundle = getArguments();
		if (bundle != null)
		{
			role = bundle.getString("roleforforgotpassword");
		}
		bindViews(v);
		return v;
	}

	@Override
	protected void bindViews(View v)
	{
		TextView tvTitle = (TextView) v.findViewById(R.id.actionbar_with_toggle_tv_title);
		ImageButton imgBack = (ImageButton) v.findViewById(R.id.actionbar_with_back_ib_back);
		ImageButton imgNotification = (ImageButton) v.findViewById(R.id.actionbar_with_toggle_ib_notification);
		ImageButton imgMassageAlert = (ImageButton) v.findViewById(R.id.actionbar_with_toggle_ib_message);
		TextView tvNotificationCount = (TextView) v.findViewById(R.id.actionbar_with_toggle_tv_notification_count);

		etEmailID = (EditText) v.findViewById(R.id.frag_frgt_pass_etEmailID);
		btnSend = (Button) v.findViewById(R.id.frag_frgt_pass_btnSend);
		btnSend.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Example: if MAX_CLICK_INTERVAL were 1000 ms, a second tap 400 ms after an
				// accepted one returns here without touching the timestamp.
				if (SystemClock.elapsedRealtime() - mLastClickTime < Constants.MAX_CLICK_INTERVAL)
					return;
				mLastClickTime = SystemClock.elapsedRealtime();
				emailID = etEmailID.getText().toString().trim();
				if (!TextUtils.isEmpty(emailID))
				{
					if (Utils.isValidEmailId(emailID))
					{
						if (Utils.isNetworkAvailable(getActivity()))
						{
							callAsyncTaskForgotPassword(emailID, role);
						}
						else
						{
							Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
						}
					}
					else
					{
						Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_valid_email));
					}
				}
				else
				{
					Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_enter_email));
				}
			}
		});

		// The shared action bar's notification and message widgets are hidden on this screen.
		tvNotificationCount.setVisibility(View.INVISIBLE);
		imgNotification.setVisibility(View.INVISIBLE);
		imgMassageAlert.setVisibility(View.INVISIBLE);
		tvTitle.setText(getActivity().getResources().getString(R.string.forgot_password_header_title));
		// Back taps go to the onClick this fragment inherits.
		imgBack.setOnClickListener(this);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// A running task is interrupted so it does not deliver a result to a destroyed view.
		if (asyncTaskForgotPassword != null && asyncTaskForgotPassword.getStatus() == android.os.AsyncTask.Status.RUNNING)
			asyncTaskForgotPassword.cancel(true);
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}
}
