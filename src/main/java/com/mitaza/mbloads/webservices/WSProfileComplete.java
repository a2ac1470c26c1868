/*
 * Asks the server for the user's profile status and stores it in Preference. executeService sends
 * the saved token and role as a multipart form through WSUtil to the check-profile endpoint.
 * parseResponse keeps status, code and message and writes the reply's "profile_status" into
 * Preference, the same preference the login reply sets.
 */
package com.mitaza.mbloads.webservices;

import android.content.Context;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.model.ProfileUpdateRequestResponseModel;
import com.mitaza.mbloads.utils.Preference;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class WSProfileComplete {

    private int status;
    private int code;
    private String message;

    private ProfileUpdateRequestResponseModel profileUpdateReqResModel = null;

    private Context mContext;

    public WSProfileComplete(Context context) {
        this.mContext = context;
    }

    /**
     * Only the token and role are sent, as multipart/form-data parts. The model argument adds no
     * part.
     */
    private RequestBody generateCheckProfileRequest(ProfileUpdateRequestResponseModel profileUpdateReqResModel) {

        Preference preference = ((MbLoads) mContext.getApplicationContext()).getPreference();
        String token = preference.getToken();
        String role = preference.getRole();

        WSConstants oConstants = new WSConstants();
        MultipartBuilder oMultipartBuilder = new MultipartBuilder();
        oMultipartBuilder.type(MultipartBuilder.FORM);

        oMultipartBuilder.addFormDataPart(oConstants.token, token);
        oMultipartBuilder.addFormDataPart(oConstants.role, role);

        return oMultipartBuilder.build();
    }

    private void parseResponse(String response) {

        // A null or blank reply returns before Preference is touched, so the stored profile status
        // stays as it was.
        if (response == null || response.toString().trim().length() <= 0) return;

        try {
            JSONObject oJsonObject = new JSONObject(response);

            // Get status, code and message
            status = oJsonObject.optInt("status");
            code = oJsonObject.optInt("code");
            message = oJsonObject.optString("message");


            MbLoads oAppController = (MbLoads) mContext.getApplicationContext();
            Preference preference = oAppController.getPreference();

            // optString gives "" when "profile_status" is missing, so any reply that parses as
            // JSON overwrites the stored status, possibly with an empty string.
            preference.setUUpdateProfile(oJsonObject.optString("profile_status"));


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Blocks until the reply is returned and parsed.
     */
    public void executeService() {

        WSUtil oWSUtil = new WSUtil();

        String response = oWSUtil.callServiceHttpPost(WSConstants.BASE_URL + WSConstants.WS_CHECK_PROFILE, generateCheckProfileRequest(profileUpdateReqResModel));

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

    public ProfileUpdateRequestResponseModel getProfileUpdateReqResModel() {
        return profileUpdateReqResModel;
    }

}
