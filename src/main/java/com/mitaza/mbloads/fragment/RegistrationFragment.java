package com.mitaza.mbloads.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitaza.mbloads.R;
import com.mitaza.mbloads.adapter.AlternateTrailerTypeAdapter;
import com.mitaza.mbloads.adapter.PrimaryTralerTypeAdapter;
import com.mitaza.mbloads.dialog.DialogImagePicker;
import com.mitaza.mbloads.model.AlternativeTrailerTypeModel;
import com.mitaza.mbloads.model.PrimaryTrailerTypeModel;
import com.mitaza.mbloads.model.RegistrationModel;
import com.mitaza.mbloads.model.TrailerTypesModel;
import com.mitaza.mbloads.utils.Constants;
import com.mitaza.mbloads.utils.DatePickerFragment;
import com.mitaza.mbloads.utils.DateSelector;
import com.mitaza.mbloads.utils.GetFilePath;
import com.mitaza.mbloads.utils.Utils;
import com.mitaza.mbloads.webservices.WSGetTrailerTypes;
import com.mitaza.mbloads.webservices.WSRegistration;

import java.util.ArrayList;

/**
 * Driver sign-up form, opened from LoginNewFragment in the login container. It loads the trailer
 * types for the two trailer pickers and sends the form as a RegistrationModel. On success the
 * dialog's OK pops back to the entry screen.
 */
public class RegistrationFragment extends BaseFragment implements View.OnClickListener, DateSelector {

	/*Widgets*/
	private EditText etName, etEmailId, etMobileNo, etAlternateNo, etBuisnessName, etHaulerId, etPolicyName, etPolicyNumber, etParkingAddress;
	private Button bvGenral, bvAuto, bvCargo, bvRegister;
	private TextView tvPrimaryTrailerType, tvAlternateTrailerType;
	private CheckBox cbText, cbEmail, cbSelectAll;
	private ImageView ivProfileImage;
	private ImageButton ibChangeImage;

	private RegistrationModel registrationModel;
	private ArrayList<PrimaryTrailerTypeModel> primaryTrailerTypeList = new ArrayList<>();
	private ArrayList<AlternativeTrailerTypeModel> alternativeTrailerTypeList = new ArrayList<>();
	private String primaryTrailerTypeId = "";
	/**
	 * File path of the picked avatar; "" sends no avatar.
	 */
	private String avatarPath = "";
	/**
	 * True once the select-all box was checked. The adapter clears it before unchecking the box
	 * for a single row, so the box's listener then leaves the other rows selected.
	 */
	private boolean ischeckedall;
	private long mLastClickTime = 0;
	private ProgressDialog progressDialog;
	private AsyncRegistration asyncRegistration;
	private AsyncGetTrailerTypes asyncGetTrailerTypes;

