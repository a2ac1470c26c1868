/*
 * Loads a user profile from the server. executeService posts the stored token and role, plus a
 * user id when one is given, to the profile endpoint through WSUtil. parseResponse then turns the
 * reply into a GetProfileModel, which is returned directly. Status, code, message and the list of
 * alternative trailer types are kept as fields and read through the getters after the call. The
 * returned model is null when the reply is null or blank, has no data entries, or fails to parse
 * before the first entry is built.
 */
package com.mitaza.mbloads.webservices;

import android.content.Context;
import android.text.TextUtils;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.model.AlternativeTrailerTypeModel;
import com.mitaza.mbloads.model.GetProfileModel;
import com.mitaza.mbloads.utils.Preference;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSGetProfile {

    private Context mContext;
    private int status;
    private int code;
    private String message;
    private ArrayList<AlternativeTrailerTypeModel> alternativeTrailerTypeModelArrayList;

    public WSGetProfile(Context context) {
        this.mContext = context;
    }

    /**
     * A null or empty userId leaves user_id out of the form, so the request carries only token and
     * role.
     */
    private RequestBody generateGetProfileRequest(String userId) {
        Preference preference = ((MbLoads) mContext.getApplicationContext()).getPreference();
        FormEncodingBuilder formBuilder = new FormEncodingBuilder();
        formBuilder.add("token", preference.getToken());
        formBuilder.add("role", preference.getRole());
        if (!TextUtils.isEmpty(userId)) {
            formBuilder.add("user_id", userId);
        }
        return formBuilder.build();
    }

    /**
     * profileModel stays null unless data has at least one entry. It is created before any field
     * is read, so a failure later in the loop still returns a partly filled model.
     */
    private GetProfileModel parseResponse(String response) {
        GetProfileModel profileModel = null;
        try {
            if (response != null && response.toString().trim().length() > 0) {
                JSONObject jsonObject = new JSONObject(response);
                status = jsonObject.optInt("status");
                code = jsonObject.optInt("code");
                message = jsonObject.optString("message");
                JSONArray data = jsonObject.optJSONArray("data");
                if ((data != null) && (data.length() > 0)) {
                    int lenData = data.length();
                    for (int i = 0; i < lenData; i++) {
                        profileModel = new GetProfileModel();
                        JSONObject jsonData = data.getJSONObject(0);
                        profileModel.setId(jsonData.optString("id"));
                        profileModel.setGender(jsonData.optString("gender"));
                        profileModel.setName(jsonData.optString("name"));
                        profileModel.setEmail(jsonData.optString("email_id"));
                        profileModel.setPassword(jsonData.optString("password"));
                        profileModel.setContractorId(jsonData.optString("contractor_id"));
                        profileModel.setDateOfBirth(jsonData.optString("date_of_birth"));
                        profileModel.setMinimumHaulRequire(jsonData.optString("minimum_haul_require"));
                        profileModel.setContactNumber(jsonData.optString("mobile_no"));
                        profileModel.setEmergencyContactNumber(jsonData.optString("emergency_contact_number"));
                        profileModel.setAddress(jsonData.optString("address"));
                        profileModel.setRestPasswordToken(jsonData.optString("reset_pwd_token"));
                        profileModel.setAppToken(jsonData.optString("app_token"));
                        profileModel.setDeviceId(jsonData.optString("device_id"));
                        profileModel.setStatus(jsonData.optString("status"));
                        profileModel.setIsAlertEnabled(jsonData.optString("is_alert_enabled"));
                        profileModel.setIsPushEnabled(jsonData.optString("is_push_enabled"));
                        profileModel.setAvatar(jsonData.optString("avatar"));
                        profileModel.setDateTime(jsonData.optString("date_time"));
                        profileModel.setContractorName(jsonData.optString("contractor_name"));
                        profileModel.setNumberOfDriver(jsonData.optString("no_of_driver"));
                        profileModel.setBlurImage(jsonData.optString("blur_img"));
                        profileModel.setBuisnessName(jsonData.optString("business_name"));

                        // A hauler_id of exactly "0" is stored as "". Any other value, including
                        // "", is stored unchanged.
                        if (jsonData.optString("hauler_id").equalsIgnoreCase("0")) {
                            profileModel.setHaulerId("");
                        } else {
                            profileModel.setHaulerId(jsonData.optString("hauler_id"));
                        }

                        // The literal "0000-00-00" is stored as "", while any other date text
                        // passes through as is. The same rule applies to the auto and cargo expiry
                        // dates below.
                        if (jsonData.optString("genral_exp_date").equalsIgnoreCase("0000-00-00")) {
                            profileModel.setGenralExpDate("");
                        } else {
                            profileModel.setGenralExpDate(jsonData.optString("genral_exp_date"));
                        }

                        if (jsonData.optString("auto_exp_date").equalsIgnoreCase("0000-00-00")) {
                            profileModel.setAutoExpDate("");
                        } else {
                            profileModel.setAutoExpDate(jsonData.optString("auto_exp_date"));
                        }

                        if (jsonData.optString("cargo_exp_date").equalsIgnoreCase("0000-00-00")) {
                            profileModel.setCargoExpDate("");
                        } else {
                            profileModel.setCargoExpDate(jsonData.optString("cargo_exp_date"));
                        }

                        // This second setContactNumber call replaces the mobile_no value set
                        // earlier, so the model ends up holding primary_no. When primary_no is
                        // missing, the contact number becomes "".
                        profileModel.setContactNumber(jsonData.optString("primary_no"));
                        profileModel.setAlternatecontactNumber(jsonData.optString("alternate_no"));
                        profileModel.setParkingAddress(jsonData.optString("parking_address"));
                        profileModel.setPolicyName(jsonData.optString("policy_name"));
                        profileModel.setPolicyNo(jsonData.optString("policy_no"));

                        // Unlike the optString reads, getJSONObject and getString throw
                        // JSONException when primary_trailer_type or its name or id is missing.
                        // The catch below then returns the model with only the fields already set,
                        // and the alternate trailer list is not rebuilt.
                        JSONObject primaryObject = jsonData.getJSONObject("primary_trailer_type");
                        profileModel.setPrimaryTrailerType(primaryObject.getString("name"));
                        profileModel.setPrimarySelectedId(primaryObject.getString("id"));


                        // The alternate list is rebuilt only for a reply that gets this far. A
                        // missing alternate_trailer_type array throws here, which leaves the list
                        // from an earlier call in place.
                        JSONArray alternateTrailerTypes = jsonData.getJSONArray("alternate_trailer_type");
                        alternativeTrailerTypeModelArrayList = new ArrayList<>();

                        for (int j = 0; j < alternateTrailerTypes.length(); j++) {

                            JSONObject trailerType = alternateTrailerTypes.getJSONObject(j);
                            String name = trailerType.optString("name");
                            String id = trailerType.optString("id");

                            // Every alternate type is built with true as the third constructor
                            // argument, whatever the reply contains.
                            AlternativeTrailerTypeModel alternativeTrailerTypeModel = new AlternativeTrailerTypeModel(name, id, true);
                            alternativeTrailerTypeModelArrayList.add(alternativeTrailerTypeModel);
                        }

                    }
                }
            }
        } catch (JSONException e) {
            // The error is only printed. The method still returns profileModel, which may be null
            // or partly filled.
            e.printStackTrace();
        }
        return profileModel;
    }

    /**
     * Returns the parsed model, or null in the cases above. Status, code and message change only
     * when the reply is non-blank and starts as valid JSON.
     */
    public GetProfileModel executeService(String userId) {
        WSUtil wsUtil = new WSUtil();
        String response = wsUtil.callServiceHttpPost(
                WSConstants.BASE_URL + WSConstants.WS_GET_PROFILE, generateGetProfileRequest(userId));
        return parseResponse(response);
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

    public ArrayList<AlternativeTrailerTypeModel> getAlternativeTrailerTypeModelArrayList() {
        return alternativeTrailerTypeModelArrayList;
    }


    /**
     * Replaces the alternate list held here. The next parse that reaches the trailer data
     * overwrites it.
     */
    public void setAlternativeTrailerTypeModelArrayList(ArrayList<AlternativeTrailerTypeModel> alternativeTrailerTypeModelArrayList) {
        this.alternativeTrailerTypeModelArrayList = alternativeTrailerTypeModelArrayList;
    }
}
