/*
 * Drives the signed-in app through the message board and the alerts screens under Robolectric,
 * then checks what the lists, badges and dialogs show. Each test builds an AppDriver, signs in and
 * moves between screens by clicking views. It then reads list contents through rows(), which
 * flattens each adapter row into its non-empty texts joined by '|'. The shared helper
 * pagesComeAfterAFailureAndAPullStartsOver runs one paging script on both the thread list and the
 * alert list. It counts requests per endpoint on the driver's server and uses untilRequest to hold
 * one request in flight. online() swaps the shadow ConnectivityManager's active network so that a
 * pull can be tried offline.
 */
package com.mitaza.mbloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mitaza.mbloads.webservices.WSConstants;
import com.mitaza.mbloads.webservices.WSUtil;
import com.squareup.okhttp.FormEncodingBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 20 and 21: the message board (threads, a thread with its reply, a new message, the message
 * badge) and the driver's alerts (list, switching one on or off, creating one), each reached the
 * way the user reaches it after signing in.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

    @Test
    public void threadsShowUnreadAndAThreadTakesAReplyAndLoadsOlderMessages() {
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        // The badge is checked straight after sign-in, before any screen is opened; shown() turns
        // a failed view lookup into false.
        assertTrue("unread message badge", shown(app, R.id.actionbar_with_toggle_tv_message_notify));

        app.click(R.id.actionbar_with_toggle_ib_message);
        assertEquals("Message Board", app.text(R.id.actionbar_with_toggle_tv_title));
        List<String> threads = rows(app, R.id.fragment_message_board_lv_messages);
        assertEquals(2, threads.size());
        // The regex swaps one field made only of digits, '-', ':' and spaces, with its two bars,
        // for a single bar, so "A|12:30|B" becomes "A|B" and the check ignores the time field.
        assertEquals("Maria Lopez (Dispatch)|Please send the ticket photo for order 4 again.|Reply", threads.get(0).replaceAll("\\|[-0-9: ]+\\|", "|"));
        assertTrue(threads.get(1).startsWith("Tom Becker (Accounts)|"));
        // Each row is drawn through rowColor, which needs a ColorDrawable background; the unread
        // row uses bg_row_message_unread, while the read row reports 0, a fully transparent color.
        assertEquals(app.activity.getColor(R.color.bg_row_message_unread), rowColor(app, R.id.fragment_message_board_lv_messages, 0));
        assertEquals(0, rowColor(app, R.id.fragment_message_board_lv_messages, 1));

        // Opening thread 0, the unread one, is what later clears its highlight and the dashboard
        // badge.
        app.row(R.id.fragment_message_board_lv_messages, 0);
        List<String> messages = rows(app, R.id.fragment_message_detail_lv_messages);
        // Rows run oldest to newest, so index 0 is the oldest message of the newest page and index
        // 9 is the last one.
        assertEquals("a full page of the newest messages", 10, messages.size());
        assertTrue(messages.get(0).endsWith("|Order 3 is yours, gravel from North Quarry."));
        assertTrue(messages.get(9).startsWith("Maria Lopez (Dispatch)|") && messages.get(9).endsWith("|Please send the ticket photo for order 4 again."));
        assertTrue(messages.get(1).startsWith("Me|"));
        // The one header view is the row that offers older messages; it stays while more remain
        // and is checked again after they load.
        assertEquals(1, ((ListView) app.view(R.id.fragment_message_detail_lv_messages)).getHeaderViewsCount());

        app.type(R.id.fragment_message_detail_et_message, "Photo sent again just now.")
                .click(R.id.fragment_message_detail_btn_reply);
        // A null alert means no dialog appeared; the field is emptied, and the reply is added at
        // index 10 on top of the ten loaded rows.
        assertNull(app.alert());
        assertEquals("", app.text(R.id.fragment_message_detail_et_message));
        messages = rows(app, R.id.fragment_message_detail_lv_messages);
        assertTrue(messages.get(10).startsWith("Me|") && messages.get(10).endsWith("|Photo sent again just now."));

        // The first load scrolled to the newest message; the user scrolls up to "load more".
        ((ListView) app.view(R.id.fragment_message_detail_lv_messages)).setSelection(0);
        // settle() lets the scroll to the top be handled before the header text is read.
        assertEquals("Load previous messages", app.settle().text(R.id.row_message_list_header_tv));
        // Loading older messages gives 13 rows: the 10 first loaded, the 1 reply and 2 older ones
        // in front, so the oldest greeting is now index 0.
        app.click(R.id.row_message_list_header_tv);
        messages = rows(app, R.id.fragment_message_detail_lv_messages);
        assertEquals(13, messages.size());
        assertTrue(messages.get(0).endsWith("|Morning Dan, welcome to the board."));
        assertTrue(messages.get(12).endsWith("|Photo sent again just now."));
        assertEquals("no older messages left", 0, ((ListView) app.view(R.id.fragment_message_detail_lv_messages)).getHeaderViewsCount());

        // Back on the board, row 0 has lost the unread color now that the thread has been read.
        app.click(R.id.actionbar_with_back_ib_back);
        assertEquals(0, rowColor(app, R.id.fragment_message_board_lv_messages, 0));
        // A second back leaves the board for the dashboard, where the badge is checked again.
        app.click(R.id.actionbar_with_back_ib_back);
        assertEquals("Dashboard", app.text(R.id.actionbar_with_toggle_tv_title));
        assertFalse("badge gone once the unread thread was read", shown(app, R.id.actionbar_with_toggle_tv_message_notify));
    }

    @Test
    public void aThreadLeftAfterLoadingMoreShowsTheNewestAgainOnReturn() {
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        app.click(R.id.actionbar_with_toggle_ib_message).row(R.id.fragment_message_board_lv_messages, 0);
        ((ListView) app.view(R.id.fragment_message_detail_lv_messages)).setSelection(0);
        app.settle().click(R.id.row_message_list_header_tv);
        // Twelve rows are the ten newest plus the two older ones; no reply is sent in this test.
        assertEquals(12, rows(app, R.id.fragment_message_detail_lv_messages).size());

        // another screen replaces the thread and back returns to it, so its view is made anew
        app.activity.getFragmentManager().beginTransaction()
                .replace(R.id.activity_home_container, new Fragment()).addToBackStack(null).commit();
        // settle() commits the replacement before back() pops it, so the thread's view is rebuilt
        // and must show only the newest page of ten, not the twelve loaded before.
        app.settle().back();
        List<String> messages = rows(app, R.id.fragment_message_detail_lv_messages);
        assertEquals("the newest page again", 10, messages.size());
        assertTrue(messages.get(0).endsWith("|Order 3 is yours, gravel from North Quarry."));
        assertTrue(messages.get(9).endsWith("|Please send the ticket photo for order 4 again."));
    }

    @Test
    public void threadsComeAgainAfterAFailedPageAndAPullStartsOver() {
        AppDriver app = new AppDriver();
        // employee_id cycles through 1, 2, 3; for example i = 4 gives employee 2.
        for (int i = 0; i < 19; i++) { // nineteen new threads, twenty-one in all: three pages
            HomeJobsTest.post("users/send_message", "token", "driver-token", "thread_id", "0",
                    "employee_id", String.valueOf(1 + i % 3), "message", "Question " + i);
        }
        // With pages of ten, the 21 threads come as 10, 10 and 1.
        app.signIn("driver@example.com", "secret1", false).click(R.id.actionbar_with_toggle_ib_message);
        pagesComeAfterAFailureAndAPullStartsOver(app, R.id.fragment_message_board_lv_messages,
                R.id.fragment_message_board_swipe_refresh_layout, "users/get_thread_list", 21);
    }

    @Test
    public void aNewMessageGoesToTheChosenEmployeeOnly() {
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        app.click(R.id.actionbar_with_toggle_ib_message).click(R.id.actionbar_with_toggle_ib_createMsg);
        assertEquals("New Message", app.text(R.id.actionbar_with_toggle_tv_title));
        // The recipient spinner starts on a prompt entry, so index 2 picks a real employee.
        assertEquals("Select recipient", app.text(R.id.row_location_tv_name));

        // Without a recipient, or without a text, nothing is sent.
        app.type(R.id.fragment_create_message_etWriteMessage, "Can I swap to a flatbed next week?")
                .click(R.id.fragment_create_message_btnSend);
        // With no recipient chosen, the send shows no dialog at all.
        assertNull(app.alert());
        // Text made only of spaces is held back like empty text, even once a recipient is set.
        app.select(R.id.fragment_create_message_sp_to_list, 2).type(R.id.fragment_create_message_etWriteMessage, "   ")
                .click(R.id.fragment_create_message_btnSend);
        assertNull(app.alert());

        app.type(R.id.fragment_create_message_etWriteMessage, "Can I swap to a flatbed next week?")
                .click(R.id.fragment_create_message_btnSend);
        // Only with both a recipient and real text does the success dialog appear; ok() returns to
        // the board.
        assertEquals("Message sent successfully.", app.alert());
        app.ok();
        List<String> threads = rows(app, R.id.fragment_message_board_lv_messages);
        // The new thread makes three and is listed first.
        assertEquals(3, threads.size());
        assertTrue(threads.get(0).startsWith("Priya Shah (Safety)|"));

        app.row(R.id.fragment_message_board_lv_messages, 0);
        List<String> messages = rows(app, R.id.fragment_message_detail_lv_messages);
        // The sent text is the thread's first row, and a row from the chosen employee follows it.
        assertTrue(messages.get(0).startsWith("Me|") && messages.get(0).endsWith("|Can I swap to a flatbed next week?"));
        assertTrue(messages.get(1).startsWith("Priya Shah (Safety)|"));
    }

    @Test
    public void leavingNewMessageWhileItsRecipientsLoadStaysOnTheBoard() {
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        app.click(R.id.actionbar_with_toggle_ib_message);
        // the recipient list is asked for, and the user goes back before it comes
        List<Runnable> loading = new ArrayList<>();
        // overrideExecutor(loading::add) collects the AsyncTask background work instead of running
        // it, so the recipient request stays pending.
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        app.click(R.id.actionbar_with_toggle_ib_createMsg);
        // Later tasks run at once again; only the recipient load stays held in the list.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app.back();
        // The held work runs only after back() has left the new message screen, so its result
        // comes to a screen that is gone.
        loading.forEach(Runnable::run);
        app.settle();
        // No dialog and an unchanged board with two threads show that the late result changed
        // nothing the user sees.
        assertNull(app.alert());
        assertEquals("Message Board", app.text(R.id.actionbar_with_toggle_tv_title));
        assertEquals(2, rows(app, R.id.fragment_message_board_lv_messages).size());
    }

    @Test
    public void aSessionEndedElsewhereLeadsFromNewMessageToSignIn() {
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        app.click(R.id.actionbar_with_toggle_ib_message);
        // This is the token the app still holds after the server-side logout below.
        String token = ((MbLoads) app.activity.getApplication()).getPreference().getToken();
        // Logging out straight through WSUtil ends the session on the server while the app keeps
        // its stored token.
        new WSUtil().callServiceHttpPost(WSConstants.BASE_URL + WSConstants.WS_LOGOUT,
                new FormEncodingBuilder().add("token", token).build());

        app.click(R.id.actionbar_with_toggle_ib_createMsg);
        // Opening New Message makes a request with the dead token, which brings up the session
        // expired dialog; ok() then leads to LoginActivity.
        assertEquals("Your session has expired. Please sign in again.", app.alert());
        app.ok();
        assertEquals("LoginActivity", app.activity.getClass().getSimpleName());
    }

    @Test
    public void aDriverSwitchesAnAlertOffAndCreatesOne() {
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        // The toggle button opens the slide menu, where the alerts entry is chosen.
        app.click(R.id.actionbar_with_toggle_ib_toggle).click(R.id.fragment_slide_menu_tv_alerts);
        assertEquals("Alerts", app.text(R.id.actionbar_with_toggle_tv_title));
        List<String> alerts = rows(app, R.id.fragment_alerts_lv_alerts);
        assertEquals("Prairie Ethanol Plant|100 miles|Suspended", alerts.get(0));
        assertEquals("Cedar Grain Elevator|50 miles|Active", alerts.get(1));

        // Tapping an active alert asks to switch it off; ok() confirms, and the row then reads
        // Suspended.
        app.row(R.id.fragment_alerts_lv_alerts, 1);
        assertEquals(app.activity.getString(R.string.alert_deactivate_alert), app.alert());
        app.ok();
        assertEquals("Cedar Grain Elevator|50 miles|Suspended", rows(app, R.id.fragment_alerts_lv_alerts).get(1));

        app.click(R.id.fragment_alerts_ll_create_new);
        assertEquals("Create Alert", app.text(R.id.actionbar_with_toggle_tv_title));
        // Checks run in order: location, then distance, then the minimum; each ok() closes the
        // dialog before the next attempt.
        app.click(R.id.fragment_create_alert_bv_notify);
        assertEquals(app.activity.getString(R.string.alert_please_select_location), app.alert());
        app.ok().select(R.id.fragment_create_alert_sp_location, 2).click(R.id.fragment_create_alert_bv_notify);
        assertEquals(app.activity.getString(R.string.alert_please_enter_distance), app.alert());
        // A distance of "0" passes the empty check but fails the minimum check; "25" is then
        // accepted.
        app.ok().type(R.id.fragment_create_alert_et_distance, "0").click(R.id.fragment_create_alert_bv_notify);
        assertEquals(app.activity.getString(R.string.alert_minimum_miles_required), app.alert());
        app.ok().type(R.id.fragment_create_alert_et_distance, "25").click(R.id.fragment_create_alert_bv_notify);
        assertEquals("Alert created. You will be notified of new loads within 25 miles of North Quarry.", app.alert());

        app.ok();
        assertEquals("Alerts", app.text(R.id.actionbar_with_toggle_tv_title));
        alerts = rows(app, R.id.fragment_alerts_lv_alerts);
        assertEquals(3, alerts.size());
        // The new alert is listed first, with the location at spinner index 2 and the typed
        // distance.
        assertEquals("North Quarry|25 miles|Active", alerts.get(0));
    }

    @Test
    public void alertsComeAgainAfterAFailedPageAndAPullStartsOver() {
        AppDriver app = new AppDriver();
        for (int i = 0; i < 19; i++) { // nineteen new alerts, twenty-one in all: three pages
            // location_id cycles 1 to 4 and miles rise from 10; for example i = 18 gives location
            // 3 and 28 miles.
            HomeJobsTest.post("users/create_alert", "token", "driver-token", "location_id", String.valueOf(1 + i % 4),
                    "miles", String.valueOf(10 + i));
        }
        app.signIn("driver@example.com", "secret1", false);
        app.click(R.id.actionbar_with_toggle_ib_toggle).click(R.id.fragment_slide_menu_tv_alerts);
        pagesComeAfterAFailureAndAPullStartsOver(app, R.id.fragment_alerts_lv_alerts,
                R.id.fragment_alerts_swipe_refresh_layout, "users/get_alerts", 21);
    }

    /**
     * A list of three pages that shows page 1 (ten rows): after page 2 fails, neither the list by
     * itself nor the next scroll to the end asks for a page, and a pull then brings every page; a
     * pull while page 2 is on its way empties the list at once and starts over at page 1, so
     * nothing of the old page 2 lands first; offline, a pull stops its spinner.
     */
    static void pagesComeAfterAFailureAndAPullStartsOver(AppDriver app, int listId, int swipeId, String endpoint, int total) {
        ListView list = (ListView) app.view(listId);
        // Only page 1 is loaded at first.
        assertEquals(10, list.getCount());
        int calls = app.server().calls(endpoint);
        // failNext makes the next request to this endpoint fail; scrolling to the last row then
        // asks for page 2.
        app.server().failNext(endpoint);
        list.setSelection(list.getCount() - 1);
        app.settle();
        assertEquals("The server is busy, please try again.", app.alert());
        app.ok();
        // Scrolling away and back to the end must not ask again: the count below rises by just the
        // one failed call.
        list.setSelection(0);
        app.settle();
        list.setSelection(list.getCount() - 1);
        app.settle();
        assertEquals("only the failed page was asked for", calls + 1, app.server().calls(endpoint));

        HomeJobsTest.pull(app, swipeId);
        app.settle();
        // The loop variable only counts; each scroll to the end fetches the next page, 2 and then
        // 3.
        for (int page = 2; page <= 3; page++) {
            list.setSelection(list.getCount() - 1);
            app.settle();
        }
        List<String> all = rows(app, listId);
        assertEquals(total, all.size());

        list.setSelection(0);
        // A pull at the top brings back just the first ten rows, the same as the start of the full
        // list.
        HomeJobsTest.pull(app, swipeId);
        app.settle();
        assertEquals(all.subList(0, 10), rows(app, listId));
        list.setSelection(list.getCount() - 1);
        // untilRequest stops as soon as page 2 is requested, so its answer is still queued when
        // the pull comes.
        untilRequest(app, endpoint); // page 2 was asked for, its answer is still on its way
        HomeJobsTest.pull(app, swipeId);
        assertEquals("the list is emptied at once", 0, list.getCount());
        app.settle();
        List<String> shown = rows(app, listId);
        // Whatever loads after the pull must match the start of the full list, so a stale page 2
        // can't come before page 1.
        assertTrue(shown.toString(), shown.size() >= 10);
        assertEquals(all.subList(0, shown.size()), shown);

        // Offline, the pull shows the no internet dialog and must still clear the spinner.
        online(app, false);
        HomeJobsTest.pull(app, swipeId);
        app.settle();
        assertEquals(app.activity.getString(R.string.alert_no_internet), app.alert());
        assertFalse("the spinner stops", ((SwipeRefreshLayout) app.view(swipeId)).isRefreshing());
    }

    /** Runs the app's queued work a step at a time until it has sent a request to endpoint; the answer then waits. */
    static void untilRequest(AppDriver app, String endpoint) {
        int calls = app.server().calls(endpoint);
        // Runs at most 100 main-looper tasks, one per step, and stops as soon as the count rises;
        // later tasks, such as the answer, stay queued.
        for (int i = 0; i < 100 && app.server().calls(endpoint) == calls; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Fails if 100 tasks ran without the request being sent.
        assertEquals(calls + 1, app.server().calls(endpoint));
    }

    /** Connects the device to a network, or leaves it without one. */
    static void online(AppDriver app, boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected sets a Wi-Fi NetworkInfo in the CONNECTED state; otherwise the active network
        // is null.
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Whether a view with this id is shown. */
    static boolean shown(AppDriver app, int id) {
        // app.view signals a view that isn't found by throwing AssertionError, which is caught
        // here and returned as false.
        try {
            app.view(id);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    /** Each row of a list as its adapter draws it: the row's non-empty texts joined by '|'. */
    static List<String> rows(AppDriver app, int listId) {
        ListView list = (ListView) app.view(listId);
        Adapter adapter = list.getAdapter();
        // Unwrapping drops header views, such as the "load previous" row, so only data rows are
        // listed and counted.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            List<String> texts = new ArrayList<>();
            // A null convertView makes the adapter build a fresh row view for each position.
            collect(adapter.getView(i, null, list), texts);
            rows.add(String.join("|", texts));
        }
        return rows;
    }

    private static void collect(View view, List<String> texts) {
        // Empty TextViews are skipped; buttons count as TextViews, which is why "Reply" shows up
        // in thread rows. Texts are gathered depth-first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static int rowColor(AppDriver app, int listId, int n) {
        ListView list = (ListView) app.view(listId);
        // The adapter is not unwrapped here, so n is a position in whatever adapter the list
        // holds, headers included; the row background must be a ColorDrawable or the cast throws
        // ClassCastException.
        return ((ColorDrawable) list.getAdapter().getView(n, null, list).getBackground()).getColor();
    }
}
