/*
 * Driver sign-up screen built on the shared profile form. Creating the view binds the widgets and
 * starts the trailer-type download, whose result fills both picker lists. A tap on the register
 * button checks the fields in a fixed order, builds a RegistrationModel from them and runs the
 * registration task, which sends it and, on success, shows the service message through
 * displayDialogWithPopBackStack. Both tasks are ServiceTasks, so a progress dialog covers each
 * call and failures go through showServiceError. Destroying the view cancels whichever task is
 * still running.
 */
package com.mitaza.mbloads.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitaza.mbloads.R;
import com.mitaza.mbloads.model.AlternativeTrailerTypeModel;
import com.mitaza.mbloads.model.PrimaryTrailerTypeModel;
import com.mitaza.mbloads.model.RegistrationModel;
import com.mitaza.mbloads.model.TrailerTypesModel;
import com.mitaza.mbloads.utils.Constants;
import com.mitaza.mbloads.utils.Utils;
import com.mitaza.mbloads.webservices.WSConstants;
import com.mitaza.mbloads.webservices.WSGetTrailerTypes;
import com.mitaza.mbloads.webservices.WSRegistration;

/**
 * Driver sign-up form, opened from LoginNewFragment in the login container. It loads the trailer
 * types for the two trailer pickers and sends the form as a RegistrationModel. On success the
 * dialog's OK pops back to the entry screen.
 */
public class RegistrationFragment extends ProfileFormFragment {

	/*Widgets*/
	private EditText etName, etEmailId, etMobileNo, etAlternateNo, etParkingAddress;
	private Button bvRegister;
	private CheckBox cbText, cbEmail;

	/**
	 * Rebuilt by every call of isValidData that passes and read by AsyncRegistration on its
	 * background thread, so it holds the fields as they were at the last successful check.
	 */
	private RegistrationModel registrationModel;
	/**
	 * Task references are kept so that a repeated tap can reuse or skip a live task, and so that
	 * onDestroyView can cancel it.
	 */
	private AsyncRegistration asyncRegistration;
	private AsyncGetTrailerTypes asyncGetTrailerTypes;

	/**
	 * Make a call to the registration task
	 */
	private void callRegistrationTask()
	{
		// The network check comes before validation, so when offline the no-internet dialog
		// appears and the fields are not checked.
		if (Utils.isNetworkAvailable(getActivity())) {
			// Validation builds registrationModel, which the task sends.
			if (isValidData()) {
				// Same run-once handling as CreateDriverFragment: a RUNNING task ignores the tap.
				if(asyncRegistration != null && asyncRegistration.getStatus() == AsyncTask.Status.PENDING)
				{
					// An AsyncTask instance may be executed only once, so a task that exists but
					// has not started is run as is, and a FINISHED one is replaced by a new
					// instance.
					asyncRegistration.execute();
				}
				else if(asyncRegistration==null || asyncRegistration.getStatus() == AsyncTask.Status.FINISHED)
				{
					asyncRegistration = new AsyncRegistration();
					asyncRegistration.execute();
				}
			}
		}
		else {
			Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
		}
	}

