/*
 * Fetches the details of one order and maps them onto an OrderDetailModel, including a nested
 * commodity record. executeService builds a form body from the stored token and role plus the
 * order id, posts it through WSUtil to the order-details endpoint, and passes the reply to
 * parseResponse. parseResponse fills status, code, message, the model and the permission-change
 * flag read by the getters. Drivers without the rate permission receive "-" in place of the rate.
 * Fields are kept between calls, so an empty reply leaves earlier results in place.
 */
package com.mitaza.mbloads.webservices;

import android.content.Context;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.model.OrderDetailModel;
import com.mitaza.mbloads.utils.Preference;
import com.mitaza.mbloads.utils.Utils;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSOrderDetail {

    /**
     * Null until a reply's first data element is a JSON object. Later replies without data leave
     * it unchanged.
     */
    private OrderDetailModel model;

    private int status;
    private int code;
    private String message;

    /**
     * Set from the reply's permission list on every reply that parses as JSON, even one without
     * order data.
     */
    private boolean isUserPermissionsChanged;

    private Context mContext;

    public WSOrderDetail(Context context) {
        this.mContext = context;
    }

    /**
     * Sends the saved token and role from Preference together with the order id, all as
     * url-encoded form fields.
     */
    private RequestBody generateOrderDetailRequest(String orderId) {
        WSConstants oConstants = new WSConstants();
        Preference preference = ((MbLoads) mContext.getApplicationContext()).getPreference();
        String token = preference.getToken();
        String role = preference.getRole();

        FormEncodingBuilder oFormEncodingBuilder = new FormEncodingBuilder();
        oFormEncodingBuilder.add(oConstants.token, token);
        oFormEncodingBuilder.add(oConstants.role, role);
        oFormEncodingBuilder.add(oConstants.orderId, orderId);

        return oFormEncodingBuilder.build();
    }

    private void parseResponse(String response) {

        // A null or blank reply returns immediately without touching any field.
        if (response == null || response.toString().trim().length() <= 0) return;

        try {
            JSONObject oJsonObject = new JSONObject(response);

            // Get status, code and message
            status = oJsonObject.optInt("status");
            code = oJsonObject.optInt("code");
            message = oJsonObject.optString("message");

            JSONArray workingJsonArray = oJsonObject.optJSONArray("data");
            // Only element 0 of "data" is used. optJSONObject returns null when that element is
            // not an object, which skips building the model.
            if (workingJsonArray != null && workingJsonArray.length() > 0) {

                JSONObject loadDetailObject = workingJsonArray.optJSONObject(0);

                if (loadDetailObject != null) {

                    model = new OrderDetailModel();

                    model.setFromAddress(loadDetailObject.optString("from_address"));
                    model.setLoads(loadDetailObject.optString("available_loads"));
                    model.setMiles(loadDetailObject.optString("miles"));
                    // The booleans come from "1" strings: "1" gives true, and anything else,
                    // including a missing key, gives false.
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
                    model.setOrderStatus(loadDetailObject.optString("order_status"));
                    model.setReason(loadDetailObject.optString("reason"));

                    model.setFromCityName(loadDetailObject.optString("from_city"));
                    model.setToCityName(loadDetailObject.optString("to_city"));

                    model.setFromLocationName(loadDetailObject.optString("from_location"));
                    model.setToLocationName(loadDetailObject.optString("to_location"));

                    // A "commodity" that is missing or not an object leaves the commodity fields
                    // empty; the rate masking and the permission check below still run.
                    JSONObject comodityObj = loadDetailObject.optJSONObject("commodity");
                    if (comodityObj == null) {
                        comodityObj = new JSONObject();
                    }

                    // With the empty fallback object, the id, title and factor all read as "".
                    String comodityId = comodityObj.optString("id");
                    String comodityTitle = comodityObj.optString("title");
                    String comodityFactor = comodityObj.optString("factor");

                    // The title fills both the commodity field and the comodity title field. For
                    // example, a commodity {"id":7,"title":"Sand","factor":"1.2"} yields commodity
                    // "Sand", id "7" and factor "1.2", because optString turns the number 7 into
                    // "7".
                    model.setCommodity(comodityTitle);
                    model.setComodityId(comodityId);
                    model.setComodityTitle(comodityTitle);
                    model.setComodityFactor(comodityFactor);

                    MbLoads mbLoads = ((MbLoads) mContext.getApplicationContext());

                    // Rate masking runs after all fields are parsed, so a driver lacking
                    // "view_rate" ends up with "-" instead of the real rate. Non-drivers always
                    // keep the parsed value.
                    if (mbLoads.isDriver()) {
                        if (!mbLoads.getUserPermissions().contains("view_rate")) {
                            model.setRate("-");
                        }
                    }
                }

            }

            JSONArray permissionsArray = oJsonObject.optJSONArray("permission");
            // The Utils result for the reply's permission list is kept for the caller. A missing
            // list passes null.
            isUserPermissionsChanged = Utils.isUserPermissionsChanged(permissionsArray, mContext);

        } catch (JSONException e) {
            // JSON errors are logged and swallowed. Fields already assigned keep their new values.
            e.printStackTrace();
        }

    }

    /**
     * Blocks until the reply is returned and parsed.
     */
    public void executeService(String orderId) {

        WSUtil oWSUtil = new WSUtil();
        String response = oWSUtil.callServiceHttpPost(WSConstants.BASE_URL + WSConstants.WS_ORDER_DETAILS, generateOrderDetailRequest(orderId));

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

    public OrderDetailModel getModel() {
        return model;
    }

    public boolean isUserPermissionsChanged() {
        return isUserPermissionsChanged;
    }

    public void setIsUserPermissionsChanged(boolean userPermissionsChanged) {
        isUserPermissionsChanged = userPermissionsChanged;
    }
}
