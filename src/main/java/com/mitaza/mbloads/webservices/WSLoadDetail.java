/*
 * Fetches the details of one load for the logged-in user and turns the reply into a
 * LoadDetailModel. executeService builds a form body from the stored token and role plus the load
 * id, posts it through WSUtil to the load-details endpoint, and passes the reply text to
 * parseResponse. parseResponse fills the status, code, message, model and permission-change fields
 * that the getters expose. Callers must run executeService before reading any getter. The fields
 * are not cleared between calls, so an empty reply leaves the previous call's values in place.
 */
package com.mitaza.mbloads.webservices;

import android.content.Context;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.model.LoadDetailModel;
import com.mitaza.mbloads.utils.Preference;
import com.mitaza.mbloads.utils.Utils;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSLoadDetail {

    /**
     * Stays null until a reply carries a first data element that is a JSON object.
     */
    private LoadDetailModel model;

    private int status;
    private int code;
    private String message;

    /**
     * Holds the Utils result for the reply's permission list so the caller can act on it after the
     * call; the setter lets the caller reset it.
     */
    private boolean isUserPermissionsChanged;

    private Context mContext;

    public WSLoadDetail(Context context) {
        this.mContext = context;
    }

    /**
     * The form body carries three fields: the saved session token and role from the app-wide
     * Preference, and the requested load id.
     */
    private RequestBody generateGetLoadRequest(String loadId) {
        WSConstants oConstants = new WSConstants();
        Preference preference = ((MbLoads) mContext.getApplicationContext()).getPreference();
        String token = preference.getToken();
        String role = preference.getRole();

        FormEncodingBuilder oFormEncodingBuilder = new FormEncodingBuilder();
        oFormEncodingBuilder.add(oConstants.token, token);
        oFormEncodingBuilder.add(oConstants.role, role);
        oFormEncodingBuilder.add(oConstants.loadId, loadId);

        return oFormEncodingBuilder.build();
    }

    private void parseResponse(String response) {

        // A null, empty or blank reply returns at once and leaves every field as it was.
        if (response == null || response.toString().trim().length() <= 0) return;

        try {
            JSONObject oJsonObject = new JSONObject(response);

            // Get status, code and message
            status = oJsonObject.optInt("status");
            // optInt yields 0 when the key is missing or not numeric, so 0 here can mean "absent"
            // as well as a real value.
            code = oJsonObject.optInt("code");
            message = oJsonObject.optString("message");

            // Only element 0 of "data" is read. A missing, non-array or empty "data" leaves the
            // model untouched.
            JSONArray workingJsonArray = oJsonObject.optJSONArray("data");
            if (workingJsonArray != null && workingJsonArray.length() > 0) {

                JSONObject loadDetailObject = workingJsonArray.optJSONObject(0);

                if (loadDetailObject != null) {

                    model = new LoadDetailModel();

                    model.setCommodity(loadDetailObject.optString("commodity"));
                    model.setFromAddress(loadDetailObject.optString("from_address"));
                    model.setLoads(loadDetailObject.optString("available_loads"));
                    model.setMiles(loadDetailObject.optString("miles"));
                    // Each of the three boolean flags is true only for the exact string "1". A
                    // missing key gives "" from optString and so false, as does the string "true".
                    model.setNoNeedOLNumber(loadDetailObject.optString("no_need_ol_number").equals("1"));
                    model.setOlNumber(loadDetailObject.optString("ol_number"));
                    model.setPickUpDate(loadDetailObject.optString("pickup_date_n_time"));
                    model.setPickUpImageRequired(loadDetailObject.optString("pickup_img_required").equals("1"));
                    model.setPostedTime(loadDetailObject.optString("posted_time"));
                    model.setRate(loadDetailObject.optString("rate"));
                    model.setTicketImageRequired(loadDetailObject.optString("ticket_img_required").equals("1"));
                    model.setTimeWindow(loadDetailObject.optString("time_window"));
                    model.setToAddress(loadDetailObject.optString("to_address"));
                    model.setUnit(loadDetailObject.optString("units"));
                    model.setToCityName(loadDetailObject.optString("to_city"));
                    model.setFromCityName(loadDetailObject.optString("from_city"));
                    model.setToLocationName(loadDetailObject.optString("to_location"));
                    model.setFromLocationName(loadDetailObject.optString("from_location"));

                    MbLoads mbLoads = ((MbLoads) mContext.getApplicationContext());

                    // Drivers lacking the "view_rate" permission get the rate replaced with "-"
                    // after parsing, so the real figure never stays in the model. Non-drivers
                    // always keep the parsed rate.
                    if (mbLoads.isDriver()) {
                        if (!mbLoads.getUserPermissions().contains("view_rate")) {
                            model.setRate("-");
                        }
                    }
                }

            }

            // This runs even when "data" was empty, so a reply carrying only a permission list
            // still updates the flag.
            JSONArray permissionsArray = oJsonObject.optJSONArray("permission");
            isUserPermissionsChanged = Utils.isUserPermissionsChanged(permissionsArray, mContext);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Blocks until WSUtil returns the reply, then parses it before returning.
     */
    public void executeService(String loadId) {

        WSUtil oWSUtil = new WSUtil();
        String response = oWSUtil.callServiceHttpPost(WSConstants.BASE_URL + WSConstants.WS_LOAD_DETAILS, generateGetLoadRequest(loadId));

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

    public LoadDetailModel getModel() {
        return model;
    }

    public boolean isUserPermissionsChanged() {
        return isUserPermissionsChanged;
    }

    public void setIsUserPermissionsChanged(boolean userPermissionsChanged) {
        isUserPermissionsChanged = userPermissionsChanged;
    }
}