	/**
	 * Follows the same reuse rules as callRegistrationTask. It is called from bindViews, so it
	 * runs whenever the view is built.
	 */
	private void callGetTrailerTypesTask() {
		if (Utils.isNetworkAvailable(getActivity())) {
			if(asyncGetTrailerTypes != null && asyncGetTrailerTypes.getStatus() == AsyncTask.Status.PENDING)
			{
				asyncGetTrailerTypes.execute();
			}
			else if(asyncGetTrailerTypes==null || asyncGetTrailerTypes.getStatus() == AsyncTask.Status.FINISHED)
			{
				asyncGetTrailerTypes = new AsyncGetTrailerTypes();
				asyncGetTrailerTypes.execute();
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
		// Every value is trimmed, so a field holding only spaces counts as empty.
		String fullName = etName.getText().toString().trim();
		String email = etEmailId.getText().toString().trim();
		String number = etMobileNo.getText().toString().trim();
		String alternateNo = etAlternateNo.getText().toString().trim();
		String buisnessName = etBusinessName.getText().toString().trim();
		String haulerId = etHaulerId.getText().toString().trim();
		String policyName = etPolicyName.getText().toString().trim();
		String policyNumber = etPolicyNumber.getText().toString().trim();
		String genralDate = bvGenral.getText().toString().trim();
		String autoDate = bvAuto.getText().toString().trim();
		String cargoDate = bvCargo.getText().toString().trim();

		// The first failing rule names the message. Phone numbers have ten digits; the alternate
		// number is optional, as are the alternate trailer types and the parking address.
		int message = 0;
		if(TextUtils.isEmpty(fullName)) {
			message = R.string.alert_user_name_should_not_be_blank;
		}
		else if(TextUtils.isEmpty(email)) {
			message = R.string.alert_enter_email;
		}
		else if(!Utils.isValidEmailId(email)) {
			message = R.string.alert_valid_email;
		}
		else if(TextUtils.isEmpty(number)) {
			message = R.string.alert_mobile_number_should_not_be_blank;
		}
		else if(number.length() != 10) {
			message = R.string.enter_valid_mobile_no_msg;
		}
		else if(alternateNo.length() > 0 && alternateNo.length() != 10) {
			message = R.string.enter_valid_alternate_mobile_no_msg;
		}
		else {
			// The shared driver-detail checks run only after every personal field has passed.
			message = missingDriverDetail();
		}
		if (message != 0) {
			Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(message));
			return false;
		}

		// A fresh model on each pass, so nothing from an earlier attempt carries over.
		registrationModel = new RegistrationModel();
		registrationModel.setName(fullName);
		registrationModel.setEmailId(email);
		registrationModel.setContactNumber(number);
		registrationModel.setAlternatecontactNumber(alternateNo);
		registrationModel.setBuisnessName(buisnessName);
		registrationModel.setHaulerId(haulerId);
		registrationModel.setPolicyName(policyName);
		registrationModel.setPolicyNumber(policyNumber);
		// The buttons show "dd MMM,yyyy" and the service gets "yyyy-MM-dd".
		registrationModel.setGenralExpDate(Utils.changeDateTimeFormat(genralDate, Constants.DATE_FORMATE_DD_MMM_YYYY, Constants.DATE_FORMATE_YYYY_MM_DD));
		// Each date button is read as it stands; missingDriverDetail has already rejected empty
		// ones.
		registrationModel.setAutoExpDate(Utils.changeDateTimeFormat(autoDate, Constants.DATE_FORMATE_DD_MMM_YYYY, Constants.DATE_FORMATE_YYYY_MM_DD));
		registrationModel.setCargoExpDate(Utils.changeDateTimeFormat(cargoDate, Constants.DATE_FORMATE_DD_MMM_YYYY, Constants.DATE_FORMATE_YYYY_MM_DD));
		// Trailer types travel as ids: one for the primary, a comma-separated list for the
		// alternates ("" when none).
		registrationModel.setPrimaryTrailerType(primaryTrailerTypeId);
		// With ids true, two selected types with ids 3 and 7 give "3,7".
		registrationModel.setAutoTrailerType(joinSelectedAlternates(true));
		registrationModel.setParkingAddress(etParkingAddress.getText().toString().trim());
		registrationModel.setAvatar(avatarPath);
		// The two contact preferences go to the service as 1 for checked and 0 for unchecked.
		registrationModel.setText(cbText.isChecked() ? 1 : 0);
		registrationModel.setEmail(cbEmail.isChecked() ? 1 : 0);
		return true;
	}

	@Override
	protected void bindViews(View view) {

		// Must be created before callGetTrailerTypesTask at the end of this method, because
		// ServiceTask.onPreExecute shows this dialog.
		progressDialog = new ProgressDialog(getActivity());
		ImageButton ibBack = (ImageButton) view.findViewById(R.id.actionbar_with_back_ib_back);
		ImageButton ibNotification = (ImageButton) view.findViewById(R.id.actionbar_with_toggle_ib_notification);
		ImageButton ibMessage = (ImageButton)view.findViewById(R.id.actionbar_with_toggle_ib_message);
		TextView tvNotificationCount = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_notification_count);
		TextView tvTitle = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_title);
		// Nobody is signed in yet, so only the back button is shown, as on ForgotPasswordFragment.
		tvNotificationCount.setVisibility(View.INVISIBLE);
		ibNotification.setVisibility(View.INVISIBLE);
		ibMessage.setVisibility(View.INVISIBLE);
		tvTitle.setText(R.string.register);

		// These ids come from the driver-form layout that fragment_registration uses. The shared
		// fields assigned here are the ones ProfileFormFragment reads.
		ivProfileImage = (ImageView)view.findViewById(R.id.fragment_create_driver_iv_profile_image);
		ibChangeImage = (ImageButton)view.findViewById(R.id.fragment_create_driver_ib_change_image);
		etName = (EditText)view.findViewById(R.id.fragment_create_driver_et_name);
		etEmailId = (EditText)view.findViewById(R.id.fragment_create_driver_et_email_id);
		etMobileNo = (EditText)view.findViewById(R.id.fragment_create_driver_et_mobile_no);
		etAlternateNo = (EditText)view.findViewById(R.id.fragment_create_driver_et_alternate_mobile_no);
		etBusinessName = (EditText)view.findViewById(R.id.fragment_create_driver_et_buisness);
		etHaulerId = (EditText)view.findViewById(R.id.fragment_create_driver_et_id);
		etPolicyName = (EditText)view.findViewById(R.id.fragment_create_driver_et_policy_name);
		etPolicyNumber = (EditText)view.findViewById(R.id.fragment_create_driver_et_policy_number);
		bvGenral = (Button)view.findViewById(R.id.fragment_create_driver_btn_genral);
		bvAuto = (Button)view.findViewById(R.id.fragment_create_driver_btn_auto);
		bvCargo = (Button)view.findViewById(R.id.fragment_create_driver_btn_cargo);
		tvPrimaryTrailerType = (TextView)view.findViewById(R.id.fragment_create_driver_tv_primary_trailer_type);
		tvAlternateTrailerType = (TextView)view.findViewById(R.id.fragment_create_driver_tv_alternative_trailer_type);
		etParkingAddress = (EditText)view.findViewById(R.id.fragment_create_driver_et_parking_address);
		cbText = (CheckBox)view.findViewById(R.id.fragment_create_driver_cb_text);
		cbEmail = (CheckBox)view.findViewById(R.id.fragment_create_driver_cb_email);
		bvRegister = (Button)view.findViewById(R.id.fragment_create_driver_bv_add);

