/*
 * Shows a form for adding a driver or, when the fragment arguments carry a driver ID, for loading
 * and editing an existing one. bindViews picks the mode, and in edit mode it starts a background
 * fetch whose result fills the form through setDataToView. Clicking the main button runs
 * isValidData, which builds the shared requestResponseModel, and then starts a create or update
 * task that sends that model and reports the outcome in a dialog. Each of the three AsyncTask
 * subclasses shows the shared progress dialog before its network call and dismisses it afterwards,
 * and onDestroyView cancels any task still running.
 */
package com.mitaza.mbloads.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.R;
import com.mitaza.mbloads.model.ProfileUpdateRequestResponseModel;
import com.mitaza.mbloads.utils.Constants;
import com.mitaza.mbloads.utils.DatePickerFragment;
import com.mitaza.mbloads.utils.DateSelector;
import com.mitaza.mbloads.utils.Preference;
import com.mitaza.mbloads.utils.Utils;
import com.mitaza.mbloads.webservices.WSConstants;
import com.mitaza.mbloads.webservices.WSCreateDriver;
import com.mitaza.mbloads.webservices.WSGetDriverDetails;
import com.mitaza.mbloads.webservices.WSUpdateDriver;

public class CreateDriverFragment extends BaseFragment implements View.OnClickListener, DateSelector {

	private EditText etName, etEmailId, etMobileNo, etEmergencyNo, etAddress, etBuisnessName, etHaulerId;
	private TextView tvSeeRate, tvAcceptLoad;
	private RadioButton rbRateYes, rbRateNo, rbAcceptLoadYes, rbAcceptLoadNo, rbGenderMale, rbGenderFemale, rbStatusActive, rbStatusSuspend;
	private Button bvDob, bvAdd;
	/**
	 * Built by isValidData on the UI thread and read by the create and update tasks on their
	 * background threads, so it must be set before either task is started.
	 */
	private ProfileUpdateRequestResponseModel requestResponseModel;
	/**
	 * Elapsed-realtime timestamp of the last accepted click, used by onClick to drop repeated
	 * taps.
	 */
	private long mLastClickTime = 0;
	private ProgressDialog progressDialog;
	/**
	 * The three task fields are reused while still pending and replaced once finished by the call
	 * methods, and onDestroyView cancels them.
	 */
	private AsyncCreateDriver asyncCreateDriver;
	private AsyncUpdateDriverDetails asyncUpdateDriverDetails;
	private AsyncGetDriverDetails asyncGetDriverDetails;
	/**
	 * Empty in create mode; set from the "driverIdforProfile" argument in edit mode and sent by
	 * the get and update tasks.
	 */
	private String driverId = "";
	private boolean isUpdateProfile;

	/**
	 * Make a call to Create driver task
	 */
	private void callCreateDriverTask()
	{
		// A task exists only after the network check and validation pass, so no progress dialog
		// appears on offline or invalid input.
		if (Utils.isNetworkAvailable(getActivity())) {
			if (isValidData()) {
				// A task that is still pending is started, and a new one is made when none exists
				// or the last has finished. A running task matches neither branch, so a click
				// during a request starts nothing.
				if(asyncCreateDriver != null && asyncCreateDriver.getStatus() == AsyncTask.Status.PENDING)
				{
					asyncCreateDriver.execute();
				}
				else if(asyncCreateDriver==null || asyncCreateDriver.getStatus() == AsyncTask.Status.FINISHED)
				{
					asyncCreateDriver = new AsyncCreateDriver();
					asyncCreateDriver.execute();
				}
			}
		}
		else {
			Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
		}
	}

	/**
	 * Fetches the driver named by driverId. It uses the same reuse rules as callCreateDriverTask
	 * but skips validation, since it sends no form data.
	 */
	private void callGetDriverTask() {
		if (Utils.isNetworkAvailable(getActivity())) {
			if(asyncGetDriverDetails != null && asyncGetDriverDetails.getStatus() == AsyncTask.Status.PENDING)
			{
				asyncGetDriverDetails.execute();
			}
			else if(asyncGetDriverDetails==null || asyncGetDriverDetails.getStatus() == AsyncTask.Status.FINISHED)
			{
				asyncGetDriverDetails = new AsyncGetDriverDetails();
				asyncGetDriverDetails.execute();
			}
		}
		else {
			Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
		}
	}

