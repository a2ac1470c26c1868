/*
 * Robolectric tests that drive the app's order screens through the shared AppDriver the way a user
 * does. They cover status changes, the delivery and pickup image and quantity checks, the
 * delivered-order report and its corrections, and the order status list with its filters. Each
 * test signs in fresh. Screens are reached by clicks, list rows and spinner selections chained on
 * the driver, and every alert is read and dismissed with ok() before the next step. The private
 * helpers at the end answer the system dialogs the screens open (permission, gallery, camera) and
 * read list rows back through their adapters.
 */
package com.mitaza.mbloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitaza.mbloads.activity.FullImageActivity;
import com.mitaza.mbloads.activity.NotificationActivity;
import com.mitaza.mbloads.model.UpdateOrderDetailModel;
import com.mitaza.mbloads.webservices.WSConstants;
import com.mitaza.mbloads.webservices.WSUpdateOrderDetail;
import com.mitaza.mbloads.webservices.WSUtil;
import com.squareup.okhttp.FormEncodingBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Jobs 10-12, 15 and 16: an order's status changes (arrived, picked up with its image, arrived to
 * deliver, delivered with ticket and quantity, missed with a reason), the delivery report with its
 * corrections and full-screen ticket, and the order status list, each reached as the user does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderJobsTest {

    @Test
    public void arrivingThenPickingUpWithAnImageMovesTheOrderToPickedUp() throws Exception {
        // Every test starts from a new driver and a fresh sign-in, so no state carries over
        // between tests.
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        app.click(R.id.fragment_tab_assigned).row(R.id.fragment_assigned_lv_loads, 0);
        // Before the driver has arrived, only two statuses are offered; the spinner's hint entry
        // is not counted.
        assertEquals(Arrays.asList("Arrived to pick up", "Missed"), choices(app, R.id.fragment_order_details_sp_order_status));
        // Update is pressed while the spinner still shows its hint, which must be refused with an
        // alert.
        app.click(R.id.fragment_order_details_btn_update);
        assertEquals(string(app, R.string.alert_please_select_status), app.alert());
        // Index 0 is "Arrived to pick up".
        app.ok().select(R.id.fragment_order_details_sp_order_status, 0).click(R.id.fragment_order_details_btn_update);
        assertEquals("Order status updated to Arrived.", app.alert());

        // Dismissing the success alert returns to the assigned list. Reopening the same row shows
        // the next stage's choices.
        app.ok().row(R.id.fragment_assigned_lv_loads, 0);
        assertEquals(Arrays.asList("Pick up", "Missed"), choices(app, R.id.fragment_order_details_sp_order_status));
        app.select(R.id.fragment_order_details_sp_order_status, 0).click(R.id.fragment_order_details_btn_update);
        // Choosing "Pick up" does not update at once. It opens the pickup screen, which asks for
        // an image first.
        assertEquals(string(app, R.string.pickup_order), app.text(R.id.actionbar_with_toggle_tv_title));
        app.click(R.id.fragment_delivered_loads_btn_save);
        assertEquals(string(app, R.string.alert_please_select_pickup_image), app.alert());

        app.ok().click(R.id.fragment_delivered_loads_ib_capture_pickup_image);
        // Denying the storage permission must end in the SD-card message, not in the gallery.
        answerPermission(app, false);
        assertEquals(string(app, R.string.msg_accept_sd_card), app.alert());
        app.ok().click(R.id.fragment_delivered_loads_ib_capture_pickup_image);
        // Once the permission is granted, the screen goes on to the gallery, which pickImage
        // answers.
        answerPermission(app, true);
        pickImage(app, R.id.fragment_delivered_loads_iv_pickup_image);
        app.click(R.id.fragment_delivered_loads_btn_save);
        assertEquals("Order status updated to Picked up.", app.alert());

        app.ok();
        // The picked-up order leaves the assigned list, which then shows its empty text.
        assertEquals("No loads found", app.text(R.id.fragment_assigned_tv_empty_view));
        app.click(R.id.fragment_tab_dashboard).click(R.id.fragment_dashboard_rb_pickedup);
        // The dashboard's picked-up filter now lists two loads: the one just picked up and the one
        // already there.
        assertEquals(2, ((AdapterView<?>) app.view(R.id.fragment_dashboard_lv_loads)).getCount());
    }

    @Test
    public void deliveringWithATicketPhotoChecksTheTypedQuantity() throws Exception {
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        app.click(R.id.fragment_dashboard_rb_pickedup).row(R.id.fragment_dashboard_lv_loads, 0);
        // Here "Missed" comes first, so index 1 is "Arrived to deliver".
        assertEquals(Arrays.asList("Missed", "Arrived to deliver"), choices(app, R.id.fragment_order_details_sp_order_status));
        app.select(R.id.fragment_order_details_sp_order_status, 1).click(R.id.fragment_order_details_btn_update);
        assertEquals("Order status updated to Arrived to deliver.", app.alert());

        app.ok().row(R.id.fragment_dashboard_lv_loads, 0);
        // The second pass offers "Delivered" at index 1.
        assertEquals(Arrays.asList("Missed", "Delivered"), choices(app, R.id.fragment_order_details_sp_order_status));
        app.select(R.id.fragment_order_details_sp_order_status, 1).click(R.id.fragment_order_details_btn_update);
        assertEquals(string(app, R.string.delivered_order), app.text(R.id.actionbar_with_toggle_tv_title));
        // The quantity label carries the unit of the order's commodity.
        assertEquals("Delivered quantity (bushels)", app.text(R.id.fragment_delivered_loads_tv_quantity));
        app.click(R.id.fragment_delivered_loads_btn_save);
        assertEquals(string(app, R.string.alert_please_select_ticket_image), app.alert());

        // The ticket button opens a picker dialog that offers camera and gallery.
        app.ok().click(R.id.fragment_delivered_loads_ib_capture_ticket_no).click(R.id.dialog_image_picker_camera);
        answerPermission(app, true);
        takePhoto(app, R.id.fragment_delivered_loads_iv_ticket_no);
        // With the ticket photo taken, the quantity is the next thing checked.
        app.type(R.id.fragment_delivered_loads_et_ticket_no, "T-2002").click(R.id.fragment_delivered_loads_btn_save);
        assertEquals(string(app, R.string.alert_please_enter_delivered_quantity), app.alert());
        // A quantity of zero is refused as below the minimum.
        app.ok().type(R.id.fragment_delivered_loads_et_quantity, "0").click(R.id.fragment_delivered_loads_btn_save);
        assertEquals(string(app, R.string.alert_please_enter_minimum_delivered_quantity), app.alert());
        // 1600 is refused as an incorrect load quantity. 700.5 is then accepted.
        app.ok().type(R.id.fragment_delivered_loads_et_quantity, "1600").click(R.id.fragment_delivered_loads_btn_save);
        assertEquals(string(app, R.string.alert_incorrect_load_quantity), app.alert());
        app.ok().type(R.id.fragment_delivered_loads_et_quantity, "700.5").click(R.id.fragment_delivered_loads_btn_save);
        assertEquals("Order status updated to Delivered.", app.alert());

        app.ok();
        // The delivered order leaves the dashboard's picked-up list.
        assertEquals(0, ((AdapterView<?>) app.view(R.id.fragment_dashboard_lv_loads)).getCount());
        app.click(R.id.fragment_tab_delivered);
        assertEquals("T-2002", rowText(app, R.id.fragment_delivered_lv_loads, 0, R.id.row_delivered_loads_tv_ticket_no));
        // The delivered list shows the quantity with two decimals, so 700.5 reads as "700.50".
        assertEquals("700.50", rowText(app, R.id.fragment_delivered_lv_loads, 0, R.id.row_delivered_loads_tv_quantity));
    }

    @Test
    public void aDeliveryOpenedFromANotificationTakesTheTicketFromTheGalleryOnceStorageIsGranted() throws Exception {
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        UpdateOrderDetailModel arrived = new UpdateOrderDetailModel();
        arrived.setOrderId("2");
        arrived.setOrderStatus("Arrived to deliver");
        // Order 2 is moved to "Arrived to deliver" straight through the web service. The
        // notification then opens an order that already offers "Delivered".
        new WSUpdateOrderDetail(app.activity).executeService(arrived);
        // The order is opened from its push notification, whose screen hands no permission answer on.
        app.open(new Intent(app.activity, NotificationActivity.class).putExtra("notificationType", "order").putExtra("objectId", "2"));
        // settle() lets the notification screen load the order before index 1 ("Delivered") is
        // chosen.
        app.settle().select(R.id.fragment_order_details_sp_order_status, 1).click(R.id.fragment_order_details_btn_update);
        assertEquals(string(app, R.string.delivered_order), app.text(R.id.actionbar_with_toggle_tv_title));

        // The gallery path asks for storage first. answerPermission grants it, and only then does
        // the chooser open.
        app.click(R.id.fragment_delivered_loads_ib_capture_ticket_no).click(R.id.dialog_image_picker_gallery);
        answerPermission(app, true);
        pickImage(app, R.id.fragment_delivered_loads_iv_ticket_no);
        app.type(R.id.fragment_delivered_loads_et_quantity, "700").click(R.id.fragment_delivered_loads_btn_save);
        assertEquals("Order status updated to Delivered.", app.alert());
    }

    @Test
    public void aCancelledTicketPhotoLeavesTheTicketAsItWasBefore() throws Exception {
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        // The first pass sets "Arrived to deliver". The second pass, on the next line, opens the
        // delivery screen by choosing "Delivered".
        app.click(R.id.fragment_dashboard_rb_pickedup).row(R.id.fragment_dashboard_lv_loads, 0)
                .select(R.id.fragment_order_details_sp_order_status, 1).click(R.id.fragment_order_details_btn_update).ok();
        app.row(R.id.fragment_dashboard_lv_loads, 0).select(R.id.fragment_order_details_sp_order_status, 1)
                .click(R.id.fragment_order_details_btn_update);

        app.click(R.id.fragment_delivered_loads_ib_capture_ticket_no).click(R.id.dialog_image_picker_camera);
        answerPermission(app, true);
        // A camera cancelled before any ticket exists leaves no ticket, so saving still asks for
        // the ticket image.
        cancelCamera(app);
        app.type(R.id.fragment_delivered_loads_et_quantity, "700").click(R.id.fragment_delivered_loads_btn_save);
        assertEquals(string(app, R.string.alert_please_select_ticket_image), app.alert());

        // The permission was already granted in the shadow application, so the camera opens
        // without a second permission answer.
        app.ok().click(R.id.fragment_delivered_loads_ib_capture_ticket_no).click(R.id.dialog_image_picker_camera);
        takePhoto(app, R.id.fragment_delivered_loads_iv_ticket_no);
        // A later cancelled camera must keep the photo just taken, which is why the save then
        // succeeds.
        app.click(R.id.fragment_delivered_loads_ib_capture_ticket_no).click(R.id.dialog_image_picker_camera);
        cancelCamera(app);
        app.click(R.id.fragment_delivered_loads_btn_save);
        assertEquals("Order status updated to Delivered.", app.alert());
    }

    @Test
    public void anOrderWithoutImagesIsPickedUpAtOnceAndDeliveredWithTicketNumberAndCalculatedQuantity() {
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        // The first dashboard load is updated with a quantity of 1. The two alerts that follow are
        // dismissed, and the assigned list then holds a second row, used below.
        app.row(R.id.fragment_dashboard_lv_loads, 0).type(R.id.fragment_load_details_et_quantity, "1")
                .click(R.id.fragment_load_details_btn_update).ok().ok();
        app.click(R.id.fragment_tab_assigned).row(R.id.fragment_assigned_lv_loads, 1)
                .select(R.id.fragment_order_details_sp_order_status, 0).click(R.id.fragment_order_details_btn_update).ok();
        // For this order "Pick up" needs no image, so the status changes at once and the pickup
        // screen is skipped.
        app.row(R.id.fragment_assigned_lv_loads, 1).select(R.id.fragment_order_details_sp_order_status, 0)
                .click(R.id.fragment_order_details_btn_update);
        assertEquals("Order status updated to Picked up.", app.alert());
        // Back on the dashboard, the new order is row 1 of the picked-up list. The same two-pass
        // choice of index 1 leads to the delivery screen.
        app.ok().click(R.id.fragment_tab_dashboard).click(R.id.fragment_dashboard_rb_pickedup).row(R.id.fragment_dashboard_lv_loads, 1)
                .select(R.id.fragment_order_details_sp_order_status, 1).click(R.id.fragment_order_details_btn_update).ok();
        app.row(R.id.fragment_dashboard_lv_loads, 1).select(R.id.fragment_order_details_sp_order_status, 1)
                .click(R.id.fragment_order_details_btn_update);

        // With no ticket image asked for, the ticket number is the field that is required.
        app.click(R.id.fragment_delivered_loads_btn_save);
        assertEquals(string(app, R.string.alert_please_enter_ticket_number), app.alert());
        // Choosing the calculated option makes the quantity come from gross and tare weights, so
        // saving before calculating is refused.
        app.ok().type(R.id.fragment_delivered_loads_et_ticket_no, "T-3003").click(R.id.fragment_delivered_loads_calculated)
                .click(R.id.fragment_delivered_loads_btn_save);
        assertEquals(string(app, R.string.alert_please_calculate_delivered_quantity), app.alert());
        app.ok().click(R.id.fragment_delivered_loads_btn_calculate);
        // Calculate checks gross weight first, then tare weight, and stops at the first blank with
        // its own alert.
        assertEquals(string(app, R.string.gross_weight_blank_msg), app.alert());
        app.ok().type(R.id.fragment_delivered_loads_et_gross_weight, "100000").click(R.id.fragment_delivered_loads_btn_calculate);
        assertEquals(string(app, R.string.tare_weight_blank_msg), app.alert());
        app.ok().type(R.id.fragment_delivered_loads_et_tare_weight, "10000").click(R.id.fragment_delivered_loads_btn_calculate);
        // The expected texts match (gross − tare) / 2000. Here (100000 − 10000) / 2000 = 45.00.
        assertEquals("45.00 tons", app.text(R.id.fragment_delivered_loads_tv_calculated_value));
        app.click(R.id.fragment_delivered_loads_btn_save);
        // 45 tons is refused as an incorrect load quantity.
        assertEquals(string(app, R.string.alert_incorrect_load_quantity), app.alert());
        // Only gross is retyped and tare stays 10000, so (60000 − 10000) / 2000 = 25.00, which is
        // accepted.
        app.ok().type(R.id.fragment_delivered_loads_et_gross_weight, "60000").click(R.id.fragment_delivered_loads_btn_calculate);
        assertEquals("25.00 tons", app.text(R.id.fragment_delivered_loads_tv_calculated_value));
        app.click(R.id.fragment_delivered_loads_btn_save);
        assertEquals("Order status updated to Delivered.", app.alert());

        app.ok().click(R.id.fragment_tab_delivered);
        assertEquals("T-3003", rowText(app, R.id.fragment_delivered_lv_loads, 0, R.id.row_delivered_loads_tv_ticket_no));
        // The calculated quantity appears in the delivered list as "25", without the two decimals
        // shown for a typed 700.5.
        assertEquals("25", rowText(app, R.id.fragment_delivered_lv_loads, 0, R.id.row_delivered_loads_tv_quantity));
    }

    @Test
    public void aContractorMarksADriversOrderMissedWithAReason() {
        // This account signs in as a contractor (third argument true) and sees its drivers'
        // orders.
        AppDriver app = new AppDriver().signIn("contractor@example.com", "secret2", true);
        app.click(R.id.fragment_tab_assigned).row(R.id.fragment_assigned_lv_loads, 0)
                .select(R.id.fragment_order_details_sp_order_status, 1).click(R.id.fragment_order_details_btn_update);
        // "Missed" needs a reason, so the reason spinner is checked before anything is sent.
        assertEquals(string(app, R.string.alert_please_select_reason), app.alert());
        assertEquals(Arrays.asList("Truck breakdown", "Bad weather", "Load not ready at pickup", "Other"),
                choices(app, R.id.fragment_order_details_sp_order_reason));
        // Index 3, "Other", also needs a typed reason. Index 1, "Bad weather", is then enough.
        app.ok().select(R.id.fragment_order_details_sp_order_reason, 3).click(R.id.fragment_order_details_btn_update);
        assertEquals(string(app, R.string.alert_please_enter_reason), app.alert());
        app.ok().select(R.id.fragment_order_details_sp_order_reason, 1).click(R.id.fragment_order_details_btn_update);
        assertEquals("Order status updated to Missed.", app.alert());

        app.ok();
        // The missed order leaves the contractor's assigned list, and one row remains.
        assertEquals(1, ((AdapterView<?>) app.view(R.id.fragment_assigned_lv_loads)).getCount());
        app.click(R.id.fragment_tab_missed);
        assertEquals("Bad weather", rowText(app, R.id.fragment_missed_lv_loads, 0, R.id.row_missed_loads_tv_reason));
        // The missed list names the driver whose order it was.
        assertEquals("Sam Ortiz", rowText(app, R.id.fragment_missed_lv_loads, 0, R.id.row_missed_loads_tv_driver_name));
    }

    @Test
    public void anUpdateTheServerRefusesShowsItsMessageAndKeepsTheScreen() {
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        app.click(R.id.fragment_tab_assigned).row(R.id.fragment_assigned_lv_loads, 0);
        // Meanwhile the order is marked missed elsewhere.
        UpdateOrderDetailModel missed = new UpdateOrderDetailModel();
        missed.setOrderId("1");
        missed.setOrderStatus("Missed");
        missed.setReasonId("1");
        // Order 1 is marked missed on the server while its details screen is already open, so the
        // screen still offers "Arrived".
        new WSUpdateOrderDetail(app.activity).executeService(missed);

        app.select(R.id.fragment_order_details_sp_order_status, 0).click(R.id.fragment_order_details_btn_update);
        // The server's refusal text is shown as is in the alert.
        assertEquals("An order that is missed cannot be marked arrived.", app.alert());
        app.ok();
        // After the alert the details screen stays open, seen from its title.
        assertEquals(string(app, R.string.order_details), app.text(R.id.actionbar_with_toggle_tv_title));
    }

    @Test
    public void theDeliveryReportCorrectsARejectedOrderAndShowsItsTicketFullScreen() throws Exception {
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        app.click(R.id.fragment_tab_delivered).row(R.id.fragment_delivered_lv_loads, 0);
        // Besides the status rows, a driver with view_rate gets freight and earnings rows in the
        // report.
        assertEquals(Arrays.asList("Assigned", "Arrived", "Picked up", "Arrived to deliver", "Delivered",
                string(app, R.string.freight), string(app, R.string.earnings)), reportStatuses(app));

        // Update on the report opens the correction screen, filled from the rejected delivery.
        app.click(R.id.fragment_time_report_btn_update);
        assertEquals(string(app, R.string.update_order_title), app.text(R.id.actionbar_with_toggle_tv_title));
        assertEquals("The quantity does not match the scale ticket.", app.text(R.id.fragment_delivered_loads_tv_payment_rejection_value));
        assertEquals("950", app.text(R.id.fragment_delivered_loads_et_quantity));
        assertEquals("T-10030", app.text(R.id.fragment_delivered_loads_et_ticket_no));
        // The seeded ticket image is expected to be 1 pixel wide, which tells it apart from the
        // 40-pixel pictures the helpers write.
        awaitBitmap(app, R.id.fragment_delivered_loads_iv_ticket_no, 1);
        // Clicking the ticket starts FullImageActivity, and the driver's activity then points at
        // it. The home activity is kept so it can be put back after back().
        Activity home = app.activity;
        app.click(R.id.fragment_delivered_loads_iv_ticket_no);
        assertTrue(app.activity instanceof FullImageActivity);
        awaitBitmap(app, R.id.activity_full_image_iv_ticketimage, 1);
        app.back();
        app.activity = home;

        // The correction applies the same quantity check as a first delivery: 1600 is refused and
        // 900 accepted.
        app.type(R.id.fragment_delivered_loads_et_quantity, "1600").click(R.id.fragment_delivered_loads_btn_save);
        assertEquals(string(app, R.string.alert_incorrect_load_quantity), app.alert());
        app.ok().type(R.id.fragment_delivered_loads_et_quantity, "900").click(R.id.fragment_delivered_loads_btn_save);
        assertEquals("Delivered order updated successfully.", app.alert());
        app.ok();
        // After the correction, the report screen is shown again.
        assertEquals(string(app, R.string.delivered_history), app.text(R.id.actionbar_with_toggle_tv_title));
        // The report gains an "Updated" row, and its update button is no longer visible, so the
        // order cannot be corrected twice this way.
        assertTrue(reportStatuses(app).contains("Updated"));
        assertTrue(app.activity.findViewById(R.id.fragment_time_report_btn_update).getVisibility() != View.VISIBLE);

        // The report's own quantity field saves a new quantity without opening the correction
        // screen.
        app.type(R.id.fragment_time_report_et_quantity, "910").click(R.id.fragment_time_report_btn_save);
        assertEquals("Delivered order updated successfully.", app.alert());
        // Leaving the tab and coming back reloads the delivered list, which now shows 910.
        app.ok().click(R.id.fragment_tab_dashboard).click(R.id.fragment_tab_delivered);
        assertEquals("910", rowText(app, R.id.fragment_delivered_lv_loads, 0, R.id.row_delivered_loads_tv_quantity));
    }

    @Test
    public void aCancelledPhotoKeepsTheTicketOfTheRejectedOrder() throws Exception {
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        app.click(R.id.fragment_tab_delivered).row(R.id.fragment_delivered_lv_loads, 0).click(R.id.fragment_time_report_btn_update);
        // The rejected order's seeded ticket must be loaded before the camera is tried.
        awaitBitmap(app, R.id.fragment_delivered_loads_iv_ticket_no, 1);
        app.click(R.id.fragment_delivered_loads_ib_capture_ticket_no).click(R.id.dialog_image_picker_camera);
        answerPermission(app, true);
        // A cancelled camera keeps the seeded ticket, which full screen still shows at width 1.
        cancelCamera(app);
        Activity home = app.activity;
        app.click(R.id.fragment_delivered_loads_iv_ticket_no);
        assertTrue(app.activity instanceof FullImageActivity);
        awaitBitmap(app, R.id.activity_full_image_iv_ticketimage, 1);
        app.back();
        app.activity = home;

        // A ticket picked from the gallery, then a cancelled photo: the picked ticket is the one sent.
        app.click(R.id.fragment_delivered_loads_ib_capture_ticket_no).click(R.id.dialog_image_picker_gallery);
        pickImage(app, R.id.fragment_delivered_loads_iv_ticket_no);
        app.click(R.id.fragment_delivered_loads_ib_capture_ticket_no).click(R.id.dialog_image_picker_camera);
        cancelCamera(app);
        app.type(R.id.fragment_delivered_loads_et_quantity, "900").click(R.id.fragment_delivered_loads_btn_save);
        assertEquals("Delivered order updated successfully.", app.alert());
        // The history for order 4 is read from the server directly with the driver's token, to see
        // which image was stored.
        String history = new WSUtil().callServiceHttpPost(WSConstants.BASE_URL + WSConstants.WS_DELIVERED_ORDER_HISTORY,
                new FormEncodingBuilder().add("token", "driver-token").add("role", "driver").add("order_id", "4").build());
        // The seeded file name must be gone, so the gallery picture replaced it even though a
        // cancelled camera came after it. The message argument prints the reply when this fails.
        assertTrue(history, !history.contains("\"image_name\":\"seed_ticket_4.png\""));
    }

    @Test
    public void aTareAboveTheGrossWeightIsRefusedOnTheReportAndTheCorrection() {
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        app.click(R.id.fragment_tab_delivered);
        // Row 1 is checked by its ticket number first, so the test reports on the intended order.
        assertEquals("T-10021", rowText(app, R.id.fragment_delivered_lv_loads, 1, R.id.row_delivered_loads_tv_ticket_no));
        app.row(R.id.fragment_delivered_lv_loads, 1);
        // Tare 30000 above gross 20000 gives 20000 − 30000 = −10000, which the report's calculated
        // mode refuses as below the minimum.
        app.click(R.id.fragment_time_report_calculated).type(R.id.fragment_time_report_et_gross_weight, "20000")
                .type(R.id.fragment_time_report_et_tare_weight, "30000").click(R.id.fragment_time_report_btn_calculate)
                .click(R.id.fragment_time_report_btn_save);
        assertEquals(string(app, R.string.alert_please_enter_minimum_delivered_quantity), app.alert());

        // The correction screen of row 0 refuses the same weights the same way.
        app.ok().back().row(R.id.fragment_delivered_lv_loads, 0).click(R.id.fragment_time_report_btn_update)
                .click(R.id.fragment_delivered_loads_calculated).type(R.id.fragment_delivered_loads_et_gross_weight, "20000")
                .type(R.id.fragment_delivered_loads_et_tare_weight, "30000").click(R.id.fragment_delivered_loads_btn_calculate)
                .click(R.id.fragment_delivered_loads_btn_save);
        assertEquals(string(app, R.string.alert_please_enter_minimum_delivered_quantity), app.alert());
        // Neither refusal may reach the server, so the rejected-order update endpoint has no
        // calls.
        assertEquals(0, app.server().calls("loads/update_rejected_order"));
    }

    @Test
    public void theDeliveryReportSavesNothingWhenItsHistoryDidNotLoad() {
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        app.click(R.id.fragment_tab_delivered);
        // Only the next history request fails, so opening row 0 meets a busy server.
        app.server().failNext("loads/delivered_order_history");
        app.row(R.id.fragment_delivered_lv_loads, 0);
        // The failure shows the server's busy message, and the report screen stays open with
        // nothing loaded.
        assertEquals("The server is busy, please try again.", app.alert());
        app.ok().type(R.id.fragment_time_report_et_quantity, "900").click(R.id.fragment_time_report_btn_save);
        // Saving without a loaded history ends in the generic error and sends no update.
        assertEquals(string(app, R.string.alert_error_occurred), app.alert());
        assertEquals(0, app.server().calls("loads/update_rejected_order"));
    }

    @Test
    public void aDriverWithoutViewRateSeesTheReportWithoutCharges() {
        // The driver object is created before the permission change, so the change happens before
        // the sign-in that follows.
        AppDriver app = new AppDriver();
        // Lee's contractor takes view_rate away before Lee signs in.
        new WSUtil().callServiceHttpPost(WSConstants.BASE_URL + WSConstants.WS_GET_UPDATE_DRIVER,
                new FormEncodingBuilder().add("token", "contractor-token").add("role", "contractor").add("driver_id", "4")
                        .add("name", "Lee Park").add("email", "driver3@example.com").add("permission", "").build());
        app.signIn("driver3@example.com", "secret4", false).click(R.id.fragment_tab_delivered)
                .row(R.id.fragment_delivered_lv_loads, 0);
        assertEquals(string(app, R.string.delivered_history), app.text(R.id.actionbar_with_toggle_tv_title));
        // Without view_rate the report lists only the status rows, with no freight or earnings
        // rows.
        assertEquals(Arrays.asList("Assigned", "Delivered"), reportStatuses(app));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void anOrderWithoutACommodityStillHidesTheRateFromADriverWithoutViewRate() {
        AppDriver app = new AppDriver();
        // As in the previous test, the contractor clears this driver's permissions before the
        // driver signs in.
        new WSUtil().callServiceHttpPost(WSConstants.BASE_URL + WSConstants.WS_GET_UPDATE_DRIVER,
                new FormEncodingBuilder().add("token", "contractor-token").add("role", "contractor").add("driver_id", "4")
                        .add("name", "Lee Park").add("email", "driver3@example.com").add("permission", "").build());
        app.signIn("driver3@example.com", "secret4", false);
        // The order's reply comes without its commodity object.
        app.server().editNext("loads/order_details", reply -> ((Map<String, Object>) ((List<?>) reply.get("data")).get(0)).remove("commodity"));
        app.row(R.id.fragment_dashboard_lv_loads, 0);
        // The details screen must still open, seen from its title.
        assertEquals("Order Details", app.text(R.id.actionbar_with_toggle_tv_title));
        // With no commodity and no view_rate, the rate shows "-".
        assertEquals("-", app.text(R.id.fragment_order_details_tv_rate));
    }

    @Test
    public void theOrderStatusListOfADriverFiltersByLocation() {
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        app.click(R.id.actionbar_with_toggle_ib_toggle).click(R.id.fragment_slide_menu_tv_order_status);
        // The driver's list starts with all five orders in the order the server returns them.
        assertEquals(Arrays.asList("Picked up", "Assigned", "Missed", "Delivered", "Delivered"), orderStatuses(app));
        // From-location 4 and to-location 0 leave the two orders on that route.
        app.click(R.id.row_filter_single_tv_filter).select(R.id.dialog_filter_sp_from_location, 4)
                .select(R.id.dialog_filter_sp_to_location, 0).click(R.id.dialog_filter_tv_apply);
        assertEquals(Arrays.asList("Picked up", "Assigned"), orderStatuses(app));
    }

    /** A filter applied while a pull's request is still running is the one whose rows are shown. */
    @Test
    public void theOrderStatusListShowsTheFilterAppliedWhileAPullIsLoading() {
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        app.click(R.id.actionbar_with_toggle_ib_toggle).click(R.id.fragment_slide_menu_tv_order_status);
        app.click(R.id.row_filter_single_tv_filter).select(R.id.dialog_filter_sp_from_location, 4)
                .select(R.id.dialog_filter_sp_to_location, 0);
        // The pull starts a refresh whose request is still running when the filter is applied.
        HomeJobsTest.pull(app, R.id.fragment_order_status_swipe_refresh_layout);
        // performClick applies the filter on the view at once. settle() then lets both the pull
        // and the filter finish, and the filtered rows must be the ones left shown.
        app.view(R.id.dialog_filter_tv_apply).performClick();
        app.settle();
        assertEquals(Arrays.asList("Picked up", "Assigned"), orderStatuses(app));
    }

    @Test
    public void theOrderStatusListOfAContractorShowsItsDriversAndFiltersByDriver() {
        AppDriver app = new AppDriver().signIn("contractor@example.com", "secret2", true);
        app.click(R.id.actionbar_with_toggle_ib_toggle).click(R.id.fragment_slide_menu_tv_order_status);
        // The contractor's list shows the orders of all its drivers.
        assertEquals(Arrays.asList("Arrived", "Assigned", "Delivered", "Delivered"), orderStatuses(app));
        // Driver index 1 keeps that driver's two orders, and row 1 names the driver.
        app.click(R.id.row_filter_single_tv_filter).select(R.id.dialog_filter_sp_driver, 1).click(R.id.dialog_filter_tv_apply);
        assertEquals(Arrays.asList("Arrived", "Delivered"), orderStatuses(app));
        assertEquals("Lee Park", rowText(app, R.id.fragment_order_status_lv_loads, 1, R.id.row_order_status_tv_driver_name));
    }

    private static String string(AppDriver app, int id) {
        // Resolves a string resource through the current activity, so expected texts follow the
        // app's resources.
        return app.activity.getString(id);
    }

    /** A text in row n of a list, as the list's adapter draws it. */
    private static String rowText(AppDriver app, int listId, int n, int textId) {
        // A fresh row is built with a null convertView, so rows that are not laid out on screen
        // can be read too.
        AdapterView<?> list = (AdapterView<?>) app.view(listId);
        View row = list.getAdapter().getView(n, null, list);
        return ((TextView) row.findViewById(textId)).getText().toString();
    }

    private static List<String> orderStatuses(AppDriver app) {
        return columns(app, R.id.fragment_order_status_lv_loads, R.id.row_order_status_tv_status);
    }

    private static List<String> reportStatuses(AppDriver app) {
        return columns(app, R.id.fragment_time_report_lv, R.id.row_time_report_tv_status);
    }

    private static List<String> columns(AppDriver app, int listId, int textId) {
        // Reads one text per row for rows 0 to getCount() − 1. An empty list gives an empty list.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < ((AdapterView<?>) app.view(listId)).getCount(); i++) {
            texts.add(rowText(app, listId, i, textId));
        }
        return texts;
    }

    /** The choices a spinner offers (its adapter hides the trailing hint). */
    private static List<String> choices(AppDriver app, int spinnerId) {
        // getItemAtPosition(i).toString() is the text each choice shows.
        AdapterView<?> spinner = (AdapterView<?>) app.view(spinnerId);
        List<String> choices = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            choices.add(spinner.getItemAtPosition(i).toString());
        }
        return choices;
    }

    /**
     * Answers the storage permission the screen asked for, as the user does in the system dialog.
     * The platform hands the answer to whoever asked: a fragment's request comes back as the
     * activity's result for that fragment, an activity's request to the activity.
     */
    private static void answerPermission(AppDriver app, boolean grant) {
        if (grant) {
            // Granting in the shadow application makes later permission checks pass. A denial
            // leaves the permission ungranted.
            shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // One result per answer, since the screens here ask for the single storage permission.
        int[] results = {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED};
        ShadowActivity.IntentForResult asked = shadowOf(app.activity).peekNextStartedActivityForResult();
        // If the request went out as an activity-for-result with the request-permissions action,
        // it is answered as that activity's result. Otherwise it is answered through
        // onRequestPermissionsResult with the last recorded request.
        if (asked != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(asked.intent.getAction())) {
            // Taking the request off the started-for-result queue lets pickImage and takePhoto
            // find the gallery or camera intent next.
            shadowOf(app.activity).getNextStartedActivityForResult();
            Intent answer = new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
            shadowOf(app.activity).receiveResult(asked.intent, Activity.RESULT_OK, answer);
        } else {
            ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
            app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        // settle() runs whatever the screen does with the answer, such as opening the gallery or
        // showing the SD-card message.
        app.settle();
    }

    /**
     * Answers the gallery the screen opened with a real image file, then waits until the image
     * loader (on its own threads) has put the picture into the image view.
     */
    private static void pickImage(AppDriver app, int imageViewId) throws Exception {
        ShadowActivity.IntentForResult gallery = shadowOf(app.activity).getNextStartedActivityForResult();
        // The gallery is opened through a chooser.
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
        // A real PNG file is written, so the image loader decodes an actual 40×30 picture.
        File file = File.createTempFile("picked", ".png");
        writePicture(file);
        shadowOf(app.activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The loaded picture is 40 pixels wide, which awaitBitmap waits for.
        awaitBitmap(app, imageViewId, 40);
    }

    /** Answers the camera the screen opened: writes a picture where the screen asked for it. */
    private static void takePhoto(AppDriver app, int imageViewId) throws Exception {
        ShadowActivity.IntentForResult camera = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera is not given a file in reply. The picture is written where EXTRA_OUTPUT
        // asked, and the result has no data.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePicture(new File(output.getPath()));
        shadowOf(app.activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        awaitBitmap(app, imageViewId, 40);
    }

    /** Backs out of the camera the screen opened without taking a picture. */
    private static void cancelCamera(AppDriver app) {
        ShadowActivity.IntentForResult camera = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // RESULT_CANCELED with no data is what the screen gets when the user backs out of the
        // camera.
        shadowOf(app.activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        app.settle();
    }

    private static void writePicture(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 40×30 with one solid colour gives pickImage and takePhoto a known width of 40.
            Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.rgb(200, 120, 40));
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Waits until the image view shows a loaded bitmap of the given width. */
    private static void awaitBitmap(AppDriver app, int imageViewId, int width) throws InterruptedException {
        ImageView image = (ImageView) app.view(imageViewId);
        // Waits at most 200 × 25 ms, five seconds, idling the main looper each time so the
        // loader's posted results reach the view.
        for (int i = 0; i < 200 && !hasBitmap(image.getDrawable(), width); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The final check fails with a message instead of letting a test go on without its
        // picture.
        assertTrue("no picture in the image view", hasBitmap(image.getDrawable(), width));
    }

    private static boolean hasBitmap(Drawable drawable, int width) {
        // A drawable that is not a BitmapDrawable, such as a placeholder, does not count.
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getWidth() == width;
    }
}
