/*
 * Sends a form POST to BASE_URL + WS_ACTIVATE_ALERT that switches one alert on or off, then keeps
 * the reply's status, code and message. executeService builds the body, posts it through WSUtil
 * and parses the reply before returning, so getStatus, getCode and getMessage are read afterwards.
 */
package com.mitaza.mbloads.webservices;

import android.content.Context;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.utils.Preference;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class WSActivateAlert {
    private Context mContext;
    /**
     * Both start at 0, the value of WSConstants.STATUS_FAIL, so a reply that is never parsed reads
     * as a failure.
     */
    private int status = 0, code = 0;
    private String message;

    public WSActivateAlert(Context context) {
        this.mContext = context;
    }

    private RequestBody generateActivateAlertRequest(String alertId, boolean isActive) {
        // The flag goes into the form as text: true becomes "1" and false stays "0".
        String active = "0";
        if (isActive) {
            active = "1";
        }
        WSConstants wsConstants = new WSConstants();
        Preference preference = ((MbLoads) mContext.getApplicationContext()).getPreference();
        RequestBody formBody = new FormEncodingBuilder()
                .add(wsConstants.alertId, alertId)
                .add(wsConstants.activate, active)
                .add(wsConstants.token, preference.getToken())
                .add(wsConstants.role, preference.getRole())
                .build();
        return formBody;
    }

    private void parseResponse(String response) {
        if (response != null && response.toString().trim().length() > 0) {
            try {
                // Malformed JSON throws here, before any field is assigned, so the catch leaves
                // status, code and message untouched; missing keys give 0 or "" through the opt
                // methods.
                JSONObject rootObj = new JSONObject(response);
                status = rootObj.optInt("status");
                code = rootObj.optInt("code");
                message = rootObj.optString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void executeService(String alertId, boolean isActive) {
        WSUtil wsUtil = new WSUtil();
        String response = wsUtil.callServiceHttpPost(WSConstants.BASE_URL + WSConstants.WS_ACTIVATE_ALERT, generateActivateAlertRequest(alertId, isActive));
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
