/*
 * Drives a signed-in contractor or driver through the slide menu against the stub server. It
 * checks the My Drivers list, the create and update driver form, a driver's read-only profile,
 * driver loads filtered by one driver, and a driver's own profile with trailer types, insurance
 * date and avatar. Small helpers open a menu entry, find a driver row by its shown name, set a
 * date picker and confirm it, and scroll a recycler one row at a time. Each test builds its own
 * AppDriver and signs in first, so every later step relies on that session and on the stub
 * server's data. One test calls a web-service class directly to see how an edited server reply is
 * read.
 */
package com.mitaza.mbloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mitaza.mbloads.webservices.WSGetDriverDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * My drivers (create, update, a driver's profile), driver loads and my profile, each from the
 * slide menu of a signed-in user, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // ImageView.setImageURI decodes the picked avatar
public class DriverJobsTest {

    /**
     * Opens the slide menu with the action-bar toggle, then clicks the given entry; item must be a
     * view id shown in that menu.
     */
    private static AppDriver menu(AppDriver app, int item) {
        return app.click(R.id.actionbar_with_toggle_ib_toggle).click(item);
    }

    /**
     * The cast throws ClassCastException if id names a view that is not a check box or radio
     * button.
     */
    private static boolean checked(AppDriver app, int id) {
        return ((CompoundButton) app.view(id)).isChecked();
    }

    /** Taps the view targetId in the My drivers row that shows this name. */
    private static AppDriver tapDriver(AppDriver app, String name, int targetId) {
        // Only rows the ListView has laid out as children are searched, so a driver scrolled out
        // of view is reported as missing.
        ListView list = (ListView) app.view(R.id.fragment_my_drivers_lv_drivers);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The name must match the row text exactly; if names repeat, the first matching child
            // wins.
            if (((TextView) row.findViewById(R.id.row_my_drivers_tv_name)).getText().toString().equals(name)) {
                row.findViewById(targetId).performClick();
                return app.settle();
            }
        }
        // The screen dump goes into the message so a failure shows which rows were there.
        throw new AssertionError("no driver " + name + " in\n" + app.screen());
    }

    /** Sets the date on the picker on top and presses its OK. */
    private static AppDriver pickDate(AppDriver app, int year, int month, int day) {
        ((DatePickerDialog) app.dialog()).updateDate(year, month, day);
        // updateDate takes Calendar's zero-based month, so Calendar.MARCH (2) ends up shown as
        // Mar; app.dialog() must be a DatePickerDialog or the cast fails.
        return app.ok();
    }

    @Test
    public void contractorCreatesADriverWithDateOfBirthAndPermissions() {
        // The true argument signs in with the contractor role; the driver tests pass false.
        AppDriver app = new AppDriver().signIn("contractor@example.com", "secret2", true);
        menu(app, R.id.fragment_slide_menu_tv_my_drivers);
        assertEquals("My Drivers", app.text(R.id.actionbar_with_toggle_tv_title));
        String list = app.screen();
        assertTrue(list, list.contains("row_my_drivers_tv_name: Lee Park") && list.contains("row_my_drivers_tv_name: Sam Ortiz"));

        app.click(R.id.actionbar_with_toggle_ib_create_driver);
        assertEquals(app.activity.getString(R.string.create_driver), app.text(R.id.actionbar_with_toggle_tv_title));
        // The checks seen here run in order: blank name, then e-mail format, then the server's
        // duplicate refusal, each dismissed with ok() before the next try.
        app.click(R.id.fragment_create_driver_bv_add);
        assertEquals(app.activity.getString(R.string.alert_driver_name_should_not_be_blank), app.alert());
        app.ok().type(R.id.fragment_create_driver_et_name, "Joe Bloggs").type(R.id.fragment_create_driver_et_email_id, "joe@")
                .click(R.id.fragment_create_driver_bv_add);
        assertEquals(app.activity.getString(R.string.alert_valid_email), app.alert());
        // an address the server already knows: its status 0 message
        app.ok().type(R.id.fragment_create_driver_et_email_id, "driver2@example.com").click(R.id.fragment_create_driver_bv_add);
        assertEquals("An account with this e-mail address already exists.", app.alert());

        app.ok().type(R.id.fragment_create_driver_et_email_id, "joe@example.com")
                .type(R.id.fragment_create_driver_et_mobile_no, "5559990001")
                .click(R.id.fragment_create_driver_btn_dob);
        // Trace: 1990, Calendar.MARCH, 5 shows as 05 Mar,1990, with the day padded to two digits
        // and a comma with no space before the year.
        pickDate(app, 1990, Calendar.MARCH, 5);
        assertEquals("05 Mar,1990", app.text(R.id.fragment_create_driver_btn_dob));
        app.click(R.id.fragment_create_driver_rb_rate_yes).click(R.id.fragment_create_driver_rb_accept_no)
                .click(R.id.fragment_create_driver_bv_add);
        assertEquals("Driver Joe Bloggs created successfully. The driver can sign in with the password welcome1.", app.alert());

        app.ok();
        // After OK the screen is back on My Drivers, and the new name must be among the laid-out
        // rows.
        assertTrue(app.screen().contains("row_my_drivers_tv_name: Joe Bloggs"));
        // what was sent comes back in the update form
        tapDriver(app, "Joe Bloggs", R.id.row_my_drivers_ll_main);
        assertEquals("joe@example.com", app.text(R.id.fragment_create_driver_et_email_id));
        assertEquals("05 Mar,1990", app.text(R.id.fragment_create_driver_btn_dob));
        // Rate yes and accept no must come back as sent, so the form is filled from the stored
        // driver and not left over from the create screen.
        assertTrue(checked(app, R.id.fragment_create_driver_rb_rate_yes));
        assertTrue(checked(app, R.id.fragment_create_driver_rb_accept_no));
    }

    @Test
    public void contractorOpensADriversProfileThenUpdatesTheDriver() {
        AppDriver app = new AppDriver().signIn("contractor@example.com", "secret2", true);
        menu(app, R.id.fragment_slide_menu_tv_my_drivers);

        // The view-profile link opens a read-only profile: the name field is disabled and there is
        // no update button.
        tapDriver(app, "Lee Park", R.id.row_my_drivers_tv_view_profile);
        assertEquals(app.activity.getString(R.string.driver_profile), app.text(R.id.actionbar_with_toggle_tv_title));
        assertEquals("Lee Park", app.text(R.id.fragment_my_profile_et_name));
        assertEquals("Carla Jensen", app.text(R.id.fragment_my_profile_et_contractor_name));
        assertEquals("Belly dump", app.text(R.id.fragment_my_profile_tv_primary_trailer_type));
        assertFalse(app.view(R.id.fragment_my_profile_et_name).isEnabled());
        // screen() lists views by their id names, so the id text being absent means the button is
        // not on screen.
        assertFalse(app.screen().contains("fragment_my_profile_btn_update"));
        app.click(R.id.actionbar_with_back_ib_back);
        assertEquals("My Drivers", app.text(R.id.actionbar_with_toggle_tv_title));

        // Tapping the row body instead of the link opens the editable form, with its button
        // labelled Update.
        tapDriver(app, "Lee Park", R.id.row_my_drivers_ll_main);
        assertEquals(app.activity.getString(R.string.driver_profile), app.text(R.id.actionbar_with_toggle_tv_title));
        assertEquals(app.activity.getString(R.string.update), app.text(R.id.fragment_create_driver_bv_add));
        assertEquals("05 Jul,1993", app.text(R.id.fragment_create_driver_btn_dob));
        assertTrue(checked(app, R.id.fragment_create_driver_rb_status_active));
        assertTrue(checked(app, R.id.fragment_create_driver_rb_rate_yes));
        assertTrue(checked(app, R.id.fragment_create_driver_rb_accept_no));

        // Address, status, rate and accept all change in one update, so the reread below checks
        // each field on its own.
        app.type(R.id.fragment_create_driver_et_address, "10 Elm Court, Iowa City, IA")
                .click(R.id.fragment_create_driver_rb_status_suspend).click(R.id.fragment_create_driver_rb_rate_no)
                .click(R.id.fragment_create_driver_rb_accept_yes).click(R.id.fragment_create_driver_bv_add);
        assertEquals("Driver Lee Park updated successfully.", app.alert());
        app.ok();
        assertEquals("My Drivers", app.text(R.id.actionbar_with_toggle_tv_title));

        // Reopening the form shows the changed values, so the update reached the stub server; the
        // date was not touched and must keep its value.
        tapDriver(app, "Lee Park", R.id.row_my_drivers_ll_main);
        assertEquals("10 Elm Court, Iowa City, IA", app.text(R.id.fragment_create_driver_et_address));
        assertEquals("05 Jul,1993", app.text(R.id.fragment_create_driver_btn_dob));
        assertTrue(checked(app, R.id.fragment_create_driver_rb_status_suspend));
        assertTrue(checked(app, R.id.fragment_create_driver_rb_rate_no));
        assertTrue(checked(app, R.id.fragment_create_driver_rb_accept_yes));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aDriverRecordWithoutAPermissionListStillGivesTheDriversDetails() {
        AppDriver app = new AppDriver().signIn("contractor@example.com", "secret2", true);
        // The reply to loads/driver_detail is edited to drop the permission key from the first
        // record in data, so the parse sees no permission list at all.
        app.server().editNext("loads/driver_detail", reply -> ((Map<String, Object>) ((List<?>) reply.get("data")).get(0)).remove("permission"));
        WSGetDriverDetails details = new WSGetDriverDetails(app.activity);
        // Called directly with driver id 4, not through the UI. Status 1 and the name show the
        // record was still read, and both permission flags come out false.
        details.executeService("4");
        assertEquals(1, details.getStatus());
        assertEquals("Lee Park", details.getResponseModel().getName());
        assertFalse(details.getResponseModel().isCanSeeRate());
        assertFalse(details.getResponseModel().isCanAcceptLoad());
    }

    @Test
    public void driverLoadsFilteredByOneDriver() {
        AppDriver app = new AppDriver().signIn("contractor@example.com", "secret2", true);
        menu(app, R.id.fragment_slide_menu_tv_driver_loads);
        assertEquals(app.activity.getString(R.string.driver_loads), app.text(R.id.actionbar_with_toggle_tv_title));
        String all = app.screen();
        assertTrue(all, all.contains("row_driver_loads_tv_driver_name: Lee Park") && all.contains("row_driver_loads_tv_driver_name: Sam Ortiz"));
        assertTrue(all.contains("row_driver_loads_tv_status: Arrived"));

        // The driver's index in the filter spinner is found by matching item text. If no item
        // matches, sam stays -1 and select receives that value.
        app.click(R.id.row_filter_single_tv_filter);
        Spinner drivers = (Spinner) app.view(R.id.dialog_filter_sp_driver);
        int sam = -1;
        for (int i = 0; i < drivers.getAdapter().getCount(); i++) {
            if (drivers.getAdapter().getItem(i).toString().equals("Sam Ortiz")) {
                sam = i;
            }
        }
        app.select(R.id.dialog_filter_sp_driver, sam).click(R.id.dialog_filter_tv_apply);
        String one = app.screen();
        assertTrue(one, one.contains("row_driver_loads_tv_driver_name: Sam Ortiz"));
        // Checked over the whole screen text, so the other driver's name must not appear anywhere,
        // not only in the name column.
        assertFalse(one, one.contains("Lee Park"));
    }

    @Test
    public void driverUpdatesTheProfileWithTrailerTypesInsuranceDateAndAvatar() throws Exception {
        // false signs in with the driver role, whose slide menu has the profile entry.
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        menu(app, R.id.fragment_slide_menu_ll_profile);
        assertEquals(app.activity.getString(R.string.my_profile), app.text(R.id.actionbar_with_toggle_tv_title));
        assertEquals("Dan Miller", app.text(R.id.fragment_my_profile_et_name));
        assertEquals("Hopper bottom", app.text(R.id.fragment_my_profile_tv_primary_trailer_type));
        assertEquals("Flatbed, End dump", app.text(R.id.fragment_my_profile_tv_alternative_trailer_type));

        app.type(R.id.fragment_my_profile_et_name, "Daniel Miller")
                .type(R.id.fragment_create_driver_et_parking_address, "Yard 9, Cedar Rapids");
        // Row index 4 of the primary trailer list is picked; the asserted text shows which type
        // sits there in the stub data.
        app.click(R.id.fragment_my_profile_tv_primary_trailer_type).row(R.id.dialog_primary_traler_rv_type, 4);
        assertEquals("Tanker", app.text(R.id.fragment_my_profile_tv_primary_trailer_type));
        // Row 0 is toggled on. The joined text after Done lists it ahead of the two types already
        // chosen, separated by comma and space.
        app.click(R.id.fragment_my_profile_tv_alternative_trailer_type).row(R.id.dialog_alternate_traler_rvList, 0)
                .click(R.id.dialog_alternate_traler_tv_done);
        assertEquals("Hopper bottom, Flatbed, End dump", app.text(R.id.fragment_my_profile_tv_alternative_trailer_type));
        // Two years ahead keeps the insurance date in the future whatever day the test runs; the
        // button shows it as dd MMM,yyyy.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 2;
        app.click(R.id.fragment_my_profile_btn_genral);
        pickDate(app, year, Calendar.JANUARY, 15);
        assertEquals("15 Jan," + year, app.text(R.id.fragment_my_profile_btn_genral));

        // the avatar: the picker's gallery, and the picked file coming back to it
        File picture = File.createTempFile("avatar", ".png");
        // The decoded bytes go to a temp .png file whose Uri is handed back as the gallery's
        // result.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(Base64.getDecoder().decode(
                    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="));
        }
        app.click(R.id.fragment_my_profile_ib_change_image).click(R.id.dialog_image_picker_gallery);
        // The gallery tap starts an activity for result. The shadow takes that intent and answers
        // it with RESULT_OK and the file's Uri, as a gallery app would.
        Intent pick = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        shadowOf(app.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        app.settle();

        app.click(R.id.fragment_my_profile_btn_update);
        assertEquals("Profile updated successfully.", app.alert());
        // The slide menu shows the new name, so the update also changed what the menu reads.
        app.ok().click(R.id.actionbar_with_toggle_ib_toggle);
        assertEquals("Daniel Miller", app.text(R.id.fragment_slide_menu_tv_name));
        String avatar = ((MbLoads) app.activity.getApplication()).getPreference().getAvatar();
        // The stored avatar path must end with an underscore plus the temp file's name, so some
        // prefix comes before the name.
        assertTrue(avatar, avatar.endsWith("_" + picture.getName()));

        // what the server kept
        app.click(R.id.fragment_slide_menu_ll_profile);
        // Reopening the profile after the update must show every changed field as the server
        // returned it.
        assertEquals("Daniel Miller", app.text(R.id.fragment_my_profile_et_name));
        assertEquals("Tanker", app.text(R.id.fragment_my_profile_tv_primary_trailer_type));
        assertEquals("Hopper bottom, Flatbed, End dump", app.text(R.id.fragment_my_profile_tv_alternative_trailer_type));
        assertEquals("15 Jan," + year, app.text(R.id.fragment_my_profile_btn_genral));
        assertEquals("Yard 9, Cedar Rapids", app.text(R.id.fragment_create_driver_et_parking_address));
        picture.delete();
    }

    @Test
    public void trailerPickersShowEachRowsOwnChoiceWhenRowsAreReused() {
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        menu(app, R.id.fragment_slide_menu_ll_profile);

        // Primary: only the chosen type, Hopper bottom, is ever shown highlighted.
        app.click(R.id.fragment_my_profile_tv_primary_trailer_type);
        // A row counts as highlighted when its background is a ColorDrawable of this exact color;
        // any other drawable is ignored.
        int highlight = app.activity.getColor(R.color.color_settings_divider);
        Set<String> highlighted = new LinkedHashSet<>();
        // With no view cache, views are rebound to other rows. A row that kept an earlier row's
        // highlight would add a second name to the set.
        scrollThrough((RecyclerView) app.view(R.id.dialog_primary_traler_rv_type), row -> {
            Drawable background = row.getBackground();
            if (background instanceof ColorDrawable && ((ColorDrawable) background).getColor() == highlight) {
                highlighted.add(((TextView) row.findViewById(R.id.row_primary_trailer_tv_name)).getText().toString());
            }
        });
        // Set.of with one element, so an extra highlighted name fails, and so does none at all.
        assertEquals(Set.of("Hopper bottom"), highlighted);
        // The primary dialog is dismissed without a pick, so the chosen type stays as it was.
        app.dialog().dismiss();
        app.settle();

        // Alternates: scrolling changes no choice.
        app.click(R.id.fragment_my_profile_tv_alternative_trailer_type);
        // Nothing is read per row. Scrolling alone must leave select-all unchecked and the chosen
        // alternates unchanged after Done.
        scrollThrough((RecyclerView) app.view(R.id.dialog_alternate_traler_rvList), row -> { });
        assertFalse(checked(app, R.id.dialog_alternate_traler_cbSelectAll));
        app.click(R.id.dialog_alternate_traler_tv_done);
        assertEquals("Flatbed, End dump", app.text(R.id.fragment_my_profile_tv_alternative_trailer_type));
    }

    /**
     * Lays the list out one row high and scrolls it a row at a time to the end and back, as a user
     * does on a small screen, handing each row view shown after each step to shown. No row view is
     * kept aside for its own row, as on a longer list, so rows are shown in views that showed
     * other rows.
     */
    private static void scrollThrough(RecyclerView list, Consumer<View> shown) {
        // With cache size 0, each view scrolled off goes to the recycled pool and is bound again
        // to another row.
        list.setItemViewCacheSize(0);
        // The first pass measures with unspecified size (spec 0) and lays the list out tall, only
        // to learn the first row's height.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        // Every row is taken to have the first row's height; with no rows, getChildAt(0) returns
        // null.
        int height = list.getChildAt(0).getHeight();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        // The list is now exactly one row high and 480 wide.
        list.layout(0, 0, 480, height);
        int rows = list.getAdapter().getItemCount();
        // Trace with 3 rows: steps 0 to 2 scroll down one row height each and steps 3 to 5 scroll
        // back up, so every row passes through the visible window twice.
        for (int step = 0; step < 2 * rows; step++) {
            list.scrollBy(0, step < rows ? height : -height);
            for (int i = 0; i < list.getChildCount(); i++) {
                shown.accept(list.getChildAt(i));
            }
        }
    }

    @Test
    public void profileChecksBeforeSaving() {
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        menu(app, R.id.fragment_slide_menu_ll_profile);

        // A five-digit mobile number gives the valid-number message before the business name is
        // looked at.
        app.type(R.id.fragment_my_profile_et_mobile_no, "12345").click(R.id.fragment_my_profile_btn_update);
        assertEquals(app.activity.getString(R.string.enter_valid_mobile_no_msg), app.alert());
        // With a 10-digit number, emptying the business name gives the next refusal.
        app.ok().type(R.id.fragment_my_profile_et_mobile_no, "5551230001").type(R.id.fragment_my_profile_et_businessname, "")
                .click(R.id.fragment_my_profile_btn_update);
        assertEquals(app.activity.getString(R.string.buisness_not_blank_msg), app.alert());
    }
}
