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
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.R;
import com.mitaza.mbloads.adapter.AlternateTrailerTypeAdapter;
import com.mitaza.mbloads.adapter.PrimaryTralerTypeAdapter;
import com.mitaza.mbloads.dialog.DialogImagePicker;
import com.mitaza.mbloads.model.AlternativeTrailerTypeModel;
import com.mitaza.mbloads.model.GetProfileModel;
import com.mitaza.mbloads.model.PrimaryTrailerTypeModel;
import com.mitaza.mbloads.model.ProfileUpdateRequestResponseModel;
import com.mitaza.mbloads.model.TrailerTypesModel;
import com.mitaza.mbloads.utils.Constants;
import com.mitaza.mbloads.utils.DatePickerFragment;
import com.mitaza.mbloads.utils.DateSelector;
import com.mitaza.mbloads.utils.GetFilePath;
import com.mitaza.mbloads.utils.Preference;
import com.mitaza.mbloads.utils.Utils;
import com.mitaza.mbloads.webservices.WSGetProfile;
import com.mitaza.mbloads.webservices.WSGetTrailerTypes;
import com.mitaza.mbloads.webservices.WSUpdateProfile;

import java.util.ArrayList;

/**
 * Profile screen with two modes. Without arguments it shows the signed-in user's profile, opened
 * from the slide menu, and saves changes. With a non-empty "driverIdforProfile" it shows that
 * driver's profile read-only behind a back button, since the update service only changes the
 * signed-in user.
 */
public class MyProfileFragment extends BaseFragment implements View.OnClickListener, DateSelector {

	/*Widgets*/
	private EditText etBusinessName, etHaulerId, etName, etContractorName, etEmailId, etPolicyName, etPolicyNumber, etMobileNo,
			etAlternateNo, etEmergencyNo, etNumberOfDrivers, etAddress, etParkingAddress;
	private Button bvGenral, bvAuto, bvCargo, bvDob, bvUpdate;
	private TextView tvPrimaryTrailerType, tvAlternateTrailerType;
	private RadioButton rbGenderMale, rbGenderFemale;
	private ImageView ivCoverImage, ivProfileImage;
	private ImageButton ibChangeImage;
	private RelativeLayout rlContractorName, rlNumberOfDrivers;
	private LinearLayout llDataContainer, llNoDataContainer;
	private CheckBox cbSelectAll;

	private MbLoads mbLoads;
	private ProfileUpdateRequestResponseModel requestResponseModel;
	private ArrayList<PrimaryTrailerTypeModel> primaryTrailerTypeList = new ArrayList<>();
	private ArrayList<AlternativeTrailerTypeModel> alternativeTrailerTypeList = new ArrayList<>();
	private String primaryTrailerTypeId = "";
	/**
	 * File path of a newly picked avatar; "" keeps the current one.
	 */
	private String avatarPath = "";
	/**
	 * True once the select-all box was checked. The adapter clears it before unchecking the box
	 * for a single row, so the box's listener then leaves the other rows selected.
	 */
	private boolean ischeckedall;
	private String driverId = "";
	private long mLastClickTime = 0;
	private ProgressDialog progressDialog;
	private AsyncGetProfile asyncGetProfile;
	private AsyncUpdateProfile asyncUpdateProfile;

	private void callGetProfileTask() {
		if (Utils.isNetworkAvailable(getActivity())) {
			// Same run-once handling as CreateDriverFragment: a RUNNING task is left alone.
			if(asyncGetProfile != null && asyncGetProfile.getStatus() == AsyncTask.Status.PENDING)
			{
				asyncGetProfile.execute();
			}
			else if(asyncGetProfile==null || asyncGetProfile.getStatus() == AsyncTask.Status.FINISHED)
			{
				asyncGetProfile = new AsyncGetProfile();
				asyncGetProfile.execute();
			}
		}
		else {
			Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
		}
	}

