/*
 * Sends edited driver profile fields to the server and keeps the reply's status, code and message.
 * executeService turns a ProfileUpdateRequestResponseModel plus a driver id into a URL-encoded
 * form. In that form the active flag becomes a status word and the two permission flags are packed
 * into one JSON array string. The form is posted through WSUtil to the update-driver endpoint, and
 * parseResponse reads the reply.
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

public class WSUpdateDriver {

    private Context mContext;
    private int status;
    private int code;
    private ProfileUpdateRequestResponseModel profileUpdateReqResModel = null;
    private String message;

    public WSUpdateDriver(Context context) {
        mContext = context;
    }

    /**
     * Executes the service call
     *
     * @param profileUpdateReqModel Driver profile data
     * @param driverId              Driver Id
     */
    public void executeService(ProfileUpdateRequestResponseModel profileUpdateReqModel, String driverId) {

        WSUtil wsUtil = new WSUtil();
        RequestBody requestBody = generateUpdateDriverRequest(profileUpdateReqModel, driverId);
        String response = wsUtil.callServiceHttpPost(WSConstants.BASE_URL + WSConstants.WS_GET_UPDATE_DRIVER, requestBody);
        parseResponse(response);
    }

    /**
     * Generate Request Model
     *
     * @param profileUpdateReqModel Driver profile data
     * @param driverId              Driver Id
     * @return form request body
     */
    private RequestBody generateUpdateDriverRequest(ProfileUpdateRequestResponseModel profileUpdateReqModel, String driverId) {
        // The Context's application context must be the MbLoads application, otherwise this cast
        // throws ClassCastException.
        Preference preference = ((MbLoads) mContext.getApplicationContext()).getPreference();
        WSConstants constants = new WSConstants();
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        formEncodingBuilder.add("token", preference.getToken());
        formEncodingBuilder.add("role", preference.getRole());
        // driver_id comes from the argument, not from Preference, so the caller decides which
        // driver record the update targets.
        formEncodingBuilder.add("driver_id", driverId);
        formEncodingBuilder.add("name", profileUpdateReqModel.getName());
        formEncodingBuilder.add("email", profileUpdateReqModel.getEmailId());
        formEncodingBuilder.add("contact_number", profileUpdateReqModel.getContactNumber());
        formEncodingBuilder.add("emergency_contact_number", profileUpdateReqModel.getEmergencyContactNumber());
        formEncodingBuilder.add("date_of_birth", profileUpdateReqModel.getDateOfBirth());
        formEncodingBuilder.add("gender", profileUpdateReqModel.getGender());
        formEncodingBuilder.add("address", profileUpdateReqModel.getAddress());
        // The boolean maps to the words the form sends: true becomes "Active" and false becomes
        // "Suspended".
        String isActive;
        if (profileUpdateReqModel.isActive())
            isActive = "Active";
        else
            isActive = "Suspended";
        formEncodingBuilder.add("status", isActive);
        // Permissions go out as one field holding a JSON array string. Both flags true give
        // ["view_rate","accept_load"], only the accept flag gives ["accept_load"], and neither
        // gives [].
        JSONArray jsonArray = new JSONArray();
        if (profileUpdateReqModel.isCanSeeRate()) {
            jsonArray.put("view_rate");
        }
        if (profileUpdateReqModel.isCanAcceptLoad()) {
            jsonArray.put("accept_load");
        }
        // toString serialises the array compactly, so the field value is the literal bracketed
        // list with no spaces.
        formEncodingBuilder.add("permission", jsonArray.toString());
        return formEncodingBuilder.build();
    }


    /**
     * Parses the resonse of the service call
     *
     * @param response Server response
     */
    private void parseResponse(String response) {
        // A null or blank reply skips parsing, so status, code and message keep earlier or default
        // values.
        if (response != null && response.toString().trim().length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // optInt and optString return 0 and "" for absent keys rather than throwing.
                status = jsonObject.optInt("status");
                code = jsonObject.optInt("code");
                message = jsonObject.optString("message");
                jsonObject.optJSONArray("data");
                profileUpdateReqResModel = null;
            } catch (Exception e) {
                // Every exception during parsing is caught here and printed, never passed to the
                // caller.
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

    public ProfileUpdateRequestResponseModel getProfileUpdateReqResModel() {
        return profileUpdateReqResModel;
    }

}
