/*
 * Posts the caller's token, role and a fixed status of "1" to BASE_URL + WS_ACTIVITY_METRIC,
 * optionally for one driver, and keeps the reply's status, code and message. executeService builds
 * the form, sends it through WSUtil and parses the reply, after which the getters return the
 * parsed values.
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

public class WSActivityMetric {

    private Context mContext;
    private int status = 0, code = 0;
    private String message;

    public WSActivityMetric(Context context) {
        this.mContext = context;
    }

    private RequestBody generateActivityMetricRequest(String driverId) {
        WSConstants wsConstants = new WSConstants();
        Preference preference=((MbLoads)mContext.getApplicationContext()).getPreference();
        RequestBody formBody;
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        formEncodingBuilder.add(wsConstants.token, preference.getToken())
                .add(wsConstants.role, preference.getRole())
                .add(wsConstants.appstatus, "1");
        // driver_id is added only for a non-null, non-empty id; otherwise the form carries just
        // token, role and status.
        if (!TextUtils.isEmpty(driverId)) {
            formEncodingBuilder.add(wsConstants.driverId, driverId);
        }
        formBody = formEncodingBuilder.build();
        return formBody;
    }

    private void parseResponse(String response) {
        // Blank or null replies are ignored, so a reused object keeps the previous call's results.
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

    public void executeService(String driverId) {
        WSUtil wsUtil = new WSUtil();
        String response = wsUtil.callServiceHttpPost(WSConstants.BASE_URL + WSConstants.WS_ACTIVITY_METRIC, generateActivityMetricRequest(driverId));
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
