/*
 * Shows one load's details, fetched from the server, and lets the user accept some or all of its
 * loads. onCreateView reads the load id from the arguments, and bindViews wires the views, fills
 * the driver spinner and starts AsyncGetLoadDetail, whose result setDataToView puts on screen.
 * Accepting runs from a click, through checkValidation and a confirmation dialog, to
 * AsyncAcceptLoad. The two tasks share one progressDialog field, and onDestroyView cancels
 * whichever task is still running.
 */
package com.mitaza.mbloads.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.R;
import com.mitaza.mbloads.model.LoadDetailModel;
import com.mitaza.mbloads.model.NameIdModel;
import com.mitaza.mbloads.utils.Constants;
import com.mitaza.mbloads.utils.Preference;
import com.mitaza.mbloads.utils.Utils;
import com.mitaza.mbloads.webservices.WSAcceptLoad;
import com.mitaza.mbloads.webservices.WSConstants;
import com.mitaza.mbloads.webservices.WSFilters;
import com.mitaza.mbloads.webservices.WSLoadDetail;

import java.util.ArrayList;

public class LoadDetailsFragment extends BaseFragment {

    //views
    private TextView tvPickUpDate;
    private TextView tvFromLocation;
    private TextView tvToLocation;
    private TextView tvMiles;
    private TextView tvFromAddress;
    private TextView tvToAddress;
    private TextView tvLoadCount;
    private TextView tvCommodity;
    private TextView tvRate;
    private TextView tvPostedTime;
    private TextView tvUnits;
    private TextView tvTimeWindow;
    private TextView tvOlNumber;
    private EditText etQuantity;
    private Button btnAccept;
    private Spinner spDrivers;
    /**
     * Holds the drivers shown in the spinner; when it has more than one entry, its last entry is
     * the hint and never counts as a real choice.
     */
    private ArrayList<NameIdModel> driverList;
    private LinearLayout llOlNo;

    /**
     * Shared by both AsyncTasks: each onPreExecute replaces it, and the matching onPostExecute or
     * onDestroyView dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * The application object, set in bindViews; setDrivers, checkValidation and
     * callAsyncAcceptLoad use it to tell a driver from a user who assigns drivers.
     */
    private MbLoads mbLoads;

    // AsyncTask
    private AsyncGetLoadDetail asyncGetLoadDetail;
    private AsyncAcceptLoad asyncAcceptLoad;

    /**
     * Server id of the load, taken from the "loadId" argument; both web service calls send it.
     */
    private String loadId;
    /**
     * When true, the message and notification buttons are hidden and get no click listeners.
     */
    private boolean isFromNotification;

