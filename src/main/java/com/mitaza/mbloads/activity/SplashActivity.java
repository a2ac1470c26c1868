/*
 * Decides the first screen after launch. With no stored token or user id, a Handler posts
 * loginRunnable, which opens LoginActivity after TIME_INTERVAL milliseconds. With both stored, it
 * needs a network connection to run the profile-complete service in an AsyncTask, and its status
 * leads to HomeActivity, a logout dialog or an error dialog. onDestroy removes the pending
 * runnable and cancels a running task, so neither acts after the splash is gone.
 */
package com.mitaza.mbloads.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.R;
import com.mitaza.mbloads.utils.Preference;
import com.mitaza.mbloads.utils.Utils;
import com.mitaza.mbloads.webservices.WSConstants;
import com.mitaza.mbloads.webservices.WSProfileComplete;

public class SplashActivity extends Activity {
   private final int TIME_INTERVAL = 3000;  //time is in millisecond
   private Handler handler;
   private AsyncProfileCheck asyncProfileCheck;

   /**
    * A PENDING task is started; a null or FINISHED one is replaced by a new task, because an
    * AsyncTask can be executed only once. A RUNNING task is left alone, so a second call while the
    * check is in flight starts nothing.
    */
   private void callAsyncProfileCheck() {
      if (asyncProfileCheck != null && asyncProfileCheck.getStatus() == AsyncTask.Status.PENDING) {
         asyncProfileCheck.execute();
      } else if (asyncProfileCheck == null || asyncProfileCheck.getStatus() == AsyncTask.Status.FINISHED) {
         asyncProfileCheck = new AsyncProfileCheck();
         asyncProfileCheck.execute();
      }
   }

   private void setHandler() {
      handler = new Handler();
      // With TIME_INTERVAL at 3000, LoginActivity opens about three seconds after onCreate, unless
      // onDestroy removes the callback first.
      handler.postDelayed(loginRunnable, TIME_INTERVAL);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_splash);
      Preference preference = ((MbLoads) getApplicationContext()).getPreference();
      if (!TextUtils.isEmpty(preference.getToken()) && !TextUtils.isEmpty(preference.getUserId())) {
         if (Utils.isNetworkAvailable(this)) {
            callAsyncProfileCheck();
         } else {
            // Without a network the profile check is not tried; the dialog helper is the one that
            // finishes the activity, so there is no way on to login from here.
            Utils.displayDialogWithActivityFinish(this, getString(R.string.app_name), getString(R.string.alert_no_internet));
         }
      } else {
         setHandler();
      }
   }

   /**
    * A field initializer runs when the activity object is constructed, so loginRunnable is already
    * set when onCreate posts it.
    */
   final Runnable loginRunnable = new Runnable() {
      public void run() {
         Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
         startActivity(intent);
         // Finishing keeps the splash out of the back stack.
         finish();
      }
   };

   @Override
   protected void onDestroy() {
      super.onDestroy();
      if (handler != null) {
         handler.removeCallbacks(loginRunnable);
      }
      if (asyncProfileCheck != null && asyncProfileCheck.getStatus() == AsyncTask.Status.RUNNING) {
         asyncProfileCheck.cancel(true);
      }
   }

   private class AsyncProfileCheck extends AsyncTask<String, String, Void> {
      private ProgressDialog progressDialog;
      private WSProfileComplete wsProfileComplete;

      @Override
      protected void onPreExecute() {
         super.onPreExecute();
      }

      @Override
      protected Void doInBackground(String... arrayString) {
         wsProfileComplete = new WSProfileComplete(SplashActivity.this);
         wsProfileComplete.executeService();
         return null;
      }

      protected void onPostExecute(Void result) {
         super.onPostExecute(result);
         if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
         }
         if (!isCancelled()) {
            if (wsProfileComplete.getStatus() == WSConstants.STATUS_SUCCESS) {
               Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
               startActivity(intent);
               overridePendingTransition(R.anim.right_in, R.anim.left_out);
               finish();
            } else if (wsProfileComplete.getStatus() == WSConstants.STATUS_FAIL) {
               // A failure whose code is STATUS_LOGOUT or STATUS_SUSPENDED gets the logout dialog.
               // Any other failure shows the server message in a plain dialog.
               if (wsProfileComplete.getCode() == WSConstants.STATUS_LOGOUT || wsProfileComplete.getCode() == WSConstants.STATUS_SUSPENDED) {
                  Utils.displayLogoutDialog(SplashActivity.this, getString(R.string.app_name), wsProfileComplete.getMessage());
               } else {
                  Utils.displayDialog(SplashActivity.this, getString(R.string.app_name), wsProfileComplete.getMessage());
               }
            } else {
               Utils.displayDialog(SplashActivity.this, getString(R.string.app_name), getString(R.string.alert_error_occurred));
            }
         }
      }
   }
}
