/*
 * Shows and edits a user's profile on top of ProfileFormFragment, from which it takes the
 * business, insurance, date and trailer fields it does not declare. bindViews finds the views,
 * reads the optional driver id from the arguments, picks the editable or the read-only mode and
 * starts AsyncGetProfile, whose result fills the form through setDataToView and setTrailerTypes.
 * In the editable mode the update button runs isValidData, which builds requestResponseModel, and
 * AsyncUpdateProfile sends that model. On success the name, avatar and completion flag go to
 * Preference and the slide menu is refreshed. Dates are converted between the screen form and the
 * service form at both ends, and running tasks are cancelled when the view is destroyed.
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.R;
import com.mitaza.mbloads.model.AlternativeTrailerTypeModel;
import com.mitaza.mbloads.model.GetProfileModel;
import com.mitaza.mbloads.model.PrimaryTrailerTypeModel;
import com.mitaza.mbloads.model.ProfileUpdateRequestResponseModel;
import com.mitaza.mbloads.model.TrailerTypesModel;
import com.mitaza.mbloads.utils.Constants;
import com.mitaza.mbloads.utils.Preference;
import com.mitaza.mbloads.utils.Utils;
import com.mitaza.mbloads.webservices.WSConstants;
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
public class MyProfileFragment extends ProfileFormFragment {

	/*Widgets*/
	private EditText etName, etContractorName, etEmailId, etMobileNo, etAlternateNo, etEmergencyNo, etNumberOfDrivers, etAddress,
			etParkingAddress;
	private Button bvDob, bvUpdate;
	private RadioButton rbGenderMale, rbGenderFemale;
	private ImageView ivCoverImage;
	private RelativeLayout rlContractorName, rlNumberOfDrivers;
	private LinearLayout llDataContainer, llNoDataContainer;

	/**
	 * Set in bindViews; supplies the role flag, Preference and the image loader with its two
	 * option sets.
	 */
	private MbLoads mbLoads;
	/**
	 * Built anew by each call of isValidData that passes, and read by AsyncUpdateProfile; it stays
	 * null until the first valid save.
	 */
	private ProfileUpdateRequestResponseModel requestResponseModel;
	/**
	 * Empty means the signed-in user's own profile. It stays "" when there are no arguments or the
	 * key is absent, and it decides the mode, the id sent to WSGetProfile and whether the trailer
	 * list is fetched.
	 */
	private String driverId = "";
	/**
	 * Kept so a repeated call does not start a second fetch, and so onDestroyView can cancel it.
	 */
	private AsyncGetProfile asyncGetProfile;
	private AsyncUpdateProfile asyncUpdateProfile;

	private void callGetProfileTask() {
		// Without a network nothing is fetched and neither container is made visible here; only
		// the dialog shows.
		if (Utils.isNetworkAvailable(getActivity())) {
			// Same run-once handling as CreateDriverFragment: a RUNNING task is left alone.
			if(asyncGetProfile != null && asyncGetProfile.getStatus() == AsyncTask.Status.PENDING)
			{
				// A PENDING task has never been started, so it is started rather than replaced.
				asyncGetProfile.execute();
			}
			else if(asyncGetProfile==null || asyncGetProfile.getStatus() == AsyncTask.Status.FINISHED)
			{
				// A FINISHED AsyncTask cannot be executed again, so a new instance takes its
				// place.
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
		// The network is checked before validation, so offline a tap shows the no-internet dialog
		// even when the input is invalid.
		if (Utils.isNetworkAvailable(getActivity())) {
			// Validation builds requestResponseModel, which the task sends.
			if (isValidData()) {
				// A save that is already RUNNING is left alone, so a double tap sends only one
				// request.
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
		// Every field is trimmed before the checks, so a field of spaces counts as empty, and the
		// trimmed text is also what is sent.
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
		// Example: name "Ann" and mobile "98765" pass the first two rules and stop at the third
		// (length 5, not 10), giving enter_valid_mobile_no_msg; the later rules are not reached.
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
			// Its result goes into message like the other rules; 0 lets the save go on.
			message = missingDriverDetail();
		}
		// 0 stands for no failed rule, as no rule above assigns it.
		if (message != 0) {
			Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(message));
			return false;
		}

		// Built only after every rule passes. For a contractor the business, insurance and trailer
		// values are still sent as typed, possibly empty.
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
		// Each date button's text goes back through toServerDate, so an unset date is sent as "".
		requestResponseModel.setGenralExpDate(toServerDate(genralDate));
		requestResponseModel.setAutoExpDate(toServerDate(autoDate));
		requestResponseModel.setCargoExpDate(toServerDate(cargoDate));
		requestResponseModel.setDateOfBirth(toServerDate(bvDob.getText().toString().trim()));
		// As in CreateDriverFragment, anything but Male checked is sent as Female.
		requestResponseModel.setGender(rbGenderMale.isChecked() ? "Male" : "Female");
		// Trailer types travel as ids: one for the primary, a comma-separated list for the
		// alternates ("" when none).
		requestResponseModel.setPrimaryTrailerType(primaryTrailerTypeId);
		// The true form gives the comma-separated ids; setTrailerTypes uses the false form for the
		// label.
		requestResponseModel.setAutoTrailerType(joinSelectedAlternates(true));
		// After a successful save avatarPath is reset to "", so the next save does not send the
		// same picked image again.
		requestResponseModel.setAvatar(avatarPath);
		return true;
	}

	/**
	 * "yyyy-MM-dd" from the service to "dd MMM,yyyy" on screen. Empty and all-zero dates show as
	 * empty.
	 */
	private String toDisplayDate(String date) {
		// A date whose year is 0000 is treated as unset, like an empty one.
		if (TextUtils.isEmpty(date) || date.startsWith("0000")) {
			return "";
		}
		// Any other value is reformatted by Utils from the service pattern to the screen pattern.
		return Utils.changeDateTimeFormat(date, Constants.DATE_FORMATE_YYYY_MM_DD, Constants.DATE_FORMATE_DD_MMM_YYYY);
	}

	/**
	 * "dd MMM,yyyy" on screen to "yyyy-MM-dd" for the service; an empty button sends "".
	 */
	private String toServerDate(String date) {
		if (TextUtils.isEmpty(date)) {
			return "";
		}
		// The reverse of toDisplayDate, so a date read from the service and saved unchanged goes
		// back in its original pattern.
		return Utils.changeDateTimeFormat(date, Constants.DATE_FORMATE_DD_MMM_YYYY, Constants.DATE_FORMATE_YYYY_MM_DD);
	}

	/**
	 * The date of birth is this form's fourth date.
	 */
	@Override
	protected Button dateButton(int requestForDate) {
		// Other request codes fall through to the base class, which supplies the general, auto and
		// cargo buttons.
		return requestForDate == Constants.REQUEST_FOR_DOB_DATE ? bvDob : super.dateButton(requestForDate);
	}

	private void setDataToView(GetProfileModel profileModel) {
		// The avatar uses the options with a profile placeholder; the cover uses the report card
		// options with the plain default image.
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
		// A gender that is neither Male nor Female, ignoring case, leaves both radio buttons as
		// they were.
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
		// Example: a contractor viewing a driver has driverId set, so the drivers row is hidden
		// and the contractor row shows only when the reply has a contractor name.
		rlContractorName.setVisibility(isDriverProfile && !TextUtils.isEmpty(profileModel.getContractorName()) ? View.VISIBLE : View.GONE);
		rlNumberOfDrivers.setVisibility(isDriverProfile ? View.GONE : View.VISIBLE);
	}

	/**
	 * Fills both pickers. With the full list of trailer types, the profile's choices are the
	 * selected rows; without it (read-only mode or a failed fetch) the alternate list is just the
	 * profile's own choices.
	 */
	private void setTrailerTypes(ArrayList<TrailerTypesModel> trailerTypes, ArrayList<AlternativeTrailerTypeModel> savedAlternates) {
		// Both lists are cleared first, so a second fetch does not append the rows again.
		primaryTrailerTypeList.clear();
		alternativeTrailerTypeList.clear();
		if (trailerTypes == null) {
			if (savedAlternates != null) {
				alternativeTrailerTypeList.addAll(savedAlternates);
			}
		}
		else {
			// The saved alternates are reduced to ids so each trailer type can be tested by
			// contains.
			ArrayList<String> savedIds = new ArrayList<>();
			if (savedAlternates != null) {
				for (AlternativeTrailerTypeModel model : savedAlternates) {
					savedIds.add(model.getId());
				}
			}
			for (TrailerTypesModel trailerType : trailerTypes) {
				// Example: types with ids 1, 2 and 3, primaryTrailerTypeId "2" and a saved
				// alternate with id 3 give three rows in each list, with 2 selected as primary and
				// 3 as alternate.
				primaryTrailerTypeList.add(new PrimaryTrailerTypeModel(trailerType.getName(), trailerType.getId(), trailerType.getId().equals(primaryTrailerTypeId)));
				alternativeTrailerTypeList.add(new AlternativeTrailerTypeModel(trailerType.getName(), trailerType.getId(), savedIds.contains(trailerType.getId())));
			}
		}
		// Runs on both paths, so the label always matches the rows just built.
		tvAlternateTrailerType.setText(joinSelectedAlternates(false));
	}

	@Override
	protected void bindViews(View view) {

		// A new progress dialog is made for each created view, tied to the current activity.
		progressDialog = new ProgressDialog(getActivity());
		mbLoads = (MbLoads) getActivity().getApplicationContext();
		ImageButton ibToggle = (ImageButton) view.findViewById(R.id.actionbar_with_toggle_ib_toggle);
		ImageButton ibNotification = (ImageButton) view.findViewById(R.id.actionbar_with_toggle_ib_notification);
		ImageButton ibMessage = (ImageButton)view.findViewById(R.id.actionbar_with_toggle_ib_message);
		TextView tvMessageNotify = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_message_notify);
		TextView tvNotificationCount = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_notification_count);
		// The message and notification badges are handed to the base class for its counts.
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
			// The default "" keeps the own-profile mode when the key is absent.
			driverId = bundle.getString(Constants.INTENT_KEY_DRIVER_ID_PROFILE,"");
		}
		// Only the editable mode wires the image, date, trailer and update views, so in read-only
		// mode they react to nothing.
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
			// Hidden rather than disabled, so a read-only profile shows no way to change the image
			// or save.
			ibChangeImage.setVisibility(View.GONE);
			bvUpdate.setVisibility(View.GONE);
		}
		// The action bar buttons are wired in both modes; the toggle carries the back id in
		// read-only mode.
		ibToggle.setOnClickListener(this);
		ibNotification.setOnClickListener(this);
		ibMessage.setOnClickListener(this);

		// The fetch starts on every view creation, so coming back to this screen loads the profile
		// again.
		callGetProfileTask();
	}

	@Override
	protected void onFormClick(View view) {
		// Only the update and date of birth buttons are handled here; any other view does nothing
		// in this method.
		if(view == bvUpdate)
		{
			callUpdateProfileTask();
		}
		else if(view == bvDob)
		{
			// The request code makes dateButton return bvDob, so the picked date lands on that
			// button.
			openDatePicker(Constants.REQUEST_FOR_DOB_DATE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_my_profile, container, false);
		// bindViews runs before the view is returned, so every field and listener is in place when
		// it is shown.
		bindViews(view);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Only RUNNING tasks are cancelled; a PENDING or FINISHED one is left as it is.
		if(asyncGetProfile != null  && asyncGetProfile.getStatus() == AsyncTask.Status.RUNNING)
		{
			asyncGetProfile.cancel(true);
		}
		if(asyncUpdateProfile != null  && asyncUpdateProfile.getStatus() == AsyncTask.Status.RUNNING)
		{
			asyncUpdateProfile.cancel(true);
		}
	}

	private class AsyncGetProfile extends ServiceTask
	{

		private WSGetProfile wsGetProfile;
		private WSGetTrailerTypes wsGetTrailerTypes;
		private GetProfileModel profileModel;
		@Override
		protected void callService() throws Exception {
			// An empty id fetches the signed-in user's own profile.
			wsGetProfile = new WSGetProfile(getActivity());
			// An empty driverId is passed as it is; the reply is kept for onServiceDone.
			profileModel = wsGetProfile.executeService(driverId);
			// The full trailer list is needed only when the pickers can be used.
			if (TextUtils.isEmpty(driverId)) {
				wsGetTrailerTypes = new WSGetTrailerTypes(getActivity());
				// The list is not returned here; onServiceDone reads it with getTrailerTypeList.
				wsGetTrailerTypes.executeService();
			}
		}

		@Override
		protected void onServiceDone() {
			// A success status with a null model still shows the no-data container, but without an
			// error dialog.
			if(wsGetProfile.getStatus() == WSConstants.STATUS_SUCCESS && profileModel != null) {
				setDataToView(profileModel);
				// A null list stands for no full trailer list: read-only mode, where the task was
				// never made, or a failed fetch.
				setTrailerTypes(wsGetTrailerTypes == null || wsGetTrailerTypes.getStatus() != WSConstants.STATUS_SUCCESS ? null : wsGetTrailerTypes.getTrailerTypeList(),
						wsGetProfile.getAlternativeTrailerTypeModelArrayList());
				llDataContainer.setVisibility(View.VISIBLE);
			}
			else {
				// Only one container is made visible, so the screen shows either the form or the
				// no-data view.
				llNoDataContainer.setVisibility(View.VISIBLE);
				if(wsGetProfile.getStatus() != WSConstants.STATUS_SUCCESS) {
					showServiceError(wsGetProfile.getStatus(), wsGetProfile.getCode(), wsGetProfile.getMessage());
				}
			}
		}
	}

	private class AsyncUpdateProfile extends ServiceTask
	{

		private WSUpdateProfile wsUpdateProfile;
		@Override
		protected void callService() throws Exception {
			wsUpdateProfile = new WSUpdateProfile(getActivity());
			// Sends the model from the last valid save, built in isValidData just before this task
			// started.
			wsUpdateProfile.executeService(requestResponseModel);
		}

		@Override
		protected void onServiceDone() {
			// On failure nothing in Preference changes and the form keeps what the user typed.
			if(wsUpdateProfile.getStatus() == WSConstants.STATUS_SUCCESS) {
				// The slide menu header reads the name and avatar from Preference. The reply
				// carries the new avatar and cover only when data came back.
				Preference preference = mbLoads.getPreference();
				// The name comes from the request that was sent, not from the reply.
				preference.setUserName(requestResponseModel.getName());
				ProfileUpdateRequestResponseModel responseModel = wsUpdateProfile.getProfileUpdateReqResModel();
				if (responseModel != null) {
					preference.setAvatar(responseModel.getAvatar());
					mbLoads.getImageLoader().displayImage(responseModel.getAvatar(), ivProfileImage, mbLoads.getImageOptions());
					mbLoads.getImageLoader().displayImage(responseModel.getBlurImage(), ivCoverImage, mbLoads.getImageOptionsProfileNReportCard());
				}
				avatarPath = "";
				// A saved profile is complete: this opens the menu, notification and message
				// buttons that BaseFragment blocks while the flag is "1".
				preference.setUUpdateProfile(Constants.USER_PROFILE_COMPLETED);
				// The menu is found by the tag BaseActivity gives it; when present it is told to
				// update its profile picture.
				SlideMenuFragment slideMenuFragment = (SlideMenuFragment) getActivity().getFragmentManager().findFragmentByTag(SlideMenuFragment.class.getSimpleName());
				if (slideMenuFragment != null) {
					slideMenuFragment.setUserProfilePicture();
				}
				// The dialog shows the service's own message rather than a fixed string.
				Utils.displayDialog(getActivity(), getString(R.string.app_name), wsUpdateProfile.getMessage());
			}
			else {
				// Status, code and message go to the base class, which reports the failure.
				showServiceError(wsUpdateProfile.getStatus(), wsUpdateProfile.getCode(), wsUpdateProfile.getMessage());
			}
		}
	}
}