    /**
     * Time of the last click that was handled, on the elapsedRealtime clock, which keeps counting
     * during sleep and is not changed by wall-clock edits.
     */
    private long mLastClickTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootViews = inflater.inflate(R.layout.fragment_load_details, container, false);
        // Without arguments the views are never bound, so no listeners are set and no detail is
        // fetched.
        if (getArguments() != null) {
            loadId = getArguments().getString("loadId");
            isFromNotification = getArguments()
                    .getBoolean("isFromNotification", false);
            bindViews(rootViews);
        }
        return rootViews;
    }

    @Override
    protected void bindViews(View rootView) {
        // Must run before setDrivers, which reads mbLoads to pick the spinner mode.
        mbLoads = (MbLoads) getActivity().getApplication();
        driverList = new ArrayList<>();

        //action bar for back and toggle button
        ImageButton ibBack = (ImageButton) rootView.findViewById(R.id.actionbar_with_back_ib_back);
        ImageButton ibNotification = (ImageButton) rootView
                .findViewById(R.id.actionbar_with_toggle_ib_notification);
        ImageButton ibMessage = (ImageButton) rootView
                .findViewById(R.id.actionbar_with_toggle_ib_message);
        TextView tvTitle = (TextView) rootView.findViewById(R.id.actionbar_with_toggle_tv_title);
        TextView tvNotificationCount = (TextView) rootView
                .findViewById(R.id.actionbar_with_toggle_tv_notification_count);

        // setting the titles
        tvTitle.setText(R.string.load_details);

        Preference preference = ((MbLoads) getActivity().getApplicationContext()).getPreference();
        // The count is compared as the string "0", so the badge hides only for that exact text.
        if (preference.getNotificationCount().equalsIgnoreCase("0")) {
            tvNotificationCount.setVisibility(View.GONE);
        } else {
            tvNotificationCount.setVisibility(View.VISIBLE);
            tvNotificationCount.setText("" + preference.getNotificationCount());
        }
        if (!isFromNotification) {
            TextView tvNotificationText = (TextView) rootView
                    .findViewById(R.id.actionbar_with_toggle_tv_message_notify);

            // setting the clicks and badges
            ibMessage.setOnClickListener(this);
            ibNotification.setOnClickListener(this);
            setBadgeViews(tvNotificationText, tvNotificationCount);
        } else {
            ibMessage.setVisibility(View.INVISIBLE);
            ibNotification.setVisibility(View.INVISIBLE);
        }
        // The back button is wired in both modes, unlike the message and notification buttons
        // above.
        ibBack.setOnClickListener(this);

        spDrivers = (Spinner) rootView.findViewById(R.id.fragment_load_details_sp_drivers);

        tvPickUpDate = (TextView) rootView
                .findViewById(R.id.fragment_load_details_tv_date_time);
        tvOlNumber = (TextView) rootView
                .findViewById(R.id.fragment_load_details_tv_ol_number);
        tvMiles = (TextView) rootView
                .findViewById(R.id.fragment_load_details_tv_miles);
        tvFromLocation = (TextView) rootView
                .findViewById(R.id.fragment_load_details_tv_from_location);
        tvToLocation = (TextView) rootView
                .findViewById(R.id.fragment_load_details_tv_to_location);
        tvFromAddress = (TextView) rootView
                .findViewById(R.id.fragment_load_details_tv_from_address);
        tvToAddress = (TextView) rootView
                .findViewById(R.id.fragment_load_details_tv_to_address);
        tvLoadCount = (TextView) rootView
                .findViewById(R.id.fragment_load_details_tv_load_count);
        tvCommodity = (TextView) rootView
                .findViewById(R.id.fragment_load_details_tv_commodity);
        tvPostedTime = (TextView) rootView
                .findViewById(R.id.fragment_load_details_tv_time);
        tvUnits = (TextView) rootView
                .findViewById(R.id.fragment_load_details_tv_unit);
        tvTimeWindow = (TextView) rootView
                .findViewById(R.id.fragment_load_details_tv_time_window);
        tvRate = (TextView) rootView
                .findViewById(R.id.fragment_load_details_tv_rate);
        btnAccept = (Button) rootView
                .findViewById(R.id.fragment_load_details_btn_update);
        llOlNo = (LinearLayout) rootView
                .findViewById(R.id.fragment_load_details_ll_ol_number);
        etQuantity = (EditText) rootView.findViewById(R.id.fragment_load_details_et_quantity);

        // Runs before the detail call, so the spinner is ready before any load data arrives.
        setDrivers();

        btnAccept.setOnClickListener(this);

        // The detail is fetched only when a network is available; otherwise the screen stays empty
        // and only a dialog is shown.
        if (Utils.isNetworkAvailable(getActivity())) {
            callAsyncGetLoadDetail();
        } else {
            Utils.displayDialog(getActivity(), getString(R.string.app_name),
                    getString(R.string.alert_no_internet));
        }

    }

    @Override
    public void onClick(View v) {

        // To avoid multiple click
        if (SystemClock.elapsedRealtime() - mLastClickTime < Constants.MAX_CLICK_INTERVAL) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        // main stuff
        if (v == btnAccept) {
            if (checkValidation()) {
                displayConfirmationDialog();
            }
        }
        // Every click that passes the debounce also reaches the base class, the accept button
        // included.
        super.onClick(v);

    }

    private void setDrivers() {
        // Check UserType
        if (mbLoads.isDriver()) {
            // Drivers accept loads for themselves, so they get no spinner and callAsyncAcceptLoad
            // sends an empty driver id.
            spDrivers.setVisibility(View.GONE);
        } else {
            driverList = new WSFilters(getActivity(), true).getDriverList();
            // With a single driver the spinner shows that driver, selects it and is disabled, so
            // it cannot be changed.
            if (driverList != null && driverList.size() == 1) {
                ArrayAdapter<NameIdModel> adapter = new
                        ArrayAdapter<>(getActivity(), R.layout.row_location, driverList);
                spDrivers.setAdapter(adapter);
                spDrivers.setSelection(adapter.getCount() - 1);
                spDrivers.setVisibility(View.VISIBLE);
                spDrivers.setEnabled(false);
            } else if (driverList != null && driverList.size() > 1) {
                // the last item is hidden from the list and used as the hint
                ArrayAdapter<NameIdModel> adapter = new ArrayAdapter<NameIdModel>
                        (getActivity(), R.layout.row_location, driverList) {
                    @Override
                    public int getCount() {
                        int count = super.getCount();
                        // Hiding the last entry means that with, say, four entries the dropdown
                        // lists three, while the fourth stays in the list as the hint.
                        return count > 0 ? count - 1 : count;
                    }
                };
                spDrivers.setAdapter(adapter);
                // getCount() here is size − 1, which is the index of the hidden hint entry, so the
                // spinner opens showing the hint; checkValidation rejects that position.
                spDrivers.setSelection(adapter.getCount());//show hint as selection
                spDrivers.setVisibility(View.VISIBLE);
            }
        }
    }

    //-------------------------------------------------------------------------------
    // Async Calls
    //-------------------------------------------------------------------------------

    /**
     * Starts the AsyncTask to get load detail
     */
    private void callAsyncGetLoadDetail() {
        // An AsyncTask can run only once, so a pending task is started, a finished or absent one
        // is replaced by a new task, and a running task is left alone, which makes repeated calls
        // during a fetch do nothing.
        if ((asyncGetLoadDetail != null) &&
                (asyncGetLoadDetail.getStatus() == AsyncTask.Status.PENDING)) {
            asyncGetLoadDetail.execute();
        } else if ((asyncGetLoadDetail == null) ||
                (asyncGetLoadDetail.getStatus() == AsyncTask.Status.FINISHED)) {
            asyncGetLoadDetail = new AsyncGetLoadDetail();
            asyncGetLoadDetail.execute();
        }
    }

    /**
     * AsyncTask to get load detail
     */
    private class AsyncGetLoadDetail extends AsyncTask<Void, Void, Void> {
        private WSLoadDetail wsLoadDetail;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            // The dialog is shown only while the activity is alive, since showing a dialog on a
            // finishing activity fails.
            if (!getActivity().isFinishing()) {
                progressDialog.show();
                progressDialog.setCancelable(false);
                // The custom layout is set after show(), because ProgressDialog installs its own
                // layout when first shown and would overwrite one set earlier.
                progressDialog.setContentView(R.layout.progress_indicator);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                wsLoadDetail = new WSLoadDetail(getActivity());
                // Runs off the main thread; any exception is only logged, and onPostExecute still
                // runs and reads wsLoadDetail.
                wsLoadDetail.executeService(loadId);
            } catch (Exception e) {
                Log.e("TAG", "Error :" + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // hide the progress dialog
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // The dialog is dismissed before this check, so a cancelled task still leaves no
            // spinner on screen.
            if (isCancelled()) {
                return;
            }

            if (wsLoadDetail.getStatus() == WSConstants.STATUS_SUCCESS) {
                // check whether the user permissions changed
                if (wsLoadDetail.isUserPermissionsChanged()) {
                    // A permission change takes priority over showing the load, even when a model
                    // was also returned.
                    handlePermissionChange(wsLoadDetail.isUserPermissionsChanged());
                } else if (wsLoadDetail.getModel() != null) {
                    setDataToView(wsLoadDetail.getModel());
                } else {
                    // no load detail returned
                    Utils.displayDialogWithPopBackStack(getActivity(), getString(R.string.app_name),
                            wsLoadDetail.getMessage());
                }
            } else if (wsLoadDetail.getStatus() == WSConstants.STATUS_FAIL) {
                // Logout and suspended codes get the logout dialog; any other failure only shows
                // the server's message.
                if (wsLoadDetail.getCode() == WSConstants.STATUS_LOGOUT || wsLoadDetail.getCode() == WSConstants.STATUS_SUSPENDED) {
                    Utils.displayLogoutDialog(getActivity(), getString(R.string.app_name),
                            wsLoadDetail.getMessage());
                } else {
                    Utils.displayDialog(getActivity(), getString(R.string.app_name),
                            wsLoadDetail.getMessage());
                }
            } else {

                // if other error occurred
                Utils.displayDialog(getActivity(), getString(R.string.app_name),
                        getString(R.string.alert_error_occurred));
            }

        }
    }

    private void setDataToView(LoadDetailModel model) {
        tvPickUpDate.setText(model.getPickUpDate());
        tvFromLocation.setText(model.getFromCityName());
        tvToLocation.setText(model.getToCityName());
        tvMiles.setText(model.getMiles());
        tvFromAddress.setText(model.getFromAddress());
        tvToAddress.setText(model.getToAddress());
        // tvLoadCount is read back by checkValidation as the most the user may accept, so it must
        // hold a plain integer string.
        tvLoadCount.setText(model.getLoads());
        tvCommodity.setText(model.getCommodity());
        tvRate.setText(model.getRate());
        tvPostedTime.setText(model.getPostedTime());
        tvUnits.setText(model.getUnit());
        tvTimeWindow.setText(model.getTimeWindow());
        // The quantity hint is built from the same load count, so the user sees the limit before
        // typing.
        etQuantity.setHint(getString(R.string.hint_quantity, model.getLoads()));
    }

    //-------------------------------------------------------------------------------
    // Async for Accept Load call
    //-------------------------------------------------------------------------------

    /**
     * AsyncTask to  Accept load
     */
    private class AsyncAcceptLoad extends AsyncTask<String, Void, Void> {
        /**
         * Set in doInBackground and read in onPostExecute.
         */
        private WSAcceptLoad wsAcceptLoad;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            if (!getActivity().isFinishing()) {
                progressDialog.show();
                progressDialog.setCancelable(false);
                progressDialog.setContentView(R.layout.progress_indicator);
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                wsAcceptLoad = new WSAcceptLoad(getActivity());
                // params[0] is the quantity and params[1] is the driver id, in the order
                // callAsyncAcceptLoad passes them.
                wsAcceptLoad.executeService(loadId, params[0], params[1]);
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // hide the progress dialog
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (isCancelled()) {
                return;
            }

            // Both a success and an ordinary failure end in displaySuccessDialog, so in either
            // case OK closes this screen and tells the target fragment to refresh.
            if (wsAcceptLoad.getStatus() == WSConstants.STATUS_SUCCESS) {
                displaySuccessDialog(getString(R.string.app_name), wsAcceptLoad.getMessage());

            } else if (wsAcceptLoad.getStatus() == WSConstants.STATUS_FAIL) {
                // Only logout and suspended codes avoid the result dialog and go to the logout
                // dialog.
                if (wsAcceptLoad.getCode() == WSConstants.STATUS_LOGOUT || wsAcceptLoad.getCode() == WSConstants.STATUS_SUSPENDED) {
                    Utils.displayLogoutDialog(getActivity(), getString(R.string.app_name),
                            wsAcceptLoad.getMessage());
                } else {
                    displaySuccessDialog(getString(R.string.app_name), wsAcceptLoad.getMessage());
                }
            } else {

                // if other error occurred
                Utils.displayDialog(getActivity(), getString(R.string.app_name),
                        getString(R.string.alert_error_occurred));
            }

        }
    }

    /**
     * Method to check Accept Load details validation
     */
    private boolean checkValidation() {
        // Checks are done in order: empty, no load count (the detail never arrived), more than the
        // load count, zero, then driver choice. For example, with a load count of 5, entering 7
        // shows the maximum-load alert.
        boolean isValidate = false;
        // Whitespace is trimmed first, so input of only spaces counts as empty.
        if (TextUtils.isEmpty(etQuantity.getText().toString().trim())) {
            Utils.displayDialog(getActivity(), getString(R.string.app_name),
                    getString(R.string.alert_please_enter_quantity));
        } else if (TextUtils.isEmpty(tvLoadCount.getText().toString().trim())) {
            Utils.displayDialog(getActivity(), getString(R.string.app_name),
                    getString(R.string.alert_error_occurred));
        } else if (Integer.parseInt(etQuantity.getText().toString().trim()) >
                Integer.parseInt(tvLoadCount.getText().toString().trim())) {
            Utils.displayDialog(getActivity(), getString(R.string.app_name),
                    getString(R.string.alert_maximum_load,
                            tvLoadCount.getText().toString().trim()));
        } else if (Integer.parseInt(etQuantity.getText().toString().trim()) == 0) {
            Utils.displayDialog(getActivity(), getString(R.string.app_name),
                    getString(R.string.alert_please_enter_minimum_quantity));
        } else {
            // For non-drivers the last spinner position is the hint; with, say, four drivers,
            // position 3 means nothing was chosen.
            if (!mbLoads.isDriver()) {
                int itemPosition = driverList.size() - 1;
                if (spDrivers.getSelectedItemPosition() == itemPosition) {
                    Utils.displayDialog(getActivity(), getString(R.string.app_name),
                            getString(R.string.alert_please_select_driver));
                } else {
                    isValidate = true;
                }
            } else {
                isValidate = true;
            }
        }
        return isValidate;
    }

    /**
     * Method to display confirmation dialog for accept
     */
    private void displayConfirmationDialog() {

        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setTitle(getString(R.string.app_name));
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.alert_accept_load));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                        // The network is checked when Yes is pressed, not when the dialog opens,
                        // so a connection dropped meanwhile still blocks the call.
                        if (Utils.isNetworkAvailable(getActivity())) {
                            callAsyncAcceptLoad();
                        } else {
                            Utils.displayDialog(getActivity(), getString(R.string.app_name),
                                    getString(R.string.alert_no_internet));
                        }
                    }
                });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // Like the progress dialogs, it is shown only while the activity is not finishing.
        if (!getActivity().isFinishing()) {
            dialog.show();
        }

    }

    /**
     * Method to display the result dialog of the accept call
     */
    private void displaySuccessDialog(String title, String message) {

        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setTitle(title);
        dialog.setCancelable(false);
        dialog.setMessage(message);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                        // The back stack is popped before the target is notified, so the refresh
                        // lands on the screen the user returns to.
                        getFragmentManager().popBackStack();
                        // notify the target fragment of the result
                        getTargetFragment().onActivityResult(Constants.REQUEST_CODE_REFRESH_OR_BACK,
                                android.app.Activity.RESULT_OK, null);

                    }
                });

        if (!getActivity().isFinishing()) {
            dialog.show();
        }

    }

    /**
     * Starts the AsyncTask to accept the load
     */
    private void callAsyncAcceptLoad() {
        // Stays empty for drivers, and for anyone when the driver list is null or empty.
        String driverId = "";
        if (!mbLoads.isDriver() && driverList != null && driverList.size() > 0) {
            // The spinner position indexes driverList directly, which works because the hidden
            // hint is the last entry, so visible positions match list indexes.
            driverId = driverList.get(spDrivers.getSelectedItemPosition()).getId();
        }
        // Uses the same run-once rule as callAsyncGetLoadDetail: a running accept call is not
        // started again.
        if ((asyncAcceptLoad != null) &&
                (asyncAcceptLoad.getStatus() == AsyncTask.Status.PENDING)) {
            // The quantity is read now, when the call starts, not when the dialog first opened.
            asyncAcceptLoad.execute(etQuantity.getText().toString().trim(), driverId);
        } else if ((asyncAcceptLoad == null) ||
                (asyncAcceptLoad.getStatus() == AsyncTask.Status.FINISHED)) {
            asyncAcceptLoad = new AsyncAcceptLoad();
            asyncAcceptLoad.execute(etQuantity.getText().toString().trim(), driverId);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // cancel the running AsyncTask
        if (asyncGetLoadDetail != null && asyncGetLoadDetail.getStatus() == AsyncTask.Status.RUNNING) {
            asyncGetLoadDetail.cancel(true);
        }

        // cancel the running AsyncTask
        if (asyncAcceptLoad != null && asyncAcceptLoad.getStatus() == AsyncTask.Status.RUNNING) {
            asyncAcceptLoad.cancel(true);
        }

        // hide dialog
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

    }
}
