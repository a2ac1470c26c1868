/*
 * Logs a user in with an email, password and role and stores the returned session in the app-wide
 * Preference. executeService posts the three form fields through WSUtil to the login endpoint.
 * parseResponse reads status, code and message, copies the first user record's token, name,
 * avatar, role, id, notification flags and profile status into Preference, and sets the
 * application's driver flag from the role. The other request builders in this package read the
 * token and role back from Preference.
 */
package com.mitaza.mbloads.webservices;

import android.content.Context;
import android.util.Log;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.utils.Preference;
import com.mitaza.mbloads.utils.Utils;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSLogin {

    private int status;
    private int code;
    private String message;
    private Context mContext;

    public WSLogin(Context context) {
        this.mContext = context;
    }

    /**
     * The type argument is sent under the role key, next to the email and password form fields.
     */
    private RequestBody generateLoginRequest(String userName, String password, String type) {
        WSConstants oConstants = new WSConstants();

        FormEncodingBuilder oFormEncodingBuilder = new FormEncodingBuilder();
        oFormEncodingBuilder.add(oConstants.email, userName);
        oFormEncodingBuilder.add(oConstants.password, password);
        oFormEncodingBuilder.add(oConstants.role, type);

        return oFormEncodingBuilder.build();
    }

    private void parseResponse(String response) {

        // A null or blank reply leaves status, code and message unchanged and stores nothing.
        if (response == null || response.toString().trim().length() <= 0) return;

        try {
            JSONObject oJsonObject = new JSONObject(response);

            // Get status, code and message
            status = oJsonObject.optInt("status");
            code = oJsonObject.optInt("code");
            message = oJsonObject.optString("message");

            // Parsing the user info
            JSONArray dataJsonArray = oJsonObject.optJSONArray("data");

            if (dataJsonArray != null && dataJsonArray.length() > 0) {
                // getJSONObject throws when element 0 is not an object. The catch below then skips
                // all the preference writes.
                JSONObject dataObject = dataJsonArray.getJSONObject(0);

                MbLoads oAppController = (MbLoads) mContext.getApplicationContext();
                Preference preference = oAppController.getPreference();

                preference.setToken(dataObject.optString("token"));
                preference.setUserName(dataObject.optString("name"));
                preference.setAvatar(dataObject.optString("avatar"));
                preference.setRole(dataObject.optString("role"));
                preference.setUserId(dataObject.optString("user_id"));
                // Each notification flag is true only when the value is exactly "1". Missing keys
                // read as "" and give false.
                preference.setAlertEnabled(dataObject.optString("is_alert_enabled").equals("1"));
                preference.setPushEnabled(dataObject.optString("is_push_enabled").equals("1"));
                preference.setTextEnabled(dataObject.optString("is_text_enabled").equals("1"));
                preference.setEmailEnabled(dataObject.optString("is_email_enabled").equals("1"));
                preference.setUUpdateProfile(dataObject.optString("profile_status"));

                // The role read back from Preference is compared without regard to case. Any role
                // other than driver or contractor leaves the driver flag as it was.
                if (preference.getRole().equalsIgnoreCase("driver")) {
                    oAppController.setIsDriver(true);
                } else if (preference.getRole().equalsIgnoreCase("contractor")) {
                    oAppController.setIsDriver(false);
                }

            }

            // The permission list is passed to Utils whether or not "data" held a user record. A
            // missing list passes null.
            JSONArray permissionsArray = oJsonObject.optJSONArray("permission");
            Utils.isUserPermissionsChanged(permissionsArray, mContext);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Blocks until WSUtil returns the reply, then parses it. Callers read getStatus and getMessage
     * afterwards.
     */
    public void executeService(String userName, String password, String type) {

        WSUtil oWSUtil = new WSUtil();

        Log.e("", "email " + userName);
        Log.e("", "type " + type);

        String response = oWSUtil.callServiceHttpPost(WSConstants.BASE_URL + WSConstants.WS_LOGIN, generateLoginRequest(userName, password, type));

        parseResponse(response);

    }

    public int getStatus() {
        return status;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

}
