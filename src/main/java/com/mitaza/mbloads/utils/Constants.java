/*
 * Gathers shared compile-time values: intent and argument keys, request codes, date patterns,
 * status strings and unit limits. Screens and helpers read these instead of repeating literals, so
 * a key written by one side must match the key the other side reads. DatePickerFragment, for one,
 * reads its range flags and request code under keys defined here.
 */
package com.mitaza.mbloads.utils;

public class Constants {

    /**
     * Holds the same string as INTENT_KEY_IMAGE, so both names refer to one extra in an intent.
     */
    public static final String INTENT_KEY_FULL_IMAGE_PATH = "image";
    public static final String INTENT_KEY_IMAGE_URL = "imageUrl";

    public static final long MAX_CLICK_INTERVAL = 1000;

    public static final String USER_STATUS_ACTIVE = "Active";
    public static final String USER_STATUS_SUSPENDED = "Suspended";


    public static final String USER_PROFILE_COMPLETE_STATUS = "1";

    /**
     * Patterns in SimpleDateFormat syntax; DatePickerFragment parses incoming dates with
     * DATE_FORMATE_DD_MMM_YY, which is a two-digit day, a short month name, a comma and a space,
     * then a two-digit year.
     */
    public static final String DATE_FORMATE_DD_MMM_YYYY = "dd MMM,yyyy";
    public static final String DATE_FORMATE_EEE_MMM_DD = "EEE MMM dd";
    public static final String DATE_FORMATE_DD_MMM_YY = "dd MMM, yy";
    public static final String DATE_FORMATE_MM_DD_YYYY = "MM/dd/yyyy";
    public static final String DATE_FORMATE_MMMM_YY = "MMMM yy";
    public static final String DATE_FORMATE_MMMM_YYYY = "MMMM yyyy";
    public static final String DATE_FORMATE_YYYY_MM_DD = "yyyy-MM-dd";

    public static final int REQUEST_CODE_SET_FILTER = 100;

    public static final String INTENT_KEY_FILTER_MODEL = "filterModel";

    public static final String DEVICE_OS = "android";


    //Load Status String
    public static final String LOAD_STATUS_UI_PICKUP = "Pick up";
    /**
     * Each UI string pairs with a WS string for the same step, and only the arrived-to-deliver
     * pair uses the same text on both sides.
     */
    public static final String LOAD_STATUS_WS_PICKUP = "Picked up";
    public static final String LOAD_STATUS_UI_ARRIVED_TO_PICKUP = "Arrived to pick up";
    public static final String LOAD_STATUS_WS_ARRIVED_TO_PICKUP = "Arrived";
    public static final String LOAD_STATUS_UI_ARRIVED_TO_DELIVER = "Arrived to deliver";
    public static final String LOAD_STATUS_WS_ARRIVED_TO_DELIVER = "Arrived to deliver";

    public static final String LOAD_STATUS_WS_ASSIGNED = "Assigned";
    public static final String LOAD_STATUS_WS_DELIVERED = "Delivered";
    public static final String LOAD_STATUS_WS_CANCELLED = "Cancelled";
    public static final String LOAD_STATUS_WS_MISSED = "Missed";

    public static final String APP_UTILIZATION_STATUS = "1";

    public static final String NOTIFICATION_COUNT = "0";

    public static final String INTENT_KEY_LOAD_ID = "loadId";
    public static final String INTENT_KEY_ORDER_ID = "orderId";
    public static final String INTENT_KEY_TICKET_NO = "ticketNo";
    public static final String INTENT_KEY_OBJECT_ID = "objectId";



    public static final String LOAD_STATUS_OTHER = "Other";

    public static final String INTENT_KEY_ORDER_UNIT = "orderUnit";
    public static final String INTENT_KEY_QUANTITY = "quantity";
    public static final String INTENT_KEY_THREAD_ID = "threadId";

    public static final String INTENT_KEY_PAYMENT_REJECT_REASON = "paymentReason";

