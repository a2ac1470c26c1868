/*
 * Posts an accept-load form to BASE_URL + WS_ACCEPT_LOAD and keeps the reply's status, code and
 * message for the caller. executeService builds the body with generateAcceptLoadRequest, sends it
 * through WSUtil and passes the reply text to parseResponse, so the getters hold results only
 * after executeService returns. The token and role come from the Preference of the application
 * object, which must be an MbLoads or the cast throws.
 */
package com.mitaza.mbloads.webservices;

import android.content.Context;
import android.text.TextUtils;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.utils.Preference;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class WSAcceptLoad {

    private Context mContext;
    private int status = 0, code = 0;
    private String message;

    public WSAcceptLoad(Context context) {
        this.mContext = context;
    }

    private RequestBody generateAcceptLoadRequest(String loadId, String loadQuantity, String driverId) {
        WSConstants wsConstants = new WSConstants();
        Preference preference = ((MbLoads) mContext.getApplicationContext()).getPreference();
        RequestBody formBody;
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        formEncodingBuilder.add(wsConstants.loadId, loadId)
                .add(wsConstants.loadQuantity, loadQuantity)
                .add(wsConstants.token, preference.getToken())
                .add(wsConstants.role, preference.getRole());
        // TextUtils.isEmpty is true for both null and "", so driver_id is sent only when a
        // non-empty id is given.
        if (!TextUtils.isEmpty(driverId)) {
            formEncodingBuilder.add(wsConstants.driverId, driverId);
        }
        formBody = formEncodingBuilder.build();
        return formBody;
    }

    private void parseResponse(String response) {
        // A null or blank reply skips parsing, leaving the fields at 0, 0 and null on a fresh
        // object, or at the previous call's values if the object is reused.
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

    public void executeService(String loadId, String loadQuantity, String driverId) {
        WSUtil wsUtil = new WSUtil();
        String response = wsUtil.callServiceHttpPost(WSConstants.BASE_URL+WSConstants.WS_ACCEPT_LOAD, generateAcceptLoadRequest(loadId, loadQuantity, driverId));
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
