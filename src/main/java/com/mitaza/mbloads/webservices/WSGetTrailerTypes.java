/*
 * Fetches the list of trailer types with a plain GET. executeService calls WSUtil on the trailers
 * endpoint with no body. parseResponse turns the reply into status, code, message and a list of id
 * and name pairs, which the getters return.
 */
package com.mitaza.mbloads.webservices;

import android.content.Context;

import com.mitaza.mbloads.model.TrailerTypesModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSGetTrailerTypes {

    private Context mContext;
    private int status;
    private int code;
    private String message;
    private ArrayList<TrailerTypesModel> trailerTypesModelArrayList;

    public WSGetTrailerTypes(Context context) {
        this.mContext = context;
    }

    private void parseResponse(String response) {
        try {
            if (response != null && response.toString().trim().length() > 0) {
                JSONObject jsonObject = new JSONObject(response);
                status = jsonObject.optInt("status");
                code = jsonObject.optInt("code");
                message = jsonObject.optString("message");
                JSONArray data = jsonObject.optJSONArray("data");

                // The list is reset to empty on every non-blank reply, so an empty data array
                // gives an empty list, not null. A null or blank reply leaves the previous list,
                // which is null before the first reply.
                trailerTypesModelArrayList = new ArrayList<>();
                if ((data != null) && (data.length() > 0)) {
                    int lenData = data.length();
                    for (int i = 0; i < lenData; i++) {
                        JSONObject jsonData = data.getJSONObject(i);
                        TrailerTypesModel model = new TrailerTypesModel();
                        // A missing id or name becomes "" instead of stopping the parse.
                        model.setId(jsonData.optString("id"));
                        model.setName(jsonData.optString("name"));
                        trailerTypesModelArrayList.add(model);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void executeService() {
        WSUtil wsUtil = new WSUtil();
        // No form body is sent, and no token or role is read from Preference.
        String response = wsUtil.callServiceHttGet(
                WSConstants.BASE_URL + WSConstants.WS_GET_TRAILERS);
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

    public ArrayList<TrailerTypesModel> getTrailerTypeList() {
        return trailerTypesModelArrayList;
    }
}
