/*
 * Lets the user pick a location from a spinner and type a distance, then creates an alert through
 * WSCreateAlert on an AsyncTask. The flow runs from a throttled click in onClick, to
 * checkValidation, to a network check, to callAsyncCreateAlert. The task shows a progress dialog,
 * calls the service in the background, and then shows a dialog chosen by the service's status and
 * code. The last spinner entry acts as a hint: the adapter hides it, and validation rejects it as
 * a choice. The fields asyncCreateAlert and progressDialog are shared by the task, the click path
 * and onDestroyView, which cancels a running task and closes the dialog.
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
import com.mitaza.mbloads.webservices.WSCreateAlert;
import com.mitaza.mbloads.webservices.WSFilters;

import java.util.ArrayList;

public class CreateAlertFragment extends BaseFragment {
    private Spinner spLocation;
    private EditText etDistance;
    private ProgressDialog progressDialog;

    /**
     * Holds a single task so that callAsyncCreateAlert can tell a pending, running or finished
     * request apart. This stops a second request from starting while one is in flight.
     */
    private AsyncCreateAlert asyncCreateAlert; // async for create alert
    /**
     * Time of the last accepted click, in elapsedRealtime milliseconds. At 0, the first click
     * passes once the time since boot is at least the click interval.
     */
    private long mLastClickTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_create_alert, container, false);

        bindViews(rootView); // bind views

        return rootView;
    }


    @Override
    protected void bindViews(View rootView) {
        ImageButton ivBack = (ImageButton) rootView
                .findViewById(R.id.actionbar_with_back_ib_back);
        ImageButton ivNotification = (ImageButton) rootView
                .findViewById(R.id.actionbar_with_toggle_ib_notification);
        ImageButton ivChat = (ImageButton) rootView
                .findViewById(R.id.actionbar_with_toggle_ib_message);
        TextView messageCount = (TextView) rootView.findViewById(R.id.actionbar_with_toggle_tv_message_notify);
        TextView notificationCount = (TextView) rootView.findViewById(R.id.actionbar_with_toggle_tv_notification_count);

        setBadgeViews(messageCount, notificationCount);

        TextView tvActionBarTitle = (TextView) rootView
                .findViewById(R.id.actionbar_with_toggle_tv_title);
        tvActionBarTitle.setText(R.string.create_alert);

        // register click listener
        ivChat.setOnClickListener(this); // set click listener
        ivNotification.setOnClickListener(this);
        ivBack.setOnClickListener(this);

        spLocation = (Spinner) rootView.findViewById(R.id.fragment_create_alert_sp_location);
        etDistance = (EditText) rootView.findViewById(R.id.fragment_create_alert_et_distance);
        Button bNotify = (Button) rootView.findViewById(R.id.fragment_create_alert_bv_notify);
        WSFilters wsFilters = new WSFilters(getActivity(), true);

        // The adapter below treats the last entry of this list as a hint, not as a real location.
        ArrayList<NameIdModel> locationList = wsFilters.getLocationList();

        ArrayAdapter<NameIdModel> adapterLocation = new ArrayAdapter<NameIdModel>(getActivity(), R.layout.row_location, locationList) {
            @Override
            public int getCount() {
                // don't display last item. It is used as hint.
                int count = super.getCount();
                // Hides the last entry from the dropdown. With 5 items this returns 4, so only
                // positions 0 to 3 can be picked. An empty list stays at 0.
                return count > 0 ? count - 1 : count;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                return super.getDropDownView(position, convertView, parent);
            }
        };


        spLocation.setAdapter(adapterLocation);

        // Selects the index equal to the reduced count, which is the hidden hint entry. With 5
        // items this is getCount() = 4, so index 4 is selected. checkValidation treats that
        // position as "no location chosen".
        spLocation.setSelection(adapterLocation.getCount());

        bNotify.setOnClickListener(this);

        MbLoads mbLoads = (MbLoads) getActivity().getApplicationContext();

        Preference preference = mbLoads.getPreference();

        // set number of notification in the badge.
        if (preference.getNotificationCount().equalsIgnoreCase("0")) {
            notificationCount.setVisibility(View.GONE);
        } else {
            notificationCount.setVisibility(View.VISIBLE);
            notificationCount.setText(preference.getNotificationCount() + "");
        }
    }

    /**
     * Starts AsyncTask to create alert.
     */
    private void callAsyncCreateAlert() {

        // check for multiple api call
        if (asyncCreateAlert != null
                && asyncCreateAlert.getStatus() == AsyncTask.Status.PENDING) {

            // execute the pending task
            asyncCreateAlert
                    .execute(((NameIdModel) spLocation
                            .getSelectedItem()).getId(), etDistance
                            .getText().toString().trim()); // execute the async class

        } else if (asyncCreateAlert == null
                || asyncCreateAlert.getStatus() == AsyncTask.Status.FINISHED) {

            // create new instance of async class and perform call
            asyncCreateAlert = new AsyncCreateAlert();
            // A finished AsyncTask can't be executed again, so a new one is made. If a task is
            // RUNNING, neither branch matches, so a tap during a request is dropped. The selected
            // item is cast to NameIdModel because the adapter holds that type. Its id and the
            // trimmed distance become params[0] and params[1].
            asyncCreateAlert
                    .execute(((NameIdModel) spLocation
                            .getSelectedItem()).getId(), etDistance
                            .getText().toString().trim()); // execute the async class
        }
    }

    /**
     * AsyncCreateAlert is used to create alert in the background
     */
    private class AsyncCreateAlert extends AsyncTask<String, Void, Void> {

        /**
         * Assigned in doInBackground and read in onPostExecute for the status, code and message.
         */
        private WSCreateAlert wsCreateAlert;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // display progress dialog
            progressDialog = new ProgressDialog(getActivity());

            // The dialog is only shown while the activity is not finishing. It can't be dismissed
            // by the user, so only onPostExecute or onDestroyView closes it. Its content is
            // replaced by the progress_indicator layout after show().
            if (!getActivity().isFinishing()) {
                progressDialog.show();
                progressDialog.setCancelable(false);
                progressDialog.setContentView(R.layout.progress_indicator);
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            // The order matches the execute call: location id first, then the distance text.
            String id = params[0];
            String alertdist = params[1];

            // create new instance of WSCreateAlert
            wsCreateAlert = new WSCreateAlert(getActivity());

            // execute service call
            wsCreateAlert.executeService(id, alertdist);

            // Nothing is returned. The results stay on wsCreateAlert for onPostExecute.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // dismiss progress dialog
            if (progressDialog != null && progressDialog.isShowing()) {
                // The progress dialog is closed before any result dialog opens.
                progressDialog.dismiss();
            }

            // After a cancel from onDestroyView, no result dialog is shown.
            if (!isCancelled()) {

                int status = wsCreateAlert.getStatus();

                // Success shows the server message through displayDialogWithPopBackStack. A
                // failure with a logout or suspended code shows the logout dialog. Any other
                // failure shows the server message. Any other status shows the generic error text.
                if (status == WSConstants.STATUS_SUCCESS) {

                    Utils.displayDialogWithPopBackStack(getActivity(), getString(R.string.app_name),
                            wsCreateAlert.getMessage());
                } else if (status == WSConstants.STATUS_FAIL) {
                    if ((wsCreateAlert.getCode() == WSConstants.STATUS_LOGOUT) ||
                            (wsCreateAlert.getCode() == WSConstants.STATUS_SUSPENDED)) {
                        Utils.displayLogoutDialog(getActivity(), getString(R.string.app_name),
                                wsCreateAlert.getMessage());
                    } else {
                        Utils.displayDialog(getActivity(), getString(R.string.app_name),
                                wsCreateAlert.getMessage());
                    }

                } else {
                    Utils.displayDialog(getActivity(), getString(R.string.app_name),
                            getString(R.string.alert_error_occurred));
                }
            }
        }
    }


    @Override
    public void onClick(View v) {
        // The base handling runs on every click, before the throttle below.
        super.onClick(v);

        // A click is accepted only if at least MAX_CLICK_INTERVAL ms have passed since the last
        // accepted one. The timestamp is updated for any accepted view, so a tap on the back
        // button also blocks the notify button for one interval.
        if ((SystemClock.elapsedRealtime() - mLastClickTime) >= Constants.MAX_CLICK_INTERVAL) {
            mLastClickTime = SystemClock.elapsedRealtime();

            switch (v.getId()) {
                case R.id.fragment_create_alert_bv_notify:
                    performCreatAlert();
                    break;
            }
        }
    }

    /**
     * Use to validate the user inputs for the create alert.
     *
     * @return true if validation succeeds, false otherwise
     */
    private boolean checkValidation() {
        boolean isValidated = false;

        String distance = etDistance.getText().toString().trim();

        int spinnerCount = spLocation.getCount();

        // Spinner.getCount() returns the adapter's reduced count. With 5 items, the count is 4,
        // and position 4 is the hint, so this branch fires until the user picks a real location.
        if (spLocation.getSelectedItemPosition() == spinnerCount) {

            Utils.displayDialog(getActivity(),
                    getString(R.string.app_name),
                    getString(R.string.alert_please_select_location));

        } else if (TextUtils.isEmpty(distance)) {

            Utils.displayDialog(getActivity(),
                    getString(R.string.app_name),
                    getString(R.string.alert_please_enter_distance));

        } else {

            if (distance.length() > 0) {
                try {
                    // Text that is not a whole number, or that overflows int, throws here. That
                    // returns false with the enter-distance message.
                    int miles = Integer.valueOf(distance);
                    // The distance must be at least 1. For example, "0" or "-3" parses but shows
                    // the minimum-miles message and returns false.
                    if (miles > 0) {
                        isValidated = true;
                    } else {
                        Utils.displayDialog(
                                getActivity(),
                                getString(R.string.app_name),
                                getString(R.string.alert_minimum_miles_required));
                    }
                } catch (Exception e) {
                    isValidated = false;
                    Utils.displayDialog(getActivity(),
                            getString(R.string.app_name),
                            getString(R.string.alert_please_enter_distance));
                }
            } else {
                isValidated = true;
            }
        }

        return isValidated;
    }

    // Perform create Alert
    private void performCreatAlert() {

        // Validation runs first, then the network check. The task only starts when both pass; each
        // failure shows its own dialog.
        if (checkValidation()) {

            if (Utils.isNetworkAvailable(getActivity())) {

                // call async for create Alert
                callAsyncCreateAlert();

            } else {

                Utils.displayDialog(getActivity(),
                        getString(R.string.app_name),
                        getString(R.string.alert_no_internet));
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // cancel tasks that are in running state
        if (asyncCreateAlert != null
                && asyncCreateAlert.getStatus() == AsyncTask.Status.RUNNING) {

            // Passing true lets the running background thread be interrupted. A task that is still
            // PENDING is not cancelled here.
            asyncCreateAlert.cancel(true); // cancel the task
        }

        // dismiss progress dialog
        if (progressDialog != null && progressDialog.isShowing()) {
            // Closes the dialog if the view is destroyed while a request is still showing it.
            progressDialog.dismiss();
        }
    }


}
