/*
 * Fetches one page of loads for the driver list. executeService posts a form with the stored token
 * and role, the requested page and, when the filter carries one, a driver id. parseResponse then
 * fills status, code, message, the total page count and a list of LoadListModel rows, one per
 * element of "data". Results are read through the getters after the call.
 */
package com.mitaza.mbloads.webservices;

import android.content.Context;
import android.text.TextUtils;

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

public class WSDriverLoads {

    private Context mContext;
    private int status;
    private int code;
    private String message;
    /**
     * Page count taken from "total_page"; it is 0 before any reply and when the key is absent.
     */
    private int totalPage = 0;
    /**
     * Replaced only when a reply carries a non-empty "data" array, so it keeps its previous list
     * otherwise and is null on a new instance until such a reply arrives.
     */
    private ArrayList<LoadListModel> loadList;

    public WSDriverLoads(Context context) {
        this.mContext = context;
    }

    /**
     * Method to generate driver's load list request
     */
    private RequestBody generateDriverLoadsRequest(String pageNo, FilterModel filterModel) {
        WSConstants mConstants = new WSConstants();
        Preference mPreference = ((MbLoads) mContext.getApplicationContext()).getPreference();
        FormEncodingBuilder mFormEncodingBuilder = new FormEncodingBuilder();
        mFormEncodingBuilder.add("token", mPreference.getToken());
        mFormEncodingBuilder.add("role", mPreference.getRole());
        // pageNo is sent exactly as given; no numeric check is made here.
        mFormEncodingBuilder.add("page", pageNo);

        // A null filter or an empty driver id leaves out the driver_id field entirely rather than
        // sending an empty value.
        if (filterModel != null && !TextUtils.isEmpty(filterModel.getDriverId())) {
            mFormEncodingBuilder.add("driver_id", filterModel.getDriverId());
        }

        return mFormEncodingBuilder.build();
    }


    /**
     * Method to parse driver's load list response
     */
    private void parseResponse(String strResp) {
        // A null or blank reply skips parsing, leaving every field with its previous value.
        if (strResp != null && strResp.toString().trim().length() > 0) {
            try {
                JSONObject jsonObjectResData = new JSONObject(strResp);

                status = jsonObjectResData.optInt("status");
                code = jsonObjectResData.optInt("code");
                message = jsonObjectResData.optString("message");
                totalPage = jsonObjectResData.optInt("total_page");

                JSONArray jsonArrayData = jsonObjectResData.optJSONArray("data");
                if (jsonArrayData != null && jsonArrayData.length() > 0) {
                    // The new list is assigned before the loop. If getJSONObject throws on an
                    // element that is not an object, the rows added so far stay in loadList.
                    loadList = new ArrayList<LoadListModel>();
                    for (int i = 0, total = jsonArrayData.length(); i < total; i++) {
                        JSONObject jsonObjectData = jsonArrayData.getJSONObject(i);
                        LoadListModel loadListModel = new LoadListModel();
                        // Each missing key becomes an empty string through optString; for example,
                        // an element without "driver_name" yields a row whose driver name is "".
                        loadListModel.setDate(jsonObjectData.optString("date"));
                        loadListModel.setDriverId(jsonObjectData.optString("driver_id"));
                        loadListModel.setDriverName(jsonObjectData.optString("driver_name"));
                        loadListModel.setFromLocationName(jsonObjectData.optString("from_location"));
                        loadListModel.setToLocationName(jsonObjectData.optString("to_location"));
                        loadListModel.setOrderId(jsonObjectData.optString("order_id"));
                        loadListModel.setOrderStatus(jsonObjectData.optString("order_status"));

                        loadList.add(loadListModel);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Method to execute WebService for driver's load list
     */
    public void executeService(String pageNo, FilterModel filterModel) {
        String strResponse = new WSUtil().callServiceHttpPost(WSConstants.BASE_URL + WSConstants.WS_DRIVER_LOADS, generateDriverLoadsRequest(pageNo, filterModel));
        parseResponse(strResponse);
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

    public int getTotalPage() {
        return totalPage;
    }

    public ArrayList<LoadListModel> getLoadList() {
        return loadList;
    }
}
