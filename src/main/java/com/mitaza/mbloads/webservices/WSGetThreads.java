/*
 * Fetches one page of message threads for the stored user. executeService posts the token, the
 * role and the page to the thread-list endpoint through WSUtil. parseResponse turns the reply into
 * status, code, message, page count and a list of MessageBoardModel entries, one per thread. The
 * getters expose those fields after the call.
 */
package com.mitaza.mbloads.webservices;

import android.content.Context;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.model.MessageBoardModel;
import com.mitaza.mbloads.utils.Preference;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSGetThreads {

    private Context mContext;
    private int status;
    private int code;
    private String message;
    private int totalPage = 0;
    private ArrayList<MessageBoardModel> threadList;

    public WSGetThreads(Context context) {
        this.mContext = context;
    }

    /**
     * Token and role are read from Preference when the body is built, and the page is sent exactly
     * as passed.
     */
    private RequestBody generateGetThreadsRequest(String pageNumber) {
        Preference preference = ((MbLoads) mContext.getApplicationContext()).getPreference();
        FormEncodingBuilder formBuilder = new FormEncodingBuilder();
        formBuilder.add("token", preference.getToken());
        formBuilder.add("role", preference.getRole());
        formBuilder.add("page", pageNumber);
        return formBuilder.build();
    }

    /**
     * A missing numeric field, including total_page, reads as 0. A null or blank reply leaves
     * everything unchanged. A JSONException is printed and swallowed, and fields set before it are
     * kept.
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
                // threadList is rebuilt only for a non-empty data array; otherwise the earlier
                // list stays, null if none was ever built.
                if ((data != null) && (data.length() > 0)) {
                    int lenData = data.length();
                    threadList = new ArrayList<>();
                    for (int i = 0; i < lenData; i++) {
                        JSONObject jsonData = data.getJSONObject(i);
                        MessageBoardModel messageBoardModel = new MessageBoardModel();
                        messageBoardModel.setDate(jsonData.optString("date"));
                        messageBoardModel.setEmployeeId(jsonData.optString("employee_id"));
                        messageBoardModel.setEmployeeName(jsonData.optString("employee_name"));
                        messageBoardModel.setFromName(jsonData.optString("from_nm"));
                        messageBoardModel.setToName(jsonData.optString("to_nm"));
                        messageBoardModel.setMessage(jsonData.optString("message"));
                        messageBoardModel.setDate(jsonData.optString("date"));
                        messageBoardModel.setThreadId(jsonData.optString("thread_id"));
                        // from_me becomes true only for "1". The is_read value that follows is
                        // kept as raw text, so callers compare that string themselves.
                        messageBoardModel.setFromMe(jsonData.optString("from_me").equals("1"));
                        messageBoardModel.setIsRead(jsonData.optString("is_read"));
                        threadList.add(messageBoardModel);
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
                WSConstants.BASE_URL + WSConstants.WS_GET_THREAD_LIST, generateGetThreadsRequest(pageNumber));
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


    public ArrayList<MessageBoardModel> getThreadList() {
        return threadList;
    }


    /**
     * Returns 0 until a reply that contains total_page has been parsed.
     */
    public int getTotalPage() {
        return totalPage;
    }
}
