/*
 * Fetches a page of the stored user's notifications, optionally limited to a date range.
 * executeService builds a form with the saved token and role, the page number and an optional JSON
 * filter. It posts the form to the notification endpoint through WSUtil and parses the reply into
 * status, code, message, page count and a list of NotificationsModel. The getters read those
 * fields, so they mean something only after executeService returns.
 */
package com.mitaza.mbloads.webservices;

import android.content.Context;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.model.FilterModel;
import com.mitaza.mbloads.model.NotificationsModel;
import com.mitaza.mbloads.utils.Preference;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSGetNotifications {

    private Context mContext;
    private int status;
    private int code;
    private String message;
    private int totalPage = 0;
    private ArrayList<NotificationsModel> notificationList;

    public WSGetNotifications(Context context) {
        this.mContext = context;
    }

    /**
     * Token and role come from the application's Preference object, so the request carries
     * whatever user is stored there when it is built.
     */
    private RequestBody generateGetNotificationRequest(String pageNumber, FilterModel filterModel) {
        Preference preference = ((MbLoads) mContext.getApplicationContext()).getPreference();
        FormEncodingBuilder formBuilder = new FormEncodingBuilder();
        formBuilder.add("token", preference.getToken());
        formBuilder.add("role", preference.getRole());
        formBuilder.add("page", pageNumber);
        // With a filter, both dates go out as one JSON text in the "filter" field, under the keys
        // date_from and date_to. If building that JSON throws, the filter is dropped and the
        // request is still sent without it.
        if (filterModel != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("date_from", filterModel.getFromDate());
                jsonObject.put("date_to", filterModel.getToDate());
                formBuilder.add("filter", jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return formBuilder.build();
    }

    /**
     * Top-level numbers use optInt, so a missing total_page reads as 0. A null or blank reply
     * leaves all fields untouched. A JSONException is printed and swallowed, and fields set before
     * it keep their new values.
     */
    private void parseResponse(String response) {
        try {
            if (response != null && response.toString().trim().length() > 0) {
                JSONObject jsonObject = new JSONObject(response);
                status = jsonObject.optInt("status");
                code = jsonObject.optInt("code");
                message = jsonObject.optString("message");
                totalPage = jsonObject.optInt("total_page");
                JSONArray data = jsonObject.optJSONArray("data");
                // notificationList is replaced only when data has entries. An empty or missing
                // array keeps the previous list, which is null if no entries were ever parsed.
                if ((data != null) && (data.length() > 0)) {
                    int lenData = data.length();
                    notificationList = new ArrayList<>();
                    for (int i = 0; i < lenData; i++) {
                        JSONObject jsonData = data.getJSONObject(i);
                        // Each array entry maps to one model. A missing key becomes "" through
                        // optString instead of stopping the parse.
                        NotificationsModel notificationModel = new NotificationsModel();
                        notificationModel.setDate(jsonData.optString("date"));
                        notificationModel.setNotifyId(jsonData.optString("notify_id"));
                        notificationModel.setObjectType(jsonData.optString("object_type"));
                        notificationModel.setObjectId(jsonData.optString("object_id"));
                        notificationModel.setNotifyText(jsonData.optString("notify_text"));
                        notificationList.add(notificationModel);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void executeService(String pageNumber, FilterModel filterModel) {
        WSUtil wsUtil = new WSUtil();
        String response = wsUtil.callServiceHttpPost(
                WSConstants.BASE_URL + WSConstants.WS_GET_NOTIFICATION, generateGetNotificationRequest(pageNumber, filterModel));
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

    public ArrayList<NotificationsModel> getNotificationList() {
        return notificationList;
    }
}
