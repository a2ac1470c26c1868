/*
 * Shows a filter dialog whose sections (location pair, commodity, driver, date range, month) are
 * shown only when the caller enables them through setRequiredFields, which must run before the
 * view is created because initializeComponents reads those flags. Spinner lists come from
 * WSFilters, and each spinner hides its last entry, which stands for "nothing chosen". Values from
 * the passed FilterModel are restored into the controls. On Apply the choices are checked, written
 * back into the same FilterModel and handed to the target fragment's onActivityResult. A local
 * "dismiss" broadcast also closes the dialog.
 */
package com.mitaza.mbloads.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.mitaza.mbloads.R;
import com.mitaza.mbloads.model.FilterModel;
import com.mitaza.mbloads.model.NameIdModel;
import com.mitaza.mbloads.utils.Constants;
import com.mitaza.mbloads.utils.DatePickerFragment;
import com.mitaza.mbloads.utils.DateSelector;
import com.mitaza.mbloads.utils.MonthYearPickerDialog;
import com.mitaza.mbloads.utils.Utils;
import com.mitaza.mbloads.webservices.WSFilters;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DialogFilter extends BaseDialogFragment implements View.OnClickListener, DateSelector {

	/**
	 * Filled by setFilterData; they stay empty when their section is disabled, so every loop and
	 * size check over them is a no-op in that case.
	 */
	private ArrayList<NameIdModel> locationList, driverList, commodityList;
	private LinearLayout llLocation, llDate, llCommodity, llDriver, llMonth;
	private TextView tvApply, tvFromDate, tvToDate, tvReset, tvFromMonth, tvToMonth;
	private WSFilters wsFilters;
	private boolean isLocationRequired, isDatePickerRequired, isCommodityRequired;
	private boolean isMonthPickerRequired, isDriverRequired;
	private Spinner spFromLocation, spToLocation, spCommodity, spDrivers;
	private long mLastClickTime = 0;
	/**
	 * Shared with the caller: setRequiredFields stores the caller's instance, and setResult writes
	 * into it.
	 */
	private FilterModel filterModel;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The dialog cannot be closed by back or outside touch; it closes only through Apply, the
		// root-view tap case in onClick, or the "dismiss" broadcast.
		setCancelable(false);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_filter, null);
		initializeComponents(view);
		// The root view gets this listener too, so a tap outside the inner controls reaches
		// onClick with the root's id.
		view.setOnClickListener(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("dismiss");
		// Registered here and unregistered in onDestroyView, so the receiver lives exactly as long
		// as the view; registering it anywhere else would unbalance the pair.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dismissReceiver, intentFilter);
		return view;
	}

	@Override public void onDestroyView() {
		super.onDestroyView();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dismissReceiver);
	}

	/**
	 * Any local broadcast with action "dismiss" closes the dialog, whichever component sends it.
	 */
	final BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				if (intent.getAction().equalsIgnoreCase("dismiss")) {
					dismiss();
				}
			}
		}
	};

	private void initializeComponents(View rootView) {
		// The dialog can be shown without a model from setRequiredFields; setResult still needs
		// one to write into.
		if (filterModel == null) {
			filterModel = new FilterModel();
		}
		locationList = new ArrayList<>();
		driverList = new ArrayList<>();
		commodityList = new ArrayList<>();
		llLocation = (LinearLayout) rootView.findViewById(R.id.dialog_filter_ll_location);
		llCommodity = (LinearLayout) rootView.findViewById(R.id.dialog_filter_ll_commodity);
		llDate = (LinearLayout) rootView.findViewById(R.id.dialog_filter_ll_date);
		llDriver = (LinearLayout) rootView.findViewById(R.id.dialog_filter_ll_driver);
		llMonth = (LinearLayout) rootView.findViewById(R.id.dialog_filter_ll_month);
		tvApply = (TextView) rootView.findViewById(R.id.dialog_filter_tv_apply);
		tvReset = (TextView) rootView.findViewById(R.id.dialog_filter_tv_reset);
		spFromLocation = (Spinner) rootView.findViewById(R.id.dialog_filter_sp_from_location);
		spToLocation = (Spinner) rootView.findViewById(R.id.dialog_filter_sp_to_location);
		spCommodity = (Spinner) rootView.findViewById(R.id.dialog_filter_sp_commodity);
		spDrivers = (Spinner) rootView.findViewById(R.id.dialog_filter_sp_driver);
		tvFromDate = (TextView) rootView.findViewById(R.id.dialog_filter_tv_from_date);
		tvToDate = (TextView) rootView.findViewById(R.id.dialog_filter_tv_to_date);
		tvFromMonth = (TextView) rootView.findViewById(R.id.dialog_filter_tv_from_month);
		tvToMonth = (TextView) rootView.findViewById(R.id.dialog_filter_tv_to_month);
		wsFilters = new WSFilters(getActivity(), true);
		// Runs before the visibility rules below, and it only loads lists for enabled sections.
		// Hidden sections therefore keep empty lists.
		setFilterData();
		tvApply.setOnClickListener(this);
		if (!isLocationRequired) llLocation.setVisibility(View.GONE);
		if (!isCommodityRequired) llCommodity.setVisibility(View.GONE);
		if (!isDatePickerRequired) llDate.setVisibility(View.GONE);
		if (!isMonthPickerRequired) llMonth.setVisibility(View.GONE);
		if (!isDriverRequired) llDriver.setVisibility(View.GONE);
		tvFromDate.setOnClickListener(this);
		tvFromMonth.setOnClickListener(this);
		// Only the from-month field is used, so the to-month field is always hidden. It is
		// restored by setPreviousData but never written back by setResult.
		tvToMonth.setVisibility(View.GONE);
		tvToDate.setOnClickListener(this);
		tvReset.setOnClickListener(this);
	}

	/**
	 * Returns false after showing an alert for the first rule broken. If only one date is set, the
	 * other date is reported as missing. A from date later than the to date is rejected. A parse
	 * failure is only logged, so that pair passes.
	 */
	private boolean isDataValid() {
		boolean isValid = true;
		if (isDatePickerRequired) {
			String fromDate = tvFromDate.getText().toString();
			String toDate = tvToDate.getText().toString();
			if (fromDate.length() > 0 && toDate.length() > 0) {
				SimpleDateFormat format = new SimpleDateFormat("dd MMM, yy");
				try {
					Date parsedFromDate = format.parse(fromDate);
					Date parsedToDate = format.parse(toDate);
					if (parsedFromDate.after(parsedToDate)) {
						Utils.displayDialog(getActivity(), getString(R.string.app_name),
								getString(R.string.alert_filter_to_date));
						return false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (fromDate.length() > 0 && toDate.length() == 0) {
				Utils.displayDialog(getActivity(), getString(R.string.app_name),
						getString(R.string.alert_please_select_to_date));
				return false;
			} else if (fromDate.length() == 0 && toDate.length() > 0) {
				Utils.displayDialog(getActivity(), getString(R.string.app_name),
						getString(R.string.alert_please_select_from_date));
				return false;
			}
		}
		if (isLocationRequired) {
			// The hidden last entry means "not chosen". Example: with 5 locations, lastItem is 4;
			// from at 2 and to at 4 gives the to-location alert. Both at 4, or both below 4,
			// passes.
			int lastItem = locationList.size() - 1;
			if (spFromLocation.getSelectedItemPosition() < lastItem
					&& spToLocation.getSelectedItemPosition() == lastItem) {
				isValid = false;
				Utils.displayDialog(getActivity(), getString(R.string.app_name),
						getString(R.string.alert_to_location_required));
			} else if (spToLocation.getSelectedItemPosition() < lastItem
					&& spFromLocation.getSelectedItemPosition() == lastItem) {
				isValid = false;
				Utils.displayDialog(getActivity(), getString(R.string.app_name),
						getString(R.string.alert_from_location_required));
			}
		}
		return isValid;
	}

	/**
	 * Passes the field's current text so the picker can open on the date already shown; the result
	 * comes back through onFromDateSelect or onToDateSelect.
	 */
	private void openDatePicker(boolean isFrom) {
		DatePickerFragment newFragment = new DatePickerFragment();
		if (isFrom) {
			newFragment.setFilterData(isFrom, this, tvFromDate.getText().toString());
		} else {
			newFragment.setFilterData(isFrom, this, tvToDate.getText().toString());
		}
		newFragment.show(getFragmentManager(), getString(R.string.date_picker));
	}

	private void openMonthPicker() {
		MonthYearPickerDialog monthYearPickerDialog = new MonthYearPickerDialog();
		monthYearPickerDialog.setListener(this, tvFromMonth.getText().toString());
		monthYearPickerDialog.show(getFragmentManager(), "MonthYearPickerDialog");
	}

	/**
	 * Moves each spinner to its hidden last entry, the "nothing chosen" state, and clears the date
	 * and month texts. The model is not changed until Apply.
	 */
	private void resetFilters() {
		if (locationList != null && locationList.size() > 0) {
			spFromLocation.setSelection(locationList.size() - 1);
			spToLocation.setSelection(locationList.size() - 1);
		}
		if (driverList != null && driverList.size() > 0) {
			spDrivers.setSelection(driverList.size() - 1);
		}
		if (commodityList != null && commodityList.size() > 0) {
			spCommodity.setSelection(commodityList.size() - 1);
		}
		tvFromDate.setText("");
		tvToDate.setText("");
		tvFromMonth.setText("");
		tvToMonth.setText("");
	}

	private void setFilterData() {
		if (isDriverRequired) {
			driverList = wsFilters.getDriverList();
			if (driverList != null && driverList.size() > 0) {
				ArrayAdapter<NameIdModel> spinnerArrayAdapter
						= new ArrayAdapter<NameIdModel>(getActivity(), R.layout.row_location, driverList) {
					@Override public int getCount() {
						int count = super.getCount();
						// Hides the final list entry from the dropdown. Example: 4 drivers
						// reported as 3, so the last entry cannot be picked from the list.
						return count > 0 ? count - 1 : count;
					}
				};
				spDrivers.setAdapter(spinnerArrayAdapter);
				// getCount() here equals the index of the hidden last entry. Selecting it starts
				// the spinner in the "nothing chosen" state.
				spDrivers.setSelection(spinnerArrayAdapter.getCount());
			}
		}
		if (isCommodityRequired) {
			commodityList = wsFilters.getCommodityList();
			if (commodityList != null && commodityList.size() > 0) {
				ArrayAdapter<NameIdModel> spinnerArrayAdapter
						= new ArrayAdapter<NameIdModel>(getActivity(), R.layout.row_location, commodityList) {
					@Override public int getCount() {
						int count = super.getCount();
						return count > 0 ? count - 1 : count;
					}
				};
				spCommodity.setAdapter(spinnerArrayAdapter);
				spCommodity.setSelection(spinnerArrayAdapter.getCount());
			}
		}
		if (isLocationRequired) {
			locationList = wsFilters.getLocationList();
			if (locationList != null && locationList.size() > 0) {
				ArrayAdapter<NameIdModel> spinnerArrayAdapter
						= new ArrayAdapter<NameIdModel>(getActivity(), R.layout.row_location, locationList) {
					@Override public int getCount() {
						int count = super.getCount();
						return count > 0 ? count - 1 : count;
					}
				};
				spFromLocation.setAdapter(spinnerArrayAdapter);
				// Both location spinners share one adapter, so they always list the same entries.
				spToLocation.setAdapter(spinnerArrayAdapter);
				spFromLocation.setSelection(spinnerArrayAdapter.getCount());
				spToLocation.setSelection(spinnerArrayAdapter.getCount());
			}
		}
		// Must run after the adapters are set, so the restored selections override the default
		// hidden-entry selection.
		setPreviousData();
	}

	private void setPreviousData() {
		if (filterModel != null) {
			String paramFromCity = filterModel.getFromCity();
			String paramToCity = filterModel.getToCity();
			String paramFromDate = filterModel.getFromDate();
			String paramToDate = filterModel.getToDate();
			String paramFromMonth = filterModel.getFromMonth();
			String paramToMonth = filterModel.getToMonth();
			String paramCommodity = filterModel.getCommodityId();
			String paramDrivers = filterModel.getDriverId();
			if (!TextUtils.isEmpty(paramFromCity)) {
				// Matches by id, ignoring case, and takes the first match. An id not in the list
				// leaves the default selection.
				for (int i = 0; i < locationList.size(); i++) {
					NameIdModel model = locationList.get(i);
					if (model.getId().equalsIgnoreCase(paramFromCity)) {
						spFromLocation.setSelection(i);
						break;
					}
				}
			}
			if (!TextUtils.isEmpty(paramToCity)) {
				for (int i = 0; i < locationList.size(); i++) {
					NameIdModel model = locationList.get(i);
					if (model.getId().equalsIgnoreCase(paramToCity)) {
						spToLocation.setSelection(i);
						break;
					}
				}
			}
			if (!TextUtils.isEmpty(paramCommodity)) {
				for (int i = 0; i < commodityList.size(); i++) {
					NameIdModel model = commodityList.get(i);
					if (model.getId().equalsIgnoreCase(paramCommodity)) {
						spCommodity.setSelection(i);
						break;
					}
				}
			}
			if (!TextUtils.isEmpty(paramDrivers)) {
				for (int i = 0; i < driverList.size(); i++) {
					NameIdModel model = driverList.get(i);
					if (model.getId().equalsIgnoreCase(paramDrivers)) {
						spDrivers.setSelection(i);
						break;
					}
				}
			}
			if (!TextUtils.isEmpty(paramFromDate)) {
				// The model stores dates as yyyy-MM-dd; the fields show "dd MMM, yy", the same
				// pattern isDataValid parses.
				tvFromDate.setText(Utils.changeDateTimeFormat(paramFromDate,
						"yyyy-MM-dd",
						"dd MMM, yy"));
			}
			if (!TextUtils.isEmpty(paramToDate)) {
				tvToDate.setText(Utils.changeDateTimeFormat(paramToDate,
						"yyyy-MM-dd",
						"dd MMM, yy"));
			}
			if (!TextUtils.isEmpty(paramFromMonth)) {
				tvFromMonth.setText(paramFromMonth);
			}
			if (!TextUtils.isEmpty(paramToMonth)) {
				tvToMonth.setText(paramToMonth);
			}
		}
	}

	private void setResult() {
		if (isDataValid()) {
			if (commodityList != null && commodityList.size() > 0) {
				// The selected position is never above the last list index, so this holds. An
				// untouched spinner writes the id of the hidden last entry.
				if (spCommodity.getSelectedItemPosition() < commodityList.size()) {
					filterModel.setCommodityId(commodityList.get(spCommodity.getSelectedItemPosition()).getId());
				}
			}
			if (locationList != null && locationList.size() > 0) {
				if (spToLocation.getSelectedItemPosition() < locationList.size()) {
					filterModel.setToCity(locationList.get(spToLocation.getSelectedItemPosition()).getId());
				}
				if (spFromLocation.getSelectedItemPosition() < locationList.size()) {
					filterModel.setFromCity(locationList.get(spFromLocation.getSelectedItemPosition()).getId());
				}
			}
			if (driverList != null && driverList.size() > 0) {
				if (spDrivers.getSelectedItemPosition() < driverList.size()) {
					filterModel.setDriverId(driverList.get(spDrivers.getSelectedItemPosition()).getId());
				}
			}
			// An empty field clears the stored date instead of keeping the old value, so a reset
			// followed by Apply removes the date filter.
			if (tvFromDate.getText().toString().length() > 0) {
				filterModel.setFromDate(Utils.changeDateTimeFormat(tvFromDate.getText().toString(),
						"dd MMM, yy",
						"yyyy-MM-dd"));
			} else {
				filterModel.setFromDate("");
			}
			if (tvToDate.getText().toString().length() > 0) {
				filterModel.setToDate(Utils.changeDateTimeFormat(tvToDate.getText().toString(),
						"dd MMM, yy",
						"yyyy-MM-dd"));
			} else {
				filterModel.setToDate("");
			}
			if (tvFromMonth.getText().toString().length() > 0) {
				filterModel.setFromMonth(tvFromMonth.getText().toString());
			} else {
				filterModel.setFromMonth("");
			}
			Intent intent = new Intent();
			intent.putExtra("filterModel", filterModel);
			// The result goes straight to the target fragment's onActivityResult with
			// REQUEST_CODE_SET_FILTER, so the caller must set a target fragment before showing
			// this dialog.
			getTargetFragment().onActivityResult(Constants.REQUEST_CODE_SET_FILTER, Activity.RESULT_OK, intent);
			dismiss();
		}
	}

	@Override public void onClick(View v) {
		// Ignore clicks that follow the previous one within a second
		if (SystemClock.elapsedRealtime() - mLastClickTime < Constants.MAX_CLICK_INTERVAL) {
			return;
		}
		mLastClickTime = SystemClock.elapsedRealtime();
		// The throttle check above covers every control, so the picker fields and Reset are
		// throttled as well as Apply.
		switch (v.getId()) {
			case R.id.dialog_filter_tv_apply:
				setResult();
				break;
			case R.id.dialog_filter_tv_from_date:
				openDatePicker(true);
				break;
			case R.id.dialog_filter_tv_to_date:
				openDatePicker(false);
				break;
			case R.id.dialog_filter_tv_reset:
				resetFilters();
				break;
			case R.id.dialog_filter_ll_main:
				dismiss();
				break;
			case R.id.dialog_filter_tv_from_month:
				openMonthPicker();
				break;
			default:
				break;
		}
	}

	@Override public void onFromDateSelect(DatePicker datePicker, int selectedYear) {
		if (datePicker != null) {
			// Month is zero-based, hence the +1. The parts are not zero-padded, so the yyyy-MM-dd
			// conversion must accept single-digit month and day.
			String selDate = datePicker.getYear()
					+ "-"
					+ (datePicker.getMonth() + 1)
					+ "-"
					+ datePicker.getDayOfMonth();
			tvFromDate.setText(Utils.changeDateTimeFormat(selDate, "yyyy-MM-dd",
					"dd MMM, yy"));
		}
	}

	@Override public void onToDateSelect(DatePicker datePicker) {
		if (datePicker != null) {
			String selDate = datePicker.getYear()
					+ "-"
					+ (datePicker.getMonth() + 1)
					+ "-"
					+ datePicker.getDayOfMonth();
			tvToDate.setText(Utils.changeDateTimeFormat(selDate, "yyyy-MM-dd",
					"dd MMM, yy"));
		}
	}

	@Override public void onMonthSelect(String selectedMonth, String selectedYear) {
		if (!TextUtils.isEmpty(selectedMonth) && !TextUtils.isEmpty(selectedYear)) {
			String monthYear = selectedMonth + " " + selectedYear;
			// Turns a full month name and four-digit year into the same month name with a
			// two-digit year for display.
			tvFromMonth.setText(Utils.changeDateTimeFormat(monthYear, "MMMM yyyy", "MMMM yy"));
		}
	}

	/**
	 * Call before the dialog is shown; the flags are read only once, when the view is built.
	 */
	public void setRequiredFields(boolean location, boolean date, boolean month, boolean commodity,
			boolean drivers, FilterModel filterModel) {
		isCommodityRequired = commodity;
		isDatePickerRequired = date;
		isMonthPickerRequired = month;
		isDriverRequired = drivers;
		isLocationRequired = location;
		this.filterModel = filterModel;
	}
}
