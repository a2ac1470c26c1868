/*
 * Creates a location alert by posting a location id and a miles value, with the token and role, to
 * BASE_URL + WS_CREATE_ALERT, and keeps the reply's status, code and message. executeService
 * builds the form, posts it through WSUtil and parses the reply before returning, so the getters
 * are read afterwards.
 */
package com.mitaza.mbloads.webservices;

import android.content.Context;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.utils.Preference;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class WSCreateAlert {

    private Context mContext;
    private int status = 0, code = 0;
    private String message;

    public WSCreateAlert(Context context) {
        this.mContext = context;
    }

    private RequestBody generateCreateAlertRequest(String locationId, String miles) {
        WSConstants wsConstants = new WSConstants();
        Preference preference = ((MbLoads) mContext.getApplicationContext()).getPreference();
        // locationId and miles are sent as the given text with no range or format check, so a
        // value like "25" reaches the form unchanged.
        RequestBody formBody = new FormEncodingBuilder()
                .add(wsConstants.locationId, locationId)
                .add(wsConstants.miles, miles)
                .add(wsConstants.token, preference.getToken())
                .add(wsConstants.role, preference.getRole())
                .build();
        return formBody;
    }

    private void parseResponse(String response) {
        // A null or blank reply leaves status 0, code 0 and message null on a fresh object, and
        // status 0 matches WSConstants.STATUS_FAIL.
        if (response != null && response.toString().trim().length() > 0) {
            try {
                JSONObject rootObj = new JSONObject(response);
                status = rootObj.optInt("status");
                code = rootObj.optInt("code");
                message = rootObj.optString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void executeService(String locationId, String miles) {
        WSUtil wsUtil = new WSUtil();
        String response = wsUtil.callServiceHttpPost(WSConstants.BASE_URL + WSConstants.WS_CREATE_ALERT, generateCreateAlertRequest(locationId, miles));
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
