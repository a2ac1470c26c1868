/*
 * Sends a user who already has a stored token and user id straight to HomeActivity, and shows
 * LoginNewFragment in the login container for everyone else. A profile-check task runs the
 * profile-complete web service off the main thread and then opens HomeActivity or shows a dialog.
 * onDestroy cancels that task if it is still running. Permission results that reach the activity
 * are passed on to the fragment in the container.
 */
package com.mitaza.mbloads.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.R;
import com.mitaza.mbloads.fragment.LoginNewFragment;
import com.mitaza.mbloads.utils.Preference;
import com.mitaza.mbloads.utils.Utils;
import com.mitaza.mbloads.webservices.WSConstants;
import com.mitaza.mbloads.webservices.WSProfileComplete;

public class LoginActivity extends Activity {

   private AsyncProfileCheck asyncProfileCheck;

   private void callAsyncProfileCheck() {
      if (asyncProfileCheck != null && asyncProfileCheck.getStatus() == AsyncTask.Status.PENDING) {
         asyncProfileCheck.execute();
      } else if (asyncProfileCheck == null || asyncProfileCheck.getStatus() == AsyncTask.Status.FINISHED) {
         asyncProfileCheck = new AsyncProfileCheck();
         asyncProfileCheck.execute();
      }
   }

   /**
    * replace rather than add, so if the fragment manager has already restored a login fragment
    * into the container, it is swapped out instead of stacked under a second copy; the simple
    * class name tag lets others look it up.
    */
   private void setLoginFragment() {
      LoginNewFragment fragment = new LoginNewFragment();
      FragmentTransaction transaction = getFragmentManager().beginTransaction();
      transaction.replace(R.id.activity_login_container, fragment, LoginNewFragment.class.getSimpleName());
      transaction.commit();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_login);
      Preference preference = ((MbLoads) getApplicationContext()).getPreference();
      // Both values must be non-empty; TextUtils.isEmpty treats null as empty, so a missing token
      // or missing user id sends the user to the login form.
      if (!TextUtils.isEmpty(preference.getToken()) && !TextUtils.isEmpty(preference.getUserId())) {
         Intent intent = new Intent(this, HomeActivity.class);
         startActivity(intent);
         overridePendingTransition(R.anim.right_in, R.anim.left_out);
         // Finishing here means Back from HomeActivity does not return to the login screen.
         finish();
      } else {
         setLoginFragment();
      }
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Only a task that is still running is cancelled; passing true lets the background thread be
      // interrupted during the service call.
      if (asyncProfileCheck != null && asyncProfileCheck.getStatus() == AsyncTask.Status.RUNNING) {
         asyncProfileCheck.cancel(true);
      }
   }

   @Override
   @TargetApi(Build.VERSION_CODES.M)
   public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      // Whichever fragment fills the login container receives the permission result; if the
      // container is empty, the result goes no further.
      Fragment fragment = getFragmentManager().findFragmentById(R.id.activity_login_container);
      if (fragment != null) {
         fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
   }

   /**
    * doInBackground runs the web service off the main thread and keeps it in a field, so
    * onPostExecute can read its status and message back on the main thread.
    */
   private class AsyncProfileCheck extends AsyncTask<String, String, Void> {
      private ProgressDialog progressDialog;
      private WSProfileComplete wsProfileComplete;

      @Override
      protected void onPreExecute() {
         super.onPreExecute();
      }

      @Override
      protected Void doInBackground(String... arrayString) {
         wsProfileComplete = new WSProfileComplete(LoginActivity.this);
         wsProfileComplete.executeService();
         return null;
      }

      protected void onPostExecute(Void result) {
         super.onPostExecute(result);
         if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
         }
         if (!isCancelled()) {
            // STATUS_SUCCESS opens HomeActivity and closes the login screen. STATUS_FAIL shows the
            // server's own message. Any other status shows the generic error text.
            if (wsProfileComplete.getStatus() == WSConstants.STATUS_SUCCESS) {
               Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
               startActivity(intent);
               overridePendingTransition(R.anim.right_in, R.anim.left_out);
               finish();
            } else if (wsProfileComplete.getStatus() == WSConstants.STATUS_FAIL) {
               Utils.displayDialog(LoginActivity.this, getString(R.string.app_name), wsProfileComplete.getMessage());
            } else {
               Utils.displayDialog(LoginActivity.this, getString(R.string.app_name), getString(R.string.alert_error_occurred));
            }
         }
      }
   }
}
