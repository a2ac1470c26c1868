/*
 * Sends a user's edited profile to the server as a multipart form and reads back the result.
 * executeService builds the body from the passed model plus the token and role held in the app's
 * Preference, posts it through WSUtil, then parses the returned JSON into the status, code,
 * message and model fields. The getters only reflect a call once executeService has returned, and
 * a later successful parse overwrites what they hold.
 */
package com.mitaza.mbloads.webservices;

import android.content.Context;
import android.text.TextUtils;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.model.ProfileUpdateRequestResponseModel;
import com.mitaza.mbloads.utils.Preference;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Description
 *      This class enables a user to update his profile. 
 */

public class WSUpdateProfile {

    private Context mContext;

    private int status;
    private int code;
    private String message;
    private ProfileUpdateRequestResponseModel profileUpdateReqResModel = null;

    /*
     * Constructor Data variable mContext Context
     */
    public WSUpdateProfile(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Executes the webservices to update the profile of a user using updated values.
     * 
     * @param profileUpdateReqResModel
     */
    public void executeService(ProfileUpdateRequestResponseModel profileUpdateReqResModel) {
        // The request goes to BASE_URL joined with the update-profile path, and the raw response
        // string is handed unchanged to parseResponse.
        WSUtil wsUtil = new WSUtil();
        // Hit the service through wsUtil and get the response as String
        String wsResponse = wsUtil.callServiceHttpPost(WSConstants.BASE_URL + WSConstants.WS_UPDATE_PROFILE, generateUpdateProfileRequest(profileUpdateReqResModel));
        // Parse and populate the data in variables to return back
        parseResponse(wsResponse);
    }

    /**
     * @return status
     */
    public int getStatus() {
        return status;
    }

    /**
     * @return code
     */
    public int getCode() {
        return code;
    }

    /**
     * @return message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return ProfileUpdateRequestResponseModel contains profile related information of a user
     */
    public ProfileUpdateRequestResponseModel getProfileUpdateReqResModel() {
        return profileUpdateReqResModel;
    }

    /**
     * Creates the multipart form request from the ProfileUpdateRequestResponseModel object
     * 
     * @param profileUpdateReqResModel
     * @return multipart request to upload the data at server
     */
    private RequestBody generateUpdateProfileRequest(ProfileUpdateRequestResponseModel profileUpdateReqResModel) {
        // The application object must be an MbLoads instance or this cast throws
        // ClassCastException; its Preference supplies the token and role sent with every update.
        Preference pref = ((MbLoads) mContext.getApplicationContext()).getPreference();

        MultipartBuilder multipartBuilder = new MultipartBuilder();
        // FORM sets the multipart/form-data content type, so each part added below reaches the
        // server as a named form field.
        multipartBuilder.type(MultipartBuilder.FORM);

        multipartBuilder.addFormDataPart("token", pref.getToken());
        multipartBuilder.addFormDataPart("role", pref.getRole());
        multipartBuilder.addFormDataPart("name", profileUpdateReqResModel.getName());
        multipartBuilder.addFormDataPart("contact_number", profileUpdateReqResModel.getContactNumber());
        multipartBuilder.addFormDataPart("date_of_birth", profileUpdateReqResModel.getDateOfBirth());
        multipartBuilder.addFormDataPart("gender", profileUpdateReqResModel.getGender());
        multipartBuilder.addFormDataPart("address", profileUpdateReqResModel.getAddress());
        multipartBuilder.addFormDataPart("emergency_contact_number", profileUpdateReqResModel.getEmergencyContactNumber());
        multipartBuilder.addFormDataPart("business_name", profileUpdateReqResModel.getBuisnessName());
        multipartBuilder.addFormDataPart("hauler_id", profileUpdateReqResModel.getHaulerId());

        multipartBuilder.addFormDataPart("genral_exp_date", profileUpdateReqResModel.getGenralExpDate());
        multipartBuilder.addFormDataPart("auto_exp_date", profileUpdateReqResModel.getAutoExpDate());
        multipartBuilder.addFormDataPart("cargo_exp_date", profileUpdateReqResModel.getCargoExpDate());

        // primary_no carries the same value as contact_number.
        multipartBuilder.addFormDataPart("primary_no", profileUpdateReqResModel.getContactNumber());
        multipartBuilder.addFormDataPart("primary_trailer_type", profileUpdateReqResModel.getPrimaryTrailerType());

        // A null or empty alternate trailer type is sent as an empty string, so the
        // alternate_trailer_type field is present in the form in both branches.
        if (profileUpdateReqResModel.getAutoTrailerType() != null && !profileUpdateReqResModel.getAutoTrailerType().equalsIgnoreCase("")) {
            multipartBuilder.addFormDataPart("alternate_trailer_type", profileUpdateReqResModel.getAutoTrailerType());
        } else {
            multipartBuilder.addFormDataPart("alternate_trailer_type", "");
        }

        multipartBuilder.addFormDataPart("parking_address", profileUpdateReqResModel.getParkingAddress());
        multipartBuilder.addFormDataPart("alternate_no", profileUpdateReqResModel.getAlternatecontactNumber());
        multipartBuilder.addFormDataPart("policy_name", profileUpdateReqResModel.getPolicyName());
        multipartBuilder.addFormDataPart("policy_no", profileUpdateReqResModel.getPolicyNo());

        File attachment = new File(profileUpdateReqResModel.getAvatar());
        // The avatar part is added only when the path is non-empty and names an existing file; it
        // is labelled image/png whatever the file's real format, and its file name is the last
        // segment of the path.
        if ((!TextUtils.isEmpty(profileUpdateReqResModel.getAvatar()))) {
            if (attachment.exists()) {
                multipartBuilder.addFormDataPart("avatar", attachment.getName(), RequestBody.create(MediaType.parse("image/png"), attachment));
            }
        }

        return multipartBuilder.build();
    }

    /**
     * Parse the String response to put it in Data Variables.
     * 
     * @param response
     */
    private void parseResponse(String response) {
        // Null or blank responses are skipped entirely, leaving status, code, message and the
        // model as they were from any earlier call.
        if (response != null && response.toString().trim().length() > 0) {
            try {
                // root object
                JSONObject rootObj = new JSONObject(response);
                // optInt yields 0 and optString an empty string when a key is missing, so absent
                // fields do not throw; malformed JSON is what reaches the catch.
                status = rootObj.optInt("status");
                code = rootObj.optInt("code");
                message = rootObj.optString("message");

                JSONArray dataJsonArr = rootObj.optJSONArray("data");
                if (dataJsonArr != null && dataJsonArr.length() > 0) {
                    int size = dataJsonArr.length();
                    for (int i = 0; i < size; i++) {
                        profileUpdateReqResModel = new ProfileUpdateRequestResponseModel();
                        // Each pass reads element 0 and builds a fresh model, so the stored model
                        // ends up holding only the avatar and blur_img values of the first data
                        // entry.
                        JSONObject dataJsonObject = dataJsonArr.getJSONObject(0);
                        profileUpdateReqResModel.setAvatar(dataJsonObject.optString("avatar"));
                        profileUpdateReqResModel.setBlurImage(dataJsonObject.optString("blur_img"));
                    }
                } else {
                    // A missing or empty data array clears any earlier model, so
                    // getProfileUpdateReqResModel returns null.
                    profileUpdateReqResModel = null;
                }
            } catch (Exception e) {
                // If reading the data array fails after status, code and message were assigned,
                // those keep their new values while the model stays as before.
                e.printStackTrace();
            }
        }
    }

}
