/*
 * Shows the notification settings screen and posts the four toggle states (alerts, push, text,
 * email) to the settings web service whenever one changes. bindViews fills the toggles from the
 * stored preferences and only then attaches the change listener, so every later change goes
 * through onCheckedChanged to callAsyncSaveSettings. That method encodes each toggle as "1" or "0"
 * and starts an AsyncSettings task. The fragment tracks one task in asyncSettings and one progress
 * dialog in progressDialog, and onDestroyView cancels and dismisses them. Preferences change only
 * after the server reports success, and they take the values that request sent.
 */
package com.mitaza.mbloads.fragment;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.R;
import com.mitaza.mbloads.utils.Constants;
import com.mitaza.mbloads.utils.Preference;
import com.mitaza.mbloads.utils.Utils;
import com.mitaza.mbloads.webservices.WSConstants;
import com.mitaza.mbloads.webservices.WSSettings;

public class SettingsFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {
    /**
     * The settings request this fragment tracks. It is replaced only when null or FINISHED, and
     * the task clears it itself when it has to post again.
     */
    private AsyncSettings asyncSettings;

    private LinearLayout llChangePassword;
    /**
     * Shared with AsyncSettings, which creates it in onPreExecute, so that onDestroyView can
     * dismiss a dialog still showing when the view goes away.
     */
    private ProgressDialog progressDialog;
    private ToggleButton tbAlerts, tbText, tbEmail, tbPush;


    private final String CONTACT_US_URL = "http://portal.example/fleetmgtsystem/pages/locations";
    /**
     * Time of the last accepted click, on the SystemClock.elapsedRealtime scale; starting at 0
     * lets the first click through.
     */
    private long mLastClickTime = 0;

    /**
     * This method used to call async task for saving settings
     */
    private void callAsyncSaveSettings() {
        // The values are passed to execute in the order alerts, push, text, email, which is the
        // order AsyncSettings indexes them by.
        String alerts = "", push = "", isTextEnabled = "", isEmailEnabled = "";

        if (tbAlerts.isChecked()) {
            alerts = "1";
        } else {
            alerts = "0";
        }

        if (tbPush.isChecked()) {
            push = "1";
        } else {
            push = "0";
        }

        if (tbText.isChecked()) {
            isTextEnabled = "1";
        } else {
            isTextEnabled = "0";
        }

        if (tbEmail.isChecked()) {
            isEmailEnabled = "1";
        } else {
            isEmailEnabled = "0";
        }


        // A new request starts only when none exists or the last one has finished. A toggle change
        // made while a request is running is not posted by this call; that request posts it once it
        // has been saved.
        if (asyncSettings != null && asyncSettings.getStatus() == AsyncTask.Status.PENDING) {
            asyncSettings.execute(alerts, push);
        } else if (asyncSettings == null || asyncSettings.getStatus() == AsyncTask.Status.FINISHED) {
            // A new task is built because an AsyncTask can be executed only once. For example,
            // with the other three toggles on and no request running, switching email off posts
            // "1", "1", "1", "0".
            asyncSettings = new AsyncSettings();
            asyncSettings.execute(alerts, push, isTextEnabled, isEmailEnabled);
        }
    }