	/**
	 * Make a call to the registration task
	 */
	private void callRegistrationTask()
	{
		if (Utils.isNetworkAvailable(getActivity())) {
			// Validation builds registrationModel, which the task sends.
			if (isValidData()) {
				// Same run-once handling as CreateDriverFragment: a RUNNING task ignores the tap.
				if(asyncRegistration != null && asyncRegistration.getStatus() == AsyncTask.Status.PENDING)
				{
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
		String fullName = etName.getText().toString().trim();
		String email = etEmailId.getText().toString().trim();
		String number = etMobileNo.getText().toString().trim();
		String alternateNo = etAlternateNo.getText().toString().trim();
		String buisnessName = etBuisnessName.getText().toString().trim();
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
		else if(TextUtils.isEmpty(buisnessName)) {
			message = R.string.buisness_not_blank_msg;
		}
		else if(TextUtils.isEmpty(haulerId)) {
			message = R.string.halerid_not_blank_msg;
		}
		else if(TextUtils.isEmpty(policyName)) {
			message = R.string.policy_not_blank_msg;
		}
		else if(TextUtils.isEmpty(policyNumber)) {
			message = R.string.policy_no_blank_msg;
		}
		else if(TextUtils.isEmpty(genralDate)) {
			message = R.string.enter_genral_insurence_date_msg;
		}
		else if(TextUtils.isEmpty(autoDate)) {
			message = R.string.enter_auto_insurence_date_msg;
		}
		else if(TextUtils.isEmpty(cargoDate)) {
			message = R.string.enter_cargo_insurence_date_msg;
		}
		else if(TextUtils.isEmpty(primaryTrailerTypeId)) {
			message = R.string.select_primary_trailer_type_msg;
		}
		if (message != 0) {
			Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(message));
			return false;
		}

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
		registrationModel.setAutoExpDate(Utils.changeDateTimeFormat(autoDate, Constants.DATE_FORMATE_DD_MMM_YYYY, Constants.DATE_FORMATE_YYYY_MM_DD));
		registrationModel.setCargoExpDate(Utils.changeDateTimeFormat(cargoDate, Constants.DATE_FORMATE_DD_MMM_YYYY, Constants.DATE_FORMATE_YYYY_MM_DD));
		// Trailer types travel as ids: one for the primary, a comma-separated list for the
		// alternates ("" when none).
		registrationModel.setPrimaryTrailerType(primaryTrailerTypeId);
		registrationModel.setAutoTrailerType(joinSelectedAlternates(true));
		registrationModel.setParkingAddress(etParkingAddress.getText().toString().trim());
		registrationModel.setAvatar(avatarPath);
		registrationModel.setText(cbText.isChecked() ? 1 : 0);
		registrationModel.setEmail(cbEmail.isChecked() ? 1 : 0);
		return true;
	}

	/**
	 * Shows the date picker for one of the insurance expiry dates. Only today and later days can
	 * be picked; requestForDate comes back in onFromDateSelect.
	 */
	private void openDatePicker(Button button, int requestForDate) {
		String from = button.getText().toString().trim();
		if(from.length()>0){
			from = Utils.changeDateTimeFormat(from, Constants.DATE_FORMATE_DD_MMM_YYYY, Constants.DATE_FORMATE_DD_MMM_YY);
		}
		DatePickerFragment datePickerFragment = new DatePickerFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean(Constants.INTENT_KEY_IS_PAST_DATE_ALLOWED, true);
		bundle.putInt(Constants.REQUEST_FOR_DATE, requestForDate);
		datePickerFragment.setArguments(bundle);
		datePickerFragment.setFilterData(true, RegistrationFragment.this, from);
		datePickerFragment.show(getFragmentManager(), getString(R.string.date_picker));
	}

	/**
	 * Shows the picker; DialogImagePicker puts the image into ivProfileImage and hands its result
	 * on to this fragment (onActivityResult), which keeps the file path for the upload.
	 */
	private void openImagePicker() {
		DialogImagePicker dialogImagePicker = new DialogImagePicker();
		dialogImagePicker.setIvProfilePic(ivProfileImage);
		dialogImagePicker.setTargetFragment(RegistrationFragment.this, Constants.GALLERY);
		dialogImagePicker.show(getFragmentManager(), DialogImagePicker.class.getSimpleName());
	}

	/**
	 * Single-choice list of trailer types. A tap selects the type and closes the list.
	 */
	private void openPrimaryTrailerDialog() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_primary_trailer);
		RecyclerView rvType = (RecyclerView) dialog.findViewById(R.id.dialog_primary_traler_rv_type);
		PrimaryTralerTypeAdapter adapter = new PrimaryTralerTypeAdapter(getActivity(), RegistrationFragment.this, primaryTrailerTypeList);
		adapter.setOnItemClickListener(new PrimaryTralerTypeAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, PrimaryTrailerTypeModel trailerType) {
				trailerType.setSelected(true);
				primaryTrailerTypeId = trailerType.getId();
				tvPrimaryTrailerType.setText(trailerType.getName());
				dialog.dismiss();
			}
		});
		rvType.setLayoutManager(new LinearLayoutManager(getActivity()));
		rvType.setAdapter(adapter);
		dialog.show();
	}

	/**
	 * Multiple-choice list of trailer types with a select-all box. The chosen names are shown
	 * when the list closes.
	 */
	private void openAlternateTrailerDialog() {
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_alternate_trailer);
		RecyclerView rvList = (RecyclerView) dialog.findViewById(R.id.dialog_alternate_traler_rvList);
		final AlternateTrailerTypeAdapter adapter = new AlternateTrailerTypeAdapter(getActivity(), RegistrationFragment.this, alternativeTrailerTypeList);
		rvList.setLayoutManager(new LinearLayoutManager(getActivity()));
		rvList.setAdapter(adapter);

		boolean allSelected = !alternativeTrailerTypeList.isEmpty();
		for (AlternativeTrailerTypeModel model : alternativeTrailerTypeList) {
			allSelected = allSelected && model.isSelected();
		}
		ischeckedall = allSelected;
		cbSelectAll = (CheckBox) dialog.findViewById(R.id.dialog_alternate_traler_cbSelectAll);
		cbSelectAll.setChecked(allSelected);
		cbSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking selects every row. Unchecking clears them only when the user unchecks
				// the box; when the adapter unchecks it for one row, ischeckedall is false already.
				if (isChecked || ischeckedall) {
					for (AlternativeTrailerTypeModel model : alternativeTrailerTypeList) {
						model.setSelected(isChecked);
					}
					adapter.notifyDataSetChanged();
				}
				ischeckedall = isChecked;
			}
		});

		final Dialog alternateDialog = dialog;
		dialog.findViewById(R.id.dialog_alternate_traler_tv_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alternateDialog.dismiss();
			}
		});
		// Done and back both close the list; the rows' flags already hold the choice.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				tvAlternateTrailerType.setText(joinSelectedAlternates(false));
			}
		});
		dialog.show();
	}

	/**
	 * Ids (comma-separated) or names (comma and space) of the selected alternate trailer types.
	 */
	private String joinSelectedAlternates(boolean ids) {
		ArrayList<String> selected = new ArrayList<>();
		for (AlternativeTrailerTypeModel model : alternativeTrailerTypeList) {
			if (model.isSelected()) {
				selected.add(ids ? model.getId() : model.getName());
			}
		}
		return TextUtils.join(ids ? "," : ", ", selected);
	}

	/**
	 * Called by AlternateTrailerTypeAdapter before it updates the select-all box for a row.
	 */
	public void setIscheckedall(boolean ischeckedall) {
		this.ischeckedall = ischeckedall;
	}

	/**
	 * Called by AlternateTrailerTypeAdapter after each row change; true when every row is
	 * selected.
	 */
	public void selectAll(boolean allSelected) {
		if (cbSelectAll != null) {
			cbSelectAll.setChecked(allSelected);
		}
	}

	@Override
	protected void bindViews(View view) {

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

		ivProfileImage = (ImageView)view.findViewById(R.id.fragment_create_driver_iv_profile_image);
		ibChangeImage = (ImageButton)view.findViewById(R.id.fragment_create_driver_ib_change_image);
		etName = (EditText)view.findViewById(R.id.fragment_create_driver_et_name);
		etEmailId = (EditText)view.findViewById(R.id.fragment_create_driver_et_email_id);
		etMobileNo = (EditText)view.findViewById(R.id.fragment_create_driver_et_mobile_no);
		etAlternateNo = (EditText)view.findViewById(R.id.fragment_create_driver_et_alternate_mobile_no);
		etBuisnessName = (EditText)view.findViewById(R.id.fragment_create_driver_et_buisness);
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

		ibBack.setOnClickListener(this);
		ibChangeImage.setOnClickListener(this);
		bvGenral.setOnClickListener(this);
		bvAuto.setOnClickListener(this);
		bvCargo.setOnClickListener(this);
		tvPrimaryTrailerType.setOnClickListener(this);
		tvAlternateTrailerType.setOnClickListener(this);
		bvRegister.setOnClickListener(this);

		callGetTrailerTypesTask();
	}

	@Override
	public void onClick(View view) {
		// The base handler pops the back stack for the back button.
		super.onClick(view);
		if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
			return;
		}
		mLastClickTime = SystemClock.elapsedRealtime();
		if(view == bvRegister)
		{
			callRegistrationTask();
		}
		else if(view == bvGenral)
		{
			openDatePicker(bvGenral, Constants.REQUEST_FOR_GENRAL_DATE);
		}
		else if(view == bvAuto)
		{
			openDatePicker(bvAuto, Constants.REQUEST_FOR_AUTO_DATE);
		}
		else if(view == bvCargo)
		{
			openDatePicker(bvCargo, Constants.REQUEST_FOR_CARGO_DATE);
		}
		else if(view == tvPrimaryTrailerType)
		{
			openPrimaryTrailerDialog();
		}
		else if(view == tvAlternateTrailerType)
		{
			openAlternateTrailerDialog();
		}
		else if(view == ibChangeImage)
		{
			openImagePicker();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_registration, container, false);
		bindViews(view);
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Constants.GALLERY && resultCode == Activity.RESULT_OK && data != null) {
			String path = GetFilePath.getPath(getActivity(), data.getData());
			if (path != null) {
				avatarPath = path;
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(asyncRegistration != null  && asyncRegistration.getStatus() == AsyncTask.Status.RUNNING)
		{
			asyncRegistration.cancel(true);
		}
		if(asyncGetTrailerTypes != null  && asyncGetTrailerTypes.getStatus() == AsyncTask.Status.RUNNING)
		{
			asyncGetTrailerTypes.cancel(true);
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onFromDateSelect(DatePicker view, int requestForDate) {
		if (view != null) {
			// DatePicker months are zero-based, hence the +1.
			String date = Utils.changeDateTimeFormat((view.getMonth() + 1) + "/" + view.getDayOfMonth() + "/" + view.getYear(),
					Constants.DATE_FORMATE_MM_DD_YYYY, Constants.DATE_FORMATE_DD_MMM_YYYY);
			if (requestForDate == Constants.REQUEST_FOR_GENRAL_DATE) {
				bvGenral.setText(date);
			}
			else if (requestForDate == Constants.REQUEST_FOR_AUTO_DATE) {
				bvAuto.setText(date);
			}
			else if (requestForDate == Constants.REQUEST_FOR_CARGO_DATE) {
				bvCargo.setText(date);
			}
		}
	}

	@Override
	public void onToDateSelect(DatePicker view) {

	}

	@Override
	public void onMonthSelect(String month , String monthTitle) {

	}

	private void showProgress() {
		if(!getActivity().isFinishing())
		{
			progressDialog.show();
			progressDialog.setCancelable(false);
			progressDialog.setContentView(R.layout.progress_indicator);
		}
	}

	/**
	 * The failure branches shared by both tasks: status 0 shows the service message (codes 101
	 * and 102 through the logout dialog), any other status a generic error.
	 */
	private void showServiceError(int status, int code, String message) {
		if(status == 0) {
			if(code == 101 || code == 102)
			{
				Utils.displayLogoutDialog(getActivity(), getString(R.string.app_name), message);
			}
			else {
				Utils.displayDialog(getActivity(), getString(R.string.app_name), message);
			}
		}
		else {
			Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_error_occurred));
		}
	}

	private class AsyncRegistration extends AsyncTask<Void, Void, Void>
	{

		private WSRegistration wsRegistration;
		@Override
		protected Void doInBackground(Void... params) {
			try
			{
				wsRegistration = new WSRegistration(getActivity());
				wsRegistration.executeService(registrationModel);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}

		@Override
		protected void onPostExecute(Void response) {
			super.onPostExecute(response);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if(!isCancelled())
			{
				if(wsRegistration.getStatus() == 1) {
					Utils.displayDialogWithPopBackStack(getActivity(), getString(R.string.app_name), wsRegistration.getMessage());
				}
				else {
					showServiceError(wsRegistration.getStatus(), wsRegistration.getCode(), wsRegistration.getMessage());
				}
			}
		}
	}

	private class AsyncGetTrailerTypes extends AsyncTask<Void, Void, Void>
	{

		private WSGetTrailerTypes wsGetTrailerTypes;
		@Override
		protected Void doInBackground(Void... params) {
			try
			{
				wsGetTrailerTypes = new WSGetTrailerTypes(getActivity());
				wsGetTrailerTypes.executeService();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}

		@Override
		protected void onPostExecute(Void response) {
			super.onPostExecute(response);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if(!isCancelled())
			{
				// Each trailer type becomes a row in both pickers, none selected.
				if(wsGetTrailerTypes.getStatus() == 1) {
					for (TrailerTypesModel trailerType : wsGetTrailerTypes.getTrailerTypeList()) {
						primaryTrailerTypeList.add(new PrimaryTrailerTypeModel(trailerType.getName(), trailerType.getId(), false));
						alternativeTrailerTypeList.add(new AlternativeTrailerTypeModel(trailerType.getName(), trailerType.getId(), false));
					}
				}
				else {
					showServiceError(wsGetTrailerTypes.getStatus(), wsGetTrailerTypes.getCode(), wsGetTrailerTypes.getMessage());
				}
			}
		}
	}
}
