/*
 * Sends a driver registration to the server as a multipart form and keeps the reply's status, code
 * and message for the caller. executeService builds the form with generateRegistrationRequest. It
 * posts the form through WSUtil.callServiceHttpPost to the create-driver endpoint and returns only
 * after the response string has come back and parseResponse has read it. The getters reflect only
 * the latest call. Before any call, or when the reply is null, blank or not JSON, status and code
 * stay 0 and message stays null.
 */
package com.mitaza.mbloads.webservices;

import android.content.Context;
import android.text.TextUtils;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.model.RegistrationModel;
import com.mitaza.mbloads.utils.Preference;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.io.File;

import org.json.JSONObject;

public class WSRegistration {
    private Context mContext;
    /**
     * These fields are written only by parseResponse, so each instance holds the outcome of its
     * most recent executeService call.
     */
    private int status;
    private int code;
    private RegistrationModel registrationModel = null;
    private String message;

    public WSRegistration(Context context) {
        mContext = context;
    }

    /**
     * Executes the service call
     *
     * @param model Registration Request Model
     */
    public void executeService(RegistrationModel model) {
        WSUtil wsUtil = new WSUtil();
        RequestBody requestBody = generateRegistrationRequest(model);
        // The URL is BASE_URL joined with the endpoint path. A null response is still passed on,
        // and parseResponse then leaves every field unchanged.
        String response = wsUtil.callServiceHttpPost(WSConstants.BASE_URL + WSConstants.WS_CREATE_DRIVER, requestBody);
        parseResponse(response);
    }

    /**
     * Generates Request Model
     *
     * @param model Registration Request Model
     * @return multipart request body
     */
    private RequestBody generateRegistrationRequest(RegistrationModel model) {
        // Token and role come from the app-wide Preference, so the Context's application context
        // must be the MbLoads application or this cast throws ClassCastException.
        Preference preference = ((MbLoads) mContext.getApplicationContext()).getPreference();
        WSConstants constants = new WSConstants();
        MultipartBuilder builder = new MultipartBuilder();
        // FORM makes the body multipart/form-data, which lets the avatar file travel as its own
        // part next to the plain text fields.
        builder.type(MultipartBuilder.FORM);
        builder.addFormDataPart("token", preference.getToken());
        builder.addFormDataPart("role", preference.getRole());
        builder.addFormDataPart("name", model.getName());
        builder.addFormDataPart("email", model.getEmailId());
        builder.addFormDataPart("contact_number", model.getContactNumber());
        builder.addFormDataPart("ins_policyname", model.getPolicyName());
        builder.addFormDataPart("ins_policyno", model.getPolicyNumber());
        builder.addFormDataPart("ins_policy_expdate", model.getPolicyExpDate());
        builder.addFormDataPart("business_name", model.getBuisnessName());
        builder.addFormDataPart("hauler_id", model.getHaulerId());
        builder.addFormDataPart("genral_exp_date", model.getGenralExpDate());
        builder.addFormDataPart("auto_exp_date", model.getAutoExpDate());
        builder.addFormDataPart("cargo_exp_date", model.getCargoExpDate());
        // primary_no carries the same contact number already sent as contact_number.
        builder.addFormDataPart("primary_no", model.getContactNumber());
        builder.addFormDataPart("alternate_no", model.getAlternatecontactNumber());
        builder.addFormDataPart("primary_trailer_type", model.getPrimaryTrailerType());
        // A null alternate trailer type is sent as an empty field, so the alternate_trailer_type
        // key is always present in the form.
        if (model.getAutoTrailerType() == null) {
            builder.addFormDataPart("alternate_trailer_type", "");
        } else {
            builder.addFormDataPart("alternate_trailer_type", model.getAutoTrailerType());
        }
        builder.addFormDataPart("parking_address", model.getParkingAddress());
        // String.valueOf sends each notification flag in its string form, whatever type the
        // model's getter returns.
        builder.addFormDataPart("is_text_notification", String.valueOf(model.getText()));
        builder.addFormDataPart("is_email_notification", String.valueOf(model.getEmail()));
        // The File is created only for a non-empty path. The check below repeats the emptiness
        // test first, so mFileObj is never dereferenced while null. A path to a file that does not
        // exist just leaves out the avatar part.
        File mFileObj = TextUtils.isEmpty(model.getAvatar()) ? null : new File(model.getAvatar());
        if (!TextUtils.isEmpty(model.getAvatar()) && mFileObj.exists()) {
            // The part uses the file's own name and is labelled image/png whatever the real image
            // format is.
            builder.addFormDataPart("avatar", mFileObj.getName(), RequestBody.create(MediaType.parse("image/png"), mFileObj));
        }
        return builder.build();

    }

    /**
     * Parses the resonse of the service call
     *
     * @param response Server response
     */
    private void parseResponse(String response) {
        // Null or whitespace-only replies are skipped, so the fields keep their earlier or default
        // values.
        if (response != null && response.toString().trim().length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // optInt and optString return 0 and "" for absent keys, so a reply without
                // "status" reads the same as status 0.
                status = jsonObject.optInt("status");
                code = jsonObject.optInt("code");
                message = jsonObject.optString("message");
            } catch (Exception e) {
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

    public RegistrationModel getRegistrationModel() {
        return registrationModel;
    }

}
