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
import android.view.View;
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
import com.mitaza.mbloads.utils.Constants;
import com.mitaza.mbloads.utils.DatePickerFragment;
import com.mitaza.mbloads.utils.DateSelector;
import com.mitaza.mbloads.utils.GetFilePath;
import com.mitaza.mbloads.utils.Utils;
import com.mitaza.mbloads.webservices.WSConstants;

import java.util.ArrayList;

/**
 * Base for the two forms of a driver's details, RegistrationFragment and MyProfileFragment. It
 * serves the parts they share: the insurance date pickers, the trailer type lists, the avatar
 * picker, the driver details check, and the progress and error handling of their service tasks.
 * Subclasses bind the shared widgets and create progressDialog in bindViews, and handle their own
 * taps in onFormClick.
 */
public abstract class ProfileFormFragment extends BaseFragment implements DateSelector {

	/*Widgets*/
	protected EditText etBusinessName, etHaulerId, etPolicyName, etPolicyNumber;
	protected Button bvGenral, bvAuto, bvCargo;
	protected TextView tvPrimaryTrailerType, tvAlternateTrailerType;
	protected ImageView ivProfileImage;
	protected ImageButton ibChangeImage;
	private CheckBox cbSelectAll;

	protected ArrayList<PrimaryTrailerTypeModel> primaryTrailerTypeList = new ArrayList<>();
	protected ArrayList<AlternativeTrailerTypeModel> alternativeTrailerTypeList = new ArrayList<>();
	protected String primaryTrailerTypeId = "";
	/**
	 * File path of a newly picked avatar; "" sends none (no avatar at registration, the current
	 * one on the profile).
	 */
	protected String avatarPath = "";
	/**
	 * True once the select-all box was checked. The adapter clears it before unchecking the box
	 * for a single row, so the box's listener then leaves the other rows selected.
	 */
	private boolean ischeckedall;
	private long mLastClickTime = 0;
	protected ProgressDialog progressDialog;

	/**
	 * Taps on the subclass's own views. Taps within a second of the last one never get here.
	 */
	protected abstract void onFormClick(View view);

	/**
	 * The message for the first missing driver detail: business name, hauler id, policy name and
	 * number, the three insurance expiry dates, then the primary trailer type. 0 when none is
	 * missing.
	 */
	protected int missingDriverDetail() {
		int message = 0;
		if(TextUtils.isEmpty(etBusinessName.getText().toString().trim())) {
			message = R.string.buisness_not_blank_msg;
		}
		else if(TextUtils.isEmpty(etHaulerId.getText().toString().trim())) {
			message = R.string.halerid_not_blank_msg;
		}
		else if(TextUtils.isEmpty(etPolicyName.getText().toString().trim())) {
			message = R.string.policy_not_blank_msg;
		}
		else if(TextUtils.isEmpty(etPolicyNumber.getText().toString().trim())) {
			message = R.string.policy_no_blank_msg;
		}
		else if(TextUtils.isEmpty(bvGenral.getText().toString().trim())) {
			message = R.string.enter_genral_insurence_date_msg;
		}
		else if(TextUtils.isEmpty(bvAuto.getText().toString().trim())) {
			message = R.string.enter_auto_insurence_date_msg;
		}
		else if(TextUtils.isEmpty(bvCargo.getText().toString().trim())) {
			message = R.string.enter_cargo_insurence_date_msg;
		}
		else if(TextUtils.isEmpty(primaryTrailerTypeId)) {
			message = R.string.select_primary_trailer_type_msg;
		}
		return message;
	}

	/**
	 * The button that shows the date asked for with requestForDate.
	 */
	protected Button dateButton(int requestForDate) {
		if (requestForDate == Constants.REQUEST_FOR_GENRAL_DATE) {
			return bvGenral;
		}
		else if (requestForDate == Constants.REQUEST_FOR_AUTO_DATE) {
			return bvAuto;
		}
		return bvCargo;
	}

