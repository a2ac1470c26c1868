/*
 * Changes the signed-in user's password by posting the current and new password with the token and
 * role to BASE_URL + WS_CHANGE_PASSWORD, then keeping the reply's status, code and message.
 * executeService builds the form, sends it through WSUtil and parses the reply, so the getters are
 * read after it returns.
 */
package com.mitaza.mbloads.webservices;

import android.content.Context;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.utils.Preference;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class WSChangePassword {

    private Context mContext;
    private int status = 0, code = 0;
    private String message;

    public WSChangePassword(Context context) {
        this.mContext = context;
    }

    private RequestBody generateChangePasswordRequest(String currentPass, String newPass) {
        Preference preference = ((MbLoads) mContext.getApplicationContext()).getPreference();
        WSConstants wsConstants = new WSConstants();
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        // Both passwords go into the form exactly as given; no length or match check is made here.
        formEncodingBuilder.add(wsConstants.token, preference.getToken())
                .add(wsConstants.role, preference.getRole())
                .add(wsConstants.currentPassword, currentPass)
                .add(wsConstants.newPassword, newPass);
        return formEncodingBuilder.build();
    }

    private void parseResponse(String response) {
        if (response != null && response.toString().trim().length() > 0) {
            try {
                JSONObject rootObj = new JSONObject(response);
                // status falls back to 0 when the key is missing, which equals
                // WSConstants.STATUS_FAIL, so an incomplete reply reads as a failed change.
                status = rootObj.optInt("status");
                code = rootObj.optInt("code");
                message = rootObj.optString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void executeService(String currentPass, String newPass) {
        WSUtil wsUtil = new WSUtil();
        String response = wsUtil.callServiceHttpPost(WSConstants.BASE_URL + WSConstants.WS_CHANGE_PASSWORD, generateChangePasswordRequest(currentPass, newPass));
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
