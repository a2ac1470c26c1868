/*
 * Robolectric tests of the settings and change password screens, each opened from the slide menu
 * through menu, with switch states read through checked. After toggling switches the tests check
 * the app's Preference right away. They then log out and sign in again to see that the server kept
 * the values. Contact us is checked twice: once with Robolectric recording the browser intent, and
 * once with activity checking on so that no browser resolves. The password test walks the form's
 * validation in order, from local checks to the server's answer.
 */
package com.mitaza.mbloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CompoundButton;

import com.mitaza.mbloads.activity.HomeActivity;
import com.mitaza.mbloads.activity.LoginActivity;
import com.mitaza.mbloads.utils.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings (the switches, contact us) and change password, from the slide menu of a signed-in
 * user, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private static AppDriver menu(AppDriver app, int item) {
        // Opens the slide menu, clicks the item and returns the driver, so calls can be chained.
        return app.click(R.id.actionbar_with_toggle_ib_toggle).click(item);
    }

    private static boolean checked(AppDriver app, int id) {
        return ((CompoundButton) app.view(id)).isChecked();
    }

    @Test
    public void driverSwitchesAreKeptByTheServerAndContactUsOpensItsPage() {
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        menu(app, R.id.fragment_slide_menu_tv_settings);
        assertEquals(app.activity.getString(R.string.settings_header_title), app.text(R.id.actionbar_with_toggle_tv_title));
        // The server's starting switches for the driver: alerts, push and email on, text off.
        assertTrue(checked(app, R.id.frag_settings_tbAlerts));
        assertTrue(checked(app, R.id.frag_settings_tbPushNotifications));
        assertFalse(checked(app, R.id.frag_settings_tbText));
        assertTrue(checked(app, R.id.frag_settings_tbEmail));

        // Flips text on, email off and alerts off. Preference reflects each click before any
        // sign-in again.
        app.click(R.id.frag_settings_tbText).click(R.id.frag_settings_tbEmail).click(R.id.frag_settings_tbAlerts);
        Preference preference = ((MbLoads) app.activity.getApplication()).getPreference();
        assertTrue(preference.isTextEnabled());
        assertFalse(preference.isEmailEnabled());
        assertFalse(preference.isAlertEnabled());

        app.view(R.id.frag_settings_llContactUs).performClick();
        // Robolectric records the started activity instead of launching a browser.
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://portal.example/fleetmgtsystem/pages/locations", page.getDataString());

        // signed in again, the switches come from the server
        app.settle();
        menu(app, R.id.fragment_slide_menu_tv_logout);
        assertTrue(app.activity instanceof LoginActivity);
        app.signIn("driver@example.com", "secret1", false);
        menu(app, R.id.fragment_slide_menu_tv_settings);
        // Every flipped switch comes back from the server in its new state, while the untouched
        // push switch stays on.
        assertFalse(checked(app, R.id.frag_settings_tbAlerts));
        assertTrue(checked(app, R.id.frag_settings_tbPushNotifications));
        assertTrue(checked(app, R.id.frag_settings_tbText));
        assertFalse(checked(app, R.id.frag_settings_tbEmail));
    }

    @Test
    public void aSwitchFlippedWhileASaveRunsIsSavedToo() {
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        menu(app, R.id.fragment_slide_menu_tv_settings);
        // text on, then email off while the first save is still running
        app.view(R.id.frag_settings_tbText).performClick();
        app.view(R.id.frag_settings_tbEmail).performClick();
        app.settle();
        // Two update_settings calls: the second flip gets a save of its own instead of being
        // dropped.
        assertEquals(2, app.server().calls("users/update_settings"));
        Preference preference = ((MbLoads) app.activity.getApplication()).getPreference();
        assertTrue(preference.isTextEnabled());
        assertFalse(preference.isEmailEnabled());

        // signed in again, the switches come from the server
        menu(app, R.id.fragment_slide_menu_tv_logout);
        app.signIn("driver@example.com", "secret1", false);
        menu(app, R.id.fragment_slide_menu_tv_settings);
        assertTrue(checked(app, R.id.frag_settings_tbText));
        assertFalse(checked(app, R.id.frag_settings_tbEmail));
    }

    @Test
    public void contactUsWithoutABrowserSaysSo() {
        AppDriver app = new AppDriver().signIn("driver@example.com", "secret1", false);
        // With activity checking on, starting an intent that nothing resolves fails. This takes
        // the app into its no-browser path.
        shadowOf(app.activity.getApplication()).checkActivities(true);
        menu(app, R.id.fragment_slide_menu_tv_settings).click(R.id.frag_settings_llContactUs);
        assertEquals("There are no browsers installed.", ShadowToast.getTextOfLatestToast());
        // After the toast the user stays on settings.
        assertEquals(app.activity.getString(R.string.settings_header_title), app.text(R.id.actionbar_with_toggle_tv_title));
    }

    @Test
    public void contractorChangesThePasswordAfterItsChecks() {
        AppDriver app = new AppDriver().signIn("contractor@example.com", "secret2", true);
        menu(app, R.id.fragment_slide_menu_tv_settings);
        // the alerts switch is for drivers only
        assertFalse(app.screen().contains("frag_settings_tbAlerts"));

        app.click(R.id.frag_settings_llChangePasword);
        assertEquals(app.activity.getString(R.string.change_password_header_title), app.text(R.id.actionbar_with_toggle_tv_title));
        // An empty form fails first, on the old password.
        app.click(R.id.frag_change_pass_btnSave);
        assertEquals(app.activity.getString(R.string.alert_enter_old_pass), app.alert());
        app.ok().type(R.id.frag_change_pass_etOldPassword, "secret2").type(R.id.frag_change_pass_etNewPassword, "short1")
                .click(R.id.frag_change_pass_btnSave);
        assertEquals(app.activity.getString(R.string.alert_new_pass_regex_validation), app.alert());
        app.ok().type(R.id.frag_change_pass_etNewPassword, "newpass12").type(R.id.frag_change_pass_etConfirmPassword, "newpass13")
                .click(R.id.frag_change_pass_btnSave);
        assertEquals(app.activity.getString(R.string.alert_new_pass_and_confirm_pass_do_not_match), app.alert());
        app.ok().type(R.id.frag_change_pass_etConfirmPassword, "newpass12").type(R.id.frag_change_pass_etOldPassword, "secret9")
                .click(R.id.frag_change_pass_btnSave);
        assertEquals("Your current password is incorrect.", app.alert());

        app.ok().type(R.id.frag_change_pass_etOldPassword, "secret2").click(R.id.frag_change_pass_btnSave);
        assertEquals("Your password has been changed successfully.", app.alert());
        app.ok();
        // A successful change returns to settings.
        assertEquals(app.activity.getString(R.string.settings_header_title), app.text(R.id.actionbar_with_toggle_tv_title));

        menu(app, R.id.fragment_slide_menu_tv_logout);
        app.signIn("contractor@example.com", "secret2", true);
        // After the change, the old password is refused and the new one signs in.
        assertEquals("The password you entered is incorrect.", app.alert());
        app.ok().signIn("contractor@example.com", "newpass12", true);
        assertTrue(app.activity instanceof HomeActivity);
    }
}
