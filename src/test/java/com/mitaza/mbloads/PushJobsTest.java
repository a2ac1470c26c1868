/*
 * Robolectric tests that drive a signed-in app through push handling. push runs
 * MyGcmListenerService on a message intent, and notifications and notification read what the
 * shadow NotificationManager then holds. opens pulls out the intent a tap would send, and
 * newIntent hands that intent, or one built by home, to the running activity. The tests check
 * which screen HomeActivity passes each notification type on to. They also check that sign-in
 * starts RegistrationIntentService and that its token ends up in the server profile. Each test
 * signs in through AppDriver first, so every step starts from HomeActivity with a live session.
 */
package com.mitaza.mbloads;

import static com.mitaza.mbloads.HomeJobsTest.post;
import static com.mitaza.mbloads.HomeJobsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;

import com.mitaza.mbloads.activity.HomeActivity;
import com.mitaza.mbloads.activity.NotificationActivity;
import com.mitaza.mbloads.gcm.MyGcmListenerService;
import com.mitaza.mbloads.gcm.QuickstartPreferences;
import com.mitaza.mbloads.gcm.RegistrationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

/**
 * Push messages (through the GCM stand-in) shown as system notifications and opened through
 * HomeActivity, and the device token sent after sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    @Test
    public void pushMessageOpensTheLoadWhichCanBeAccepted() {
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        push("5", "Missed", "Order #5 is now missed.");
        app.settle(); // the time is the notification's id: a later message gets its own
        push("3", "New Load", "New load: Soybeans from Lakeside Feed Mill to Riverside Terminal.");
        // Both messages are kept. Without the settle between the two pushes they would get the
        // same id, and the second would replace the first.
        assertEquals(2, notifications(app).size());
        // A "Missed" message becomes the noNavigation type in its tap intent.
        // homeHandsTheNotificationOn shows that this type leaves HomeActivity on the dashboard.
        assertEquals("noNavigation", opens(notification(app, "Order #5 is now missed.")).getStringExtra("notificationType"));
        Notification load = notification(app, "New load: Soybeans from Lakeside Feed Mill to Riverside Terminal.");
        assertEquals("MB Loads", load.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // tapped while the home screen is on top, which gets it as a new intent (singleTop)
        newIntent(app, opens(load));
        // HomeActivity passes a load intent on, so after settle the foreground activity is
        // NotificationActivity showing load 3.
        assertTrue(app.activity instanceof NotificationActivity);
        assertEquals("Load Details", app.text(R.id.actionbar_with_toggle_tv_title));
        assertEquals("Waterloo", app.text(R.id.fragment_load_details_tv_from_location));
        assertEquals("8", app.text(R.id.fragment_load_details_tv_load_count));
        // The notification bell is hidden while a notification's screen is showing.
        assertFalse(shown(app, R.id.actionbar_with_toggle_ib_notification));

        app.type(R.id.fragment_load_details_et_quantity, "1").click(R.id.fragment_load_details_btn_update).ok();
        assertEquals("Load accepted successfully. Order #10 (1 load) is assigned to Dan Miller.", app.alert());
        app.ok();
        // After the success alert is dismissed, no dialog is left and the app stays on
        // NotificationActivity.
        assertNull(app.dialog());
        assertTrue(app.activity instanceof NotificationActivity);
        // Asks the server directly: 8 available minus the 1 accepted leaves 7. This proves the
        // acceptance was stored, not only announced.
        assertTrue(post("loads/load_details", "token", "driver-token", "load_id", "3").contains("\"available_loads\":7"));
    }

    /** "load" and "order" go to NotificationActivity, "delivered" to the delivered tab, others nowhere. */
    @Test
    public void homeHandsTheNotificationOn() {
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        // open starts HomeActivity with the intent. A "delivered" type checks the delivered tab
        // and sets its title.
        app.open(home("delivered", "4")).settle();
        assertTrue(app.activity instanceof HomeActivity);
        assertTrue(((CompoundButton) app.view(R.id.fragment_tab_delivered)).isChecked());
        assertEquals("Delivered Loads", app.text(R.id.actionbar_with_toggle_tv_title));

        // A noNavigation type opens nothing further, so the dashboard title stays.
        app.open(home("noNavigation", "5")).settle();
        assertTrue(app.activity instanceof HomeActivity);
        assertEquals("Dashboard", app.text(R.id.actionbar_with_toggle_tv_title));

        // an order opened this way goes on to its delivery screen and back
        post("loads/update_order_details", "token", "driver-token", "order_id", "2", "order_status", "Arrived to deliver");
        // Sent through newIntent because HomeActivity is already on top.
        newIntent(app, home("order", "2"));
        assertTrue(app.activity instanceof NotificationActivity);
        assertEquals("Order Details", app.text(R.id.actionbar_with_toggle_tv_title));
        assertEquals("OL-4300", app.text(R.id.fragment_order_details_tv_ol_number));
        app.select(R.id.fragment_order_details_sp_order_status, 1).click(R.id.fragment_order_details_btn_update);
        assertEquals("Deliver Order", app.text(R.id.actionbar_with_toggle_tv_title));
        // Back from Deliver Order returns to Order Details, not to home.
        app.click(R.id.actionbar_with_back_ib_back);
        assertEquals("Order Details", app.text(R.id.actionbar_with_toggle_tv_title));
    }

    @Test
    public void deviceTokenReachesTheServerAfterSignIn() throws InterruptedException {
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        Application application = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(RegistrationIntentService.class, started).create().startCommand(0, 1);

        // Polls up to 100 times at 100 ms, about ten seconds, because the token appears in the
        // InstanceID preferences asynchronously.
        String token = null;
        for (int i = 0; i < 100 && token == null; i++) {
            Thread.sleep(100);
            token = application.getSharedPreferences("com.google.android.gms.iid.InstanceID", Context.MODE_PRIVATE)
                    .getString("token", null);
        }
        // Starts from "" so the loop polls at least once. It stops as soon as the profile's
        // device_id equals the token.
        String profile = "";
        for (int i = 0; i < 100 && !profile.contains("\"device_id\":\"" + token + "\""); i++) {
            Thread.sleep(100);
            profile = post("users/get_profile", "token", "driver-token");
        }
        // The last profile fetched is the failure message. The null check matters because a null
        // token would make the contains test look for the text "null".
        assertTrue(profile, token != null && profile.contains("\"device_id\":\"" + token + "\""));
        // The service records in the default preferences that the token was sent.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(application)
                .getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false));
    }

    /** A message as the GCM stand-in delivers it. */
    private static void push(String objectId, String objectType, String alert) {
        // Builds the extras MyGcmListenerService reads: sender, object id, object type and alert
        // text. Each call creates and starts a new service instance.
        Intent message = new Intent();
        message.putExtra("from", "1234567890");
        message.putExtra("object_id", objectId);
        message.putExtra("object_type", objectType);
        message.putExtra("alert", alert);
        Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1);
    }

    private static List<Notification> notifications(AppDriver app) {
        // Reads every notification posted so far from the shadow of the activity's
        // NotificationManager.
        return shadowOf((NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static Notification notification(AppDriver app, String text) {
        for (Notification notification : notifications(app)) {
            // String.valueOf turns a missing text into "null", so a notification without text
            // never throws here; it simply doesn't match.
            if (text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return notification;
            }
        }
        // Fails naming the text sought, instead of returning null for the caller to trip over.
        throw new AssertionError("no notification " + text);
    }

    /** The intent a tap on the notification sends. */
    private static Intent opens(Notification notification) {
        // The shadow of the content PendingIntent keeps the intent the PendingIntent was built
        // from.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /**
     * Uses the same extra keys as a notification's tap intent, notificationType and objectId, so
     * HomeActivity reads both kinds the same way.
     */
    private static Intent home(String type, String objectId) {
        return new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra("notificationType", type).putExtra("objectId", objectId);
    }

    /** Hands an intent to the running activity, as the platform does for a singleTop one on top. */
    private static void newIntent(AppDriver app, Intent intent) {
        // onNewIntent is protected, so it is called through reflection. settle then lets any
        // activity start or fragment change it causes take effect.
        ReflectionHelpers.callInstanceMethod(app.activity, "onNewIntent", ClassParameter.from(Intent.class, intent));
        app.settle();
    }
}
