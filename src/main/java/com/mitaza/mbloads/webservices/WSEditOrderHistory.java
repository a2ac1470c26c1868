/*
 * Submits a delivered quantity for an order as a multipart form and records the server's status,
 * code and message. The body carries the stored token and role, the order id and the quantity. It
 * also carries either an existing image reference or an uploaded local ticket image file.
 * executeService posts this body to the reject-order endpoint through WSUtil and parses only the
 * three top-level reply fields.
 */
package com.mitaza.mbloads.webservices;

import android.content.Context;
import android.text.TextUtils;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.model.UpdateOrderDetailModel;
import com.mitaza.mbloads.utils.Preference;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class WSEditOrderHistory {

    private Context mContext;
    private int status;
    private int code;
    private String message;

    public WSEditOrderHistory(Context context) {
        this.mContext = context;
    }

    /**
     * Method to generate Update Order request
     */
    private RequestBody generateUpdateRejectRequest(UpdateOrderDetailModel updateOrderDetailModel) {
        WSConstants mConstants = new WSConstants();
        Preference mPreference = ((MbLoads) mContext.getApplicationContext()).getPreference();

        MultipartBuilder mMultipartBuilder = new MultipartBuilder();
        // The FORM type makes the body multipart/form-data, which the file part below needs.
        mMultipartBuilder.type(MultipartBuilder.FORM);
        mMultipartBuilder.addFormDataPart("token", mPreference.getToken());
        mMultipartBuilder.addFormDataPart("role", mPreference.getRole());
        mMultipartBuilder.addFormDataPart("order_id", updateOrderDetailModel.getOrderId());
        mMultipartBuilder.addFormDataPart("quantity", updateOrderDetailModel.getDeliveredQuantity());

        // Upload the local ticket image only when no image reference is set
        if (updateOrderDetailModel.getImage().equalsIgnoreCase("")) {
            // The local path must be non-empty and must point at an existing file. If either check
            // fails while no image reference is set, the request carries neither an image nor a
            // delivered_image part.
            File myFile = new File(updateOrderDetailModel.getTicketImage());
            if (!TextUtils.isEmpty(updateOrderDetailModel.getTicketImage()) && myFile.exists()) {
                // The file is sent under its own file name with type image/png, whatever its
                // actual format.
                mMultipartBuilder.addFormDataPart("delivered_image", myFile.getName(), RequestBody.create(MediaType.parse("image/png"), myFile));
            }
        } else {
            // A non-empty image value is sent as a plain text field, and the local ticket file is
            // not read at all.
            mMultipartBuilder.addFormDataPart("image", updateOrderDetailModel.getImage());
        }

        return mMultipartBuilder.build();
    }


    /**
     * Method to parse update reject order response
     */
    private void parseResponse(String strResp) {
        // A null or blank reply skips parsing, so status, code and message keep their previous
        // values.
        if (strResp != null && strResp.toString().trim().length() > 0) {
            try {
                JSONObject jsonObjectResData = new JSONObject(strResp);

                status = jsonObjectResData.optInt("status");
                code = jsonObjectResData.optInt("code");
                message = jsonObjectResData.optString("message");

            } catch (JSONException e) {
                // A reply that is not a JSON object is only logged; the three fields stay as they
                // were.
                e.printStackTrace();
            }
        }
    }

    /**
     * Method to execute WebService for update order
     */
    public void executeService(UpdateOrderDetailModel updateOrderDetailModel) {
        String strResponse = new WSUtil().callServiceHttpPost(WSConstants.BASE_URL + WSConstants.WS_REJECT_ORDER, generateUpdateRejectRequest(updateOrderDetailModel));
        parseResponse(strResponse);
    }

    public int getStatus() {
        return status;
    }

    /**
     * These setters overwrite the parsed values; the next executeService with a parsable reply
     * replaces them again.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
