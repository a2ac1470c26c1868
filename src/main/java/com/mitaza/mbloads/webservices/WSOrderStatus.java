/*
 * Loads one page of orders, optionally filtered by dates, driver and locations, and maps each
 * entry to a LoadListModel. executeService builds the form body, posts it through WSUtil to the
 * order-status endpoint, and passes the reply to parseResponse. parseResponse sets status, code,
 * message, the total page count and the list read by the getters. The page number goes out as a
 * string and "total_page" comes back, so the caller drives the paging by calling again with the
 * next page.
 */
package com.mitaza.mbloads.webservices;

import android.content.Context;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.model.FilterModel;
import com.mitaza.mbloads.model.LoadListModel;
import com.mitaza.mbloads.utils.Preference;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSOrderStatus {

    private int status;
    private int code;
    private String message;
    /**
     * Zero until a reply arrives. optInt also yields 0 when the reply lacks "total_page".
     */
    private int totalPage = 0;
    /**
     * Null until a reply has a non-empty data array. A reply with an empty page leaves the list
     * from the previous call in place.
     */
    private ArrayList<LoadListModel> loadList;
    private Context mContext;

    public WSOrderStatus(Context context) {
        this.mContext = context;
    }

    /**
     * The base fields are token, role and page. A non-null filter adds one more field holding its
     * criteria as a JSON string.
     */
    private RequestBody generateOrderStatusRequest(String current_pageNo, FilterModel filterModel) {

        WSConstants oConstants = new WSConstants();
        Preference preference = ((MbLoads) mContext.getApplicationContext()).getPreference();
        String token = preference.getToken();
        String role = preference.getRole();

        FormEncodingBuilder oFormEncodingBuilder = new FormEncodingBuilder();
        oFormEncodingBuilder.add(oConstants.token, token);
        oFormEncodingBuilder.add(oConstants.role, role);
        oFormEncodingBuilder.add(oConstants.page, current_pageNo);

        if (filterModel != null) {

            try {

                JSONObject filterModelObject = new JSONObject();

                // JSONObject.put drops a key whose value is null, so unset criteria are simply
                // absent from the JSON. For example, a filter with only a driver id set serializes
                // to an object with just that one key.
                filterModelObject.put(oConstants.dateFrom, filterModel.getFromDate());
                filterModelObject.put(oConstants.dateTo, filterModel.getToDate());
                filterModelObject.put(oConstants.driverId, filterModel.getDriverId());
                filterModelObject.put(oConstants.locationIdFrom, filterModel.getFromCity());
                filterModelObject.put(oConstants.locationIdTo, filterModel.getToCity());

                // If building the JSON fails, the catch skips this line. The request then goes out
                // without a filter rather than failing.
                oFormEncodingBuilder.add(oConstants.filter, filterModelObject.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return oFormEncodingBuilder.build();
    }

    private void parseResponse(String response) {

        if (response == null || response.toString().trim().length() <= 0)
            return;

        try {
            JSONObject oJsonObject = new JSONObject(response);

            // Get status, code and message
            status = oJsonObject.optInt("status");
            code = oJsonObject.optInt("code");
            message = oJsonObject.optString("message");
            // This is read before the data array, so the page count is kept even when this page is
            // empty.
            totalPage = oJsonObject.optInt("total_page");


            // Parsing the Load Info
            JSONArray dataJsonArray = oJsonObject.optJSONArray("data");

            if (dataJsonArray != null && dataJsonArray.length() > 0) {

                // A new list is built for each reply, so results are not appended across pages.
                // Combining pages means keeping the earlier lists.
                loadList = new ArrayList<LoadListModel>();

                for (int i = 0, len = dataJsonArray.length(); i < len; i++) {

                    // getJSONObject throws if an element is not an object. The list then keeps the
                    // entries parsed before it, because the list was already assigned.
                    JSONObject loadObject = dataJsonArray.getJSONObject(i);
                    LoadListModel loadListModel = new LoadListModel();

                    // Every field is copied as a string, and optString turns a missing key into
                    // "".
                    loadListModel.setCommodity(loadObject.optString("commodity"));
                    loadListModel.setDate(loadObject.optString("date"));
                    loadListModel.setDriverId(loadObject.optString("driver_id"));
                    loadListModel.setDriverName(loadObject.optString("driver_name"));
                    loadListModel.setLoadCount(loadObject.optString("load_count"));
                    loadListModel.setMissedReason(loadObject.optString("missed_reason"));
                    loadListModel.setOrderId(loadObject.optString("order_id"));
                    loadListModel.setOrderStatus(loadObject.optString("order_status"));
                    loadListModel.setPrice(loadObject.optString("price"));
                    loadListModel.setFromLocationName(loadObject.optString("from_location"));
                    loadListModel.setToLocationName(loadObject.optString("to_location"));
                    loadListModel.setLoadId(loadObject.optString("load_id"));

                    loadList.add(loadListModel);

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Blocks until the page is returned and parsed.
     */
    public void executeService(String current_pageNo, FilterModel filterModel) {

        WSUtil oWSUtil = new WSUtil();
        String response = oWSUtil.callServiceHttpPost(WSConstants.BASE_URL + WSConstants.WS_ORDER_STATUS, generateOrderStatusRequest(current_pageNo, filterModel));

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

    public ArrayList<LoadListModel> getLoadList() {
        return loadList;
    }

    public int getTotalPage() {
        return totalPage;
    }
}
