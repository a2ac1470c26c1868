/*
 * Signs a driver or contractor in with an email and password, and offers links to password
 * recovery and to browsing loads without signing in. A sign-in tap checks the network, then
 * validates the fields in a fixed order, then runs one background login request with the email,
 * password and role. Success starts the home screen and finishes this activity, while a failure
 * shows a dialog. The other two links add a new fragment over this one in the login container and
 * push the change on the back stack, so Back returns here.
 */
package com.mitaza.mbloads.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mitaza.mbloads.R;
import com.mitaza.mbloads.activity.HomeActivity;
import com.mitaza.mbloads.utils.Utils;
import com.mitaza.mbloads.webservices.WSConstants;
import com.mitaza.mbloads.webservices.WSLogin;

public class LoginFragment extends Fragment implements View.OnClickListener {

    /* Widgets*/
    private Button btnSignIn;
    private EditText etEmailId, etPassword;
    private TextView tvForgotPassword, tvContinueWithOutLogin;
    private RadioGroup rdGroupLoginType;
    private RadioButton rdBtnDriver, rdBtnContractor;

    /*Webservice*/
    private AsyncLogin asyncLogin;

    /*Constants*/
    private final String TYPE_DRIVER = "driver";
    /**
     * Role values sent to the login service and passed to the forgot-password screen.
     */
    private final String TYPE_CONTRACTOR = "contractor";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login, container, false);
        initializeComponents(v);
        return v;
    }

    // Initializing Components
    private void initializeComponents(View v) {

        rdBtnDriver = (RadioButton) v.findViewById(R.id.radioBtnDriver);
        rdBtnContractor = (RadioButton) v.findViewById(R.id.radioBtnContractor);
        tvContinueWithOutLogin = (TextView) v.findViewById(R.id.fragment_login_tvContinueWithOutLogin);
        tvForgotPassword = (TextView) v.findViewById(R.id.fragment_login_tvForgotPassword);
        etEmailId = (EditText) v.findViewById(R.id.fragment_login_etEmailId);
        etPassword = (EditText) v.findViewById(R.id.fragment_login_etPassword);
        btnSignIn = (Button) v.findViewById(R.id.fragment_login_btnSignIn);
        rdGroupLoginType = (RadioGroup) v.findViewById(R.id.radioGroupLoginType);
        rdBtnDriver = (RadioButton) v.findViewById(R.id.radioBtnDriver);
        rdBtnContractor = (RadioButton) v.findViewById(R.id.radioBtnContractor);

        // Only these three views get this class as listener, matching the three cases in onClick.
        tvContinueWithOutLogin.setOnClickListener(this);
        tvForgotPassword.setOnClickListener(this);
        btnSignIn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Used to redirect user to forgot password screen
            case R.id.fragment_login_tvForgotPassword:

                // The role follows the radio button: driver when it is checked, and contractor
                // otherwise, including when neither button is checked.
                if (rdBtnDriver.isChecked()) {
                    setForgotPasswordFragment(TYPE_DRIVER);
                } else {
                    setForgotPasswordFragment(TYPE_CONTRACTOR);
                }
                break;

            // Used to open LoadsWithoutLoginFragment
            case R.id.fragment_login_tvContinueWithOutLogin:
                setLoadsWithoutLoginFragment();
                break;

            // Used to perform login function
            case R.id.fragment_login_btnSignIn:

                // The network is checked before the fields, so an offline user sees the
                // no-internet dialog even when the fields are empty.
                if (Utils.isNetworkAvailable(getActivity())) {
                    if (checkValidation()) {
                        callAsyncLogin();
                    }
                } else {
                    Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
                }

                break;
        }

    }

    //Check validation and also check the validation of email and password
    private boolean checkValidation() {

        // The checks stop at the first failure and show one dialog: empty email, then email
        // format, then empty password. Both fields are trimmed first, so a password of only spaces
        // counts as empty.
        boolean doPost = false;

        if (TextUtils.isEmpty(etEmailId.getText().toString().trim())) {
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_enter_email));
        } else if (!Utils.isValidEmailId(etEmailId.getText().toString().trim())) {
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_valid_email));
        } else if (TextUtils.isEmpty(etPassword.getText().toString().trim())) {
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_enter_password));
        } else {
            doPost = true;
        }

        return doPost;
    }

    /* Calling AsyncTask to login user to the app*/
    private void callAsyncLogin() {

        // The same trimmed values that passed checkValidation are sent, so leading or trailing
        // spaces in the password never reach the service.
        String strEmailId = etEmailId.getText().toString().trim();
        String strPassword = etPassword.getText().toString().trim();
        String role;

        if (rdBtnDriver.isChecked()) {
            role = TYPE_DRIVER;
        } else {
            role = TYPE_CONTRACTOR;
        }

        // Argument order must match doInBackground, which reads the email, password and role from
        // params 0, 1 and 2. A login that is still running matches neither branch, so a second tap
        // during a request is ignored.
        if (asyncLogin != null && asyncLogin.getStatus() == AsyncTask.Status.PENDING) {
            asyncLogin.execute(strEmailId, strPassword, role);
        } else if (asyncLogin == null || asyncLogin.getStatus() == AsyncTask.Status.FINISHED) {
            asyncLogin = new AsyncLogin();
            asyncLogin.execute(strEmailId, strPassword, role);
        }
    }

    //Used to load ForgotPasswordFragment
    private void setForgotPasswordFragment(String type) {
        // The role goes to ForgotPasswordFragment under the key roleforforgotpassword. This
        // fragment hides itself by looking up its own tag, so it must have been added under the
        // LoginFragment simple name, as LoginNewFragment does.
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.animator.slide_fragment_horizontal_right_in, R.animator.slide_fragment_horizontal_left_out, R.animator.slide_fragment_horizontal_left_in, R.animator.slide_fragment_horizontal_right_out);
        ForgotPasswordFragment forgotFragment = new ForgotPasswordFragment();
        Bundle b = new Bundle();
        b.putString("roleforforgotpassword", type);
        forgotFragment.setArguments(b);
        ft.add(R.id.activity_login_container, forgotFragment, ForgotPasswordFragment.class.getSimpleName());
        // Popping this back stack entry removes the added fragment and shows the hidden one again,
        // using the last two animations given to setCustomAnimations.
        ft.addToBackStack(LoginFragment.class.getSimpleName());
        ft.hide(fm.findFragmentByTag(LoginFragment.class.getSimpleName()));
        ft.commit();
    }

    private void setLoadsWithoutLoginFragment() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.animator.slide_fragment_horizontal_right_in, R.animator.slide_fragment_horizontal_left_out, R.animator.slide_fragment_horizontal_left_in, R.animator.slide_fragment_horizontal_right_out);
        LoadsWithoutLoginFragment loadsWithoutLoginFragment = new LoadsWithoutLoginFragment();
        ft.add(R.id.activity_login_container, loadsWithoutLoginFragment, LoadsWithoutLoginFragment.class.getSimpleName());
        ft.addToBackStack(LoadsWithoutLoginFragment.class.getSimpleName());
        // Hidden through this reference instead of a tag lookup, unlike setForgotPasswordFragment.
        ft.hide(this);
        ft.commit();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // A running login is cancelled so onPostExecute cannot navigate or show dialogs after the
        // view is gone. onPostExecute then does not run, so its progress dialog is dismissed here.
        if (asyncLogin != null && asyncLogin.getStatus() == AsyncTask.Status.RUNNING) {
            asyncLogin.cancel(true);
            asyncLogin.progressDialog.dismiss();
        }

    }

    /*
     * AsyncTask to user login
     */
    private class AsyncLogin extends AsyncTask<String, Void, Void> {

        private ProgressDialog progressDialog;
        private WSLogin wsLogin;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Not cancellable, so the user cannot dismiss it while the request runs. It is shown
            // only while the fragment is visible.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            if (isVisible()) {
                progressDialog.show();
                progressDialog.setContentView(R.layout.progress_indicator);
            }

        }

        @Override
        protected Void doInBackground(String... params) {

            // Runs the service on the background thread; onPostExecute later reads the result from
            // wsLogin.
            wsLogin = new WSLogin(getActivity());
            wsLogin.executeService(params[0], params[1], params[2]);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (!isCancelled()) {
                // Success opens HomeActivity and finishes the hosting activity, so Back does not
                // return to the login screens. A fail status shows the server's message, and any
                // other status shows the generic error.
                if (wsLogin.getStatus() == WSConstants.STATUS_SUCCESS) {
                    Intent intent = new Intent(getActivity(), HomeActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    getActivity().finish();
                } else if (wsLogin.getStatus() == WSConstants.STATUS_FAIL) {
                    Utils.displayDialog(getActivity(), getString(R.string.app_name), wsLogin.getMessage());
                } else {
                    Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_error_occurred));
                }
            }
        }
    }
}
