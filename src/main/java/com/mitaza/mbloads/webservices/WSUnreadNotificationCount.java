/*
 * Posts the signed-in driver's id to the unread-notification endpoint and, once a JSON reply
 * arrives, resets the locally stored notification count. executeService builds a URL-encoded form
 * of token, role and user id from Preference, posts it through WSUtil, and hands the reply to
 * parseResponse. parseResponse keeps status and code for the getters.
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

public class WSUnreadNotificationCount {
    private Context mContext;
    private int status;
    private int code;

    public WSUnreadNotificationCount(Context context) {
        mContext = context;
    }

    /**
     * Executes the service call
     */
    public void executeService() {
        WSUtil wsUtil = new WSUtil();
        RequestBody requestBody = generateRequest();
        String response = wsUtil.callServiceHttpPost(WSConstants.BASE_URL + WSConstants.WS_UNREAD, requestBody);
        parseResponse(response);
    }

    /**
     * Generates Request Model
     *
     * @return form request body
     */
    private RequestBody generateRequest() {
        WSConstants constants = new WSConstants();
        Preference preference = ((MbLoads) mContext.getApplicationContext()).getPreference();
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        formEncodingBuilder.add("token", preference.getToken());
        formEncodingBuilder.add("role", preference.getRole());
        // driver_id is the stored user id, so the request always concerns the user whose token is
        // in Preference.
        formEncodingBuilder.add("driver_id", preference.getUserId());
        return formEncodingBuilder.build();
    }

    /**
     * Parses the resonse of the service call and resets the stored notification count
     *
     * @param response Server response
     */
    private void parseResponse(String response) {
        if (response != null && response.toString().trim().length() > 0) {
            // The raw reply is written to the debug log under the tag "Result".
            Log.d("Result", "notification" + response);
            try {
                // The count is set to "0" once the reply parses as JSON, whatever its status or
                // code. A null, blank or malformed reply leaves the stored count unchanged.
                JSONObject jsonObject = new JSONObject(response);
                status = jsonObject.optInt("status");
                code = jsonObject.optInt("code");
                ((MbLoads) mContext.getApplicationContext()).getPreference().setNotificationCount("0");
            } catch (JSONException e) {

                // JSON errors are printed and swallowed, so status and code keep their previous or
                // default 0 values.
                e.printStackTrace();
            }
        }
    }

    public int getCode() {
        return code;
    }

    public int getStatus() {
        return status;
    }
}
