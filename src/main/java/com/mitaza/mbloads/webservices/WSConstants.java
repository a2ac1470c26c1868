/*
 * Holds the names the web-service classes share: the base URL and endpoint paths, reply status and
 * code values, lowercase load tokens, and the form keys. The URL, paths and status values are
 * static, while every key string is an instance field, so request builders create a WSConstants
 * object and read keys such as token and role from it. getNetworkError turns the failure values
 * into a reply-shaped string.
 */
package com.mitaza.mbloads.webservices;

import org.json.JSONException;
import org.json.JSONObject;

public class WSConstants {

    /**
     * BASE_URL ends in a slash and every WS_ path starts without one. BASE_URL + WS_LOGIN
     * therefore has exactly one separator between "v3" and "users/login". The system property
     * mbloads.base_url replaces the default and must end in a slash too.
     */
    public static final String BASE_URL = System.getProperty("mbloads.base_url", "https://loadboard.example/api/v3/");
    public static final int CONNECTION_TIMEOUT = 30;

    /**
     * parseResponse reads status with optInt, which returns 0 for a missing or non-numeric value,
     * so such a reply compares equal to STATUS_FAIL rather than STATUS_SUCCESS.
     */
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_FAIL = 0;
    /**
     * getNetworkError puts STATUS_NETWORK_ERROR into the code field, not status, so after parsing
     * it is seen through getCode while getStatus gives STATUS_FAIL.
     */
    public static final int STATUS_NETWORK_ERROR = 201;
    public static final int STATUS_LOGOUT = 101;
    public static final int STATUS_SUSPENDED = 102;

    /**
     * Unlike BASE_URL this is a complete fixed address that is not joined with any path and cannot
     * be replaced by a system property.
     */
    public static final String CONTACT_US_URL = "http://staging.example/fleetmgtsystem/pages/locations";

    /**
     * These tokens are lowercase text; String.equals against them is case-sensitive, so
     * "Available" would not match LOAD_AVAILABLE.
     */
    public static final String LOAD_AVAILABLE = "available";
    public static final String LOAD_ASSIGNED = "assigned";
    public static final String LOAD_PICKUP = "pickup";
    public static final String LOAD_TODAY = "today";
    public static final String LOAD_RECENT = "recent";
    public static final String LOAD_DELIVERED = "delivered";
    public static final String LOAD_MISSED = "missed";

    /**
     * Each instance field maps a Java name to the literal key written into the form, and the
     * literal is what is sent: buisness sends "business_name", while genralExpDate sends
     * "genral_exp_date" exactly as spelled, so editing a value changes the request and editing a
     * name changes only the Java code.
     */
    public final String email = "email";
    public final String activate = "activate";
    public final String deviceId = "device_id";
    public final String deviceOs = "device_os";
    public final String password = "password";
    public final String buisness = "business_name";
    public final String haulerid = "hauler_id";
    public final String genralExpDate = "genral_exp_date";
    public final String autoExpDate = "auto_exp_date";
    public final String cargoExpDate = "cargo_exp_date";
    public final String primaryno = "primary_no";
    public final String alternateno = "alternate_no";
    public final String primarytrailertype = "primary_trailer_type";
    public final String alternatetrailertype = "alternate_trailer_type";
    public final String parkingaddress = "parking_address";
    public final String textnotification = "is_text_notification";
    public final String emailnotification = "is_email_notification";
    public final String policyName = "policy_name";
    public final String policyNo = "policy_no";
    /**
     * WSAcceptLoad, WSActivateAlert, WSActivityMetric, WSArrivedAtLocation, WSChangePassword and
     * WSCreateAlert all send role together with token, both read from Preference.
     */
    public final String role = "role";