		// Every view gets this fragment as its listener. ProfileFormFragment.onClick opens the
		// shared pickers and passes any other view to onFormClick.
		ibBack.setOnClickListener(this);
		ibChangeImage.setOnClickListener(this);
		bvGenral.setOnClickListener(this);
		bvAuto.setOnClickListener(this);
		bvCargo.setOnClickListener(this);
		tvPrimaryTrailerType.setOnClickListener(this);
		tvAlternateTrailerType.setOnClickListener(this);
		bvRegister.setOnClickListener(this);

		// Both picker lists stay empty until this task succeeds, so opening a picker earlier shows
		// no rows.
		callGetTrailerTypesTask();
	}

	@Override
	protected void onFormClick(View view) {
		// The back button also reaches this method after the base handler has seen it, and it is
		// ignored here.
		if(view == bvRegister)
		{
			callRegistrationTask();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// bindViews must run before the view is returned so that the widget fields and
		// progressDialog are set when the first tap arrives.
		View view = inflater.inflate(R.layout.fragment_registration, container, false);
		bindViews(view);
		return view;
	}

	@Override
	public void onDestroyView() {
		// The super call dismisses a showing progress dialog. Running tasks are then cancelled
		// with interruption, and because onPostExecute checks isCancelled, a cancelled task never
		// reaches onServiceDone.
		super.onDestroyView();
		if(asyncRegistration != null  && asyncRegistration.getStatus() == AsyncTask.Status.RUNNING)
		{
			asyncRegistration.cancel(true);
		}
		if(asyncGetTrailerTypes != null  && asyncGetTrailerTypes.getStatus() == AsyncTask.Status.RUNNING)
		{
			asyncGetTrailerTypes.cancel(true);
		}
	}

	private class AsyncRegistration extends ServiceTask
	{

		/**
		 * Assigned on the background thread in callService and read on the UI thread in
		 * onServiceDone, which AsyncTask runs after doInBackground has returned.
		 */
		private WSRegistration wsRegistration;
		@Override
		protected void callService() throws Exception {
			wsRegistration = new WSRegistration(getActivity());
			wsRegistration.executeService(registrationModel);
		}

		@Override
		protected void onServiceDone() {
			// Only STATUS_SUCCESS counts as registered. Every other status, including a failure
			// status with a logout or suspended code, goes to showServiceError.
			if(wsRegistration.getStatus() == WSConstants.STATUS_SUCCESS) {
				Utils.displayDialogWithPopBackStack(getActivity(), getString(R.string.app_name), wsRegistration.getMessage());
			}
			else {
				showServiceError(wsRegistration.getStatus(), wsRegistration.getCode(), wsRegistration.getMessage());
			}
		}
	}

	private class AsyncGetTrailerTypes extends ServiceTask
	{

		/**
		 * Holds the service object between callService and onServiceDone, in the same way as
		 * wsRegistration.
		 */
		private WSGetTrailerTypes wsGetTrailerTypes;
		@Override
		protected void callService() throws Exception {
			wsGetTrailerTypes = new WSGetTrailerTypes(getActivity());
			wsGetTrailerTypes.executeService();
		}

		@Override
		protected void onServiceDone() {
			// Each trailer type becomes a row in both pickers, none selected.
			if(wsGetTrailerTypes.getStatus() == WSConstants.STATUS_SUCCESS) {
				// Each service entry yields two separate model objects, so a selection in one
				// picker does not change the other list.
				for (TrailerTypesModel trailerType : wsGetTrailerTypes.getTrailerTypeList()) {
					primaryTrailerTypeList.add(new PrimaryTrailerTypeModel(trailerType.getName(), trailerType.getId(), false));
					alternativeTrailerTypeList.add(new AlternativeTrailerTypeModel(trailerType.getName(), trailerType.getId(), false));
				}
			}
			else {
				// On failure the lists keep their earlier contents, and the pickers open with
				// whatever rows they already had.
				showServiceError(wsGetTrailerTypes.getStatus(), wsGetTrailerTypes.getCode(), wsGetTrailerTypes.getMessage());
			}
		}
	}
}