    public static final int REQUEST_CODE_SET_ASSIGNED_TAB = 501;
    public static final int REQUEST_CODE_REFRESH_OR_BACK = 502;


    //Gallary and camera constant
    public static final int CAMERA = 102;
    public static final int GALLERY = 101;
    public static final int CROP = 103;
    public static final String CACHE_FILE = ".Filter";
    /**
     * DatePickerFragment uses this string as the argument key for its int request code.
     */
    public static final String REQUEST_FOR_DATE = "";
    public static final String REQUEST_FOR_IMAGE = "1";

    /**
     * Distinct codes 0 to 3. Bundle.getInt returns 0 for a missing key, so a picker started
     * without a code passes 0, which equals REQUEST_FOR_GENRAL_DATE.
     */
    public static final int REQUEST_FOR_GENRAL_DATE = 0;
    public static final int REQUEST_FOR_AUTO_DATE = 1;
    public static final int REQUEST_FOR_CARGO_DATE = 2;
    public static final int REQUEST_FOR_DOB_DATE = 3;

    public static final String GENDER_MALE = "Male";
    public static final String GENDER_FEMALE = "Female";
    /**
     * Same text as LOAD_STATUS_OTHER.
     */
    public static final String REASON_OTHER = "Other";

    public static final String NOTIFICATION_TYPE_ORDER_DETAIL = "order";
    public static final String NOTIFICATION_TYPE_LOAD_DETAIL = "load";
    public static final String NOTIFICATION_TYPE_ORDER_DELIVERED = "delivered";
    public static final String NOTIFICATION_TYPE_NO_NAVIGATION = "noNavigation";


    public static final String INTENT_KEY_NOTIFICATION_TYPE = "notificationType";
    public static final String INTENT_KEY_IS_FROM_NOTIFICATION = "isFromNotification";
    public static final String INTENT_KEY_DISMISS_DIALOG = "dismiss";
    public static final String INTENT_KEY_IMAGE = "image";

    public static final String GCM_PROJECT_ID = "YOUR_GCM_PROJECT_ID";

    public static final String INTENT_KEY_IS_FUTURE_DATE_ALLOWED = "isFutureDateAllowed";
    public static final String INTENT_KEY_IS_PAST_DATE_ALLOWED = "isPastDateAllowed";

    //Permission request code
    public static final int CAMERA_PERMISSION = 2;
    public static final int LOCATION_PERMISSION = 3;
    public static final int GALLERY_PERMISSION = 1;
    public static final String INTENT_KEY_IMAGE_REQUIRE = "imageRequire";



    public static final String ARG_IS_FROM_DATE = "isFromDate";


    public static final String INTENT_KEY_ROLE_FOR_FORGOT_PASSWORD = "roleforforgotpassword";
    public static final String INTENT_KEY_DRIVER_ID_REPORT_CARD =  "driverIdforReportCard";
    public static final String INTENT_KEY_DRIVER_ID_PROFILE =  "driverIdforProfile";
    public static final String INTENT_KEY_COMODITY_FACTOR = "comodityfactor";


    /**
     * Because this is static final, any test of this flag is fixed when the code is compiled.
     */
    public static final boolean IS_HIDE_FOR_NOW = true;

    public static final String PAYMENT_REJECT_STATUS = "2";
    public static final String USER_PROFILE_COMPLETED = "0";

    /**
     * Upper limits that pair with the units below: 40 for ORDER_UNIT_TON and 1500 for
     * ORDER_UNIT_BUSHELS.
     */
    public static final int MAX_TON_ALLOWED = 40;
    public static final int MAX_BUSHELS_ALLOWED = 1500;

    public static final String ORDER_UNIT_TON = "ton";
    public static final String ORDER_UNIT_BUSHELS = "bus";


    public static final String USER_PERMISSION_ACCEPT_LOAD = "accept_load";
    public static final String USER_PERMISSION_VIEW_RATE = "view_rate";

    public static final String INTENT_KEY_ORDER_DETAIL_MODEL = "orderDetailModel";

}