    /**
     * Field names and paths do not always match: WS_VERIFY_ARRIVAL is what WSArrivedAtLocation
     * posts to, and WS_GET_CREATE_DRIVER and WS_CREATE_DRIVER point to different paths,
     * contractors/create_driver and users/driver_reg.
     */
    public static final String WS_REJECT_ORDER = "loads/update_rejected_order";
    public static final String WS_DELIVERED_ORDER_HISTORY = "loads/delivered_order_history";
    public static final String WS_FORGOT_PASSWORD = "users/forgot_password";
    public static final String WS_LOGIN = "users/login";
    public static final String WS_LOGOUT = "users/logout";
    public static final String WS_UPDATE_DEVICE_TOKEN = "users/update_device_token";
    public static final String WS_MY_REPORT_CARD = "users/my_report_card";
    public static final String WS_LOAD_FILTERS = "loads/loads_filters";
    public static final String WS_GET_LOADS = "loads/get_loads";
    public static final String WS_CREATE_ALERT = "users/create_alert";
    public static final String WS_GET_NOTIFICATION = "users/get_notifications";
    public static final String WS_PUSH_COUNT = "users/count_push_noti";
    public static final String WS_GET_EMPLOYEE_LIST = "users/get_employee_list";
    public static final String WS_GET_THREAD_LIST = "users/get_thread_list";
    public static final String WS_GET_THREAD_MESSAGES = "users/get_thread_messages";
    public static final String WS_SEND_MESSAGES = "users/send_message";
    public static final String WS_GET_DRIVERS = "contractors/get_driver";
    public static final String WS_GET_DRIVER_DETAIL = "loads/driver_detail";
    public static final String WS_UPDATE_PROFILE = "users/update_profile";
    public static final String WS_GET_PROFILE = "users/get_profile";
    public static final String WS_LOAD_METRIC = "loads/calculate_load_res_metric";
    public static final String WS_GET_ALERTS = "users/get_alerts";
    public static final String WS_GET_UPDATE_DRIVER = "contractors/update_driver";
    public static final String WS_GET_CREATE_DRIVER = "contractors/create_driver";
    public static final String WS_CREATE_DRIVER = "users/driver_reg";
    public static final String WS_GET_TRAILERS = "users/trailers";
    public static final String WS_GET_LEADER_BOARD = "loads/leader_board";
    public static final String WS_GET_RANK = "users/my_rank";
    public static final String WS_ACCEPT_LOAD = "loads/accept_load";
    public static final String WS_CHECK_PROFILE = "users/check_profile";
    public static final String WS_SETTINGS = "users/update_settings";
    public static final String WS_ACTIVITY_METRIC = "loads/calculate_activity_metric";
    public static final String WS_UNREAD = "users/unread_noti";
    public static final String WS_DRIVER_LOADS = "contractors/driver_load";
    public static final String WS_GET_LOADS_WITHOUT_LOGIN = "loads/get_loads_without_login";
    public static final String WS_ORDER_STATUS = "loads/order_status";
    public static final String WS_ORDER_DETAILS = "loads/order_details";
    public static final String WS_ACTIVATE_ALERT = "users/activate_alert";
    public static final String WS_VERIFY_ARRIVAL = "loads/verify_arrival";
    public static final String WS_UPDATE_ORDER_DETAILS = "loads/update_order_details";
    public static final String WS_CHANGE_PASSWORD = "users/change_pwd";
    public static final String WS_LOAD_DETAILS = "loads/load_details";

    public final String page = "page";
    public final String type = "type";
    public final String dateFrom = "date_from";
    public final String dateTo = "date_to";
    public final String locationIdFrom = "location_id_from";
    public final String locationIdTo = "location_id_to";
    public final String driverId = "driver_id";
    public final String commodityId = "commodity_id";
    public final String loadId = "load_id";
    /**
     * orderId and loadId are separate keys, order_id and load_id; WSArrivedAtLocation sends
     * order_id while WSAcceptLoad sends load_id with load_qty.
     */
    public final String orderId = "order_id";
    public final String latitude = "latitude";
    public final String longitude = "longitude";
    public final String currentPassword = "current_pwd";
    public final String newPassword = "new_pwd";
    /**
     * forgot_password_email, email and emailnotificationsetting all hold "email", and appstatus
     * and status both hold "status"; adding two of these to one FormEncodingBuilder sends the same
     * key twice.
     */
    public final String forgot_password_email = "email";
    public final String filter = "filter";
    public final String loadQuantity = "load_qty";
    public final String alerts = "alerts";
    public final String pushNotification = "push_notification";
    public final String rank_criteria = "rank_criteria";
    public final String textnotificationsetting = "text";
    public final String emailnotificationsetting = "email";
    public final String appstatus = "status";
    public final String userId = "user_id";
    public final String locationId = "location_id";
    public final String alertId = "alert_id";
    public final String miles = "miles";
    public final String orderStatus = "order_status";
    public final String reasonId = "reason_id";
    public final String otherReason = "other_reason";
    public final String pickupImage = "pickup_image";
    public final String deliveredImage = "delivered_image";
    public final String deliveredQty = "delivered_qty";
    public final String ticketNum = "ticket_num";
    public final String threadId = "thread_id";
    public final String month_year = "month_year";
    public final String message = "message";
    public final String employeeId = "employee_id";
    public final String lastMessageId = "lst_msg_id";
    public final String token = "token";
    public final String name = "name";
    public final String driveName = "driver_name";
    public final String contactNumber = "contact_number";
    public final String dateOfBirth = "date_of_birth";
    public final String gender = "gender";
    public final String address = "address";
    public final String avatar = "avatar";
    public final String emergencyContactNumber = "emergency_contact_number";
    public final String status = "status";
    public final String policyname = "ins_policyname";
    public final String policyno = "ins_policyno";
    public final String policy_expdate = "ins_policy_expdate";
    public final String editqty = "quantity";
    public final String image = "image";
    public final String permission = "permission";

    /**
     * Builds a reply-shaped JSON string with status 0 and code 201, matching STATUS_FAIL and
     * STATUS_NETWORK_ERROR. The same parseResponse logic can then read it like a server answer.
     */
    public static String getNetworkError() {
        // Starts empty so that, if building the JSON failed, the caller gets "" and
        // parseResponse's blank check skips it, leaving its fields unchanged.
        String errorResponse = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status", STATUS_FAIL);
            jsonObject.put("code", STATUS_NETWORK_ERROR);
            // The message is fixed English text; the request classes copy it through optString
            // into getMessage.
            jsonObject.put("message", "Network error, Please try after some time.");
            errorResponse = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return errorResponse;
    }

}
