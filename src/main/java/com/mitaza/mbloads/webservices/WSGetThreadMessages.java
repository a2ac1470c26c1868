/*
 * Fetches the messages of one thread for a given thread id and last message id. executeService
 * posts the token, the role, lst_msg_id and thread_id to the thread-messages endpoint through
 * WSUtil. parseResponse then fills status, code, message, page count and a list of
 * MessageBoardModel entries. The getters read those fields, so they mean something only after
 * executeService has run.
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

public class WSGetThreadMessages {

    private Context mContext;
    private int status;
    private int code;
    private String message;
    private int totalPage = 0;
    private ArrayList<MessageBoardModel> messageList;

    public WSGetThreadMessages(Context context) {
        this.mContext = context;
    }

    /**
     * The request has no page field; its only position value is lst_msg_id, sent exactly as passed
     * along with thread_id.
     */
    private RequestBody generateGetThreadMessagesRequest(String lastMessageId, String threadId) {
        Preference preference = ((MbLoads) mContext.getApplicationContext()).getPreference();
        FormEncodingBuilder formBuilder = new FormEncodingBuilder();
        formBuilder.add("token", preference.getToken());
        formBuilder.add("role", preference.getRole());
        formBuilder.add("lst_msg_id", lastMessageId);
        formBuilder.add("thread_id", threadId);
        return formBuilder.build();
    }

    /**
     * Top-level values use opt* getters, so a missing number reads as 0 and a missing string as
     * "". A null or blank reply changes nothing. A JSON error is printed and swallowed, keeping
     * the fields already set.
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
                // messageList is replaced only when data has entries. An empty reply keeps the
                // previous list, which is null if nothing has been parsed yet.
                if ((data != null) && (data.length() > 0)) {
                    int lenData = data.length();
                    messageList = new ArrayList<>();
                    for (int i = 0; i < lenData; i++) {
                        JSONObject jsonData = data.getJSONObject(i);
                        MessageBoardModel messageListModel = new MessageBoardModel();
                        messageListModel.setDate(jsonData.optString("date"));
                        messageListModel.setEmployeeId(jsonData.optString("employee_id"));
                        messageListModel.setEmployeeName(jsonData.optString("employee_name"));
                        messageListModel.setFromName(jsonData.optString("from_nm"));
                        messageListModel.setToName(jsonData.optString("to_nm"));
                        messageListModel.setMessage(jsonData.optString("message"));
                        messageListModel.setDate(jsonData.optString("date"));
                        messageListModel.setThreadId(jsonData.optString("thread_id"));
                        messageListModel.setMessageId(jsonData.optString("msg_id"));
                        // from_me is true only for the exact string "1". Any other text, such as
                        // "0", "", or "true", gives false.
                        messageListModel.setFromMe(jsonData.optString("from_me").equals("1"));
                        messageList.add(messageListModel);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void executeService(String lastMessageId, String threadId) {
        WSUtil wsUtil = new WSUtil();
        String response = wsUtil.callServiceHttpPost(
                WSConstants.BASE_URL + WSConstants.WS_GET_THREAD_MESSAGES, generateGetThreadMessagesRequest(lastMessageId, threadId));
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
     * Returns the field itself, not a copy.
     */
    public ArrayList<MessageBoardModel> getMessageList() {
        return messageList;
    }
}
