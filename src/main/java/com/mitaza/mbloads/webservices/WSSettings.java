package com.mitaza.mbloads.webservices;

import android.content.Context;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.utils.Preference;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class WSSettings {
    private Context mContext;
    private int status;
    private int code;
    private String message;

    public WSSettings(Context context) {
        mContext = context;
    }

    /**
     * Executes the service call
     *
     * @param alert     Alerts setting
     * @param pushNoti  Push notification setting
     * @param textNoti  Text notification setting
     * @param emailNoti Email notification setting
     */
    public void executeService(String alert, String pushNoti, String textNoti, String emailNoti) {
        WSUtil wsUtil = new WSUtil();
        RequestBody requestBody = generateSettingsRequest(alert, pushNoti, textNoti, emailNoti);
        String response = wsUtil.callServiceHttpPost(WSConstants.BASE_URL + WSConstants.WS_SETTINGS, requestBody);
        parseResponse(response);
    }

    /**
     * Generates Request Model
     *
     * @param alert     Alerts setting
     * @param pushNoti  Push notification setting
     * @param textNoti  Text notification setting
     * @param emailNoti Email notification setting
     * @return form request body
     */
    private RequestBody generateSettingsRequest(String alert, String pushNoti, String textNoti, String emailNoti) {
        WSConstants constants = new WSConstants();
        Preference preference = ((MbLoads) mContext.getApplicationContext()).getPreference();
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        formEncodingBuilder.add("alerts", alert);
        formEncodingBuilder.add("push_notification", pushNoti);
        formEncodingBuilder.add("token", preference.getToken());
        formEncodingBuilder.add("role", preference.getRole());
        formEncodingBuilder.add("text", textNoti);
        formEncodingBuilder.add("email", emailNoti);
        return formEncodingBuilder.build();
    }

    /**
     * Parses the resonse of the service call
     *
     * @param response Server response
     */
    private void parseResponse(String response) {
        if (response != null && response.toString().trim().length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                status = jsonObject.optInt("status");
                code = jsonObject.optInt("code");
                message = jsonObject.optString("message");
            } catch (JSONException e) {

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

}
