/*
 * Robolectric tests of the leader board, my rank and report card screens. Each test signs in, puts
 * its screen fragment into the home container with menuOpens or a hand-built add transaction,
 * settles, and then reads list rows through MessageJobsTest.rows or single text views. The leader
 * board tests also drive the month filter dialog, the criterion spinner and pull to refresh. bold
 * checks that the chosen criterion's column is the one drawn in bold. The my rank test builds its
 * expected rows from a direct call to the rank web service, so the screen must match what the
 * server returns.
 */
package com.mitaza.mbloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.mitaza.mbloads.fragment.LeaderBoardFragment;
import com.mitaza.mbloads.fragment.MyRankFragment;
import com.mitaza.mbloads.fragment.MyReportCardFragment;
import com.mitaza.mbloads.webservices.WSConstants;
import com.mitaza.mbloads.webservices.WSUtil;
import com.squareup.okhttp.FormEncodingBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Job 29: the leader board, my rank and the report card. The code hides their menu items for
 * everyone, so each screen is put into activity_home_container as the menu code (or the driver
 * list's "report card" link) would put it, and must show what the server computed.
 */
@RunWith(RobolectricTestRunner.class)
public class RankJobsTest {

    @Test
    public void leaderBoardRanksByTheChosenCriterionAndMonth() {
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        menuOpens(app, new LeaderBoardFragment());
        assertEquals("Leader Board", app.text(R.id.actionbar_with_toggle_tv_title));
        // The criterion spinner starts on delivered loads.
        assertEquals("Delivered Load", app.text(R.id.row_location_tv_name));
        // rank|name|labels...|commitment %|miles|delivered loads, ranked by delivered loads
        List<String> rows = MessageJobsTest.rows(app, R.id.fragment_leader_board_lv_loads);
        // One row per driver, five in all.
        assertEquals(5, rows.size());
        assertTrue(rows.get(0), rows.get(0).matches("1\\|Dan Miller\\|.*\\|50\\|274\\|3"));
        assertTrue(rows.get(1), rows.get(1).matches("2\\|Lee Park\\|.*\\|50\\|62\\|1"));
        // Under delivered loads, the two drivers with 1 load each share rank 2.
        assertTrue(rows.get(2), rows.get(2).matches("2\\|Sam Ortiz\\|.*\\|33\\|62\\|1"));
        assertTrue(bold(app, R.id.row_leader_board_tv_delivered_load));

        // The second criterion is load commitment, as the bold check below shows. It breaks the
        // tie, because 50 ranks above 33.
        app.select(R.id.fragment_leader_board_sp_rating_criteria, 1);
        rows = MessageJobsTest.rows(app, R.id.fragment_leader_board_lv_loads);
        // The row with 33 percent drops to rank 3.
        assertTrue(rows.get(2), rows.get(2).matches("3\\|Sam Ortiz\\|.*\\|33\\|62\\|1"));
        assertTrue(bold(app, R.id.row_leader_board_tv__load_commitment));
        assertFalse("only the chosen criterion is bold", bold(app, R.id.row_leader_board_tv_delivered_load));

        // A month a year back, when nobody drove: everyone shares rank 1 with nothing clocked.
        app.click(R.id.row_filter_single_tv_filter).click(R.id.dialog_filter_tv_from_month);
        // Only the year picker is changed, so the filter keeps the current month but moves it one
        // year back.
        YearMonth month = YearMonth.now().minusYears(1);
        ((NumberPicker) app.view(R.id.dialog_month_year_picker_np_year)).setValue(month.getYear());
        app.ok();
        // The filter dialog lives under the tag "AssignedFragment". Its views sit in the dialog's
        // window, not the activity, so they are reached through getDialog.
        DialogFragment filter = (DialogFragment) app.activity.getFragmentManager().findFragmentByTag("AssignedFragment");
        TextView fromMonth = filter.getDialog().findViewById(R.id.dialog_filter_tv_from_month);
        // The chosen month is shown as the full month name plus a two-digit year, in the default
        // locale.
        assertEquals(month.format(DateTimeFormatter.ofPattern("MMMM yy", Locale.getDefault())), fromMonth.getText().toString());
        filter.getDialog().findViewById(R.id.dialog_filter_tv_apply).performClick();
        app.settle();
        rows = MessageJobsTest.rows(app, R.id.fragment_leader_board_lv_loads);
        assertEquals(5, rows.size());
        for (String row : rows) {
            // With nothing clocked that month, every row ranks 1 and ends with 0 percent, 0 miles
            // and 0 loads.
            assertTrue(row, row.matches("1\\|.*\\|0\\|0\\|0"));
        }
    }

    @Test
    public void leaderBoardFilteredWhileAPullLoadsAndPulledOffline() {
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        menuOpens(app, new LeaderBoardFragment());
        // This month's rows are saved so that the reset filter can be compared back to them.
        List<String> thisMonth = MessageJobsTest.rows(app, R.id.fragment_leader_board_lv_loads);
        app.click(R.id.row_filter_single_tv_filter).click(R.id.dialog_filter_tv_from_month);
        ((NumberPicker) app.view(R.id.dialog_month_year_picker_np_year)).setValue(YearMonth.now().minusYears(1).getYear());
        app.ok().view(R.id.dialog_filter_tv_apply).performClick();
        app.settle();
        // Shows the year-back filter really changed the list before the race below.
        assertFalse(thisMonth.equals(MessageJobsTest.rows(app, R.id.fragment_leader_board_lv_loads)));

        // A pull, and while its ranking of a year back is on its way the filter is reset.
        HomeJobsTest.pull(app, R.id.fragment_leader_board_swipe_refresh_layout);
        app.view(R.id.row_filter_single_tv_filter).performClick();
        app.activity.getFragmentManager().executePendingTransactions();
        app.view(R.id.dialog_filter_tv_reset).performClick();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        app.view(R.id.dialog_filter_tv_apply).performClick();
        app.settle();
        // The reset filter's result wins: the pull's year-back reply, arriving later, does not
        // overwrite the list.
        assertEquals(thisMonth, MessageJobsTest.rows(app, R.id.fragment_leader_board_lv_loads));

        MessageJobsTest.online(app, false);
        // A pull while offline must end in the no-internet alert and stop the refresh spinner,
        // checked after the alert is dismissed.
        HomeJobsTest.pull(app, R.id.fragment_leader_board_swipe_refresh_layout);
        app.settle();
        assertEquals(app.activity.getString(R.string.alert_no_internet), app.alert());
        app.ok();
        assertFalse(((SwipeRefreshLayout) app.view(R.id.fragment_leader_board_swipe_refresh_layout)).isRefreshing());
        MessageJobsTest.online(app, true);
        // Back online, choosing the third criterion makes the miles column bold, so the screen
        // still responds after the failed pull.
        app.select(R.id.fragment_leader_board_sp_rating_criteria, 2);
        assertTrue(bold(app, R.id.row_leader_board_tv_miles));
    }

    @Test
    public void myRankShowsTheRanksTheServerComputedPerMonth() throws Exception {
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        menuOpens(app, new MyRankFragment());
        assertEquals("My Rank", app.text(R.id.actionbar_with_toggle_tv_title));

        // Calls the rank service with the same token and role the screen uses. Each month becomes
        // a row laid out as month, three labels, then the miles, committed and hauled ranks.
        JSONArray months = new JSONObject(new WSUtil().callServiceHttpPost(WSConstants.BASE_URL + WSConstants.WS_GET_RANK,
                new FormEncodingBuilder().add("token", "driver-token").add("role", "driver").build())).getJSONArray("data");
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < months.length(); i++) {
            JSONObject m = months.getJSONObject(i);
            expected.add(m.getString("month_year") + "|Miles|Loads committed|Loads hauled|" + m.getString("miles_rank") + "|"
                    + m.getString("load_commited_rank") + "|" + m.getString("load_hauled_rank"));
        }
        // The server lists the current month first, with the English full month name and a
        // four-digit year.
        assertEquals(YearMonth.now().format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH)), months.getJSONObject(0).getString("month_year"));
        // The server returns three months, so the screen must show exactly three rows.
        assertEquals(3, expected.size());
        assertEquals(expected, MessageJobsTest.rows(app, R.id.fragment_my_rank_lv_loads));
    }

    @Test
    public void aDriverSeesTheirOwnReportCard() {
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        menuOpens(app, new MyReportCardFragment());
        assertEquals("My Report Card", app.text(R.id.actionbar_with_toggle_tv_title));
        assertEquals("Dan Miller", app.text(R.id.frag_my_rep_card_tvUserName));
        // The signed-in driver's own card, whose rank, 50 percent, 274 miles and 3 delivered loads
        // match the top leader board row.
        assertEquals("1", app.text(R.id.frag_my_rep_card_tvHauledRankValue));
        assertEquals("50", app.text(R.id.frag_my_rep_card_tvPercentageValue));
        assertEquals("274", app.text(R.id.frag_my_rep_card_tvMilesClockedValue));
        // Earnings are shown with two decimals.
        assertEquals("823.50", app.text(R.id.frag_my_rep_card_tvTotalEarningValue));
        assertEquals("6", app.text(R.id.frag_my_rep_card_tvLoadsCommittedValue));
        assertEquals("3", app.text(R.id.frag_my_rep_card_tvLoadsDeliveredValue));
    }

    @Test
    public void aContractorOpensADriversReportCardOverTheirScreen() {
        // As the driver list's "report card" link does: added over the screen, back returns to it.
        AppDriver app = new AppDriver().signIn("contractor@example.com", "secret2", true);
        // The driverIdforReportCard argument makes the card show that driver instead of the
        // signed-in user, under the title Driver Report Card.
        MyReportCardFragment card = new MyReportCardFragment();
        Bundle args = new Bundle();
        args.putString("driverIdforReportCard", "3");
        card.setArguments(args);
        Fragment home = app.activity.getFragmentManager().findFragmentById(R.id.activity_home_container);
        app.activity.getFragmentManager().beginTransaction().add(R.id.activity_home_container, card, "MyReportCardFragment")
                .addToBackStack("MyReportCardFragment").hide(home).commit();
        app.settle();
        assertEquals("Driver Report Card", app.text(R.id.actionbar_with_toggle_tv_title));
        assertEquals("Sam Ortiz", app.text(R.id.frag_my_rep_card_tvUserName));
        assertEquals("2", app.text(R.id.frag_my_rep_card_tvHauledRankValue));
        assertEquals("33", app.text(R.id.frag_my_rep_card_tvPercentageValue));
        assertEquals("260.00", app.text(R.id.frag_my_rep_card_tvTotalEarningValue));
        app.click(R.id.actionbar_with_back_ib_back);
        assertEquals("Dashboard", app.text(R.id.actionbar_with_toggle_tv_title));
    }

    /** Puts the screen in place of the home screen, as the slide menu's code does. */
    private static void menuOpens(AppDriver app, Fragment screen) {
        // Replaces the home fragment without adding to the back stack, tagged with the class's
        // simple name.
        app.activity.getFragmentManager().beginTransaction()
                .replace(R.id.activity_home_container, screen, screen.getClass().getSimpleName()).commit();
        app.settle();
    }

    /** Whether the first shown leader board row draws this view in bold. */
    private static boolean bold(AppDriver app, int id) {
        ListView list = (ListView) app.view(R.id.fragment_leader_board_lv_loads);
        // Reads only the first visible row. The criteria chosen in these tests change the whole
        // column, so one row is enough.
        Typeface typeface = ((TextView) list.getChildAt(0).findViewById(id)).getTypeface();
        // A null typeface counts as not bold. The BOLD bit is tested with a mask, so BOLD_ITALIC
        // also counts.
        return typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0;
    }
}
