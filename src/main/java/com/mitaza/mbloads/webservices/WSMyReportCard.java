/*
 * Fetches a report card of delivery statistics and ranks and maps it onto a MyReportCardModel.
 * executeService builds a form body from the stored token and role plus an optional driver id and
 * month, posts it through WSUtil, and passes the reply to parseResponse. parseResponse sets
 * status, code, message and the model. The model is set to null when the reply has no data, so
 * callers need to check getMyReportCardModel for null after the call.
 */
package com.mitaza.mbloads.webservices;

import android.content.Context;
import android.text.TextUtils;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.model.MyReportCardModel;
import com.mitaza.mbloads.utils.Preference;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSMyReportCard {

    private int status;
    private int code;
    private String message;
    private MyReportCardModel myReportCardModel;
    private Context mContext;

    public WSMyReportCard(Context context) {
        this.mContext = context;
    }

    /**
     * Driver id and month are optional. A null or empty value leaves its field out of the form
     * entirely rather than sending an empty string, so with both blank the server sees only the
     * token and role.
     */
    private RequestBody generateMyReportCardRequest(String driverId, String monthYear) {
        Preference preference = ((MbLoads) mContext.getApplicationContext()).getPreference();
        String token = preference.getToken();
        String role = preference.getRole();


        WSConstants oConstants = new WSConstants();
        FormEncodingBuilder oFormEncodingBuilder = new FormEncodingBuilder();
        oFormEncodingBuilder.add(oConstants.token, token);
        oFormEncodingBuilder.add(oConstants.role, role);

        if (!TextUtils.isEmpty(driverId)) {
            oFormEncodingBuilder.add(oConstants.driverId, driverId);
        }

        if (!TextUtils.isEmpty(monthYear)) {
            oFormEncodingBuilder.add(oConstants.month_year, monthYear);
        }

        return oFormEncodingBuilder.build();
    }

    private void parseResponse(String response) {

        // A null or blank reply returns before the model is touched, so the model keeps what the
        // previous call left. This differs from the empty-data case below, which clears it.
        if (response == null || response.toString().trim().length() <= 0) return;

        try {
            JSONObject oJsonObject = new JSONObject(response);

            // Get status, code and message
            status = oJsonObject.optInt("status");
            code = oJsonObject.optInt("code");
            message = oJsonObject.optString("message");

            // Parsing the report card info
            JSONArray dataJsonArray = oJsonObject.optJSONArray("data");

            if (dataJsonArray != null && dataJsonArray.length() > 0) {

                for (int i = 0, len = dataJsonArray.length(); i < len; i++) {

                    // Each pass replaces the model with a new instance.
                    myReportCardModel = new MyReportCardModel();
                    JSONObject myReportObject = dataJsonArray.getJSONObject(0);

                    myReportCardModel.setName(myReportObject.optString("name"));
                    myReportCardModel.setAvatar(myReportObject.optString("avatar"));
                    myReportCardModel.setBlurImage(myReportObject.optString("blur_img"));
                    myReportCardModel.setMilesRank(myReportObject.optString("miles_rank"));
                    myReportCardModel.setHauledRank(myReportObject.optString("hauled_rank"));
                    myReportCardModel.setDeliveryRank(myReportObject.optString("delivery_rank"));
                    myReportCardModel.setCommitment(myReportObject.optString("commitment"));
                    myReportCardModel.setMilesClocked(myReportObject.optString("miles_clocked"));
                    myReportCardModel.setTotalEarning(myReportObject.optString("total_earning"));
                    // The key "load_commited" is matched exactly as spelled here. optString
                    // returns "" for a key that is not present.
                    myReportCardModel.setLoadCommitted(myReportObject.optString("load_commited"));
                    myReportCardModel.setLoadDelivered(myReportObject.optString("load_delivered"));
                    myReportCardModel.setMonthYear(myReportObject.optString("month_year"));
                    // total_page is read as an int. A missing or non-numeric value gives 0.
                    myReportCardModel.setTotalPage(myReportObject.optInt("total_page"));

                }
            } else {
                // A missing, non-array or empty "data" clears any model left from an earlier call.
                myReportCardModel = null;
            }

        } catch (JSONException e) {
            // If the element is not an object, getJSONObject throws after the new model was
            // created. The model is then left as that fresh, empty instance, and the error is only
            // logged.
            e.printStackTrace();
        }

    }

    /**
     * Blocks until the reply arrives and is parsed.
     */
    public void executeService(String driverId, String monthYear) {

        WSUtil oWSUtil = new WSUtil();
        String response = oWSUtil.callServiceHttpPost(WSConstants.BASE_URL + WSConstants.WS_MY_REPORT_CARD, generateMyReportCardRequest(driverId, monthYear));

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

    public MyReportCardModel getMyReportCardModel() {
        return myReportCardModel;
    }

}