	/**
	 * Shows the date picker for dateButton(requestForDate). The date of birth allows only today
	 * and earlier days, the insurance expiry dates only today and later; requestForDate comes back
	 * in onFromDateSelect.
	 */
	protected void openDatePicker(int requestForDate) {
		String from = dateButton(requestForDate).getText().toString().trim();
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
		datePickerFragment.setFilterData(true, ProfileFormFragment.this, from);
		datePickerFragment.show(getFragmentManager(), getString(R.string.date_picker));
	}

	/**
	 * Shows the picker; DialogImagePicker puts the image into ivProfileImage and hands its result
	 * on to this fragment (onActivityResult), which keeps the file path for the upload.
	 */
	private void openImagePicker() {
		DialogImagePicker dialogImagePicker = new DialogImagePicker();
		dialogImagePicker.setIvProfilePic(ivProfileImage);
		dialogImagePicker.setTargetFragment(ProfileFormFragment.this, Constants.GALLERY);
		dialogImagePicker.show(getFragmentManager(), DialogImagePicker.class.getSimpleName());
	}

	/**
	 * Single-choice list of trailer types. A tap selects the type and closes the list. The trailer
	 * adapters have a constructor for each of the two screens.
	 */
	private void openPrimaryTrailerDialog() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_primary_trailer);
		RecyclerView rvType = (RecyclerView) dialog.findViewById(R.id.dialog_primary_traler_rv_type);
		PrimaryTralerTypeAdapter adapter = this instanceof RegistrationFragment
				? new PrimaryTralerTypeAdapter(getActivity(), (RegistrationFragment) this, primaryTrailerTypeList)
				: new PrimaryTralerTypeAdapter(getActivity(), (MyProfileFragment) this, primaryTrailerTypeList);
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
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_alternate_trailer);
		RecyclerView rvList = (RecyclerView) dialog.findViewById(R.id.dialog_alternate_traler_rvList);
		final AlternateTrailerTypeAdapter adapter = this instanceof RegistrationFragment
				? new AlternateTrailerTypeAdapter(getActivity(), (RegistrationFragment) this, alternativeTrailerTypeList)
				: new AlternateTrailerTypeAdapter(getActivity(), (MyProfileFragment) this, alternativeTrailerTypeList);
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

		dialog.findViewById(R.id.dialog_alternate_traler_tv_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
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
	protected String joinSelectedAlternates(boolean ids) {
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
	public void onClick(View view) {
		// The base handler serves the action bar (back, menu, notifications, messages).
		super.onClick(view);
		if (SystemClock.elapsedRealtime() - mLastClickTime < Constants.MAX_CLICK_INTERVAL){
			return;
		}
		mLastClickTime = SystemClock.elapsedRealtime();
		if(view == bvGenral)
		{
			openDatePicker(Constants.REQUEST_FOR_GENRAL_DATE);
		}
		else if(view == bvAuto)
		{
			openDatePicker(Constants.REQUEST_FOR_AUTO_DATE);
		}
		else if(view == bvCargo)
		{
			openDatePicker(Constants.REQUEST_FOR_CARGO_DATE);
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
		else {
			onFormClick(view);
		}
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
			dateButton(requestForDate).setText(date);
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
	 * The failure branches shared by the tasks: status 0 shows the service message (codes 101
	 * and 102 through the logout dialog), any other status a generic error.
	 */
	protected void showServiceError(int status, int code, String message) {
		if(status == WSConstants.STATUS_FAIL) {
			if(code == WSConstants.STATUS_LOGOUT || code == WSConstants.STATUS_SUSPENDED)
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

	/**
	 * The task shape of both screens: the progress shows while callService runs in the background,
	 * and onServiceDone runs after it unless the task was cancelled. An exception from the service
	 * is only printed, so onServiceDone reads the service's own state.
	 */
	protected abstract class ServiceTask extends AsyncTask<Void, Void, Void>
	{

		protected abstract void callService() throws Exception;

		protected abstract void onServiceDone();

		@Override
		protected Void doInBackground(Void... params) {
			try
			{
				callService();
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
				onServiceDone();
			}
		}
	}
}
