/*
 * Ends the current session on the server. executeService posts the stored token and role through
 * WSUtil to the logout endpoint, and parseResponse keeps only the status, code and message from
 * the reply. Nothing in Preference is changed here.
 */
package com.mitaza.mbloads.webservices;

import android.content.Context;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.utils.Preference;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class WSLogout {

    private int status;
    private int code;
    private String message;
    private Context mContext;

    public WSLogout(Context context) {
        this.mContext = context;
    }

    /**
     * The token and role are read from Preference at call time, so this has to run while the local
     * session data is still present.
     */
    private RequestBody generateLogoutRequest() {
        Preference preference = ((MbLoads) mContext.getApplicationContext()).getPreference();
        String token = preference.getToken();
        String role = preference.getRole();

        WSConstants oConstants = new WSConstants();
        FormEncodingBuilder oFormEncodingBuilder = new FormEncodingBuilder();
        oFormEncodingBuilder.add(oConstants.token, token);
        oFormEncodingBuilder.add(oConstants.role, role);

        return oFormEncodingBuilder.build();
    }

    private void parseResponse(String response) {

        // A null or blank reply returns early. On a fresh instance the getters then report 0, 0
        // and null.
        if (response == null || response.toString().trim().length() <= 0) return;

        try {
            JSONObject oJsonObject = new JSONObject(response);

            // Get status, code and message
            status = oJsonObject.optInt("status");
            code = oJsonObject.optInt("code");
            message = oJsonObject.optString("message");

        } catch (JSONException e) {
            // A non-JSON reply is logged and ignored. Fields assigned before the failure keep
            // their values.
            e.printStackTrace();
        }

    }

    public void executeService() {

        WSUtil oWSUtil = new WSUtil();
        String response = oWSUtil.callServiceHttpPost(WSConstants.BASE_URL + WSConstants.WS_LOGOUT, generateLogoutRequest());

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
