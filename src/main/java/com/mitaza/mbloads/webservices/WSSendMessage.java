/*
 * Posts a chat message to a thread and turns the server's echo of it into a MessageBoardModel.
 * executeService builds a URL-encoded form from the message text, thread id and employee id, plus
 * the token and role stored in Preference. It posts the form through WSUtil to the send-messages
 * endpoint and then calls parseResponse. parseResponse records status, code and message and, when
 * the reply's data array is non-empty, fills messageModel from its first element. getMessageModel
 * returns null until such a reply has been parsed.
 */
package com.mitaza.mbloads.webservices;

import android.content.Context;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.model.MessageBoardModel;
import com.mitaza.mbloads.utils.Preference;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSSendMessage {
    private Context mContext;
    private int status;
    private int code;
    /**
     * Built only from data[0]. Any further elements in the reply's data array are ignored.
     */
    private MessageBoardModel messageModel;
    private String message;

    public WSSendMessage(Context context) {
        mContext = context;
    }

    /**
     * Executes the service call
     *
     * @param messageText Message to send
     * @param threadId    Thread id
     * @param employeeId  Employee id
     */
    public void executeService(String messageText, String threadId, String employeeId) {
        WSUtil wsUtil = new WSUtil();
        RequestBody requestBody = generateSendMessagesRequest(messageText, threadId, employeeId);
        String response = wsUtil.callServiceHttpPost(WSConstants.BASE_URL + WSConstants.WS_SEND_MESSAGES, requestBody);
        parseResponse(response);
    }

    /**
     * Generates Request Model
     *
     * @param messageText Message to send
     * @param threadId    Thread id
     * @param employeeId  Employee id
     * @return form request body
     */
    private RequestBody generateSendMessagesRequest(String messageText, String threadId, String employeeId) {
        WSConstants constants = new WSConstants();
        // The Context's application context must be the MbLoads application, otherwise the cast
        // throws ClassCastException.
        Preference preference = ((MbLoads) mContext.getApplicationContext()).getPreference();
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        formEncodingBuilder.add("token", preference.getToken());
        formEncodingBuilder.add("role", preference.getRole());
        formEncodingBuilder.add("message", messageText);
        formEncodingBuilder.add("thread_id", threadId);
        // thread_id and employee_id are sent exactly as the caller passes them. Nothing here
        // checks that they are non-empty.
        formEncodingBuilder.add("employee_id", employeeId);
        return formEncodingBuilder.build();
    }

    /**
     * Parses the resonse of the service call
     *
     * @param response Server response
     */
    private void parseResponse(String response) {
        // A null or blank reply is skipped and leaves all fields as they were.
        if (response != null && response.toString().trim().length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                status = jsonObject.optInt("status");
                code = jsonObject.optInt("code");
                message = jsonObject.optString("message");
                JSONArray jsonDataArray = jsonObject.optJSONArray("data");
                // A missing or empty data array leaves messageModel untouched. For example,
                // {"status":1,"data":[]} sets status to 1 but yields no model.
                if (jsonDataArray != null && jsonDataArray.length() > 0) {
                    messageModel = new MessageBoardModel();
                    // getJSONObject throws JSONException if the first element is not an object.
                    // The catch below then leaves messageModel as the new, still empty model
                    // created just above.
                    JSONObject dataObject = jsonDataArray.getJSONObject(0);
                    messageModel.setDate(dataObject.optString("date"));
                    messageModel.setEmployeeId(dataObject.optString("employee_id"));
                    messageModel.setEmployeeName(dataObject.optString("employee_name"));
                    messageModel.setFromName(dataObject.optString("from_nm"));
                    messageModel.setToName(dataObject.optString("to_nm"));
                    messageModel.setMessage(dataObject.optString("message"));
                    messageModel.setDate(dataObject.optString("date"));
                    messageModel.setThreadId(dataObject.optString("thread_id"));
                    // fromMe is true only for the exact string "1". A missing from_me key gives ""
                    // from optString, so it reads as false.
                    messageModel.setFromMe(dataObject.optString("from_me").equals("1"));
                }

            } catch (JSONException e) {

                // Parse failures are printed, not thrown, so callers see only whatever fields were
                // set before the failure.
                e.printStackTrace();
            }
        }
    }

    public int getCode() {
        return code;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public MessageBoardModel getMessageModel() {
        return messageModel;
    }

}
