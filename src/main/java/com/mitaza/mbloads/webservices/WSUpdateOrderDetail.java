/*
 * Reports a driver's progress on one order to the server as a multipart form.
 * generateUpdateOrderRequest maps the model's order status to the value the server receives and
 * adds the current location for the pickup and arrival steps. It attaches a pickup or delivery
 * photo when that file exists and appends either a free-text reason or a reason id. executeService
 * posts the form through WSUtil, and parseResponse keeps the reply's status, code and message.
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

public class WSUpdateOrderDetail {

    private Context mContext;
    private int status;
    private int code;
    private String message;

    public WSUpdateOrderDetail(Context context) {
        mContext = context;
    }

    /**
     * Executes the service call
     *
     * @param updateOrderDetailModel Order update data
     */
    public void executeService(UpdateOrderDetailModel updateOrderDetailModel) {
        WSUtil wsUtil = new WSUtil();
        RequestBody requestBody = generateUpdateOrderRequest(updateOrderDetailModel);
        String response = wsUtil.callServiceHttpPost(WSConstants.BASE_URL + WSConstants.WS_UPDATE_ORDER_DETAILS, requestBody);
        parseResponse(response);
    }

    /**
     * Generates Request Model
     *
     * @param updateOrderDetailModel Order update data
     * @return multipart request body
     */
    private RequestBody generateUpdateOrderRequest(UpdateOrderDetailModel updateOrderDetailModel) {
        WSConstants constants = new WSConstants();
        Preference preference = ((MbLoads) mContext.getApplicationContext()).getPreference();
        // FORM makes the body multipart/form-data so the optional photo parts can sit alongside
        // the text fields.
        MultipartBuilder builder = new MultipartBuilder();
        builder.type(MultipartBuilder.FORM);
        builder.addFormDataPart("token", preference.getToken());
        builder.addFormDataPart("role", preference.getRole());
        builder.addFormDataPart("order_id", updateOrderDetailModel.getOrderId());

        // orderStatus must not be null, because the equals calls below are made on it directly.
        String orderStatus = updateOrderDetailModel.getOrderStatus();
        MbLoads application = (MbLoads) mContext.getApplicationContext();

        // Coordinates start empty and are appended as text, so a latitude of 12.5 becomes "12.5".
        // With no current location, the branches that send coordinates send empty strings.
        String latitude = "";
        String longitude = "";
        if (application.getCurrentLocation() != null) {
            latitude += application.getCurrentLocation().getLatitude();
            longitude += application.getCurrentLocation().getLongitude();
        }

        // "Pick up" is sent to the server as "Picked up", together with the location and, when one
        // exists, the pickup photo.
        if (orderStatus.equals("Pick up")) {
            builder.addFormDataPart("order_status", "Picked up");
            builder.addFormDataPart("latitude", latitude);
            builder.addFormDataPart("longitude", longitude);

            // The File is created before the emptiness check, so getPickupImage must not return
            // null. An empty path only fails the check and no photo part is added.
            File mFileObj = new File(updateOrderDetailModel.getPickupImage());
            if (!TextUtils.isEmpty(updateOrderDetailModel.getPickupImage()) && mFileObj.exists()) {
                builder.addFormDataPart("pickup_image", mFileObj.getName(), RequestBody.create(MediaType.parse("image/png"), mFileObj));
            }
        } else if (orderStatus.equals("Arrived to pick up")) {
            // "Arrived to pick up" is sent as the shorter "Arrived", with the location.
            builder.addFormDataPart("order_status", "Arrived");
            builder.addFormDataPart("latitude", latitude);
            builder.addFormDataPart("longitude", longitude);
        } else if (orderStatus.equals("Arrived to deliver")) {
            // "Arrived to deliver" keeps its text unchanged and only adds the location.
            builder.addFormDataPart("order_status", "Arrived to deliver");
            builder.addFormDataPart("latitude", latitude);
            builder.addFormDataPart("longitude", longitude);
        } else {

            // Any other status is passed through unchanged and, unlike the branches above, without
            // latitude or longitude.
            builder.addFormDataPart("order_status", orderStatus);

            // This match ignores case, unlike the exact matches above, so "delivered" also adds
            // the photo, quantity and ticket number.
            if (orderStatus.equalsIgnoreCase("Delivered")) {
                // As with the pickup photo, getTicketImage must not return null, and a missing
                // file just omits delivered_image.
                File mFileObj = new File(updateOrderDetailModel.getTicketImage());
                if (!TextUtils.isEmpty(updateOrderDetailModel.getTicketImage()) && mFileObj.exists()) {
                    builder.addFormDataPart("delivered_image", mFileObj.getName(), RequestBody.create(MediaType.parse("image/png"), mFileObj));
                }
                // delivered_qty and ticket_num are added for any delivered status, even when no
                // ticket photo was attached.
                builder.addFormDataPart("delivered_qty", updateOrderDetailModel.getDeliveredQuantity());
                builder.addFormDataPart("ticket_num", updateOrderDetailModel.getTicketNo());
            }
        }
        // otherReason wins over reasonId: when both are set only other_reason is sent, and when
        // neither is set no reason field goes out. This check runs for every status.
        if (!TextUtils.isEmpty(updateOrderDetailModel.getOtherReason())) {
            builder.addFormDataPart("other_reason", updateOrderDetailModel.getOtherReason());
        } else if (!TextUtils.isEmpty(updateOrderDetailModel.getReasonId()))
            builder.addFormDataPart("reason_id", updateOrderDetailModel.getReasonId());

        return builder.build();
    }

    /**
     * Parses the resonse of the service call
     *
     * @param response Server response
     */
    private void parseResponse(String response) {
        // A null or blank reply is ignored, and JSON errors below are printed, so the getters then
        // return earlier or default values.
        if (response != null && response.toString().trim().length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                status = jsonObject.optInt("status");
                // optInt and optString return 0 and "" for missing keys, so an absent code reads
                // as 0.
                code = jsonObject.optInt("code");
                message = jsonObject.optString("message");
            } catch (JSONException e) {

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

}
