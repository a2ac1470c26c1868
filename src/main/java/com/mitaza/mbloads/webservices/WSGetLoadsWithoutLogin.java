/*
 * Fetches one page of loads from the server without sending a token or role. executeService builds
 * a form holding only the page number, posts it through WSUtil to the loads-without-login
 * endpoint, and hands the reply string to parseResponse. Parsing fills the status, code, message,
 * page count, earnings and load list fields that the getters expose. Call executeService before
 * any getter; until then the getters return 0 or null.
 */
package com.mitaza.mbloads.webservices;

import android.content.Context;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.model.LoadListModel;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSGetLoadsWithoutLogin {

    private Context mContext;
    private int status;
    private int code;
    private String message;
    private int totalPage = 0;
    private int totalEarnings;
    private ArrayList<LoadListModel> loadList;

    public WSGetLoadsWithoutLogin(Context context) {
        this.mContext = context;
    }

    /**
     * Builds a form body holding only the page number as given, so "2" yields page=2. No token or
     * role is added to this request.
     */
    private RequestBody generateGetLoadRequest(String pageNumber) {
        ((MbLoads) mContext.getApplicationContext()).getPreference();
        FormEncodingBuilder formBuilder = new FormEncodingBuilder();
        formBuilder.add("page", pageNumber);
        return formBuilder.build();
    }

    /**
     * Reads the top-level values with opt* getters, so a missing or non-numeric number becomes 0
     * and a missing string becomes "". A null or blank reply leaves every field as it was. A
     * malformed reply throws JSONException, which is printed and swallowed; fields set before the
     * failure keep their new values.
     */
    private void parseResponse(String response) {
        try {
            if (response != null && response.toString().trim().length() > 0) {
                JSONObject jsonObject = new JSONObject(response);
                status = jsonObject.optInt("status");
                code = jsonObject.optInt("code");
                message = jsonObject.optString("message");
                totalPage = jsonObject.optInt("total_page");
                totalEarnings = jsonObject.optInt("total_earning");
                JSONArray data = jsonObject.optJSONArray("data");
                // loadList is rebuilt only when data holds at least one entry. An absent or empty
                // array keeps the earlier list, which is null before the first parse that has
                // entries.
                if ((data != null) && (data.length() > 0)) {
                    int lenData = data.length();
                    loadList = new ArrayList<>();
                    for (int i = 0; i < lenData; i++) {
                        JSONObject jsonData = data.getJSONObject(i);
                        LoadListModel loadListModel = new LoadListModel();
                        loadListModel.setCommodity(jsonData.optString("commodity"));
                        loadListModel.setDate(jsonData.optString("date"));
                        loadListModel.setFromCityName(jsonData.optString("from_location"));
                        loadListModel.setToCityName(jsonData.optString("to_location"));
                        loadListModel.setLoadCount(jsonData.optString("load_count"));
                        loadListModel.setMissedReason(jsonData.optString("missed_reason"));
                        loadListModel.setOrderId(jsonData.optString("order_id"));
                        loadListModel.setPrice(jsonData.optString("price"));
                        loadListModel.setLoadId(jsonData.optString("load_id"));
                        loadListModel.setUnit(jsonData.optString("unit"));
                        // from_location and to_location fill both the city-name and the
                        // location-name setters, so each pair holds the same text.
                        loadListModel.setFromLocationName(jsonData.optString("from_location"));
                        loadListModel.setToLocationName(jsonData.optString("to_location"));
                        loadList.add(loadListModel);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void executeService(String pageNumber) {
        WSUtil wsUtil = new WSUtil();
        String response = wsUtil.callServiceHttpPost(
                WSConstants.BASE_URL + WSConstants.WS_GET_LOADS_WITHOUT_LOGIN, generateGetLoadRequest(pageNumber));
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

    public int getTotalPage() {
        return totalPage;
    }

    /**
     * Returns the field itself, so a caller that changes the list changes this object's state.
     */
    public ArrayList<LoadListModel> getLoadList() {
        return loadList;
    }

    public int getTotalEarnings() {
        return totalEarnings;
    }
}
