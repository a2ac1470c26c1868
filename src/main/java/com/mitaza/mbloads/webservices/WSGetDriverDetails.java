/*
 * Fetches one driver's profile by driver id and maps it into a ProfileUpdateRequestResponseModel.
 * executeService posts token, role and driver_id, then parseResponse reads status, code and
 * message. It builds the model from the "data" array, setting the active flag and the accept-load
 * and view-rate flags. getResponseModel stays null when the reply has no data rows, unless
 * setResponseModel supplies a model.
 */
package com.mitaza.mbloads.webservices;

import android.content.Context;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.model.ProfileUpdateRequestResponseModel;
import com.mitaza.mbloads.utils.Preference;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSGetDriverDetails {

    private Context mContext;
    private int status;
    private String message;
    private int code;

    /**
     * Replaced by a fresh model on each pass of the parse loop, so it holds the last model built.
     */
    private ProfileUpdateRequestResponseModel responseModel;

    public WSGetDriverDetails(Context context) {
        mContext = context;
    }

    private RequestBody generateDriverDetailRequest(String driverId) {
        Preference mPref = ((MbLoads) mContext.getApplicationContext()).getPreference();

        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        formEncodingBuilder.add("token", mPref.getToken());
        formEncodingBuilder.add("role", mPref.getRole());

        formEncodingBuilder.add("driver_id", driverId);

        return formEncodingBuilder.build();
    }

    /**
     * A null or blank reply leaves all fields unchanged. A JSONException is printed and parsing
     * stops at that point, keeping whatever was already set.
     */
    private void parseResponse(String response) {
        if (response != null && response.toString().trim().length() > 0) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(response);

                status = jsonObject.optInt("status");
                code = jsonObject.optInt("code");
                message = jsonObject.optString("message");

                JSONArray jsonArray = jsonObject.optJSONArray("data");
                if (jsonArray != null && jsonArray.length() > 0) {
                    int length = jsonArray.length();
                    for (int i = 0; i < length; i++) {
                        responseModel = new ProfileUpdateRequestResponseModel();
                        JSONObject row = jsonArray.getJSONObject(0);

                        responseModel.setName(row.optString("driver_name"));
                        responseModel.setContactNumber(row.optString("contact_number"));
                        responseModel.setEmergencyContactNumber(row.optString("emergency_contact_number"));
                        responseModel.setGender(row.optString("gender"));
                        responseModel.setAddress(row.optString("address"));
                        responseModel.setEmailId(row.optString("email"));
                        responseModel.setDateOfBirth(row.optString("date_of_birth"));

                        // Only "Active", in any letter case, sets the flag. Any other status,
                        // including "" for an absent key, leaves the model's default.
                        if (row.optString("status").equalsIgnoreCase("Active")) {
                            responseModel.setIsActive(true);
                        }

                        // A missing "permission" array counts as zero entries, so both permission
                        // flags keep their defaults. Matching ignores case, so "VIEW_RATE" also
                        // sets the rate flag.
                        JSONArray permissionArray = row.optJSONArray("permission");
                        int permissionLength = permissionArray == null ? 0 : permissionArray.length();
                        for(int j = 0 ; j < permissionLength ; j++){
                            if(permissionArray.getString(j).equalsIgnoreCase("accept_load")){
                                responseModel.setIsCanAcceptLoad(true);
                            }

                            if(permissionArray.getString(j).equalsIgnoreCase("view_rate")){
                                responseModel.setIsCanSeeRate(true);
                            }
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends and parses within this one call; read the getters after it returns.
     */
    public void executeService(String driverId) {
        WSUtil wsUtil = new WSUtil();
        String response = wsUtil.callServiceHttpPost(WSConstants.BASE_URL + WSConstants.WS_GET_DRIVER_DETAIL, generateDriverDetailRequest(driverId));
        parseResponse(response);
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    public ProfileUpdateRequestResponseModel getResponseModel() {
        return responseModel;
    }

    public void setResponseModel(ProfileUpdateRequestResponseModel responseModel) {
        this.responseModel = responseModel;
    }
}
