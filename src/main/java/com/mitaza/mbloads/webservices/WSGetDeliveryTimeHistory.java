/*
 * Posts an order id, with the stored token and role, to the delivered-order-history endpoint and
 * turns the JSON reply into DeliveryTimeReportModel rows. executeService builds the form body,
 * sends it and hands the reply text to parseResponse. parseResponse fills the fields that the
 * getters read back, so the getters only mean something after executeService has run. Status rows
 * come from the "data" array. Up to three charge rows (waiting charges, freight, earnings) follow
 * them, unless the user is a driver without the "view_rate" permission.
 */
package com.mitaza.mbloads.webservices;

import android.content.Context;
import android.text.TextUtils;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.R;
import com.mitaza.mbloads.model.DeliveryTimeReportModel;
import com.mitaza.mbloads.utils.Preference;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSGetDeliveryTimeHistory {

    private Context mContext;
    /**
     * Null until a reply brings either status rows or a charge row that gets appended, so callers
     * must check it for null.
     */
    private ArrayList<DeliveryTimeReportModel> timeReports;
    private int status;
    private String message;
    private int code;
    /**
     * Order-level values read from the top level of the reply; each one is also copied onto every
     * charge row.
     */
    private String comodityfactor;
    private String orderUnit;
    private String payment;
    private String ticketNo;
    private String quatity;
    private String isImage;
    private String image;
    private String image_url;
    private String reject_reason;

    public WSGetDeliveryTimeHistory(Context context) {
        mContext = context;
    }

    /**
     * Token and role come from the application-wide Preference, so the application context must be
     * an MbLoads instance or the cast throws ClassCastException.
     */
    private RequestBody generateGetTimeRequest(String orderId) {

        Preference preference = ((MbLoads) mContext.getApplicationContext()).getPreference();

        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        formEncodingBuilder.add("token", preference.getToken());
        formEncodingBuilder.add("role", preference.getRole());

        formEncodingBuilder.add("order_id", orderId);

        return formEncodingBuilder.build();
    }

    /**
     * A null or blank reply leaves every field untouched. On malformed JSON the exception is
     * printed, and fields assigned before the failing call keep their new values.
     */
    private void parseResponse(String response) {
        if (response != null && response.toString().trim().length() > 0) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(response);
                status = jsonObject.optInt("status");
                code = jsonObject.optInt("code");
                message = jsonObject.optString("message");


                JSONArray jsonArray = jsonObject.optJSONArray("data");
                // Each status row puts "status_date_time" into the time slot and "status" into the
                // status slot, in array order.
                if (jsonArray != null && jsonArray.length() > 0) {
                    timeReports = new ArrayList<>();
                    int length = jsonArray.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject row = jsonArray.getJSONObject(i);

                        DeliveryTimeReportModel model = new DeliveryTimeReportModel();
                        model.setTime(row.optString("status_date_time"));
                        model.setStatus(row.optString("status"));
                        timeReports.add(model);
                    }
                }


                // Charge amounts are read as strings. optString gives "" for an absent key, and
                // the checks further down treat "" as nothing to show.
                MbLoads mbLoads = (MbLoads) mContext.getApplicationContext();
                    String waitingCharges = jsonObject.optString("waiting_charges");
                    String earnings = jsonObject.optString("earning");
                    String freightScharges = jsonObject.optString("freight");
                    payment = jsonObject.optString("payment_status");
                    isImage = jsonObject.optString("is_image_require");
                    ticketNo = jsonObject.optString("ticket_number");
                    quatity = jsonObject.optString("quatity");
                    image_url = jsonObject.optString("image_url");
                    image = jsonObject.optString("image_name");
                    reject_reason = jsonObject.optString("reject_reason");

                    // getJSONObject throws when "commodity" or "unit" is missing or is not an
                    // object. The catch then ends parsing, so no charge rows are appended and
                    // orderUnit keeps its old value.
                    JSONObject jsoncommodity = jsonObject.getJSONObject("commodity");
                    jsoncommodity.optString("id");
                    jsoncommodity.optString("title");
                    comodityfactor = jsoncommodity.optString("factor");


                    JSONObject jsonUnit = jsonObject.getJSONObject("unit");
                    orderUnit = jsonUnit.optString("title");

                    // Charge rows reuse the status-row model: the label string goes into status
                    // and the amount into time, so they list like timeline entries. All three
                    // carry the same order-level values.
                    DeliveryTimeReportModel modelWaitingCharge = new DeliveryTimeReportModel();
                    modelWaitingCharge.setStatus(mContext.getString(R.string.waiting_charges));
                    modelWaitingCharge.setTime(waitingCharges);
                    modelWaitingCharge.setComodityFactor(comodityfactor);
                    modelWaitingCharge.setIsPayment(payment);
                    modelWaitingCharge.setTicketNo(ticketNo);
                    modelWaitingCharge.setQuantity(quatity);
                    modelWaitingCharge.setImageUrl(image_url);
                    modelWaitingCharge.setPaymentRejectReason(reject_reason);

                    DeliveryTimeReportModel modelFreightCharge = new DeliveryTimeReportModel();
                    modelFreightCharge.setStatus(mContext.getString(R.string.freight));
                    modelFreightCharge.setTime(freightScharges);
                    modelFreightCharge.setComodityFactor(comodityfactor);
                    modelFreightCharge.setIsPayment(payment);
                    modelFreightCharge.setTicketNo(ticketNo);
                    modelFreightCharge.setQuantity(quatity);
                    modelFreightCharge.setImageUrl(image_url);
                    modelFreightCharge.setPaymentRejectReason(reject_reason);

                    DeliveryTimeReportModel modelEarnings = new DeliveryTimeReportModel();
                    modelEarnings.setStatus(mContext.getString(R.string.earnings));
                    modelEarnings.setTime(earnings);
                    modelEarnings.setComodityFactor(comodityfactor);
                    modelEarnings.setIsPayment(payment);
                    modelEarnings.setTicketNo(ticketNo);
                    modelEarnings.setQuantity(quatity);
                    modelEarnings.setImageUrl(image_url);
                    modelEarnings.setPaymentRejectReason(reject_reason);

                // Charge rows are withheld only for a driver lacking "view_rate"; every other user
                // gets them.
                if(mbLoads.isDriver() && !mbLoads.getUserPermissions().contains("view_rate")){
                    //if is driver dont show rate
                }else {
                    // the list is only created above when the response has status entries
                    if (timeReports == null) {
                        timeReports = new ArrayList<>();
                    }

                    // A charge is listed only when it is non-empty and not exactly "0". For
                    // example, waiting_charges "0" is skipped while "15" adds a row. Rows are
                    // appended in the order waiting, freight, earnings.
                    if (!TextUtils.isEmpty(waitingCharges) && !waitingCharges.equalsIgnoreCase("0")) {
                        timeReports.add(modelWaitingCharge);
                    }

                    if (!TextUtils.isEmpty(freightScharges) && !freightScharges.equalsIgnoreCase("0")) {
                        timeReports.add(modelFreightCharge);
                    }

                    if (!TextUtils.isEmpty(earnings) && !earnings.equalsIgnoreCase("0")) {
                        timeReports.add(modelEarnings);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The reply comes back as a String before parsing, so the request and the parse both finish
     * within this call.
     */
    public void executeService(String orderId) {
        WSUtil wsUtil = new WSUtil();
        String response = wsUtil.callServiceHttpPost(WSConstants.BASE_URL + WSConstants.WS_DELIVERED_ORDER_HISTORY, generateGetTimeRequest(orderId));
        parseResponse(response);
    }

    public ArrayList<DeliveryTimeReportModel> getTimeList() {
        return timeReports;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    public String getComodityFactor() {
        return comodityfactor;
    }

    public String getOrderunit() {
        return orderUnit;
    }

    public String getPamentStatus() {
        return payment;
    }

    public String getQuatity() {
        return quatity;
    }

    public String getTicketNo() {
        return ticketNo;
    }

    public String getIsImage() {
        return isImage;
    }

    public void setIsImage(String isImage) {
        this.isImage = isImage;
    }

    public String getImage() {
        return image;
    }

    public String getImage_url() {
        return image_url;
    }

    public String getReject_reason() {
        return reject_reason;
    }
}
