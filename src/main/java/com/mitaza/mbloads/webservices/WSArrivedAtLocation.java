/*
 * Reports arrival at an order's location by posting the order id with the device's current
 * coordinates to BASE_URL + WS_VERIFY_ARRIVAL, then reads the reply into status, code, message and
 * an OrderDetailModel. executeService builds the form with generateArrivedRequest, sends it
 * through WSUtil and hands the text to parseResponse; getModel, getStatus, getCode and getMessage
 * are read after it returns. The token, role and location all come from the MbLoads application
 * object.
 */
package com.mitaza.mbloads.webservices;

import android.content.Context;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.model.OrderDetailModel;
import com.mitaza.mbloads.utils.Preference;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSArrivedAtLocation {

    private Context mContext;
    private int status = 0, code = 0;
    private String message;
    /**
     * Stays null until a reply carries a non-empty data array whose first entry is a JSON object.
     */
    private OrderDetailModel model;

    public WSArrivedAtLocation(Context context) {
        this.mContext = context;
    }

    private RequestBody generateArrivedRequest(String orderId) {
        WSConstants wsConstants = new WSConstants();
        Preference preference = ((MbLoads) mContext.getApplicationContext()).getPreference();
        RequestBody formBody = null;
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        formEncodingBuilder.add(wsConstants.token, preference.getToken())
                .add(wsConstants.role, preference.getRole())
                .add(wsConstants.orderId, orderId);

        // When MbLoads has no current location, both coordinates are sent as empty strings rather
        // than left out of the form.
        String latitude = "", longitude = "";
        MbLoads mbLoads = ((MbLoads) mContext.getApplicationContext());
        if (mbLoads.getCurrentLocation() != null) {
            // Appending the number to an empty string gives its text form, so a latitude of 40.5
            // is sent as "40.5".
            latitude += mbLoads.getCurrentLocation().getLatitude();
            longitude += mbLoads.getCurrentLocation().getLongitude();
        }
        formBody = formEncodingBuilder.add(wsConstants.latitude, latitude)
                .add(wsConstants.longitude, longitude)
                .build();
        return formBody;
    }

    private void parseResponse(String response) {
        if (response != null && response.toString().trim().length() > 0) {
            try {
                JSONObject rootObj = new JSONObject(response);
                status = rootObj.optInt("status");
                code = rootObj.optInt("code");
                message = rootObj.optString("message");
                // Only the first element of data is read; any further entries are ignored.
                JSONArray jsonArray = rootObj.optJSONArray("data");
                if (jsonArray != null && jsonArray.length() > 0) {
                    JSONObject jsonObject = jsonArray.optJSONObject(0);
                    if (jsonObject != null) {
                        model = new OrderDetailModel();
                        model.setCommodity(jsonObject.optString("commodity"));
                        model.setFromAddress(jsonObject.optString("from_address"));
                        // Reply keys and setter names differ: available_loads fills setLoads and
                        // pickup_date_n_time fills setPickUpDate.
                        model.setLoads(jsonObject.optString("available_loads"));
                        model.setMiles(jsonObject.optString("miles"));
                        // Flags are true only when the value is the string "1" or the number 1; a
                        // missing key gives "" from optString and so false, as does any other text
                        // such as "true".
                        model.setNoNeedOLNumber(jsonObject.optString("no_need_ol_number").equals("1"));
                        model.setOlNumber(jsonObject.optString("ol_number"));
                        model.setPickUpDate(jsonObject.optString("pickup_date_n_time"));
                        model.setPickUpImageRequired(jsonObject.optString("pickup_img_required").equals("1"));
                        model.setPostedTime(jsonObject.optString("posted_time"));
                        model.setRate(jsonObject.optString("rate"));
                        model.setTicketImageRequired(jsonObject.optString("ticket_img_required").equals("1"));
                        model.setTimeWindow(jsonObject.optString("time_window"));
                        model.setToAddress(jsonObject.optString("to_address"));
                        model.setUnit(jsonObject.optString("units"));
                        model.setOrderStatus(jsonObject.optString("order_status"));
                        model.setReason(jsonObject.optString("reason"));
                        model.setFromCityName(jsonObject.optString("from_city"));
                        model.setToCityName(jsonObject.optString("to_city"));
                        model.setFromLocationName(jsonObject.optString("from_location"));
                        model.setToLocationName(jsonObject.optString("to_location"));
                    }
                }
            } catch (JSONException e) {
                // The opt calls do not throw, so only the JSONObject constructor lands here,
                // before any field or the model is set.
                e.printStackTrace();
            }
        }
    }

    public void executeService(String orderId) {
        WSUtil wsUtil = new WSUtil();
        String response = wsUtil.callServiceHttpPost(WSConstants.BASE_URL + WSConstants.WS_VERIFY_ARRIVAL, generateArrivedRequest(orderId));
        parseResponse(response);
    }

    public int getStatus() {
        return status;
    }

    public OrderDetailModel getModel() {
        return model;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
