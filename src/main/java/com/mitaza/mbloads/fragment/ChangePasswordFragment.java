/*
 * Screen where the user changes the password. Tapping save reads and trims the three fields and
 * validates them in a fixed order. When the network is available, it starts a background request
 * that shows a progress dialog and then reports the server's answer in a dialog. Action-bar
 * buttons and the click debounce fall through to BaseFragment.onClick. Destroying the view cancels
 * a running request and closes the progress dialog.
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.R;
import com.mitaza.mbloads.utils.Constants;
import com.mitaza.mbloads.utils.Preference;
import com.mitaza.mbloads.utils.Utils;
import com.mitaza.mbloads.webservices.WSChangePassword;
import com.mitaza.mbloads.webservices.WSConstants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangePasswordFragment extends BaseFragment {

    /*GLOBAL VARIABLE DECLARATION START*/
    private Button btnSave;
    private EditText etOldPassword;
    private EditText etNewPassword;
    private EditText etConfirmPassword;
    /**
     * A timestamp separate from the base class's own, so the save button's debounce is checked
     * independently after super.onClick has run its check.
     */
    private long mLastClickTime = 0;
    private AsyncTaskChangePassword asyncTaskChangePassword;
    //progress bar
    private ProgressDialog progressDialog;

    private Pattern pattern;
    private Matcher matcher;
    /*GLOBAL VARIABLE DECLARATION END*/

    /**
     * method is used to start the asynctask to update password
     */
    private void callAsyncTaskChangePassword(String oldPassword, String newPassword) {

        // A pending task is executed with the passwords it was built with. A null or finished one
        // is rebuilt with the new arguments. While a request is running, a new tap does nothing.
        if (asyncTaskChangePassword != null && asyncTaskChangePassword.getStatus() == AsyncTask.Status.PENDING) {
            asyncTaskChangePassword.execute();
        } else if (asyncTaskChangePassword == null || asyncTaskChangePassword.getStatus() == AsyncTask.Status.FINISHED) {
            asyncTaskChangePassword = new AsyncTaskChangePassword(oldPassword, newPassword);
            asyncTaskChangePassword.execute();
        }
    }

    /**
     * AsyncTask class to change password
     */
    private class AsyncTaskChangePassword extends AsyncTask<String, Void, Void> {

        private WSChangePassword wsChangePassword;
        private String oldPassword;
        private String newPassword;

        public AsyncTaskChangePassword(String oldPassword, String newPassword) {
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);

            // The dialog is created every time but shown only while the fragment is visible. The
            // custom progress_indicator layout is applied after show.
            if (isVisible()) {
                progressDialog.show();
                progressDialog.setContentView(R.layout.progress_indicator);
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            wsChangePassword = new WSChangePassword(getActivity());
            wsChangePassword.executeService(oldPassword, newPassword);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The progress dialog is closed before any result dialog so the two never overlap.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (!isCancelled()) {
                // On success the message dialog also pops the back stack, leaving this screen. A
                // failure with a logout or suspended code shows the logout dialog. Other failures
                // show the server's message. Any other status shows the generic error.
                if (wsChangePassword.getStatus() == WSConstants.STATUS_SUCCESS) {
                    Utils.displayDialogWithPopBackStack(getActivity(), getString(R.string.app_name), wsChangePassword.getMessage());
                } else if (wsChangePassword.getStatus() == WSConstants.STATUS_FAIL) {
                    if (wsChangePassword.getCode() == WSConstants.STATUS_LOGOUT || wsChangePassword.getCode() == WSConstants.STATUS_SUSPENDED) {
                        Utils.displayLogoutDialog(getActivity(), getString(R.string.app_name), wsChangePassword.getMessage());
                    } else {
                        Utils.displayDialog(getActivity(), getString(R.string.app_name), wsChangePassword.getMessage());
                    }
                } else {
                    Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_error_occurred));
                }
            }
        }
    }

    /**
     * method is used to perform business logic for change password
     */
    private void changePassword() {
        // Fields are trimmed, so leading and trailing spaces are neither validated nor sent. For
        // example, " abc12345 " is sent as "abc12345".
        String oldPassword = etOldPassword.getText().toString().trim();
        String newPassword = etNewPassword.getText().toString().trim();
        String confirmPassword = etConfirmPassword.getText().toString().trim();

        if (checkValidations(oldPassword, newPassword, confirmPassword)) {
            // Validation runs before the network check, so invalid input gets its message even
            // when offline.
            if (Utils.isNetworkAvailable(getActivity())) {
                //async task class to change password
                callAsyncTaskChangePassword(oldPassword, newPassword);
            } else {
                Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
            }
        }
    }

    /**
     * method is used to perform validations for change password
     */
    private boolean checkValidations(String oldPassword, String newPassword, String confirmPassword) {
        // The checks stop at the first failure and show one dialog for it. For example, an empty
        // old password reports only that, even if the other fields are wrong too. The new
        // password's format is checked before the confirm field is looked at, and the match test
        // is exact and case-sensitive.
        boolean isValid = false;
        if (TextUtils.isEmpty(oldPassword)) {
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_enter_old_pass));
        } else if (TextUtils.isEmpty(newPassword)) {
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_enter_new_pass));
        } //validating password regex
        else if (!validatePasswordRegex(newPassword)) {
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_new_pass_regex_validation));
        } else if (TextUtils.isEmpty(confirmPassword)) {
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_enter_confirm_pass));
        } else if (!newPassword.equals(confirmPassword)) {
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_new_pass_and_confirm_pass_do_not_match));
        } else {
            isValid = true;
        }
        return isValid;
    }

    /**
     * method is used to define view id's
     */
    @Override
    protected void bindViews(View view) {
        TextView tvTitle = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_title);
        ImageButton bBack = (ImageButton) view.findViewById(R.id.actionbar_with_back_ib_back);
        ImageButton ibNotification = (ImageButton) view.findViewById(R.id.actionbar_with_toggle_ib_notification);
        ImageButton ibMessage = (ImageButton) view.findViewById(R.id.actionbar_with_toggle_ib_message);
        // The notification count is filled in once from Preference here. These views are not
        // passed to setBadgeViews, so the base class refreshes do not redraw them.
        TextView tVNotificationCount = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_notification_count);

        btnSave = (Button) view.findViewById(R.id.frag_change_pass_btnSave);
        etOldPassword = (EditText) view.findViewById(R.id.frag_change_pass_etOldPassword);
        etNewPassword = (EditText) view.findViewById(R.id.frag_change_pass_etNewPassword);
        etConfirmPassword = (EditText) view.findViewById(R.id.frag_change_pass_etConfirmPassword);

        tvTitle.setText(getActivity().getResources().getString(R.string.change_password_header_title));
        // Back, message and notification clicks are handled by BaseFragment.onClick; this class
        // itself handles only the save button.
        bBack.setOnClickListener(this);
        ibMessage.setOnClickListener(this);
        ibNotification.setOnClickListener(this);
        btnSave.setOnClickListener(this);

        //Fetching notification count from preference
        Preference preference = ((MbLoads) getActivity().getApplicationContext()).getPreference();

        //setting notification count in tab bar
        if (preference.getNotificationCount().equalsIgnoreCase("0")) {
            tVNotificationCount.setVisibility(View.GONE);
        } else {
            tVNotificationCount.setVisibility(View.VISIBLE);
            tVNotificationCount.setText("" + preference.getNotificationCount());
        }
    }

    /**
     * method defines click actions for views
     */
    @Override
    public void onClick(View v) {
        // The base handler runs first: it hides the keyboard, applies its own debounce and handles
        // the action-bar buttons before the save button is checked here.
        super.onClick(v);

        if (SystemClock.elapsedRealtime() - mLastClickTime < Constants.MAX_CLICK_INTERVAL) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        switch (v.getId()) {
            case R.id.frag_change_pass_btnSave:
                changePassword();
                break;
        }

    }

    /**
     * method is used to inflate the fragment view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_password, container, false);
        // Views are bound before the view is returned, so the fields exist by the time
        // BaseFragment.onViewCreated starts the count fetch.
        bindViews(view);
        return view;
    }

    /**
     * method is used to release resources after destroying view
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only a running request is cancelled; a pending or finished task is left as it is.
        if (asyncTaskChangePassword != null && asyncTaskChangePassword.getStatus() == AsyncTask.Status.RUNNING) {
            asyncTaskChangePassword.cancel(true);
        }
        // The dialog is closed here too, so it does not stay on screen after the view that opened
        // it is gone.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public boolean validatePasswordRegex(final String password) {
        // The password must be 8 to 15 characters long, contain at least one digit and one letter,
        // and contain no whitespace anywhere. For example, "abc12345" passes, "abcdefgh" fails for
        // lack of a digit, and "abc 12345" fails because of the space. The pattern is compiled
        // again on every call.
        pattern = Pattern.compile("^(?=.*[0-9])(?=.*[a-zA-Z])(?=\\S+$).{8,15}$");
        matcher = pattern.matcher(password);
        return matcher.matches();
    }
}
