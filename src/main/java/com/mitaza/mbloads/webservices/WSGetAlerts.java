/*
 * Loads one page of alerts. executeService posts the stored token, role and requested page.
 * parseResponse then fills status, code, message, the total page count and a list of AlertModel
 * entries built from "data", each with an alert id, a location id, miles, a location name and an
 * active flag. Callers read these through the getters after the call returns.
 */
package com.mitaza.mbloads.webservices;

import android.content.Context;
import android.text.TextUtils;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.model.AlertModel;
import com.mitaza.mbloads.utils.Preference;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSGetAlerts {
    private Context mContext;
    private int status;
    private int code;
    private String message;
    /**
     * Taken from "total_page"; 0 before any reply and when the key is absent.
     */
    private int totalPage = 0;
    /**
     * Replaced only when "data" is a non-empty array, so it keeps the previous page's list
     * otherwise and is null on a new instance.
     */
    private ArrayList<AlertModel> alertList;


    public WSGetAlerts(Context context) {
        this.mContext = context;
    }

    /**
     * Method to generate get alerts request
     */
    private RequestBody generateGetAlertsRequest(String pageNo) {
        WSConstants mConstants = new WSConstants();
        Preference mPreference = ((MbLoads) mContext.getApplicationContext()).getPreference();
        FormEncodingBuilder mFormEncodingBuilder = new FormEncodingBuilder();
        mFormEncodingBuilder.add("token", mPreference.getToken());
        mFormEncodingBuilder.add("role", mPreference.getRole());
        mFormEncodingBuilder.add("page", pageNo);
        return mFormEncodingBuilder.build();
    }


    private void parseResponse(String strResp) {
        // A null or blank reply skips parsing and leaves every field unchanged.
        if (strResp != null && strResp.toString().trim().length() > 0) {
            try {
                JSONObject jsonObjectResData = new JSONObject(strResp);

                status = jsonObjectResData.optInt("status");
                code = jsonObjectResData.optInt("code");
                message = jsonObjectResData.optString("message");
                totalPage = jsonObjectResData.optInt("total_page");
                JSONArray jsonArrayData = jsonObjectResData.optJSONArray("data");
                if (jsonArrayData != null && jsonArrayData.length() > 0) {
                    // The list is assigned before the loop, so a non-object element stops parsing
                    // with the entries read so far kept.
                    alertList = new ArrayList<AlertModel>();
                    for (int i = 0, total = jsonArrayData.length(); i < total; i++) {
                        JSONObject jsonObjectData = jsonArrayData.getJSONObject(i);
                        AlertModel alertModel = new AlertModel();
                        alertModel.setAlertId(jsonObjectData.optString("alert_id"));
                        alertModel.setLocationId(jsonObjectData.optString("location_id"));
                        // Miles is kept as the string received; no numeric parsing happens here.
                        alertModel.setMiles(jsonObjectData.optString("miles"));
                        alertModel.setLocation(jsonObjectData.optString("location"));
                        // "0" maps to inactive, and any other non-empty text, such as "1" or
                        // "yes", maps to active. An empty or missing value leaves the flag
                        // untouched by this code.
                        String isActive = jsonObjectData.optString("is_active");
                        if (!TextUtils.isEmpty(isActive)) {
                            if (isActive.equalsIgnoreCase("0"))
                                alertModel.setIsActive(false);
                            else
                                alertModel.setIsActive(true);
                        }
                        alertList.add(alertModel);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Method to execute WebService for get alerts
     */
    public void executeService(String pageNo) {
        String strResponse = new WSUtil().callServiceHttpPost(WSConstants.BASE_URL + WSConstants.WS_GET_ALERTS, generateGetAlertsRequest(pageNo));
        parseResponse(strResponse);
    }

    public ArrayList<AlertModel> getAlertList() {
        return alertList;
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

    public int getTotalPage() {
        return totalPage;
    }


}