	/**
	 * Make a call to the update profile task
	 */
	private void callUpdateProfileTask()
	{
		if (Utils.isNetworkAvailable(getActivity())) {
			// Validation builds requestResponseModel, which the task sends.
			if (isValidData()) {
				if(asyncUpdateProfile != null && asyncUpdateProfile.getStatus() == AsyncTask.Status.PENDING)
				{
					asyncUpdateProfile.execute();
				}
				else if(asyncUpdateProfile==null || asyncUpdateProfile.getStatus() == AsyncTask.Status.FINISHED)
				{
					asyncUpdateProfile = new AsyncUpdateProfile();
					asyncUpdateProfile.execute();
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
		String fullName = etName.getText().toString().trim();
		String number = etMobileNo.getText().toString().trim();
		String alternateNo = etAlternateNo.getText().toString().trim();
		String emergencyNo = etEmergencyNo.getText().toString().trim();
		String address = etAddress.getText().toString().trim();
		String buisnessName = etBusinessName.getText().toString().trim();
		String haulerId = etHaulerId.getText().toString().trim();
		String policyName = etPolicyName.getText().toString().trim();
		String policyNumber = etPolicyNumber.getText().toString().trim();
		String genralDate = bvGenral.getText().toString().trim();
		String autoDate = bvAuto.getText().toString().trim();
		String cargoDate = bvCargo.getText().toString().trim();

		// The first failing rule names the message. Phone numbers have ten digits; the alternate
		// and emergency numbers are optional. The address is required, as registration does not
		// ask for it. The business, insurance and trailer details are required from drivers only,
		// as at registration.
		int message = 0;
		if(TextUtils.isEmpty(fullName)) {
			message = R.string.alert_user_name_should_not_be_blank;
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
		else if(emergencyNo.length() > 0 && emergencyNo.length() != 10) {
			message = R.string.enter_valid_emergency_no_msg;
		}
		else if(TextUtils.isEmpty(address)) {
			message = R.string.alert_address_should_not_be_blank;
		}
		else if(mbLoads.isDriver()) {
			if(TextUtils.isEmpty(buisnessName)) {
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
		}
		if (message != 0) {
			Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(message));
			return false;
		}

		requestResponseModel = new ProfileUpdateRequestResponseModel();
		requestResponseModel.setName(fullName);
		requestResponseModel.setContactNumber(number);
		requestResponseModel.setAlternatecontactNumber(alternateNo);
		requestResponseModel.setEmergencyContactNumber(emergencyNo);
		requestResponseModel.setAddress(address);
		requestResponseModel.setParkingAddress(etParkingAddress.getText().toString().trim());
		requestResponseModel.setBuisnessName(buisnessName);
		requestResponseModel.setHaulerId(haulerId);
		requestResponseModel.setPolicyName(policyName);
		requestResponseModel.setPolicyNo(policyNumber);
		requestResponseModel.setGenralExpDate(toServerDate(genralDate));
		requestResponseModel.setAutoExpDate(toServerDate(autoDate));
		requestResponseModel.setCargoExpDate(toServerDate(cargoDate));
		requestResponseModel.setDateOfBirth(toServerDate(bvDob.getText().toString().trim()));
		// As in CreateDriverFragment, anything but Male checked is sent as Female.
		requestResponseModel.setGender(rbGenderMale.isChecked() ? "Male" : "Female");
		// Trailer types travel as ids: one for the primary, a comma-separated list for the
		// alternates ("" when none).
		requestResponseModel.setPrimaryTrailerType(primaryTrailerTypeId);
		requestResponseModel.setAutoTrailerType(joinSelectedAlternates(true));
		requestResponseModel.setAvatar(avatarPath);
		return true;
	}

	/**
	 * "yyyy-MM-dd" from the service to "dd MMM,yyyy" on screen. Empty and all-zero dates show as
	 * empty.
	 */
	private String toDisplayDate(String date) {
		if (TextUtils.isEmpty(date) || date.startsWith("0000")) {
			return "";
		}
		return Utils.changeDateTimeFormat(date, Constants.DATE_FORMATE_YYYY_MM_DD, Constants.DATE_FORMATE_DD_MMM_YYYY);
	}

	/**
	 * "dd MMM,yyyy" on screen to "yyyy-MM-dd" for the service; an empty button sends "".
	 */
	private String toServerDate(String date) {
		if (TextUtils.isEmpty(date)) {
			return "";
		}
		return Utils.changeDateTimeFormat(date, Constants.DATE_FORMATE_DD_MMM_YYYY, Constants.DATE_FORMATE_YYYY_MM_DD);
	}

	/**
	 * Shows the date picker. The date of birth allows only today and earlier days, the insurance
	 * expiry dates only today and later; requestForDate comes back in onFromDateSelect.
	 */
	private void openDatePicker(Button button, int requestForDate) {
		String from = button.getText().toString().trim();
		if(from.length()>0){
			from = Utils.changeDateTimeFormat(from, Constants.DATE_FORMATE_DD_MMM_YYYY, Constants.DATE_FORMATE_DD_MMM_YY);
		}
		DatePickerFragment datePickerFragment = new DatePickerFragment();
		Bundle bundle = new Bundle();
		if (requestForDate == Constants.REQUEST_FOR_DOB_DATE) {
			bundle.putBoolean(Constants.INTENT_KEY_IS_FUTURE_DATE_ALLOWED, true);
		}
		else {
			bundle.putBoolean(Constants.INTENT_KEY_IS_PAST_DATE_ALLOWED, true);
		}
		bundle.putInt(Constants.REQUEST_FOR_DATE, requestForDate);
		datePickerFragment.setArguments(bundle);
		datePickerFragment.setFilterData(true, MyProfileFragment.this, from);
		datePickerFragment.show(getFragmentManager(), getString(R.string.date_picker));
	}

	/**
	 * Shows the picker; DialogImagePicker puts the image into ivProfileImage and hands its result
	 * on to this fragment (onActivityResult), which keeps the file path for the upload.
	 */
	private void openImagePicker() {
		DialogImagePicker dialogImagePicker = new DialogImagePicker();
		dialogImagePicker.setIvProfilePic(ivProfileImage);
		dialogImagePicker.setTargetFragment(MyProfileFragment.this, Constants.GALLERY);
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
		PrimaryTralerTypeAdapter adapter = new PrimaryTralerTypeAdapter(getActivity(), MyProfileFragment.this, primaryTrailerTypeList);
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
		final AlternateTrailerTypeAdapter adapter = new AlternateTrailerTypeAdapter(getActivity(), MyProfileFragment.this, alternativeTrailerTypeList);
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

	private void setDataToView(GetProfileModel profileModel) {
		mbLoads.getImageLoader().displayImage(profileModel.getAvatar(), ivProfileImage, mbLoads.getImageOptions());
		mbLoads.getImageLoader().displayImage(profileModel.getBlurImage(), ivCoverImage, mbLoads.getImageOptionsProfileNReportCard());
		etBusinessName.setText(profileModel.getBuisnessName());
		etHaulerId.setText(profileModel.getHaulerId());
		etName.setText(profileModel.getName());
		etContractorName.setText(profileModel.getContractorName());
		etEmailId.setText(profileModel.getEmail());
		etPolicyName.setText(profileModel.getPolicyName());
		etPolicyNumber.setText(profileModel.getPolicyNo());
		bvGenral.setText(toDisplayDate(profileModel.getGenralExpDate()));
		bvAuto.setText(toDisplayDate(profileModel.getAutoExpDate()));
		bvCargo.setText(toDisplayDate(profileModel.getCargoExpDate()));
		etMobileNo.setText(profileModel.getContactNumber());
		etAlternateNo.setText(profileModel.getAlternatecontactNumber());
		etEmergencyNo.setText(profileModel.getEmergencyContactNumber());
		etNumberOfDrivers.setText(profileModel.getNumberOfDriver());
		bvDob.setText(toDisplayDate(profileModel.getDateOfBirth()));
		if ("Male".equalsIgnoreCase(profileModel.getGender())) {
			rbGenderMale.setChecked(true);
		}
		else if ("Female".equalsIgnoreCase(profileModel.getGender())) {
			rbGenderFemale.setChecked(true);
		}
		tvPrimaryTrailerType.setText(profileModel.getPrimaryTrailerType());
		// The id stays null when the reply had no primary trailer type.
		primaryTrailerTypeId = profileModel.getPrimarySelectedId() == null ? "" : profileModel.getPrimarySelectedId();
		etAddress.setText(profileModel.getAddress());
		etParkingAddress.setText(profileModel.getParkingAddress());

		// A driver's profile shows the driver's contractor, if any; a contractor's shows the
		// number of drivers.
		boolean isDriverProfile = mbLoads.isDriver() || !TextUtils.isEmpty(driverId);
		rlContractorName.setVisibility(isDriverProfile && !TextUtils.isEmpty(profileModel.getContractorName()) ? View.VISIBLE : View.GONE);
		rlNumberOfDrivers.setVisibility(isDriverProfile ? View.GONE : View.VISIBLE);
	}

	/**
	 * Fills both pickers. With the full list of trailer types, the profile's choices are the
	 * selected rows; without it (read-only mode or a failed fetch) the alternate list is just the
	 * profile's own choices.
	 */
	private void setTrailerTypes(ArrayList<TrailerTypesModel> trailerTypes, ArrayList<AlternativeTrailerTypeModel> savedAlternates) {
		primaryTrailerTypeList.clear();
		alternativeTrailerTypeList.clear();
		if (trailerTypes == null) {
			if (savedAlternates != null) {
				alternativeTrailerTypeList.addAll(savedAlternates);
			}
		}
		else {
			ArrayList<String> savedIds = new ArrayList<>();
			if (savedAlternates != null) {
				for (AlternativeTrailerTypeModel model : savedAlternates) {
					savedIds.add(model.getId());
				}
			}
			for (TrailerTypesModel trailerType : trailerTypes) {
				primaryTrailerTypeList.add(new PrimaryTrailerTypeModel(trailerType.getName(), trailerType.getId(), trailerType.getId().equals(primaryTrailerTypeId)));
				alternativeTrailerTypeList.add(new AlternativeTrailerTypeModel(trailerType.getName(), trailerType.getId(), savedIds.contains(trailerType.getId())));
			}
		}
		tvAlternateTrailerType.setText(joinSelectedAlternates(false));
	}

	@Override
	protected void bindViews(View view) {

		progressDialog = new ProgressDialog(getActivity());
		mbLoads = (MbLoads) getActivity().getApplicationContext();
		ImageButton ibToggle = (ImageButton) view.findViewById(R.id.actionbar_with_toggle_ib_toggle);
		ImageButton ibNotification = (ImageButton) view.findViewById(R.id.actionbar_with_toggle_ib_notification);
		ImageButton ibMessage = (ImageButton)view.findViewById(R.id.actionbar_with_toggle_ib_message);
		TextView tvMessageNotify = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_message_notify);
		TextView tvNotificationCount = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_notification_count);
		setBadgeViews(tvMessageNotify, tvNotificationCount);
		TextView tvTitle = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_title);

		llDataContainer = (LinearLayout)view.findViewById(R.id.fragment_my_profile_llDataContainer);
		llNoDataContainer = (LinearLayout)view.findViewById(R.id.fragment_my_profile_llNoDataContainer);
		ivCoverImage = (ImageView)view.findViewById(R.id.fragment_my_profile_iv_cover_image);
		ivProfileImage = (ImageView)view.findViewById(R.id.fragment_my_profile_iv_profile_image);
		ibChangeImage = (ImageButton)view.findViewById(R.id.fragment_my_profile_ib_change_image);
		etBusinessName = (EditText)view.findViewById(R.id.fragment_my_profile_et_businessname);
		etHaulerId = (EditText)view.findViewById(R.id.fragment_my_profile_et_id);
		etName = (EditText)view.findViewById(R.id.fragment_my_profile_et_name);
		rlContractorName = (RelativeLayout)view.findViewById(R.id.fragment_my_profile_rl_contractor_name);
		etContractorName = (EditText)view.findViewById(R.id.fragment_my_profile_et_contractor_name);
		etEmailId = (EditText)view.findViewById(R.id.fragment_my_profile_et_email_id);
		etPolicyName = (EditText)view.findViewById(R.id.fragment_my_profile_et_policy_name);
		etPolicyNumber = (EditText)view.findViewById(R.id.fragment_my_profile_et_policy_number);
		bvGenral = (Button)view.findViewById(R.id.fragment_my_profile_btn_genral);
		bvAuto = (Button)view.findViewById(R.id.fragment_my_profile_btn_auto);
		bvCargo = (Button)view.findViewById(R.id.fragment_my_profile_btn_cargo);
		etMobileNo = (EditText)view.findViewById(R.id.fragment_my_profile_et_mobile_no);
		etAlternateNo = (EditText)view.findViewById(R.id.fragment_create_driver_et_alternate_mobile_no);
		etEmergencyNo = (EditText)view.findViewById(R.id.fragment_my_profile_et_emergency_contact_no);
		rlNumberOfDrivers = (RelativeLayout)view.findViewById(R.id.fragment_my_profile_rl_number_of_drivers);
		etNumberOfDrivers = (EditText)view.findViewById(R.id.fragment_my_profile_et_number_of_drivers);
		bvDob = (Button)view.findViewById(R.id.fragment_my_profile_btn_dob);
		rbGenderMale = (RadioButton)view.findViewById(R.id.fragment_my_profile_rb_male);
		rbGenderFemale = (RadioButton)view.findViewById(R.id.fragment_my_profile_rb_female);
		tvPrimaryTrailerType = (TextView)view.findViewById(R.id.fragment_my_profile_tv_primary_trailer_type);
		tvAlternateTrailerType = (TextView)view.findViewById(R.id.fragment_my_profile_tv_alternative_trailer_type);
		etAddress = (EditText)view.findViewById(R.id.fragment_my_profile_et_address);
		etParkingAddress = (EditText)view.findViewById(R.id.fragment_create_driver_et_parking_address);
		bvUpdate = (Button)view.findViewById(R.id.fragment_my_profile_btn_update);

		Bundle bundle = getArguments();
		if(bundle!=null)
		{
			driverId = bundle.getString(Constants.INTENT_KEY_DRIVER_ID_PROFILE,"");
		}
		if (TextUtils.isEmpty(driverId)) {
			tvTitle.setText(R.string.my_profile);
			ibChangeImage.setOnClickListener(this);
			bvGenral.setOnClickListener(this);
			bvAuto.setOnClickListener(this);
			bvCargo.setOnClickListener(this);
			bvDob.setOnClickListener(this);
			tvPrimaryTrailerType.setOnClickListener(this);
			tvAlternateTrailerType.setOnClickListener(this);
			bvUpdate.setOnClickListener(this);
		}
		else {
			// As on MyReportCardFragment, the toggle becomes the back button: with the back id,
			// BaseFragment.onClick pops back to the drivers list.
			ibToggle.setId(R.id.actionbar_with_back_ib_back);
			ibToggle.setImageResource(R.drawable.ic_back);
			tvTitle.setText(R.string.driver_profile);
			// Read-only: no listeners on the pickers, fields disabled, no update or image button.
			for (View field : new View[]{etBusinessName, etHaulerId, etName, etPolicyName, etPolicyNumber, bvGenral, bvAuto, bvCargo,
					etMobileNo, etAlternateNo, etEmergencyNo, bvDob, rbGenderMale, rbGenderFemale, etAddress, etParkingAddress}) {
				field.setEnabled(false);
			}
			ibChangeImage.setVisibility(View.GONE);
			bvUpdate.setVisibility(View.GONE);
		}
		ibToggle.setOnClickListener(this);
		ibNotification.setOnClickListener(this);
		ibMessage.setOnClickListener(this);

		callGetProfileTask();
	}

	@Override
	public void onClick(View view) {
		// The base handler serves the action bar (menu, back, notifications, messages).
		super.onClick(view);
		if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
			return;
		}
		mLastClickTime = SystemClock.elapsedRealtime();
		if(view == bvUpdate)
		{
			callUpdateProfileTask();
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
		else if(view == bvDob)
		{
			openDatePicker(bvDob, Constants.REQUEST_FOR_DOB_DATE);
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
		View view = inflater.inflate(R.layout.fragment_my_profile, container, false);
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
		if(asyncGetProfile != null  && asyncGetProfile.getStatus() == AsyncTask.Status.RUNNING)
		{
			asyncGetProfile.cancel(true);
		}
		if(asyncUpdateProfile != null  && asyncUpdateProfile.getStatus() == AsyncTask.Status.RUNNING)
		{
			asyncUpdateProfile.cancel(true);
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
			else if (requestForDate == Constants.REQUEST_FOR_DOB_DATE) {
				bvDob.setText(date);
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

	private class AsyncGetProfile extends AsyncTask<Void, Void, Void>
	{

		private WSGetProfile wsGetProfile;
		private WSGetTrailerTypes wsGetTrailerTypes;
		private GetProfileModel profileModel;
		@Override
		protected Void doInBackground(Void... params) {
			try
			{
				// An empty id fetches the signed-in user's own profile.
				wsGetProfile = new WSGetProfile(getActivity());
				profileModel = wsGetProfile.executeService(driverId);
				// The full trailer list is needed only when the pickers can be used.
				if (TextUtils.isEmpty(driverId)) {
					wsGetTrailerTypes = new WSGetTrailerTypes(getActivity());
					wsGetTrailerTypes.executeService();
				}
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
				if(wsGetProfile.getStatus() == 1 && profileModel != null) {
					setDataToView(profileModel);
					setTrailerTypes(wsGetTrailerTypes == null || wsGetTrailerTypes.getStatus() != 1 ? null : wsGetTrailerTypes.getTrailerTypeList(),
							wsGetProfile.getAlternativeTrailerTypeModelArrayList());
					llDataContainer.setVisibility(View.VISIBLE);
				}
				else {
					llNoDataContainer.setVisibility(View.VISIBLE);
					if(wsGetProfile.getStatus() != 1) {
						showServiceError(wsGetProfile.getStatus(), wsGetProfile.getCode(), wsGetProfile.getMessage());
					}
				}
			}
		}
	}

	private class AsyncUpdateProfile extends AsyncTask<Void, Void, Void>
	{

		private WSUpdateProfile wsUpdateProfile;
		@Override
		protected Void doInBackground(Void... params) {
			try
			{
				wsUpdateProfile = new WSUpdateProfile(getActivity());
				wsUpdateProfile.executeService(requestResponseModel);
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
				if(wsUpdateProfile.getStatus() == 1) {
					// The slide menu header reads the name and avatar from Preference. The reply
					// carries the new avatar and cover only when data came back.
					Preference preference = mbLoads.getPreference();
					preference.setUserName(requestResponseModel.getName());
					ProfileUpdateRequestResponseModel responseModel = wsUpdateProfile.getMyReportCardModel();
					if (responseModel != null) {
						preference.setAvatar(responseModel.getAvatar());
						mbLoads.getImageLoader().displayImage(responseModel.getAvatar(), ivProfileImage, mbLoads.getImageOptions());
						mbLoads.getImageLoader().displayImage(responseModel.getBlurImage(), ivCoverImage, mbLoads.getImageOptionsProfileNReportCard());
					}
					avatarPath = "";
					// A saved profile is complete: this opens the menu, notification and message
					// buttons that BaseFragment blocks while the flag is "1".
					preference.setUUpdateProfile(Constants.USER_PROFILE_COMPLETED);
					SlideMenuFragment slideMenuFragment = (SlideMenuFragment) getActivity().getFragmentManager().findFragmentByTag(SlideMenuFragment.class.getSimpleName());
					if (slideMenuFragment != null) {
						slideMenuFragment.setUserProfilePicture();
					}
					Utils.displayDialog(getActivity(), getString(R.string.app_name), wsUpdateProfile.getMessage());
				}
				else {
					showServiceError(wsUpdateProfile.getStatus(), wsUpdateProfile.getCode(), wsUpdateProfile.getMessage());
				}
			}
		}
	}
}