    /**
     * This method used to replace change password fragment called from settings fragment
     */
    private void setChangePasswordFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The four animators are, in order, the enter and exit of this add and the enter and exit
        // used when the back stack is popped, so going back reverses the slide.
        ft.setCustomAnimations(R.animator.slide_fragment_horizontal_right_in, R.animator.slide_fragment_horizontal_left_out, R.animator.slide_fragment_horizontal_left_in, R.animator.slide_fragment_horizontal_right_out);
        ft.add(R.id.activity_home_container, new ChangePasswordFragment(), ChangePasswordFragment.class.getSimpleName());
        // Recording the transaction lets Back remove ChangePasswordFragment and show this screen
        // again, since popping undoes both the add and the hide.
        ft.addToBackStack(SettingsFragment.class.getSimpleName());
        // Finds this screen by the tag SlideMenuFragment gives it when swapping it into the
        // container. It is hidden rather than removed, so its view, toggles and any running
        // request stay alive under the change-password screen.
        ft.hide(fragmentManager.findFragmentByTag(SettingsFragment.class.getSimpleName()));
        ft.commit();
    }

    @Override
    protected void bindViews(View view) {
        MbLoads application = (MbLoads) getActivity().getApplication();
        llChangePassword = (LinearLayout) view.findViewById(R.id.frag_settings_llChangePasword);
        LinearLayout llContactUs = (LinearLayout) view.findViewById(R.id.frag_settings_llContactUs);
        TextView tvTitle = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_title);
        ImageButton ibToggle = (ImageButton) view.findViewById(R.id.actionbar_with_toggle_ib_toggle);
        ImageButton ibNotification = (ImageButton) view.findViewById(R.id.actionbar_with_toggle_ib_notification);
        TextView tvMessageNotify = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_message_notify);
        TextView tvNotificationCount = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_notification_count);
        setBadgeViews(tvMessageNotify, tvNotificationCount);
        ImageButton ibMessages = (ImageButton) view.findViewById(R.id.actionbar_with_toggle_ib_message);
        tbAlerts = (ToggleButton) view.findViewById(R.id.frag_settings_tbAlerts);
        tbText = (ToggleButton) view.findViewById(R.id.frag_settings_tbText);
        tbEmail = (ToggleButton) view.findViewById(R.id.frag_settings_tbEmail);
        tbPush = (ToggleButton) view.findViewById(R.id.frag_settings_tbPushNotifications);
        RelativeLayout rlAlerts = (RelativeLayout) view.findViewById(R.id.frag_settings_rlAlerts);
        View viewAlertsDivider = view.findViewById(R.id.frag_settings_vAlertsDevider);

        tvTitle.setText(getActivity().getResources().getString(R.string.settings_header_title));


        Preference preference = ((MbLoads) getActivity().getApplicationContext()).getPreference();
        // The badge count is kept as a string; "0" hides the badge, and any other value, e.g. "3",
        // is shown as it is.
        if (preference.getNotificationCount().equalsIgnoreCase("0")) {
            tvNotificationCount.setVisibility(View.GONE);
        } else {
            tvNotificationCount.setVisibility(View.VISIBLE);
            tvNotificationCount.setText("" + preference.getNotificationCount());
        }

        // Restored before the listeners are attached below, so setting these initial states posts
        // nothing.
        tbAlerts.setChecked(preference.isAlertEnabled());
        tbPush.setChecked(preference.isPushEnabled());
        tbText.setChecked(preference.isTextEnabled());
        tbEmail.setChecked(preference.isEmailEnabled());

        ibToggle.setOnClickListener(this);
        llContactUs.setOnClickListener(this);
        ibMessages.setOnClickListener(this);
        ibNotification.setOnClickListener(this);
        llChangePassword.setOnClickListener(this);
        // All four toggles share one listener and the changed button is not passed on, because
        // every save sends all four states.
        tbAlerts.setOnCheckedChangeListener(this);
        tbPush.setOnCheckedChangeListener(this);
        tbEmail.setOnCheckedChangeListener(this);
        tbText.setOnCheckedChangeListener(this);

        // For non-drivers only the alerts row and its divider are hidden; tbAlerts still holds its
        // stored state and is posted with every save.
        if(!application.isDriver()){
            rlAlerts.setVisibility(View.GONE);
            viewAlertsDivider.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        callAsyncSaveSettings();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Preventing multiple click events within 1 second
        if (SystemClock.elapsedRealtime() - mLastClickTime < Constants.MAX_CLICK_INTERVAL) {
            return;
        }
        // Ignored clicks return above without updating this, so the window is measured from the
        // last accepted click.
        mLastClickTime = SystemClock.elapsedRealtime();
        switch (v.getId()) {
            case R.id.frag_settings_llContactUs:
                // Opens the fixed contact page in whatever app handles the view intent. When no
                // such app exists, startActivity throws ActivityNotFoundException, which is caught
                // and shown as a toast.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(CONTACT_US_URL));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), "There are no browsers installed.", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.frag_settings_llChangePasword:
                setChangePasswordFragment();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no dialog or
        // preference update follows once the view is gone.
        if (asyncSettings != null && asyncSettings.getStatus() == AsyncTask.Status.RUNNING) {
            asyncSettings.cancel(true);
        }

        // Dismissed here because the cancelled task's onPostExecute, which would normally dismiss
        // it, no longer runs.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /*
    * Async task posting the notification settings to the web service.*/

    private class AsyncSettings extends AsyncTask<String, Void, Integer> {


        private WSSettings wsSettings;
        // The values this request posts, in the order alerts, push, text, email.
        private String[] settings;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            // Shown only while the activity is not finishing. setContentView comes after show
            // because ProgressDialog installs its own layout when first shown, which would
            // overwrite an earlier call.
            if (!getActivity().isFinishing()) {
                progressDialog.show();
                progressDialog.setCancelable(false);
                progressDialog.setContentView(R.layout.progress_indicator);
            }
        }

        @Override
        protected Integer doInBackground(String... params) {

            // Kept so that onPostExecute stores exactly what was posted, not the toggles' state at
            // completion, which may have changed meanwhile.
            settings = params;
            wsSettings = new WSSettings(getActivity());
            // Runs the service call on the worker thread; its status, code and message are read
            // back in onPostExecute on the UI thread.
            wsSettings.executeService(params[0], params[1], params[2], params[3]);
            return Integer.valueOf(params[1]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);


            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (!isCancelled()) {
                // Status 1 means saved, and only then are the preferences updated, with the values
                // this request posted. A toggle changed while it ran is then posted in turn.
                if (wsSettings.getStatus() == WSConstants.STATUS_SUCCESS) {

                    Preference preference = ((MbLoads) getActivity().getApplicationContext()).getPreference();
                    preference.setAlertEnabled(settings[0].equals("1"));
                    preference.setPushEnabled(settings[1].equals("1"));
                    preference.setTextEnabled(settings[2].equals("1"));
                    preference.setEmailEnabled(settings[3].equals("1"));
                    // Example: the request posted email "1", but the user switched email off while
                    // it ran. The stored email is now true while tbEmail is unchecked, so the
                    // mismatch starts a new request with email "0".
                    if (tbAlerts.isChecked() != preference.isAlertEnabled() || tbPush.isChecked() != preference.isPushEnabled()
                            || tbText.isChecked() != preference.isTextEnabled() || tbEmail.isChecked() != preference.isEmailEnabled()) {
                        // During onPostExecute this task still reports RUNNING, because AsyncTask
                        // marks it FINISHED only afterwards. Without clearing the field,
                        // callAsyncSaveSettings would start nothing.
                        asyncSettings = null;
                        callAsyncSaveSettings();
                    }
                } else if (wsSettings.getStatus() == WSConstants.STATUS_FAIL) {
                    // On failure the preferences keep their old values while the toggles keep the
                    // user's choice. A logout or suspended code shows the logout dialog; any other
                    // code shows the server's message.
                    if (wsSettings.getCode() == WSConstants.STATUS_LOGOUT || wsSettings.getCode() == WSConstants.STATUS_SUSPENDED)
                        Utils.displayLogoutDialog(getActivity(), getString(R.string.app_name), wsSettings.getMessage());
                    else
                        Utils.displayDialog(getActivity(), getString(R.string.app_name), wsSettings.getMessage());
                } else {
                    // Any status other than success or fail gets the generic error text.
                    Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_error_occurred));
                }
            }
        }
    }
}
