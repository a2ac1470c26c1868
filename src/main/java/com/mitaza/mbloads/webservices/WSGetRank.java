/*
 * Fetches the user's rank figures, for one month when a month value is given. executeService posts
 * the token, the role and an optional month_year to the rank endpoint through WSUtil.
 * parseResponse then fills status, code, message and a list of MyRankModel rows. The getters
 * return those fields, so call executeService first.
 */
package com.mitaza.mbloads.webservices;

import android.content.Context;
import android.text.TextUtils;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.model.MyRankModel;
import com.mitaza.mbloads.utils.Preference;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSGetRank {

    private Context mContext;
    private int status;
    private int code;
    private String message;
    private ArrayList<MyRankModel> rankList;

    public WSGetRank(Context context) {
        this.mContext = context;
    }

    /**
     * A null or empty monthYear leaves month_year out, so the request carries only token and role.
     */
    private RequestBody generateGetRankRequest(String monthYear) {
        Preference preference = ((MbLoads) mContext.getApplicationContext()).getPreference();
        FormEncodingBuilder formBuilder = new FormEncodingBuilder();
        formBuilder.add("token", preference.getToken());
        formBuilder.add("role", preference.getRole());
        if (!TextUtils.isEmpty(monthYear)) {
            formBuilder.add("month_year", monthYear);
        }
        return formBuilder.build();
    }

    private void parseResponse(String response) {
        try {
            if (response != null && response.toString().trim().length() > 0) {
                JSONObject jsonObject = new JSONObject(response);
                // optInt and optString give 0 and "" for missing keys. A null or blank reply skips
                // all of this and leaves the fields as they were. A JSONException is printed and
                // swallowed.
                status = jsonObject.optInt("status");
                code = jsonObject.optInt("code");
                message = jsonObject.optString("message");
                JSONArray data = jsonObject.optJSONArray("data");
                // Each reply replaces rankList, which is null when the array is empty or absent.
                rankList = null;
                if ((data != null) && (data.length() > 0)) {
                    int lenData = data.length();
                    rankList = new ArrayList<>();
                    for (int i = 0; i < lenData; i++) {
                        JSONObject jsonData = data.getJSONObject(i);
                        // Each row stores the miles, loads-committed and loads-hauled ranks as
                        // strings, and month_year becomes the row's date.
                        MyRankModel myRankModel = new MyRankModel();
                        myRankModel.setMiles(jsonData.optString("miles_rank"));
                        myRankModel.setLoadCommited(jsonData.optString("load_commited_rank"));
                        myRankModel.setLoadHauled(jsonData.optString("load_hauled_rank"));
                        myRankModel.setDate(jsonData.optString("month_year"));
                        rankList.add(myRankModel);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void executeService(String monthYear) {
        WSUtil wsUtil = new WSUtil();
        String response = wsUtil.callServiceHttpPost(
                WSConstants.BASE_URL + WSConstants.WS_GET_RANK, generateGetRankRequest(monthYear));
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

    /**
     * Returns null when the last parsed reply had no data entries.
     */
    public ArrayList<MyRankModel> getRankList() {
        return rankList;
    }
}
