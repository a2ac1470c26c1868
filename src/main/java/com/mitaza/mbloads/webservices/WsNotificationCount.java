/*
 * Fetches the driver's notification count from the server and saves it in the app's Preference.
 * executeService posts the stored token, role and user id as a URL-encoded form through WSUtil,
 * then parses status, code and the counter from the JSON reply.
 */
package com.mitaza.mbloads.webservices;

import android.content.Context;
import android.util.Log;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.utils.Preference;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class WsNotificationCount {

    private Context mContext;

    private int status;
    private int code;
    /**
     * Starts empty, so getMessage returns an empty string until a reply has been parsed.
     */
    private String notification_counter = "";

    public WsNotificationCount(Context mContext) {
        this.mContext = mContext;
    }

    public void executeService() {
        WSUtil wsUtil = new WSUtil();
        // Hit the service through wsUtil and get the response as String
        String wsResponse = wsUtil.callServiceHttpPost(WSConstants.BASE_URL + WSConstants.WS_PUSH_COUNT, generateRequest());
        // Parse and populate the data in variables to return back
        parseResponse(wsResponse);
    }

    public int getStatus() {
        return status;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the notification counter text rather than a server message.
     */
    public String getMessage() {
        return notification_counter;
    }

    private RequestBody generateRequest() {
        Preference pref = ((MbLoads) mContext.getApplicationContext()).getPreference();

        FormEncodingBuilder formBuilder = new FormEncodingBuilder();

        formBuilder.add("token", pref.getToken());
        formBuilder.add("role", pref.getRole());
        formBuilder.add("driver_id", pref.getUserId());

        return formBuilder.build();
    }

    private void parseResponse(String response) {
        if (response != null && response.toString().trim().length() > 0) {
            Log.d("Result", "notification" + response);
            try {
                // root object
                JSONObject rootObj = new JSONObject(response);
                status = rootObj.optInt("status");
                code = rootObj.optInt("code");
                Preference pref = ((MbLoads) mContext.getApplicationContext()).getPreference();
                // optString gives an empty string when notification_counter is missing, and that
                // empty value still overwrites the count saved in Preference.
                notification_counter = rootObj.optString("notification_counter");
                pref.setNotificationCount(notification_counter);
            } catch (JSONException e) {
                // Only the JSONObject constructor can throw here, so a malformed reply leaves
                // status, code and the saved count unchanged.
                e.printStackTrace();
            }
        }
    }
}