	/**
	 * Make a call to Update driver task
	 */
	private void callUpdateDriverTask()
	{
		// Unlike the fetch, this checks the form first, because the update sends
		// requestResponseModel, which isValidData rebuilds.
		if (Utils.isNetworkAvailable(getActivity())) {
			if (isValidData()) {
				if(asyncUpdateDriverDetails != null && asyncUpdateDriverDetails.getStatus() == AsyncTask.Status.PENDING)
				{
					asyncUpdateDriverDetails.execute();
				}
				else if(asyncUpdateDriverDetails==null || asyncUpdateDriverDetails.getStatus() == AsyncTask.Status.FINISHED)
				{
					asyncUpdateDriverDetails = new AsyncUpdateDriverDetails();
					asyncUpdateDriverDetails.execute();
				}
			}
		}
		else {
			Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
		}
	}

	
	

	/**
	 * validate User input's
	 */
	private boolean isValidData() {
		// Checks run in order (name blank, email blank, email format). The first failure shows its
		// alert and returns false, so only one message is shown per click. Mobile number,
		// emergency number and address are not checked and are sent as typed, even when empty.
		boolean isValidFormat = false;
		String fullName = etName.getText().toString().trim();
		String email = etEmailId.getText().toString().trim();
		String number = etMobileNo.getText().toString().trim();
		String emergencyNo = etEmergencyNo.getText().toString().trim();
		String address = etAddress.getText().toString().trim();
		String dob = bvDob.getText().toString().trim();

	   if(TextUtils.isEmpty(fullName)){
			Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_driver_name_should_not_be_blank));
		}
		else if(TextUtils.isEmpty(email)){
			Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_enter_email));
		}
		else if(!Utils.isValidEmailId(email)){
			Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_valid_email));
		}
		else {
			isValidFormat = true;
			// A new model is made on each successful check, so values from an earlier attempt
			// never carry over.
			requestResponseModel = new ProfileUpdateRequestResponseModel();
			if (!TextUtils.isEmpty(dob)) {
				// The button shows "dd MMM,yyyy" and the service gets "yyyy-MM-dd". An empty date
				// leaves the date of birth unset on the model.
				String formatedDob = Utils.changeDateTimeFormat(dob,"dd MMM,yyyy","yyyy-MM-dd");
				requestResponseModel.setDateOfBirth(formatedDob);

			}
			requestResponseModel.setAddress(address);
			requestResponseModel.setName(fullName);
			requestResponseModel.setEmailId(email);
			requestResponseModel.setContactNumber(number);
			requestResponseModel.setEmergencyContactNumber(emergencyNo);
  			// Gender is "Female" whenever the male button is not checked, including when neither
  			// button is checked.
  			if (rbGenderMale.isChecked()) {
				requestResponseModel.setGender("Male");
			}
			else {
				requestResponseModel.setGender("Female");
			}

			// These three flags are set only to true. When "No" is checked, the model keeps
			// whatever default it was created with.
			if (rbRateYes.isChecked()) {
				requestResponseModel.setIsCanSeeRate(true);
			}
			if (rbAcceptLoadYes.isChecked()) {
				requestResponseModel.setIsCanAcceptLoad(true);
			}
			if (rbStatusActive.isChecked()) {
				requestResponseModel.setIsActive(true);
			}
		}
		return isValidFormat;
	}

	/**
	 * Shows the date picker for the date of birth
	 */
	private void openDatePicker() {
		// The current button text is turned into "dd MMM, yy" to preselect the picker. An empty
		// button passes an empty string.
		String from = bvDob.getText().toString().trim();
		if(from.length()>0){
  			from = Utils.changeDateTimeFormat(from, "dd MMM,yyyy", "dd MMM, yy");
		}
		else {
			from = "";
		}
		DatePickerFragment datePickerFragment = new DatePickerFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("isFutureDateAllowed", true);
		datePickerFragment.setArguments(bundle);
		// Registers this fragment as the DateSelector, so the chosen date comes back through
		// onFromDateSelect.
		datePickerFragment.setFilterData(true, CreateDriverFragment.this,from);
		datePickerFragment.show(getFragmentManager(), getString(R.string.date_picker));
	}

	/**
	 * Fills the form from a fetched driver. Each radio pair gets exactly one button checked.
	 * getGender must not be null, since equalsIgnoreCase is called on it.
	 */
	private void setDataToView(ProfileUpdateRequestResponseModel responseModel) {
		etName.setText(responseModel.getName());
		etEmailId.setText(responseModel.getEmailId());
		etMobileNo.setText(responseModel.getContactNumber());
		// The date string is shown as it comes from the model, with no format conversion.
		bvDob.setText(responseModel.getDateOfBirth());
		etAddress.setText(responseModel.getAddress());
		etEmergencyNo.setText(responseModel.getEmergencyContactNumber());
		if (responseModel.getGender().equalsIgnoreCase("Male")) {
			rbGenderMale.setChecked(true);
		}
		else {
			rbGenderFemale.setChecked(true);
		}

		if (responseModel.isActive()) {
			rbStatusActive.setChecked(true);
		}
		else {
			rbStatusSuspend.setChecked(true);
		}

		if (responseModel.isCanSeeRate()) {
			rbRateYes.setChecked(true);
		}
		else {
			rbRateNo.setChecked(true);
		}

		if (responseModel.isCanAcceptLoad()) {
			rbAcceptLoadYes.setChecked(true);
		}
		else {
			rbAcceptLoadNo.setChecked(true);
		}

	}


	@Override
	protected void bindViews(View view) {

		// One progress dialog is shared by all three tasks. It is created here so that
		// onPreExecute and onDestroyView can use it.
		progressDialog = new ProgressDialog(getActivity());
		ImageButton ibBack, ibNotification, ibMessage;
		TextView tvTitle;
		ibBack = (ImageButton) view.findViewById(R.id.actionbar_with_back_ib_back);
		ibNotification = (ImageButton) view.findViewById(R.id.actionbar_with_toggle_ib_notification);
		ibMessage = (ImageButton)view.findViewById(R.id.actionbar_with_toggle_ib_message);
		TextView tvMessageNotify = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_message_notify);
		TextView tvNotificationCount = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_notification_count);
		// The base class gets both badge views. The notification badge is then set directly from
		// the stored count below.
		setBadgeViews(tvMessageNotify, tvNotificationCount);
		tvTitle = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_title);
		tvTitle.setText(R.string.create_driver);

		Preference preference = ((MbLoads) getActivity().getApplicationContext()).getPreference();
		// A stored count of "0" hides the badge, and any other value is shown as text.
		if (preference.getNotificationCount().equalsIgnoreCase("0")) {
			tvNotificationCount.setVisibility(View.GONE);
		} else {
			tvNotificationCount.setVisibility(View.VISIBLE);
			tvNotificationCount.setText(""+preference.getNotificationCount());
		}
		RelativeLayout rlStatus = (RelativeLayout)view.findViewById(R.id.fragment_create_driver_rl_status);
 		etAddress = (EditText)view.findViewById(R.id.fragment_create_driver_et_address);
		etEmailId = (EditText)view.findViewById(R.id.fragment_create_driver_et_email_id);
		etMobileNo = (EditText)view.findViewById(R.id.fragment_create_driver_et_mobile_no);
		etEmergencyNo = (EditText)view.findViewById(R.id.fragment_create_driver_et_emergency_contact_no);
		etName = (EditText)view.findViewById(R.id.fragment_create_driver_et_name);
  		tvAcceptLoad = (TextView)view.findViewById(R.id.fragment_create_driver_tv_can_accept);
		tvSeeRate = (TextView)view.findViewById(R.id.fragment_create_driver_tv_can_see_rates);
		bvDob = (Button)view.findViewById(R.id.fragment_create_driver_btn_dob);
		rbAcceptLoadNo = (RadioButton)view.findViewById(R.id.fragment_create_driver_rb_accept_no);
		rbAcceptLoadYes = (RadioButton)view.findViewById(R.id.fragment_create_driver_rb_accept_yes);
		rbGenderFemale = (RadioButton)view.findViewById(R.id.fragment_create_driver_rb_female);
		rbGenderMale = (RadioButton)view.findViewById(R.id.fragment_create_driver_rb_male);
		rbRateNo = (RadioButton)view.findViewById(R.id.fragment_create_driver_rb_rate_no);
		rbRateYes = (RadioButton)view.findViewById(R.id.fragment_create_driver_rb_rate_yes);
		rbStatusActive = (RadioButton)view.findViewById(R.id.fragment_create_driver_rb_status_active);
		rbStatusSuspend = (RadioButton)view.findViewById(R.id.fragment_create_driver_rb_status_suspend);
		bvAdd = (Button)view.findViewById(R.id.fragment_create_driver_bv_add);
		// The action-bar buttons are also routed to onClick. That method handles only the add and
		// date buttons itself and passes every view to the base class first.
		bvAdd.setOnClickListener(this);
		bvDob.setOnClickListener(this);
		ibMessage.setOnClickListener(this);
		ibNotification.setOnClickListener(this);
		ibBack.setOnClickListener(this);
		Bundle bundle = getArguments();
		if(bundle!=null)
		{
			// A non-empty driver ID switches the screen into edit mode: it starts the fetch, shows
			// the status row, changes the title and relabels the button as update. Without the ID
			// the screen stays in create mode.
			driverId = bundle.getString("driverIdforProfile","");
			if(!TextUtils.isEmpty(driverId))
			{
				isUpdateProfile = true;
				callGetDriverTask();
				rlStatus.setVisibility(View.VISIBLE);
				tvTitle.setText(R.string.driver_profile);
				bvAdd.setText(R.string.update);
			}
		}

	}

	@Override
	public void onClick(View view) {
		// The base class sees every click before the debounce check, so it is not throttled here.
		super.onClick(view);
		// A click arriving within Constants.MAX_CLICK_INTERVAL ms of the last accepted one returns
		// without updating mLastClickTime. The window therefore counts from the last accepted
		// click, not the last attempt.
		if (SystemClock.elapsedRealtime() - mLastClickTime < Constants.MAX_CLICK_INTERVAL){
			return;
		}
		mLastClickTime = SystemClock.elapsedRealtime();
		if(view == bvAdd)
		{
			// isUpdateProfile, set in bindViews, decides whether the button creates a new driver
			// or updates the loaded one.
			if(isUpdateProfile) {
				callUpdateDriverTask();
			}
			else {
				callCreateDriverTask();
			}
		}
		else if(view == bvDob)
		{
			openDatePicker();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// bindViews runs before the view is returned, so in edit mode the fetch starts while the
		// view is still being created.
		View view = inflater.inflate(R.layout.fragment_create_driver, container, false);
		bindViews(view);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// cancel(true) interrupts the background thread, and AsyncTask then skips onPostExecute,
		// so no result dialog appears on a destroyed view.
		if(asyncCreateDriver != null  && asyncCreateDriver.getStatus() == AsyncTask.Status.RUNNING)
		{
			asyncCreateDriver.cancel(true);
		}
		if(asyncGetDriverDetails != null  && asyncGetDriverDetails.getStatus() == AsyncTask.Status.RUNNING)
		{
			asyncGetDriverDetails.cancel(true);
		}
		if(asyncUpdateDriverDetails != null  && asyncUpdateDriverDetails.getStatus() == AsyncTask.Status.RUNNING)
		{
			asyncUpdateDriverDetails.cancel(true);
		}
		// The dialog is dismissed here as well, because a cancelled task never reaches showResult
		// to dismiss it.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onFromDateSelect(DatePicker view, int position) {
		if (view != null) {
			// DatePicker months start at 0, so one is added. For example, a month index of 2 gives
			// "3/", and the "M/d/yyyy" string is reparsed with "MM/dd/yyyy" into the button's "dd
			// MMM,yyyy" format.
			StringBuffer buffer = new StringBuffer();
			buffer.append((view.getMonth() + 1) + "/");
			buffer.append(view.getDayOfMonth() + "/");
			buffer.append(view.getYear());
			bvDob.setText(Utils.changeDateTimeFormat(buffer.toString(), "MM/dd/yyyy", "dd MMM,yyyy"));
		}
	}

	/**
	 * Only the from-date callback is used here; this required DateSelector method does nothing.
	 */
	@Override
	public void onToDateSelect(DatePicker view) {

	}


	/**
	 * Required by DateSelector; month selection has no effect on this form.
	 */
	@Override
	public void onMonthSelect(String month , String monthTitle) {

	}

	private class AsyncCreateDriver extends AsyncTask<Void, Void, Void>
	{

		/**
		 * Written on the background thread and read in showResult on the UI thread after the call
		 * returns.
		 */
		private WSCreateDriver wsCreateDriver;
		@Override
		protected Void doInBackground(Void... params) {
			return callService(params);
		}

		@Override
		protected void onPostExecute(Void response) {
			showResult(response);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is shown only while the activity is not finishing. It cannot be dismissed
			// by the user, so it stays until showResult closes it.
			if(!getActivity().isFinishing())
			{
				progressDialog.show();
				progressDialog.setCancelable(false);
				// The content view is set after show(), so the custom indicator layout replaces
				// the one the dialog builds when first shown.
				progressDialog.setContentView(R.layout.progress_indicator);
			}
		}

		/**
		 * Any exception is printed and swallowed. The outcome is read later from the service
		 * object's status, not from the return value, which is always null.
		 */
		protected Void callService(Void... params)
		{
			try
			{
				wsCreateDriver = new WSCreateDriver(getActivity());
				wsCreateDriver.executeService(requestResponseModel);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * A success status shows the server message in a dialog that also pops the back stack. A
		 * failure with a logout or suspended code shows the logout dialog, other failures show the
		 * server message, and any other status shows a generic error.
		 */
		protected void showResult(Void response) {
			super.onPostExecute(response);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if(!isCancelled())
			{
				if(wsCreateDriver.getStatus() == WSConstants.STATUS_SUCCESS) {
					Utils.displayDialogWithPopBackStack(getActivity(), getString(R.string.app_name), wsCreateDriver.getMessage());
				}
				else if(wsCreateDriver.getStatus() == WSConstants.STATUS_FAIL) {
					if(wsCreateDriver.getCode()==WSConstants.STATUS_LOGOUT || wsCreateDriver.getCode() == WSConstants.STATUS_SUSPENDED)
					{
						Utils.displayLogoutDialog(getActivity(),getString(R.string.app_name),wsCreateDriver.getMessage());
					}
					else {
					    Utils.displayDialog(getActivity(), getString(R.string.app_name), wsCreateDriver.getMessage());
					}
				}
				else {
					Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_error_occurred));
				}
			}
		}
	}

	private class AsyncGetDriverDetails extends AsyncTask<Void, Void, Void>
	{

		/**
		 * Holds the fetch result for showResult. It is assigned on the background thread.
		 */
		private WSGetDriverDetails wsGetDriverDetails;
		@Override
		protected Void doInBackground(Void... params) {
			return callService(params);
		}

		@Override
		protected void onPostExecute(Void response) {
			showResult(response);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(!getActivity().isFinishing())
			{
				progressDialog.show();
				progressDialog.setCancelable(false);
				progressDialog.setContentView(R.layout.progress_indicator);
			}
		}

		protected Void callService(Void... params)
		{
			try
			{
				wsGetDriverDetails = new WSGetDriverDetails(getActivity());
				// driverId comes from the fragment arguments, so this task runs only in edit mode.
				wsGetDriverDetails.executeService(driverId);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}

		protected void showResult(Void response) {
			super.onPostExecute(response);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if(!isCancelled())
			{
				// On success the form is filled only when a response model came back. A null model
				// leaves the fields empty and shows no message.
				if(wsGetDriverDetails.getStatus() == WSConstants.STATUS_SUCCESS) {
					if (wsGetDriverDetails.getResponseModel() != null) {
						setDataToView(wsGetDriverDetails.getResponseModel());
					}
				}
				else if(wsGetDriverDetails.getStatus() == WSConstants.STATUS_FAIL) {
					if(wsGetDriverDetails.getCode()==WSConstants.STATUS_LOGOUT || wsGetDriverDetails.getCode() == WSConstants.STATUS_SUSPENDED)
					{
						Utils.displayLogoutDialog(getActivity(),getString(R.string.app_name),wsGetDriverDetails.getMessage());
					}
					else {
					    Utils.displayDialog(getActivity(), getString(R.string.app_name), wsGetDriverDetails.getMessage());
					}
				}
				else {
					Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_error_occurred));
				}
			}
		}
	}

	private class AsyncUpdateDriverDetails extends AsyncTask<Void, Void, Void>
	{

		/**
		 * Holds the update call and its result for showResult.
		 */
		private WSUpdateDriver wsUpdateDriver;
		@Override
		protected Void doInBackground(Void... params) {
			return callService(params);
		}

		@Override
		protected void onPostExecute(Void response) {
			showResult(response);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(!getActivity().isFinishing())
			{
				progressDialog.show();
				progressDialog.setCancelable(false);
				progressDialog.setContentView(R.layout.progress_indicator);
			}
		}

		protected Void callService(Void... params)
		{
			try
			{
				wsUpdateDriver = new WSUpdateDriver(getActivity());
				// The update sends the freshly validated model together with driverId, which names
				// the driver to change.
				wsUpdateDriver.executeService(requestResponseModel,driverId);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}

		protected void showResult(Void response) {
			super.onPostExecute(response);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if(!isCancelled())
			{
				// Status handling matches the create task. Success pops the back stack and closes
				// this screen; logout and suspended codes show the logout dialog.
				if(wsUpdateDriver.getStatus() == WSConstants.STATUS_SUCCESS) {
					Utils.displayDialogWithPopBackStack(getActivity(), getString(R.string.app_name), wsUpdateDriver.getMessage());
				}
				else if(wsUpdateDriver.getStatus() == WSConstants.STATUS_FAIL) {
					if(wsUpdateDriver.getCode()==WSConstants.STATUS_LOGOUT || wsUpdateDriver.getCode() == WSConstants.STATUS_SUSPENDED)
					{
						Utils.displayLogoutDialog(getActivity(),getString(R.string.app_name),wsUpdateDriver.getMessage());
					}
					else {
					    Utils.displayDialog(getActivity(), getString(R.string.app_name), wsUpdateDriver.getMessage());
					}
				}
				else {
					Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_error_occurred));
				}
			}
		}
	}
}
