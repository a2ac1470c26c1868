/*
 * Sends a device token to the server for the user held in Preference and keeps the reply's status,
 * code and message. executeService builds a URL-encoded form from the stored session token and
 * role, the deviceToken argument and a fixed OS name. It posts the form through WSUtil to the
 * update-device-token endpoint and then calls parseResponse. Each getter reflects only the most
 * recent call, with 0 or null before any call.
 */
package com.mitaza.mbloads.webservices;

import android.content.Context;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.model.OrderDetailModel;
import com.mitaza.mbloads.utils.Preference;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class WSUpdateDeviceToken {
    private Context mContext;
    private int status;
    private int code;
    private OrderDetailModel model;
    private String message;

    public WSUpdateDeviceToken(Context context) {
        mContext = context;
    }

    /**
     * Executes the service call
     *
     * @param deviceToken Device Token Parameter
     */
    public void executeService(String deviceToken) {
        WSUtil wsUtil = new WSUtil();
        RequestBody requestBody = generateUpdateDeviceTokenRequest(deviceToken);
        String response = wsUtil.callServiceHttpPost(WSConstants.BASE_URL + WSConstants.WS_UPDATE_DEVICE_TOKEN, requestBody);
        parseResponse(response);

    }

    /**
     * Generates Request Model
     *
     * @param deviceToken Device Token Parameter
     * @return form request body
     */
    private RequestBody generateUpdateDeviceTokenRequest(String deviceToken) {
        WSConstants constants = new WSConstants();
        Preference preference = ((MbLoads) mContext.getApplicationContext()).getPreference();
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        // "token" is the session token from Preference. The deviceToken argument goes separately
        // under the device_id key.
        formEncodingBuilder.add("token", preference.getToken());
        formEncodingBuilder.add("role", preference.getRole());
        formEncodingBuilder.add("device_id", deviceToken);
        // device_os is fixed to "android" for every request from this class.
        formEncodingBuilder.add("device_os", "android");
        return formEncodingBuilder.build();
    }

    /**
     * Parses the resonse of the service call
     *
     * @param response Server response
     */
    private void parseResponse(String response) {
        // A null or whitespace-only reply is ignored, leaving status, code and message unchanged.
        if (response != null && response.toString().trim().length() > 0) {
            try {

                JSONObject jsonObject = new JSONObject(response);
                // optInt and optString fall back to 0 and "" for missing keys, so an absent status
                // cannot be told apart from status 0.
                status = jsonObject.optInt("status");
                code = jsonObject.optInt("code");
                message = jsonObject.optString("message");

            } catch (JSONException e) {
                // A malformed reply is printed and not rethrown, so the caller only sees the
                // unchanged fields.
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

    public String getMessage() {
        return message;
    }

    public OrderDetailModel getModel() {
        return model;
    }
}
