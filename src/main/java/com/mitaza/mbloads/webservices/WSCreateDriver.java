/*
 * Posts a new driver's profile to the create-driver endpoint and reads back the outcome.
 * executeService builds a form body from the caller's model plus the token and role held in the
 * application's Preference. It posts that body through WSUtil and passes the text reply to
 * parseResponse. parseResponse fills status, code, message and a result model carrying avatar and
 * blurred-image values. Callers read these through the getters after executeService returns; an
 * empty reply or one that fails to parse leaves the fields with their earlier values.
 */
package com.mitaza.mbloads.webservices;

import android.content.Context;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.model.ProfileUpdateRequestResponseModel;
import com.mitaza.mbloads.utils.Preference;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class WSCreateDriver {

    private Context mContext;
    private int status;
    private int code;
    private String message;
    /**
     * Result model built from the reply; it is null on a new instance until a reply with a
     * non-empty "data" array has been parsed.
     */
    private ProfileUpdateRequestResponseModel profileUpdateReqResModel = null;

    public WSCreateDriver(Context context) {
        this.mContext = context;
    }

    /**
     * Method to generate create driver request
     */
    private RequestBody generateCreateDriverRequest(ProfileUpdateRequestResponseModel profileUpdateReqResModel) {
        // The context's application object must be the MbLoads application or the cast throws
        // ClassCastException; the token and role sent with every request come from its stored
        // preferences.
        Preference mPreference = ((MbLoads) mContext.getApplicationContext()).getPreference();
        WSConstants mConstants = new WSConstants();

        FormEncodingBuilder mFormEncodingBuilder = new FormEncodingBuilder();
        mFormEncodingBuilder.add("token", mPreference.getToken());
        mFormEncodingBuilder.add("role", mPreference.getRole());
        mFormEncodingBuilder.add("name", profileUpdateReqResModel.getName());
        mFormEncodingBuilder.add("email", profileUpdateReqResModel.getEmailId());
        mFormEncodingBuilder.add("contact_number", profileUpdateReqResModel.getContactNumber());
        mFormEncodingBuilder.add("emergency_contact_number", profileUpdateReqResModel.getEmergencyContactNumber());
        mFormEncodingBuilder.add("date_of_birth", profileUpdateReqResModel.getDateOfBirth());
        mFormEncodingBuilder.add("gender", profileUpdateReqResModel.getGender());
        mFormEncodingBuilder.add("address", profileUpdateReqResModel.getAddress());

        // Comma separated list of granted permissions
        StringBuilder permissionStringBuilder = new StringBuilder();
        if (profileUpdateReqResModel.isCanSeeRate()) {
            permissionStringBuilder.append("view_rate");
        }

        // The comma goes in only when view_rate is already present. Both flags give
        // "view_rate,accept_load", one flag gives that single name, and neither gives an empty
        // string, which is still sent as the permission field.
        if (profileUpdateReqResModel.isCanAcceptLoad()) {
            if (permissionStringBuilder.toString().length() > 0)
                permissionStringBuilder.append(",");

            permissionStringBuilder.append("accept_load");
        }

        mFormEncodingBuilder.add("permission", permissionStringBuilder.toString());

        return mFormEncodingBuilder.build();
    }


    /**
     * Method to parse create driver response
     */
    private void parseResponse(String strResp) {
        // A null or blank reply skips parsing, so status, code and message keep their previous
        // values (0, 0 and null on a new instance).
        if (strResp != null && strResp.toString().trim().length() > 0) {
            try {
                JSONObject jsonObjectResData = new JSONObject(strResp);

                // optInt and optString return 0 and an empty string when a key is absent, so a
                // reply without "code" leaves code at 0.
                status = jsonObjectResData.optInt("status");
                code = jsonObjectResData.optInt("code");
                message = jsonObjectResData.optString("message");

                JSONArray jsonArrayData = jsonObjectResData.optJSONArray("data");
                // When "data" is missing or empty, the result model is reset to null, so
                // getProfileUpdateReqResModel then returns null.
                if (jsonArrayData != null && jsonArrayData.length() > 0) {
                    for (int i = 0, total = jsonArrayData.length(); i < total; i++) {
                        profileUpdateReqResModel = new ProfileUpdateRequestResponseModel();
                        JSONObject jsonObjectData = jsonArrayData.getJSONObject(0);
                        // optString turns a missing "avatar" or "blur_img" key into an empty
                        // string instead of throwing.
                        profileUpdateReqResModel.setAvatar(jsonObjectData.optString("avatar"));
                        profileUpdateReqResModel.setBlurImage(jsonObjectData.optString("blur_img"));
                    }
                } else {
                    profileUpdateReqResModel = null;
                }

            } catch (Exception e) {
                // Any failure is only logged; fields assigned before it keep their new values, and
                // later fields keep their old ones.
                e.printStackTrace();
            }
        }
    }

    /**
     * Method to execute WebService for create driver
     */
    public void executeService(ProfileUpdateRequestResponseModel profileUpdateReqResModel) {
        // The model passed in is only read to build the form; the field of the same name is set
        // solely from the reply.
        String strResponse = new WSUtil().callServiceHttpPost(WSConstants.BASE_URL + WSConstants.WS_GET_CREATE_DRIVER, generateCreateDriverRequest(profileUpdateReqResModel));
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

    public ProfileUpdateRequestResponseModel getProfileUpdateReqResModel() {
        return profileUpdateReqResModel;
    }
}
