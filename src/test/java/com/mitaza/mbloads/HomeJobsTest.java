/*
 * Drives the signed-in screens end to end through an AppDriver that signs in and then reads views,
 * clicks, picks spinner entries, taps list rows and answers alerts. Each test asserts on screen
 * titles, list rows, alert texts and the stub server's call counts. Other users' actions go
 * through post(), which sends a form straight to the same stub server the app talks to, so the
 * server's state is shared: a change posted before sign-in sets up the session, and a change
 * posted after it shows up in the app's next reply. The helpers flatten list rows into text, fire
 * a pull-to-refresh listener through reflection, swipe the drawer with synthetic touch events and
 * set dates in the filter's pickers. Several helpers are package-visible statics, and two tests
 * call helpers on MessageJobsTest.
 */
package com.mitaza.mbloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.mitaza.mbloads.activity.LoginActivity;
import com.mitaza.mbloads.fragment.MyRankFragment;
import com.mitaza.mbloads.model.LoadListModel;
import com.mitaza.mbloads.webservices.WSConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The signed-in home jobs, run from the app's start against the stub server: the dashboard and
 * load tabs, the filter dialog, load details and accepting a load, the notifications list and the
 * badges, the slide menu (share, logout) and the forced logouts, and the profile-incomplete gate.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    // ---------------------------------------------------------------- job 6: dashboard

    @Test
    public void dashboardShowsRecentTodayAndPickedUpLoads() {
        // The recent list starts with four rows; rows() reduces each row to its visible texts, so
        // the checks below match substrings of that text.
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        assertEquals("Dashboard", app.text(R.id.actionbar_with_toggle_tv_title));
        List<String> recent = rows(app, R.id.fragment_dashboard_lv_loads);
        assertEquals(4, recent.size());
        // The row's own text is the assertion message, so a failure prints what the row actually
        // drew.
        assertTrue(recent.get(0), recent.get(0).contains("12.50/tons") && recent.get(0).contains("North Quarry")
                && recent.get(0).contains("Loads available 4"));

        // The today button reloads the list and heads it with today's date in the default locale,
        // shaped like "Mon Jan 05"; the expected text comes from the same clock, so the check
        // holds on any day.
        app.click(R.id.fragment_dashboard_rb_today);
        assertEquals(new SimpleDateFormat("EEE MMM dd").format(Calendar.getInstance().getTime()),
                app.text(R.id.fragment_delivered_tv_today_load));
        List<String> today = rows(app, R.id.fragment_dashboard_lv_loads);
        assertEquals(2, today.size());
        assertTrue(today.get(0), today.get(0).contains("Lakeside Feed Mill") && today.get(0).contains("Loads 1"));
        // order 1 was changed by the office: a driver sees it highlighted
        assertEquals(color(app, R.color.bg_row_order_modified), background(app, R.id.fragment_dashboard_lv_loads, 0));

        // The picked-up button leaves one row, and tapping row 0 opens its order.
        app.click(R.id.fragment_dashboard_rb_pickedup);
        assertEquals(1, rows(app, R.id.fragment_dashboard_lv_loads).size());
        app.row(R.id.fragment_dashboard_lv_loads, 0);
        assertEquals("Order Details", app.text(R.id.actionbar_with_toggle_tv_title));
    }

    /** A driver without accept_load or view_rate: no available loads, no totals, no earnings. */
    @Test
    public void driverPermissionsHideAvailableLoadsAndEarnings() {
        // The permissions are cleared before the driver signs in; changedPermissionsForceLogout
        // shows that the same change made during a session signs the user out.
        AppDriver app = new AppDriver();
        post("contractors/update_driver", "token", "contractor-token", "driver_id", "4", "name", "Lee Park",
                "email", "driver3@example.com", "permission", "");
        app.signIn("driver3@example.com", "secret4", false);
        // shown() counts a view that app.view cannot find as hidden, so the missing available tab
        // and radio button both read false.
        assertFalse(shown(app, R.id.fragment_tab_available));
        assertFalse(shown(app, R.id.fragment_dashboard_rb_available));
        // With no available loads to show, the dashboard starts on the today button.
        assertTrue(((CompoundButton) app.view(R.id.fragment_dashboard_rb_today)).isChecked());

        app.click(R.id.fragment_tab_delivered);
        assertFalse(shown(app, R.id.fragment_delivered_ll_total));
        // rowView draws row 0 straight from the adapter, so its child views can be read by id.
        View row = rowView(app, R.id.fragment_delivered_lv_loads, 0);
        assertEquals("T-10023", ((TextView) row.findViewById(R.id.row_delivered_loads_tv_ticket_no)).getText().toString());
        // Without view_rate, the rate and earnings columns show "-" while the ticket number stays.
        assertEquals("-", ((TextView) row.findViewById(R.id.row_delivered_loads_tv_rate)).getText().toString());
        assertEquals("-", ((TextView) row.findViewById(R.id.row_delivered_loads_tv_earnings)).getText().toString());
    }

    // ---------------------------------------------------------------- job 7: available loads and the filter

    @Test
    public void availableLoadsFilterByLocationAndCommodity() {
        // The driver sees five available loads before any filter is applied.
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        app.click(R.id.fragment_tab_available);
        assertEquals("Available Loads", app.text(R.id.actionbar_with_toggle_tv_title));
        assertEquals(5, rows(app, R.id.fragment_available_lv_loads).size());

        // On the available tab the filter dialog has no month or driver section; the location
        // spinners list the five locations, and their hint is not an adapter entry.
        app.click(R.id.row_filter_single_tv_filter);
        assertFalse(shown(app, R.id.dialog_filter_ll_month));
        assertFalse(shown(app, R.id.dialog_filter_ll_driver));
        assertEquals(Arrays.asList("Cedar Grain Elevator", "Riverside Terminal", "North Quarry", "Prairie Ethanol Plant",
                "Lakeside Feed Mill"), items(app.view(R.id.dialog_filter_sp_from_location)));
        // A from location alone is refused at apply; OK closes only the alert, so the dialog stays
        // open for the to location.
        app.select(R.id.dialog_filter_sp_from_location, 0);
        app.click(R.id.dialog_filter_tv_apply);
        assertEquals("Please select the to location.", app.alert());
        app.ok();
        // Entry 1 of the to spinner is the terminal that the check after reopening expects.
        app.select(R.id.dialog_filter_sp_to_location, 1);
        app.click(R.id.dialog_filter_tv_apply);
        List<String> loads = rows(app, R.id.fragment_available_lv_loads);
        assertEquals(1, loads.size());
        assertTrue(loads.get(0), loads.get(0).contains("Cedar Grain Elevator") && loads.get(0).contains("Riverside Terminal"));

        // the dialog opens on the applied filter; reset clears it, a commodity narrows the list
        app.click(R.id.row_filter_single_tv_filter);
        // Reopening shows the applied to location, and reset puts the spinner back on its hint.
        assertEquals("Riverside Terminal", selected(app.view(R.id.dialog_filter_sp_to_location)));
        app.click(R.id.dialog_filter_tv_reset);
        assertEquals("Select location", selected(app.view(R.id.dialog_filter_sp_to_location)));
        // A commodity chosen after the reset narrows the list to the one gravel load.
        app.select(R.id.dialog_filter_sp_commodity, 2);
        app.click(R.id.dialog_filter_tv_apply);
        loads = rows(app, R.id.fragment_available_lv_loads);
        assertEquals(1, loads.size());
        assertTrue(loads.get(0), loads.get(0).contains("Gravel"));
    }

    @Test
    public void filterDatesAreCheckedThenNarrowTheList() {
        // The delivered tab's filter has no location section.
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        app.click(R.id.fragment_tab_delivered).click(R.id.row_filter_single_tv_filter);
        assertFalse(shown(app, R.id.dialog_filter_ll_location));
        // pickDate offsets from today, so 0 sets the to date to today; apply with no from date is
        // refused.
        pickDate(app, R.id.dialog_filter_tv_to_date, 0);
        app.click(R.id.dialog_filter_tv_apply);
        assertEquals("Please select the from date.", app.alert());
        app.ok();
        // A from date of tomorrow lies after today's to date, so apply is refused again.
        pickDate(app, R.id.dialog_filter_tv_from_date, 1);
        app.click(R.id.dialog_filter_tv_apply);
        assertEquals("The from date must not be after the to date.", app.alert());
        app.ok();
        // From four days ago to today keeps order 4 and drops order 3; the total earnings is
        // recomputed for the shown row.
        pickDate(app, R.id.dialog_filter_tv_from_date, -4);
        app.click(R.id.dialog_filter_tv_apply);
        // order 4 (three days ago) is in the range, order 3 (six days ago) is not
        List<String> delivered = rows(app, R.id.fragment_delivered_lv_loads);
        assertEquals(1, delivered.size());
        assertTrue(delivered.get(0), delivered.get(0).contains("T-10030"));
        assertEquals("Total earnings : $323", app.text(R.id.fragment_delivered_tv_total_earnings));
    }

    /** The driver section (from the filter reply) and the month picker. */
    @Test
    public void filterByDriverAndByMonth() {
        // The contractor opens the menu and its Driver Loads item, which lists four loads before
        // filtering.
        AppDriver app = new AppDriver().signIn("contractor@example.com", "secret2", true);
        app.click(R.id.actionbar_with_toggle_ib_toggle).click(R.id.fragment_slide_menu_tv_driver_loads);
        assertEquals(4, rows(app, R.id.fragment_driver_loads_lv_loads).size());
        // The driver spinner comes from the filter's server reply and lists only the active
        // drivers.
        app.click(R.id.row_filter_single_tv_filter);
        // suspended Ray Stone is not offered
        assertEquals(Arrays.asList("Sam Ortiz", "Lee Park"), items(app.view(R.id.dialog_filter_sp_driver)));
        // Choosing the first driver leaves that driver's two loads.
        app.select(R.id.dialog_filter_sp_driver, 0);
        app.click(R.id.dialog_filter_tv_apply);
        List<String> loads = rows(app, R.id.fragment_driver_loads_lv_loads);
        assertEquals(2, loads.size());
        assertTrue(loads.toString(), loads.get(0).contains("Sam Ortiz") && loads.get(1).contains("Sam Ortiz"));

        // the month section: My rank opens from code (its menu item is hidden)
        switchUser(app).signIn("driver@example.com", "secret1", false);
        // My Rank is opened by swapping it into the home container, and settle runs before the
        // rows are read so that the commit and its load have finished.
        FragmentTransaction transaction = app.activity.getFragmentManager().beginTransaction();
        transaction.replace(R.id.activity_home_container, new MyRankFragment()).commit();
        app.settle();
        assertEquals(3, rows(app, R.id.fragment_my_rank_lv_loads).size());
        app.click(R.id.row_filter_single_tv_filter);
        // The rank filter has a month section in place of the date section.
        assertFalse(shown(app, R.id.dialog_filter_ll_date));
        // The from-month field opens a picker dialog; the month is set to January and the year to
        // the picker's highest year before OK closes it.
        app.click(R.id.dialog_filter_tv_from_month);
        Dialog picker = app.dialog();
        ((NumberPicker) picker.findViewById(R.id.dialog_month_year_picker_np_month)).setValue(Calendar.JANUARY);
        NumberPicker year = (NumberPicker) picker.findViewById(R.id.dialog_month_year_picker_np_year);
        // Using the picker's own upper bound keeps the test independent of the current year.
        year.setValue(year.getMaxValue());
        app.ok();
        // The field shows the month name and a two-digit year: year % 100 keeps the last two
        // digits, and %02d pads, so a remainder of 5 prints as "05".
        assertEquals(String.format("January %02d", year.getMaxValue() % 100), app.text(R.id.dialog_filter_tv_from_month));
        app.click(R.id.dialog_filter_tv_apply);
        List<String> ranks = rows(app, R.id.fragment_my_rank_lv_loads);
        assertEquals(1, ranks.size());
        // The rank row spells out the full four-digit year.
        assertTrue(ranks.get(0), ranks.get(0).contains("January " + year.getMaxValue()));
    }

    // ---------------------------------------------------------------- job 8: load details, accept

    @Test
    public void driverAcceptsALoadAndTheListsReload() {
        // Row 0 opens Load Details with its locations, six loads and its rate; a driver gets no
        // driver spinner.
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        app.click(R.id.fragment_tab_available).row(R.id.fragment_available_lv_loads, 0);
        assertEquals("Load Details", app.text(R.id.actionbar_with_toggle_tv_title));
        assertEquals("Cedar Rapids", app.text(R.id.fragment_load_details_tv_from_location));
        assertEquals("400 River Drive, Davenport, IA", app.text(R.id.fragment_load_details_tv_to_address));
        assertEquals("6", app.text(R.id.fragment_load_details_tv_load_count));
        assertEquals("0.32", app.text(R.id.fragment_load_details_tv_rate));
        assertFalse(shown(app, R.id.fragment_load_details_sp_drivers));

        // A quantity of 2 asks for confirmation, OK sends the accept, and the success alert names
        // the new order and the signed-in driver.
        app.type(R.id.fragment_load_details_et_quantity, "2").click(R.id.fragment_load_details_btn_update);
        assertEquals("Do you want to accept this load?", app.alert());
        app.ok();
        assertEquals("Load accepted successfully. Order #10 (2 loads) is assigned to Dan Miller.", app.alert());
        app.ok();
        // After the success alert the app returns to the available list.
        assertEquals("Available Loads", app.text(R.id.actionbar_with_toggle_tv_title));
        // The load's count falls from 6 to 4 after two loads are taken.
        assertTrue(rows(app, R.id.fragment_available_lv_loads).get(0).contains("Loads 4"));
        app.click(R.id.fragment_tab_assigned);
        // The new order joins order 1 on the assigned tab.
        assertEquals(2, rows(app, R.id.fragment_assigned_lv_loads).size());
    }

    @Test
    public void contractorPicksADriverToAcceptALoad() {
        // The contractor's second available load offers the active drivers, with the hint selected
        // first.
        AppDriver app = new AppDriver().signIn("contractor@example.com", "secret2", true);
        app.click(R.id.fragment_tab_available).row(R.id.fragment_available_lv_loads, 1);
        assertEquals(Arrays.asList("Sam Ortiz", "Lee Park"), items(app.view(R.id.fragment_load_details_sp_drivers)));
        assertEquals("Select driver", selected(app.view(R.id.fragment_load_details_sp_drivers)));
        // Without a chosen driver the accept is refused before any confirmation.
        app.type(R.id.fragment_load_details_et_quantity, "1").click(R.id.fragment_load_details_btn_update);
        assertEquals("Please select a driver.", app.alert());
        app.ok();
        // The first driver is chosen, and the confirmation is answered before the success alert
        // naming that driver appears.
        app.select(R.id.fragment_load_details_sp_drivers, 0).click(R.id.fragment_load_details_btn_update).ok();
        assertEquals("Load accepted successfully. Order #10 (1 load) is assigned to Sam Ortiz.", app.alert());
        app.ok();
        // The contractor's assigned list now holds three orders, one of them from the quarry load
        // just accepted.
        app.click(R.id.fragment_tab_assigned);
        List<String> assigned = rows(app, R.id.fragment_assigned_lv_loads);
        assertEquals(3, assigned.size());
        assertTrue(assigned.toString(), assigned.toString().contains("North Quarry"));
    }

    @Test
    public void acceptChecksTheQuantityAndShowsTheServersRefusal() {
        // An empty quantity, 7 (over the six offered) and 0 (under one) each bring their own
        // alert, and OK leaves the screen as it was.
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        app.click(R.id.fragment_tab_available).row(R.id.fragment_available_lv_loads, 0);
        app.click(R.id.fragment_load_details_btn_update);
        assertEquals("Please enter the quantity.", app.alert());
        app.ok().type(R.id.fragment_load_details_et_quantity, "7").click(R.id.fragment_load_details_btn_update);
        assertEquals("You can accept at most 6 loads.", app.alert());
        app.ok().type(R.id.fragment_load_details_et_quantity, "0").click(R.id.fragment_load_details_btn_update);
        assertEquals("The quantity must be at least 1.", app.alert());
        app.ok();

        // meanwhile the contractor takes five of the six loads: the server refuses, OK goes back
        post("loads/accept_load", "token", "contractor-token", "load_id", "1", "load_qty", "5", "driver_id", "3");
        // After the contractor took five of the six loads, asking for 2 is refused by the server;
        // its reply states the one load left, and its OK goes back to the available list.
        app.type(R.id.fragment_load_details_et_quantity, "2").click(R.id.fragment_load_details_btn_update).ok();
        assertEquals("Only 1 load is available.", app.alert());
        app.ok();
        assertEquals("Available Loads", app.text(R.id.actionbar_with_toggle_tv_title));
        // The list was reloaded, so row 0 now shows the single remaining load.
        assertTrue(rows(app, R.id.fragment_available_lv_loads).get(0).contains("Loads 1"));
    }

    @Test
    public void acceptWhenTheLoadsDetailsDidNotComeSaysSo() {
        // failNext makes the next load_details request fail, so the details screen opens with the
        // busy alert and no load data.
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        app.click(R.id.fragment_tab_available);
        app.server().failNext("loads/load_details");
        app.row(R.id.fragment_available_lv_loads, 0);
        assertEquals("The server is busy, please try again.", app.alert());
        // Accepting without details shows the generic error alert; the app stays on Load Details
        // and accept_load is never called.
        app.ok().type(R.id.fragment_load_details_et_quantity, "2").click(R.id.fragment_load_details_btn_update);
        assertEquals(app.activity.getString(R.string.alert_error_occurred), app.alert());
        app.ok();
        assertEquals("Load Details", app.text(R.id.actionbar_with_toggle_tv_title));
        assertEquals(0, app.server().calls("loads/accept_load"));
    }

    // ---------------------------------------------------------------- jobs 9, 13, 14: order tabs

    @Test
    public void assignedLoadsOpenTheirOrder() {
        // The driver's single assigned order is highlighted as changed by the office, opens Order
        // Details on a tap, and back returns to the list.
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        app.click(R.id.fragment_tab_assigned);
        assertEquals("Assigned Loads", app.text(R.id.actionbar_with_toggle_tv_title));
        List<String> assigned = rows(app, R.id.fragment_assigned_lv_loads);
        assertEquals(1, assigned.size());
        assertTrue(assigned.get(0), assigned.get(0).contains("Lakeside Feed Mill") && assigned.get(0).contains("Corn"));
        assertEquals(color(app, R.color.bg_row_order_modified), background(app, R.id.fragment_assigned_lv_loads, 0));
        app.row(R.id.fragment_assigned_lv_loads, 0);
        assertEquals("Order Details", app.text(R.id.actionbar_with_toggle_tv_title));
        app.click(R.id.actionbar_with_back_ib_back);
        assertEquals("Assigned Loads", app.text(R.id.actionbar_with_toggle_tv_title));
    }

    /**
     * A filter applied while a pull's request is still running starts a new request, whose rows
     * are the ones shown; a pull made offline stops its spinner.
     */
    @Test
    public void assignedLoadsShowTheFilterAppliedWhileAPullIsLoading() {
        // Order 1 is the driver's only assigned load before the filter.
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        app.click(R.id.fragment_tab_assigned);
        assertEquals(1, rows(app, R.id.fragment_assigned_lv_loads).size());
        // order 1 is for today: last week's range leaves nothing
        app.click(R.id.row_filter_single_tv_filter);
        // The range runs from a week ago to yesterday.
        pickDate(app, R.id.dialog_filter_tv_from_date, -7);
        pickDate(app, R.id.dialog_filter_tv_to_date, -1);
        // Apply is clicked through the view itself and settle runs only afterwards, so the filter
        // is applied while the pull's request is still running; the filtered reply must be the one
        // shown.
        pull(app, R.id.fragment_assigned_swipe_refresh_layout);
        app.view(R.id.dialog_filter_tv_apply).performClick();
        app.settle();
        assertEquals(0, rows(app, R.id.fragment_assigned_lv_loads).size());
        // The empty list shows its empty-view text.
        assertEquals("No loads found", app.text(R.id.fragment_assigned_tv_empty_view));

        // MessageJobsTest.online turns the connection off; the offline pull then brings the
        // no-internet alert and its spinner stops.
        MessageJobsTest.online(app, false);
        pull(app, R.id.fragment_assigned_swipe_refresh_layout);
        app.settle();
        assertEquals(app.activity.getString(R.string.alert_no_internet), app.alert());
        assertFalse(((SwipeRefreshLayout) app.view(R.id.fragment_assigned_swipe_refresh_layout)).isRefreshing());
    }

    /**
     * The available, delivered and missed tabs too: a filter applied while a pull's request is
     * still running is the one whose rows are shown; a pull made offline stops its spinner.
     */
    @Test
    public void loadTabsShowTheFilterAppliedWhileAPullIsLoading() {
        // Each row holds a tab button, its swipe layout, its list and the rows expected under the
        // filter; in the data these tests rely on, the range keeps only delivered order 3.
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        // from a week to four days ago: no available load, delivered order 3 alone, no missed order
        int[][] tabs = {
                {R.id.fragment_tab_available, R.id.fragment_available_swipe_refresh_layout, R.id.fragment_available_lv_loads, 0},
                {R.id.fragment_tab_delivered, R.id.fragment_delivered_swipe_refresh_layout, R.id.fragment_delivered_lv_loads, 1},
                {R.id.fragment_tab_missed, R.id.fragment_missed_swipe_refresh_layout, R.id.fragment_missed_lv_loads, 0}};
        for (int[] tab : tabs) {
            // For each tab the filter gets the same range, then the pull starts and apply follows
            // before settling, as on the assigned tab.
            app.click(tab[0]).click(R.id.row_filter_single_tv_filter);
            pickDate(app, R.id.dialog_filter_tv_from_date, -7);
            pickDate(app, R.id.dialog_filter_tv_to_date, -4);
            pull(app, tab[1]);
            app.view(R.id.dialog_filter_tv_apply).performClick();
            app.settle();
            assertEquals(tab[3], rows(app, tab[2]).size());
        }

        // Offline, opening a tab already raises an alert for its first page, which ok clears
        // before the pull.
        MessageJobsTest.online(app, false);
        for (int[] tab : tabs) {
            app.click(tab[0]).ok(); // the tab's first page is refused offline too
            pull(app, tab[1]);
            app.settle();
            assertEquals(app.activity.getString(R.string.alert_no_internet), app.alert());
            // Each offline pull ends with the no-internet alert and a stopped spinner, and that
            // alert is cleared before the next tab.
            assertFalse(((SwipeRefreshLayout) app.view(tab[1])).isRefreshing());
            app.ok();
        }
    }

    /**
     * A page that fails is not skipped: the next scroll asks for no later page, and a pull then
     * shows the rows of all pages, in order.
     */
    @Test
    public void assignedLoadsSkipNoPageThatFailed() {
        // Twenty-one accepts of one load each, made with the driver's token, add orders 10 to 30;
        // with order 1 that is 22 assigned rows, paged 10, 10 and 2.
        AppDriver app = new AppDriver();
        // 21 orders more, in pickup order (ids 10-30): with order 1, three pages of assigned loads
        for (String load : "1 1 1 1 1 1 4 4 4 2 2 2 2 3 3 3 3 3 3 3 3".split(" ")) {
            post("loads/accept_load", "token", "driver-token", "load_id", load, "load_qty", "1");
        }
        // Only the first page of ten is loaded after opening the tab.
        app.signIn("driver@example.com", "secret1", false).click(R.id.fragment_tab_assigned);
        ListView list = (ListView) app.view(R.id.fragment_assigned_lv_loads);
        assertEquals(10, list.getCount());
        // The call count is taken before the failing page, so later counts are measured from it.
        int calls = app.server().calls("loads/get_loads");
        app.server().failNext("loads/get_loads");
        // Scrolling to the last row asks for page two, which fails with the busy alert.
        list.setSelection(list.getCount() - 1);
        app.settle();
        assertEquals("The server is busy, please try again.", app.alert());
        app.ok();
        // A second scroll to the end sends no request: the count has risen by the one failed call
        // and the list still has ten rows.
        list.setSelection(list.getCount() - 1);
        app.settle();
        assertEquals(calls + 1, app.server().calls("loads/get_loads"));
        assertEquals(10, list.getCount());

        // The pull starts again from page one; three rounds of settle and scroll bring pages one
        // to three, and the last settle finishes the final request.
        pull(app, R.id.fragment_assigned_swipe_refresh_layout);
        for (int i = 0; i < 3; i++) {
            app.settle();
            list.setSelection(list.getCount() - 1);
        }
        app.settle();
        // The order ids are read from the adapter's LoadListModel items, not from the drawn rows.
        List<String> orders = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            orders.add(((LoadListModel) list.getAdapter().getItem(i)).getOrderId());
        }
        // Expected: order 1 then orders 10 to 30, 22 ids in all, with no gap and no repeat.
        List<String> expected = new ArrayList<>(Arrays.asList("1"));
        for (int id = 10; id <= 30; id++) {
            expected.add(String.valueOf(id));
        }
        assertEquals(expected, orders);
    }

    @Test
    public void deliveredLoadsShowTotalsAndTheirDrivers() {
        // The contractor's delivered tab totals both drivers' orders, and tapping row 0 opens its
        // delivery report.
        AppDriver app = new AppDriver().signIn("contractor@example.com", "secret2", true);
        app.click(R.id.fragment_tab_delivered);
        assertEquals("Total earnings : $572", app.text(R.id.fragment_delivered_tv_total_earnings));
        assertEquals("Total mileage : 124", app.text(R.id.fragment_delivered_tv_total_mileage));
        List<String> delivered = rows(app, R.id.fragment_delivered_lv_loads);
        assertEquals(2, delivered.size());
        assertTrue(delivered.toString(), delivered.toString().contains("Sam Ortiz") && delivered.toString().contains("Lee Park"));
        app.row(R.id.fragment_delivered_lv_loads, 0);
        assertEquals("Delivery Report", app.text(R.id.actionbar_with_toggle_tv_title));
    }

    @Test
    public void missedLoadsShowTheirReason() {
        // The driver's one missed load shows its reason in the row.
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        app.click(R.id.fragment_tab_missed);
        assertEquals("Missed Loads", app.text(R.id.actionbar_with_toggle_tv_title));
        List<String> missed = rows(app, R.id.fragment_missed_lv_loads);
        assertEquals(1, missed.size());
        assertTrue(missed.get(0), missed.get(0).contains("Truck breakdown"));

        // switchUser clears the stored sign-in, so the contractor signs in fresh and sees no
        // missed loads.
        switchUser(app).signIn("contractor@example.com", "secret2", true).click(R.id.fragment_tab_missed);
        assertEquals("No loads found", app.text(R.id.fragment_missed_tv_empty_view));
    }

    // ---------------------------------------------------------------- job 17: notifications, badges

    @Test
    public void notificationsListOpensALoadAndClearsTheBadge() {
        // The badge counts two notifications, and the message marker is shown as well.
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        assertEquals("2", app.text(R.id.actionbar_with_toggle_tv_notification_count));
        assertTrue(shown(app, R.id.actionbar_with_toggle_tv_message_notify));

        // The notification button opens the list of three, with the new-load notice first.
        app.click(R.id.actionbar_with_toggle_ib_notification);
        assertEquals("Notifications", app.text(R.id.actionbar_with_toggle_tv_title));
        List<String> notifications = rows(app, R.id.fragment_notification_lv_notifications);
        assertEquals(3, notifications.size());
        assertTrue(notifications.get(0), notifications.get(0).startsWith("New load: Corn from Cedar Grain Elevator"));

        // A tap on the payment notice stays on the list; a tap on the new-load notice opens that
        // load, where the notification button is hidden.
        app.row(R.id.fragment_notification_lv_notifications, 1); // a payment notice opens nothing
        assertEquals("Notifications", app.text(R.id.actionbar_with_toggle_tv_title));
        app.row(R.id.fragment_notification_lv_notifications, 0);
        assertEquals("Load Details", app.text(R.id.actionbar_with_toggle_tv_title));
        assertEquals("6", app.text(R.id.fragment_load_details_tv_load_count));
        assertFalse(shown(app, R.id.actionbar_with_toggle_ib_notification));

        // Two backs lead from Load Details through Notifications to the Dashboard, where the count
        // badge is now gone.
        app.click(R.id.actionbar_with_back_ib_back).click(R.id.actionbar_with_back_ib_back);
        assertEquals("Dashboard", app.text(R.id.actionbar_with_toggle_tv_title));
        assertFalse(shown(app, R.id.actionbar_with_toggle_tv_notification_count));
    }

    /** Lists come a page (ten rows) at a time; reaching the last row fetches the next page. */
    @Test
    public void listsLoadTheNextPageAtTheEnd() {
        // Eleven accepts add eleven notifications to the driver's three: fourteen, paged 10 and 4.
        // The first six accepts use load 1 and the other five use load 3.
        AppDriver app = new AppDriver();
        for (int i = 0; i < 11; i++) { // each accepted load notifies the driver
            post("loads/accept_load", "token", "driver-token", "load_id", i < 6 ? "1" : "3", "load_qty", "1");
        }
        app.signIn("driver@example.com", "secret1", false).click(R.id.actionbar_with_toggle_ib_notification);
        // Only the first ten are loaded at first; scrolling to the last row fetches the remaining
        // four.
        assertEquals(10, rows(app, R.id.fragment_notification_lv_notifications).size());
        ListView list = (ListView) app.view(R.id.fragment_notification_lv_notifications);
        list.setSelection(list.getCount() - 1);
        app.settle();
        List<String> notifications = rows(app, R.id.fragment_notification_lv_notifications);
        assertEquals(14, notifications.size());
        assertTrue(notifications.get(13), notifications.get(13).contains("(order #1)"));
    }

    @Test
    public void notificationsComeAgainAfterAFailedPageAndAPullStartsOver() {
        // Eighteen accepts (six of load 1, eight of load 3, four of load 2) plus the three
        // existing notifications make twenty-one, paged 10, 10 and 1.
        AppDriver app = new AppDriver();
        for (int i = 0; i < 18; i++) { // twenty-one notifications: three pages
            post("loads/accept_load", "token", "driver-token", "load_id", i < 6 ? "1" : i < 14 ? "3" : "2", "load_qty", "1");
        }
        app.signIn("driver@example.com", "secret1", false).click(R.id.actionbar_with_toggle_ib_notification);
        // The paging checks are shared with MessageJobsTest, given the list, its swipe layout, the
        // endpoint and the total of twenty-one.
        MessageJobsTest.pagesComeAfterAFailureAndAPullStartsOver(app, R.id.fragment_notification_lv_notifications,
                R.id.fragment_notification_swipe_refresh_layout, "users/get_notifications", 21);
    }

    // ---------------------------------------------------------------- the slide menu, jobs 27 and 28

    @Test
    public void slideMenuShowsEachRolesItemsAndOpensThem() {
        // The toggle opens the drawer, and the driver's name heads the menu; menuItems reports the
        // visible items in its own fixed order.
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        app.click(R.id.actionbar_with_toggle_ib_toggle);
        assertTrue(menuOpen(app));
        assertEquals("Dan Miller", app.text(R.id.fragment_slide_menu_tv_name));
        assertEquals(Arrays.asList("Dashboard", "Order Status", "Alerts", "Settings", "Share app", "Logout"), menuItems(app));
        // Share opens a dialog while the drawer stays open; dismissing the dialog leaves the
        // drawer open for the loop below.
        app.click(R.id.fragment_slide_menu_tv_share);
        assertTrue(menuOpen(app)); // the share dialog is over the open menu
        app.dialog().dismiss();
        // Each pair gives an item's id name and the title it leads to; id() resolves the name at
        // run time.
        String[][] screens = {{"fragment_slide_menu_tv_order_status", "Order Status"}, {"fragment_slide_menu_tv_alerts", "Alerts"},
                {"fragment_slide_menu_tv_settings", "Settings"}, {"fragment_slide_menu_ll_profile", "My Profile"},
                {"fragment_slide_menu_tv_dashboard", "Dashboard"}};
        // The drawer is reopened only when an earlier item has closed it; each item must close it
        // and show its screen.
        for (String[] screen : screens) {
            if (!menuOpen(app)) {
                app.click(R.id.actionbar_with_toggle_ib_toggle);
            }
            app.click(id(app, screen[0]));
            assertFalse(screen[1], menuOpen(app));
            assertEquals(screen[1], app.text(R.id.actionbar_with_toggle_tv_title));
        }
        // Two toggles open and then close the drawer.
        app.click(R.id.actionbar_with_toggle_ib_toggle).click(R.id.actionbar_with_toggle_ib_toggle);
        assertFalse(menuOpen(app));

        // The contractor's menu has My Drivers and Driver Loads where the driver's has Alerts.
        switchUser(app).signIn("contractor@example.com", "secret2", true).click(R.id.actionbar_with_toggle_ib_toggle);
        assertEquals(Arrays.asList("Dashboard", "Order Status", "My Drivers", "Driver Loads", "Settings", "Share app", "Logout"),
                menuItems(app));
        app.click(R.id.fragment_slide_menu_tv_my_drivers);
        assertEquals("My Drivers", app.text(R.id.actionbar_with_toggle_tv_title));
    }

    @Test
    public void shareByTextOrEmailFromTheMenu() {
        // Sharing by text starts an ACTION_VIEW on "sms:" with the message in sms_body, then
        // closes both the dialog and the drawer.
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        app.click(R.id.actionbar_with_toggle_ib_toggle).click(R.id.fragment_slide_menu_tv_share);
        assertTrue(menuOpen(app));
        app.view(R.id.dlg_share_app_ivViaText).performClick();
        Intent sms = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").startsWith("I use MB Loads"));
        app.settle();
        assertNull(app.dialog());
        assertFalse(menuOpen(app));

        // Sharing by email starts an intent that carries the ACTION_SEND intent in EXTRA_INTENT,
        // as a chooser does, with the subject and body set.
        app.click(R.id.actionbar_with_toggle_ib_toggle).click(R.id.fragment_slide_menu_tv_share);
        app.view(R.id.dlg_share_app_ivViaEmail).performClick();
        Intent email = shadowOf(app.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("Try the MB Loads app", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("find and haul freight loads"));
    }

    @Test
    public void shareByTextWithoutAMessagingAppSaysSo() {
        // With checkActivities on, Robolectric fails a start for an intent no activity resolves,
        // so the text share takes its failure path: a toast, and the dialog and drawer closed.
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        // a tablet: no app takes a text message
        shadowOf(app.activity.getApplication()).checkActivities(true);
        app.click(R.id.actionbar_with_toggle_ib_toggle).click(R.id.fragment_slide_menu_tv_share);
        app.view(R.id.dlg_share_app_ivViaText).performClick();
        app.settle();
        assertEquals("There are no messaging apps installed.", ShadowToast.getTextOfLatestToast());
        assertNull(app.dialog());
        assertFalse(menuOpen(app));
    }

    @Test
    public void logoutFromTheMenuEndsTheSession() {
        // The token is kept from before logout so the server can be asked about it afterwards.
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        String token = ((MbLoads) app.activity.getApplication()).getPreference().getToken();
        app.click(R.id.actionbar_with_toggle_ib_toggle).click(R.id.fragment_slide_menu_tv_logout);
        // Logout lands on the login screen with an empty stored token, and the old token now draws
        // code 101, so the session was ended on the server too.
        assertTrue(app.activity instanceof LoginActivity);
        assertEquals("", ((MbLoads) app.activity.getApplication()).getPreference().getToken());
        assertTrue(post("loads/get_loads", "token", token, "type", "recent").contains("\"code\":101"));
    }

    /** Codes 101 (session ended) and 102 (suspended) on any screen's reply sign the user out. */
    @Test
    public void sessionEndedOrSuspendedForcesLogout() {
        // Ending the session on the server makes the next screen's reply carry 101, which brings
        // the expiry alert and then the login screen.
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        post("users/logout", "token", ((MbLoads) app.activity.getApplication()).getPreference().getToken());
        app.click(R.id.fragment_tab_assigned);
        assertEquals("Your session has expired. Please sign in again.", app.alert());
        app.ok();
        assertTrue(app.activity instanceof LoginActivity);

        // A second driver signs in, is then suspended by the contractor, and the next reply
        // carries 102: an alert, then login with the stored token cleared.
        app.signIn("driver2@example.com", "secret3", false);
        post("contractors/update_driver", "token", "contractor-token", "driver_id", "3", "name", "Sam Ortiz",
                "email", "driver2@example.com", "status", "Suspended");
        app.click(R.id.fragment_tab_missed);
        assertEquals("Your account has been suspended. Please contact your administrator.", app.alert());
        app.ok();
        assertTrue(app.activity instanceof LoginActivity);
        assertEquals("", ((MbLoads) app.activity.getApplication()).getPreference().getToken());
    }

    @Test
    public void changedPermissionsForceLogout() {
        // Giving the signed-in driver view_rate changes the permissions mid-session, and the next
        // reply brings the permissions alert and the login screen.
        AppDriver app = new AppDriver().signIn("driver2@example.com", "secret3", false);
        post("contractors/update_driver", "token", "contractor-token", "driver_id", "3", "name", "Sam Ortiz",
                "email", "driver2@example.com", "permission", "view_rate");
        app.click(R.id.fragment_tab_assigned);
        assertEquals("Your permissions have changed. Please sign in again.", app.alert());
        app.ok();
        assertTrue(app.activity instanceof LoginActivity);
    }

    // ---------------------------------------------------------------- job 30: profile-incomplete gate

    @Test
    public void incompleteProfileLandsOnMyProfileUntilItIsSaved() {
        // With an incomplete profile, each of the three action bar buttons gives the same alert
        // and keeps My Profile open with the drawer closed.
        AppDriver app = new AppDriver().signIn("newdriver@example.com", "secret5", false);
        for (int button : new int[]{R.id.actionbar_with_toggle_ib_toggle, R.id.actionbar_with_toggle_ib_notification,
                R.id.actionbar_with_toggle_ib_message}) {
            app.click(button);
            assertEquals("Please complete your profile first.", app.alert());
            app.ok();
            assertFalse(menuOpen(app));
            assertEquals("My Profile", app.text(R.id.actionbar_with_toggle_tv_title));
        }
        // An edge swipe cannot open the drawer either while the profile is incomplete.
        assertFalse(swipeMenu(app));

        // The required text fields are filled in.
        app.type(R.id.fragment_my_profile_et_address, "4 Elm Street, Ames, IA")
                .type(R.id.fragment_my_profile_et_businessname, "Brooks Freight").type(R.id.fragment_my_profile_et_id, "H-5501")
                .type(R.id.fragment_my_profile_et_policy_name, "Prairie Mutual").type(R.id.fragment_my_profile_et_policy_number, "PM-5501");
        // Each of the three insurance buttons is answered with ok.
        app.click(R.id.fragment_my_profile_btn_genral).ok().click(R.id.fragment_my_profile_btn_auto).ok()
                .click(R.id.fragment_my_profile_btn_cargo).ok();
        // A trailer type is picked from row 0 of its dialog's list, then update saves the profile.
        app.click(R.id.fragment_my_profile_tv_primary_trailer_type).row(R.id.dialog_primary_traler_rv_type, 0);
        app.click(R.id.fragment_my_profile_btn_update);
        assertEquals("Profile updated successfully.", app.alert());
        // After saving, the toggle opens the drawer, the dashboard item works and an edge swipe
        // opens the drawer again.
        app.ok().click(R.id.actionbar_with_toggle_ib_toggle);
        assertTrue(menuOpen(app));
        app.click(R.id.fragment_slide_menu_tv_dashboard);
        assertEquals("Dashboard", app.text(R.id.actionbar_with_toggle_tv_title));
        assertTrue(swipeMenu(app));
    }

    // ---------------------------------------------------------------- helpers

    /** What each row of a list shows: the row's texts joined by spaces, as its adapter draws it. */
    static List<String> rows(AppDriver app, int listId) {
        // Every adapter position is drawn with no view to reuse, so all rows are read, not only
        // those on screen; trim drops the trailing space.
        AdapterView<?> list = (AdapterView<?>) app.view(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(texts(list.getAdapter().getView(i, null, (ViewGroup) list)).trim());
        }
        return rows;
    }

    private static String texts(View view) {
        // A view that is not VISIBLE (INVISIBLE or GONE) adds nothing, children included.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // A TextView, and any subclass such as a button, adds its text and one space.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        // A group adds its children depth-first, in child order; any other view adds nothing. A
        // row holding TextViews "T-10023" and "-" gives "T-10023 - ", which rows() trims.
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    private static View rowView(AppDriver app, int listId, int n) {
        ListView list = (ListView) app.view(listId);
        // A fresh view for position n is drawn without a parent-provided recycled view, so ids can
        // be looked up on it.
        return list.getAdapter().getView(n, null, list);
    }

    private static int background(AppDriver app, int listId, int n) {
        // The row's background must be a ColorDrawable; any other drawable fails the cast.
        return ((ColorDrawable) rowView(app, listId, n).getBackground()).getColor();
    }

    private static int color(AppDriver app, int id) {
        // The resource id is resolved to its colour value, comparable with background().
        return app.activity.getResources().getColor(id);
    }

    /** Pulls the list down as a finger does: the layout shows its spinner and calls its listener. */
    static void pull(AppDriver app, int swipeId) {
        // setRefreshing only shows the spinner and does not notify the listener, so the private
        // mListener field is read by reflection and onRefresh is called on it.
        SwipeRefreshLayout layout = (SwipeRefreshLayout) app.view(swipeId);
        layout.setRefreshing(true);
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            // A renamed or unreachable field fails the test through AssertionError.
            throw new AssertionError(e);
        }
    }

    /** Whether the view is on the screen (hidden fragments' views do not count). */
    static boolean shown(AppDriver app, int id) {
        // A missing view, whether reported by AssertionError or a null, counts as not shown.
        try {
            return app.view(id) != null;
        } catch (AssertionError e) {
            return false;
        }
    }

    /** Forgets the stored sign-in, so that the next launch opens the entry screen. */
    static AppDriver switchUser(AppDriver app) {
        ((MbLoads) app.activity.getApplication()).getPreference().clearAllPreferenceData();
        // The same driver is returned so that signIn can be chained.
        return app;
    }

    private static int id(AppDriver app, String name) {
        // getIdentifier yields 0 when the package has no id by that name.
        return app.activity.getResources().getIdentifier(name, "id", app.activity.getPackageName());
    }

    /**
     * Drags a finger from the screen's left edge to its middle, as one opens a drawer, and tells
     * whether the menu came into view (it would then settle open as the screen draws).
     */
    private static boolean swipeMenu(AppDriver app) {
        // The window gets a fixed 480 by 854 measure and layout, so the touch points fall on the
        // drawer's left edge.
        View root = app.activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(854, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 854);
        long time = SystemClock.uptimeMillis();
        // Down at x=2 inside the edge zone, ten moves of 30 pixels each 10 ms apart to x=302, then
        // up at 302 after 110 ms.
        root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 2, 400, 0));
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, 2 + 30 * i, 400, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, 302, 400, 0));
        app.settle();
        // isDrawerVisible is true once any part of the drawer shows, unlike isDrawerOpen in
        // menuOpen.
        return ((DrawerLayout) app.activity.findViewById(R.id.slidingmenumain)).isDrawerVisible(GravityCompat.START);
    }

    private static boolean menuOpen(AppDriver app) {
        // True only when the start drawer is fully open.
        return ((DrawerLayout) app.activity.findViewById(R.id.slidingmenumain)).isDrawerOpen(GravityCompat.START);
    }

    private static List<String> menuItems(AppDriver app) {
        List<String> items = new ArrayList<>();
        // The names are checked in this fixed order and only shown ones are kept, so the returned
        // order follows this array, not the layout.
        for (String name : new String[]{"dashboard", "order_status", "my_drivers", "driver_loads", "alerts", "my_rank",
                "my_report_card", "leader_board", "settings", "share", "logout"}) {
            if (shown(app, id(app, "fragment_slide_menu_tv_" + name))) {
                items.add(app.text(id(app, "fragment_slide_menu_tv_" + name)));
            }
        }
        return items;
    }

    /** The choices a spinner offers (its hidden hint left out). */
    private static List<String> items(View spinner) {
        AdapterView<?> adapterView = (AdapterView<?>) spinner;
        List<String> items = new ArrayList<>();
        // Each adapter entry is rendered with String.valueOf, so the entries' toString texts are
        // compared.
        for (int i = 0; i < adapterView.getAdapter().getCount(); i++) {
            items.add(String.valueOf(adapterView.getAdapter().getItem(i)));
        }
        return items;
    }

    private static String selected(View spinner) {
        // A spinner with nothing selected yields "null".
        return String.valueOf(((AdapterView<?>) spinner).getSelectedItem());
    }

    /** Picks today plus days in the date picker that the date field opens. */
    private static void pickDate(AppDriver app, int fieldId, int days) {
        // The field's click opens the picker; Calendar.add rolls across month and year ends, so -4
        // on the 2nd gives a date late in the previous month.
        app.click(fieldId);
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, days);
        ((DatePickerDialog) app.dialog()).updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        // Calendar months are zero-based, as updateDate expects, and ok confirms the picker.
        app.ok();
    }

    /** Posts a form straight to the stub server (another user's action) and returns its reply. */
    static String post(String path, String... keyValues) {
        try {
            StringBuilder form = new StringBuilder();
            // Arguments come in key, value pairs, and an odd count overruns the array; only values
            // are URL-encoded. ("token", "t", "load_qty", "5") gives "token=t&load_qty=5".
            for (int i = 0; i < keyValues.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
                        .append(URLEncoder.encode(keyValues[i + 1], StandardCharsets.UTF_8.name()));
            }
            // the address the app itself uses (each Robolectric sandbox has its own stub server)
            HttpURLConnection connection = (HttpURLConnection) new URL(WSConstants.BASE_URL + path).openConnection();
            // Setting doOutput makes HttpURLConnection send a POST.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            // An HTTP error status makes getInputStream throw, which fails the test below.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                // The whole reply body is read and decoded as UTF-8.
                in.transferTo(reply);
                return reply.toString(StandardCharsets.UTF_8.name());
            }
        } catch (java.io.IOException e) {
            // Any I/O failure fails the calling test through AssertionError.
            throw new AssertionError(e);
        }
    }
}
