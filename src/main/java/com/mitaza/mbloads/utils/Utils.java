package com.mitaza.mbloads.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.R;
import com.mitaza.mbloads.activity.LoginActivity;

import org.json.JSONArray;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Static helpers shared by the screens and web service classes: message dialogs, the network
 * check, input checks, date reformatting and the stored permission list.
 */
public class Utils {

    /**
     * Shows a message with an OK button that only closes it.
     */
    public static void displayDialog(Context context, String title, String message) {
        showDialog(context, title, message, true, null);
    }

    /**
     * Shows a message whose OK button pops the activity's fragment back stack, closing the screen.
     */
    public static void displayDialogWithPopBackStack(final Activity activity, String title, String message) {
        showDialog(activity, title, message, false, new Runnable() {
            @Override
            public void run() {
                activity.getFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Shows a message whose OK button finishes the activity.
     */
    public static void displayDialogWithActivityFinish(final Activity activity, String title, String message) {
        showDialog(activity, title, message, false, new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });
    }

    /**
     * Shows a message whose OK button logs out on this device only (codes 101 and 102): the stored
     * data is cleared, notifications are cancelled and the login screen replaces this activity.
     * The logout web service is not called.
     */
    public static void displayLogoutDialog(final Activity activity, String title, String message) {
        showDialog(activity, title, message, false, new Runnable() {
            @Override
            public void run() {
                ((MbLoads) activity.getApplicationContext()).getPreference().clearAllPreferenceData();
                ((NotificationManager) activity.getSystemService(
                        Context.NOTIFICATION_SERVICE)).cancelAll();
                activity.startActivity(new Intent(activity, LoginActivity.class));
                activity.finish();
            }
        });
    }

    /**
     * The message dialog behind the methods above. OK closes it and then runs onOk, if any. Only
     * the plain message can be cancelled with back.
     */
    private static void showDialog(Context context, String title, String message, boolean cancelable, final Runnable onOk) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setCancelable(cancelable);
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.positive_button_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (onOk != null) {
                    onOk.run();
                }
            }
        });
        // Showing a dialog while the activity is finishing fails, so it is skipped.
        if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
            alertDialog.show();
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static boolean isValidEmailId(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void hideSoftKeyBoard(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Reformats a date from one SimpleDateFormat pattern to another, e.g. "05 Mar,1990" from
     * "dd MMM,yyyy" to "yyyy-MM-dd" gives "1990-03-05". Month names follow the device locale. A date
     * that does not parse is returned unchanged.
     */
    public static String changeDateTimeFormat(String date, String fromFormat, String toFormat) {
        try {
            SimpleDateFormat fromDateFormat = new SimpleDateFormat(fromFormat);
            SimpleDateFormat toDateFormat = new SimpleDateFormat(toFormat);
            return toDateFormat.format(fromDateFormat.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
            return date;
        }
    }

    /**
     * Stores the server's permission list in MbLoads and returns whether it differs from the one
     * stored before (order ignored). A null array leaves the stored list alone and returns false.
     */
    public static boolean isUserPermissionsChanged(JSONArray permissionsArray, Context context) {
        if (permissionsArray == null) {
            return false;
        }
        MbLoads mbLoads = (MbLoads) context.getApplicationContext();
        ArrayList<String> oldPermissions = mbLoads.getUserPermissions();
        ArrayList<String> newPermissions = new ArrayList<>();
        for (int i = 0; i < permissionsArray.length(); i++) {
            newPermissions.add(permissionsArray.optString(i));
        }
        mbLoads.setUserPermissions(newPermissions);
        return !(oldPermissions.containsAll(newPermissions) && newPermissions.containsAll(oldPermissions));
    }
}
