/*
 * Provides filter choices: order statuses with their reasons, locations, commodities and drivers.
 * Fetching and reading are split. executeService posts the stored token and role, and when the
 * reply's status equals WSConstants.STATUS_SUCCESS it writes the raw reply to a hidden file in the
 * external cache directory. The lists are filled only by the constructor with isFromCache true,
 * which parses that file. So fetched data reaches the lists only through a later instance built
 * from cache. Before returning, the list getters append a prompt entry taken from string
 * resources.
 */
package com.mitaza.mbloads.webservices;

import android.content.Context;
import android.text.TextUtils;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.R;
import com.mitaza.mbloads.model.NameIdModel;
import com.mitaza.mbloads.model.OrderStatusModel;
import com.mitaza.mbloads.utils.Preference;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSFilters {

    private Context mContext;
    private int status;
    private int code;
    private String message;
    private ArrayList<OrderStatusModel> orderStatusModels;
    private ArrayList<NameIdModel> locationList;
    private ArrayList<NameIdModel> commodityList;
    private ArrayList<NameIdModel> driverList;
    /**
     * Path of the ".Filter" cache file under the external cache directory; fixed per instance and
     * used by both the writer and the reader.
     */
    private String cacheFilePath;

    public WSFilters(Context context, boolean isFromCache) {
        this.mContext = context;

        cacheFilePath = mContext.getExternalCacheDir() + File.separator + ".Filter";

        // With isFromCache false nothing is parsed, so every list stays null and each getter
        // returns a list holding only its prompt entry.
        if (isFromCache) {
            // A missing cache file gives an empty string, which parseResponse skips, leaving
            // status, code and message at 0, 0 and null.
            parseResponse(getDataFromCache());
        }
    }

    /**
     * Method to generate load filters request
     */
    private RequestBody generateLoadFiltersRequest() {
        WSConstants mConstants = new WSConstants();
        Preference mPreference = ((MbLoads) mContext.getApplicationContext()).getPreference();
        FormEncodingBuilder mFormEncodingBuilder = new FormEncodingBuilder();
        mFormEncodingBuilder.add("token", mPreference.getToken());
        mFormEncodingBuilder.add("role", mPreference.getRole());
        return mFormEncodingBuilder.build();
    }


    /**
     * Expects an object "data" holding "status", with "Missed" and "Cancelled" reason arrays, and
     * the arrays "location", "commodity" and "driver" of id/name objects. Each section is read on
     * its own, so a missing section leaves only its own list null.
     */
    private void parseResponse(String strResp) {
        if (strResp != null && strResp.toString().trim().length() > 0) {
            try {
                JSONObject jsonObjectResData = new JSONObject(strResp);

                status = jsonObjectResData.optInt("status");
                code = jsonObjectResData.optInt("code");
                message = jsonObjectResData.optString("message");
                JSONObject jsonObjectData = jsonObjectResData.optJSONObject("data");
                if (jsonObjectData != null && jsonObjectData.length() > 0) {
                    JSONObject jObjOrderStatus = jsonObjectData.optJSONObject("status");
                    // When the status object is non-empty, two models are added, Missed then
                    // Cancelled, even if a reason array is absent; such a model gets its name but
                    // no reason list.
                    if (jObjOrderStatus != null && jObjOrderStatus.length() > 0) {
                        orderStatusModels = new ArrayList<OrderStatusModel>();
                        OrderStatusModel orderStatusMissed = new OrderStatusModel();
                        JSONArray jsonArrayReasonsMissedList = jObjOrderStatus.optJSONArray("Missed");
                        orderStatusMissed.setName("Missed");
                        if (jsonArrayReasonsMissedList != null && jsonArrayReasonsMissedList.length() > 0) {
                            ArrayList<NameIdModel> reasonList = new ArrayList<NameIdModel>();
                            for (int i = 0, total = jsonArrayReasonsMissedList.length(); i < total; i++) {
                                JSONObject jObjReason = jsonArrayReasonsMissedList.optJSONObject(i);
                                NameIdModel nameIdModel = new NameIdModel();
                                nameIdModel.setId(jObjReason.optString("reason_id"));
                                nameIdModel.setName(jObjReason.optString("reason"));

                                reasonList.add(nameIdModel);


                            }
                            // Each non-empty reason list ends with an "Other" entry that has a
                            // name but no id, so three server reasons give four entries.
                            NameIdModel nameIdModel = new NameIdModel();
                            nameIdModel.setName("Other");
                            reasonList.add(nameIdModel);
                            orderStatusMissed.setReasonList(reasonList);
                        }
                        orderStatusModels.add(orderStatusMissed);

                        OrderStatusModel orderStatusRejected = new OrderStatusModel();
                        // The server's "Cancelled" array fills the model held in
                        // orderStatusRejected.
                        JSONArray jsonArrayReasonsRejectedList = jObjOrderStatus.optJSONArray("Cancelled");
                        orderStatusRejected.setName("Cancelled");
                        if (jsonArrayReasonsRejectedList != null && jsonArrayReasonsRejectedList.length() > 0) {

                            ArrayList<NameIdModel> reasonList = new ArrayList<NameIdModel>();
                            for (int i = 0, total = jsonArrayReasonsRejectedList.length(); i < total; i++) {
                                JSONObject jObjReason = jsonArrayReasonsRejectedList.optJSONObject(i);
                                NameIdModel nameIdModel = new NameIdModel();
                                nameIdModel.setId(jObjReason.optString("reason_id"));
                                nameIdModel.setName(jObjReason.optString("reason"));

                                reasonList.add(nameIdModel);
                            }
                            NameIdModel nameIdModel = new NameIdModel();
                            nameIdModel.setName("Other");
                            reasonList.add(nameIdModel);
                            orderStatusRejected.setReasonList(reasonList);
                        }
                        orderStatusModels.add(orderStatusRejected);
                    }

                    // Locations, commodities and drivers are parsed the same way, each pairing an
                    // "_id" key with a "_name" key into a NameIdModel.
                    JSONArray jsonArrayLocation = jsonObjectData.optJSONArray("location");
                    if (jsonArrayLocation != null && jsonArrayLocation.length() > 0) {
                        locationList = new ArrayList<NameIdModel>();
                        for (int i = 0, total = jsonArrayLocation.length(); i < total; i++) {
                            JSONObject jObjLocation = jsonArrayLocation.optJSONObject(i);
                            NameIdModel nameIdModel = new NameIdModel();
                            nameIdModel.setId(jObjLocation.optString("location_id"));
                            nameIdModel.setName(jObjLocation.optString("location_name"));

                            locationList.add(nameIdModel);
                        }
                    }

                    JSONArray jsonArrayCommodity = jsonObjectData.optJSONArray("commodity");
                    if (jsonArrayCommodity != null && jsonArrayCommodity.length() > 0) {
                        commodityList = new ArrayList<NameIdModel>();
                        for (int i = 0, total = jsonArrayCommodity.length(); i < total; i++) {
                            JSONObject jObjCommodity = jsonArrayCommodity.optJSONObject(i);
                            NameIdModel nameIdModel = new NameIdModel();
                            nameIdModel.setId(jObjCommodity.optString("commodity_id"));
                            nameIdModel.setName(jObjCommodity.optString("commodity_name"));

                            commodityList.add(nameIdModel);
                        }
                    }

                    JSONArray jsonArrayDriver = jsonObjectData.optJSONArray("driver");
                    if (jsonArrayDriver != null && jsonArrayDriver.length() > 0) {
                        driverList = new ArrayList<NameIdModel>();
                        for (int i = 0, total = jsonArrayDriver.length(); i < total; i++) {
                            JSONObject jObjDriver = jsonArrayDriver.optJSONObject(i);
                            NameIdModel nameIdModel = new NameIdModel();
                            nameIdModel.setId(jObjDriver.optString("driver_id"));
                            nameIdModel.setName(jObjDriver.optString("driver_name"));

                            driverList.add(nameIdModel);
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads only status, so code and message stay unchanged. The reply is cached only on success,
     * so a failed fetch leaves the earlier cache file in place.
     */
    private void saveResponse(String strResp) {
        if (strResp != null && strResp.toString().trim().length() > 0) {
            try {
                JSONObject jsonObjectResData = new JSONObject(strResp);

                status = jsonObjectResData.optInt("status");

                if (status == WSConstants.STATUS_SUCCESS) {
                    generateCacheFile(strResp);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void executeService(boolean forceUpdate) {
        // When forceUpdate is false, a fetch happens only if the cache file is missing or empty. A
        // fetched reply is saved but not parsed into this instance's lists.
        if (forceUpdate || TextUtils.isEmpty(getDataFromCache())) {
            String strResponse = new WSUtil().callServiceHttpPost(WSConstants.BASE_URL + WSConstants.WS_LOAD_FILTERS, generateLoadFiltersRequest());
            saveResponse(strResponse);
        }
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

    public ArrayList<OrderStatusModel> getOrderStatusModels() {
        return orderStatusModels;
    }

    /**
     * Adds a "select commodity" entry at the end of the list, creating an empty list first when
     * none was parsed. It returns the stored list itself, so changes made by callers show up in
     * later calls.
     */
    public ArrayList<NameIdModel> getCommodityList() {
        if (commodityList == null) {
            commodityList = new ArrayList<NameIdModel>();
        }
        NameIdModel nameIdModel = new NameIdModel();
        nameIdModel.setName(mContext.getString(R.string.select_commodity));
        commodityList.add(nameIdModel);
        return commodityList;
    }

    /**
     * With no parsed drivers, returns a list holding only a "no driver available" entry; otherwise
     * appends a "select driver" entry after the drivers.
     */
    public ArrayList<NameIdModel> getDriverList() {
        if (driverList == null) {
            driverList = new ArrayList<NameIdModel>();

            NameIdModel nameIdModel = new NameIdModel();
            nameIdModel.setName(mContext.getString(R.string.there_is_no_driver_available));
            driverList.add(nameIdModel);
        } else {
            NameIdModel nameIdModel = new NameIdModel();
            nameIdModel.setName(mContext.getString(R.string.select_driver));
            driverList.add(nameIdModel);
        }

        return driverList;
    }

    /**
     * Same pattern as commodities, with a "select location" entry at the end.
     */
    public ArrayList<NameIdModel> getLocationList() {
        if (locationList == null) {
            locationList = new ArrayList<NameIdModel>();
        }
        NameIdModel nameIdModel = new NameIdModel();
        nameIdModel.setName(mContext.getString(R.string.select_location));
        locationList.add(nameIdModel);
        return locationList;
    }

    private void generateCacheFile(String strResponse) {
        try {
            File fileCache = new File(cacheFilePath);
            // Any earlier cache is removed before the new reply is written in full.
            if (fileCache.exists())
                fileCache.delete();

            FileWriter filewriter = new FileWriter(fileCache);
            filewriter.append(strResponse);
            filewriter.flush();
            filewriter.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole cache file line by line and appends a newline after every line, so a
     * single-line file of 120 characters comes back as 121 characters. It returns an empty string
     * when the file is absent or reading fails.
     */
    private String getDataFromCache() {
        String data = "";
        try {
            StringBuilder text = new StringBuilder();
            File fileCache = new File(cacheFilePath);

            if (fileCache.exists()) {
                BufferedReader br = new BufferedReader(new FileReader(fileCache));
                String line;

                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }
                br.close();

                data = text.toString();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }
}
