/*
 * Posts an email and a role to the forgot-password endpoint and records the reply's status, code
 * and message. Unlike requests built from the stored preferences, it sends no token: the caller
 * supplies both values, and they are posted as a form through WSUtil. parseResponse reads only the
 * three top-level fields.
 */
package com.mitaza.mbloads.webservices;

import android.content.Context;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class WSForgotPassword {

    private Context mContext;
    private int status;
    private int code;
    private String message;

    public WSForgotPassword(Context context) {
        this.mContext = context;
    }

    /**
     * Method to generate request of forgot password
     */
    private RequestBody generateForgotPasswordRequest(String email, String role) {
        // Only role and email go into the form, in that order; neither value is checked here, so
        // null or empty input is passed straight to the form builder.
        WSConstants mConstants = new WSConstants();
        FormEncodingBuilder mFormEncodingBuilder = new FormEncodingBuilder();
        mFormEncodingBuilder.add("role", role);
        mFormEncodingBuilder.add("email", email);
        return mFormEncodingBuilder.build();
    }


    /**
     * parse Forgot password response
     */
    private void parseResponse(String response) {
        // A null or blank reply skips parsing, so the fields keep their previous values (0, 0 and
        // null on a new instance).
        if (response != null && response.toString().trim().length() > 0) {
            try {
                JSONObject jsonObjectResData = new JSONObject(response);
                // optInt and optString give 0 and an empty string for absent keys.
                status = jsonObjectResData.optInt("status");
                code = jsonObjectResData.optInt("code");
                message = jsonObjectResData.optString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Method to execute WebService for Forgot Password
     */
    public void executeService(String email, String role) {
        String strResponse = new WSUtil().callServiceHttpPost(WSConstants.BASE_URL + WSConstants.WS_FORGOT_PASSWORD, generateForgotPasswordRequest(email, role));
        parseResponse(strResponse);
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
