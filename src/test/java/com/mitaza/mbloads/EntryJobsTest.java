/*
 * Runs the entry flows from a fresh launch against the stub server. They cover the entry screen, a
 * stored login that opens home or is refused, signing in by role, forgot password, registering a
 * driver with an avatar, and browsing loads without signing in. Helpers fill the whole
 * registration form, drag the seek bar with synthetic touch events, count the loads list and cut
 * the dialog part out of the screen dump. Some tests reach past the UI: they set Preference values
 * before launch, or call WSGetProfile and WSRegistration directly, to check what the server stored
 * or how a null avatar is sent.
 */
package com.mitaza.mbloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.mitaza.mbloads.activity.HomeActivity;
import com.mitaza.mbloads.activity.LoginActivity;
import com.mitaza.mbloads.model.AlternativeTrailerTypeModel;
import com.mitaza.mbloads.model.GetProfileModel;
import com.mitaza.mbloads.model.RegistrationModel;
import com.mitaza.mbloads.utils.Constants;
import com.mitaza.mbloads.utils.Preference;
import com.mitaza.mbloads.webservices.WSGetProfile;
import com.mitaza.mbloads.webservices.WSRegistration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Jobs 1-5, from the launcher: the entry screen and a stored login, signing in as a driver or a
 * contractor, forgot password, registering a driver, browsing loads without login.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // as AppStart; the picked avatar is decoded into its view
public class EntryJobsTest {

    @Test
    public void launchShowsTheEntryScreenAndAStoredLoginOpensHome() {
        // With nothing stored, launch ends on LoginActivity.
        AppDriver app = new AppDriver().launch();
        assertTrue(app.activity instanceof LoginActivity);
        assertEquals("Sign in", app.text(R.id.fragment_login_btnSignIn));
        assertEquals("Register", app.text(R.id.fragment_login_btnRegister));
        assertEquals("Slide to skip login", app.text(R.id.slider_label));

        // The first Sign in tap opens the sign-in form; the second, with both fields filled,
        // submits it.
        app.click(R.id.fragment_login_btnSignIn).type(R.id.fragment_login_etEmailId, "driver@example.com")
                .type(R.id.fragment_login_etPassword, "secret1").click(R.id.fragment_login_btnSignIn);
        assertTrue(app.activity instanceof HomeActivity);

        // Started again with the login stored: check_profile, then home without the entry screen.
        app.launch();
        assertTrue(app.activity instanceof HomeActivity);
        assertEquals("Dashboard", app.text(R.id.actionbar_with_toggle_tv_title));
    }

    @Test
    public void aStoredLoginTheServerNoLongerKnowsAsksToSignInAgain() {
        AppDriver app = new AppDriver();
        Preference preference = ((MbLoads) RuntimeEnvironment.getApplication()).getPreference();
        // A token, user id and role are stored before launch so the app takes the stored-login
        // path, and the stub server does not accept this token.
        preference.setToken("expired-token");
        preference.setUserId("1");
        preference.setRole("driver");

        app.launch();
        assertEquals("Your session has expired. Please sign in again.", app.alert());
        app.ok();
        assertTrue(app.activity instanceof LoginActivity);
        assertEquals("Sign in", app.text(R.id.fragment_login_btnSignIn));
        // After OK the token reads back as the empty default, so the refused login is no longer
        // stored.
        assertEquals("", preference.getToken());
    }

    @Test
    public void theRoleChosenAtSignInDecidesTheHomeTabs() {
        // A driver without accept_load has no Available tab.
        AppDriver app = new AppDriver().signIn("driver3@example.com", "secret4", false);
        assertTrue(app.activity instanceof HomeActivity);
        MbLoads mbLoads = (MbLoads) app.activity.getApplication();
        // isDriver follows the role sent at sign-in, here the false argument.
        assertTrue(mbLoads.isDriver());
        assertEquals(View.GONE, app.activity.findViewById(R.id.fragment_tab_available).getVisibility());
        assertEquals("Assigned", app.text(R.id.fragment_tab_assigned));

        // The same phone, fresh: a contractor sees every tab.
        mbLoads.getPreference().clearAllPreferenceData();
        // The same AppDriver signs in again after the preferences are cleared, and isDriver now
        // follows the contractor role.
        app.signIn("contractor@example.com", "secret2", true);
        assertTrue(app.activity instanceof HomeActivity);
        assertFalse(mbLoads.isDriver());
        assertEquals("Available", app.text(R.id.fragment_tab_available));
    }

    @Test
    public void signInChecksTheFieldsAndTheRole() {
        AppDriver app = new AppDriver().launch().click(R.id.fragment_login_btnSignIn);
        // Checks run in order: empty e-mail, then format, then empty password. Each alert must be
        // dismissed with ok() before typing again.
        app.click(R.id.fragment_login_btnSignIn);
        assertEquals(app.activity.getString(R.string.alert_enter_email), app.alert());
        app.ok().type(R.id.fragment_login_etEmailId, "driver@example").click(R.id.fragment_login_btnSignIn);
        assertEquals(app.activity.getString(R.string.alert_valid_email), app.alert());
        // Spaces around a valid address get past the format check, so the next refusal is the
        // missing password.
        app.ok().type(R.id.fragment_login_etEmailId, " driver@example.com ").click(R.id.fragment_login_btnSignIn);
        assertEquals(app.activity.getString(R.string.alert_enter_password), app.alert());

        // A driver's account signed in as a contractor: the server's message, no home.
        app.ok().type(R.id.fragment_login_etPassword, "secret1").click(R.id.radioBtnContractor)
                .click(R.id.fragment_login_btnSignIn);
        assertEquals("This account is not registered as a contractor.", app.alert());
        assertTrue(app.activity instanceof LoginActivity);
    }

    @Test
    public void forgotPasswordShowsTheEmailAndSendsTheChosenRole() {
        AppDriver app = new AppDriver().launch().click(R.id.fragment_login_btnSignIn)
                .click(R.id.fragment_login_tvForgotPassword);
        assertEquals("Forgot Password", app.text(R.id.actionbar_with_toggle_tv_title));
        app.click(R.id.frag_frgt_pass_btnSend);
        assertEquals(app.activity.getString(R.string.alert_enter_email), app.alert());

        // A known e-mail opens a dialog that repeats the address, and its OK returns to the
        // sign-in form.
        app.ok().type(R.id.frag_frgt_pass_etEmailID, "driver2@example.com").click(R.id.frag_frgt_pass_btnSend);
        assertEquals("driver2@example.com", app.text(R.id.dlg_frgt_pass_tvEmailId));
        app.click(R.id.dlg_frgt_pass_btnOk);
        assertEquals("Forgot password?", app.text(R.id.fragment_login_tvForgotPassword));

        // With Contractor chosen the request names that role, which this driver's e-mail is not.
        app.click(R.id.radioBtnContractor).click(R.id.fragment_login_tvForgotPassword)
                .type(R.id.frag_frgt_pass_etEmailID, "driver2@example.com").click(R.id.frag_frgt_pass_btnSend);
        assertEquals("No contractor account is registered with this e-mail address.", app.alert());
    }

    @Test
    public void aRegisteredDriverSignsInWithTheGivenPassword() throws Exception {
        AppDriver app = new AppDriver().launch().click(R.id.fragment_login_btnRegister);
        assertEquals("Register", app.text(R.id.actionbar_with_toggle_tv_title));
        // fillRegistration picks row 1 of the primary list and rows 0 and 3 of the alternates; the
        // asserted texts show what those rows hold.
        fillRegistration(app, "tom.reed@example.com");
        assertEquals("Flatbed", app.text(R.id.fragment_create_driver_tv_primary_trailer_type));
        assertEquals("Hopper bottom, Belly dump", app.text(R.id.fragment_create_driver_tv_alternative_trailer_type));
        // The date pickers were confirmed unchanged, so the cargo date equals today in the
        // Constants.DATE_FORMATE_DD_MMM_YYYY pattern.
        String today = new SimpleDateFormat(Constants.DATE_FORMATE_DD_MMM_YYYY).format(new Date());
        assertEquals(today, app.text(R.id.fragment_create_driver_btn_cargo));

        // The avatar, picked from the gallery through the picker dialog.
        File picture = new File(app.activity.getCacheDir(), "tom.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // An 8x8 ARGB bitmap compressed to PNG gives a real image file in the cache directory
            // for the avatar view to decode.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        app.click(R.id.fragment_create_driver_ib_change_image);
        // The gallery entry is clicked on the view itself, and the intent it starts is answered
        // with RESULT_OK and the file's Uri.
        app.view(R.id.dialog_image_picker_gallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(app.activity).getNextStartedActivityForResult();
        shadowOf(app.activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        app.settle();

        app.click(R.id.fragment_create_driver_bv_add);
        assertEquals("Registration successful. Sign in with your e-mail address and the password welcome1.", app.alert());
        app.ok();
        // Success returns to the entry screen, where Register shows again.
        assertEquals("Register", app.text(R.id.fragment_login_btnRegister));

        app.click(R.id.fragment_login_btnSignIn).type(R.id.fragment_login_etEmailId, "tom.reed@example.com")
                .type(R.id.fragment_login_etPassword, "welcome1").click(R.id.fragment_login_btnSignIn);
        assertTrue(app.activity instanceof HomeActivity);

        // Called directly after signing in as the new driver. executeService(null) returns that
        // driver's profile and fills the alternate list read below.
        WSGetProfile profile = new WSGetProfile(app.activity);
        GetProfileModel model = profile.executeService(null);
        assertEquals("Tom Reed", model.getName());
        assertEquals("Flatbed", model.getPrimaryTrailerType());
        List<String> alternates = new ArrayList<>();
        for (AlternativeTrailerTypeModel alternate : profile.getAlternativeTrailerTypeModelArrayList()) {
            alternates.add(alternate.getName());
        }
        assertEquals(List.of("Hopper bottom", "Belly dump"), alternates);
        // The server keeps the cargo date in the yyyy-MM-dd form that LocalDate.toString gives,
        // while the form shows it as dd MMM,yyyy.
        assertEquals(LocalDate.now().toString(), model.getCargoExpDate());
        // Only the ending is compared: the stored avatar is matched on the picked file's name.
        assertTrue(model.getAvatar(), model.getAvatar().endsWith("tom.png"));
    }

    @Test
    public void aRegistrationWithoutAnAvatarPathIsSent() {
        AppDriver app = new AppDriver().launch();
        RegistrationModel model = new RegistrationModel();
        model.setName("Ann Lee");
        model.setEmailId("ann.lee@example.com");
        model.setContactNumber("5553334444");
        // A null avatar is still sent; status 1 and the success message show the request went
        // through without an image path.
        model.setAvatar(null);
        WSRegistration registration = new WSRegistration(app.activity);
        registration.executeService(model);
        assertEquals(1, registration.getStatus());
        assertEquals("Registration successful. Sign in with your e-mail address and the password welcome1.", registration.getMessage());
    }

    @Test
    public void registrationChecksTheFormAndShowsTheServersRefusal() {
        AppDriver app = new AppDriver().launch().click(R.id.fragment_login_btnRegister);
        app.click(R.id.fragment_create_driver_bv_add);
        // An empty form stops at the name check.
        assertEquals("Please enter your name.", app.alert());
        app.ok();

        fillRegistration(app, "driver@example.com");
        // Nine digits fail the 10-digit check. With ten the request goes on, and the server
        // refuses this already-registered e-mail.
        app.type(R.id.fragment_create_driver_et_mobile_no, "555111222").click(R.id.fragment_create_driver_bv_add);
        assertEquals("Please enter a valid 10 digit mobile number.", app.alert());
        app.ok().type(R.id.fragment_create_driver_et_mobile_no, "5551112222").click(R.id.fragment_create_driver_bv_add);
        assertEquals("An account with this e-mail address already exists.", app.alert());
        app.ok();
        // After the refusal the register form stays open.
        assertEquals("Register", app.text(R.id.actionbar_with_toggle_tv_title));
    }

    @Test
    public void loadsWithoutLoginOpenFromTheSliderAndFromSignIn() {
        AppDriver app = new AppDriver().launch();
        // A full drag from the thumb to the far end opens the loads list.
        slide(app, true, 1f);
        assertEquals("Available Loads", app.text(R.id.actionbar_with_toggle_tv_title));
        assertTrue(loadCount(app) > 1);
        assertFalse(app.text(R.id.row_available_loads_tv_comodity).isEmpty());
        // Tapping a load without login shows a dialog containing the contact-admin text.
        app.row(R.id.fragment_loads_without_login_lv_loads, 1);
        assertTrue(dialogText(app), dialogText(app).contains(app.activity.getString(R.string.alert_please_contact_admin)));
        app.ok();

        // Back returns to the entry screen with the seek bar reset to 0.
        app.click(R.id.actionbar_with_back_ib_back);
        assertEquals("Register", app.text(R.id.fragment_login_btnRegister));
        assertEquals(0, ((SeekBar) app.view(R.id.slider_seekbar)).getProgress());

        // The same list also opens from the sign-in form's continue-without-login link.
        app.click(R.id.fragment_login_btnSignIn).click(R.id.fragment_login_tvContinueWithOutLogin);
        assertEquals("Available Loads", app.text(R.id.actionbar_with_toggle_tv_title));
        assertTrue(loadCount(app) > 1);
    }

    /** A pull made offline stops its spinner. */
    @Test
    public void loadsWithoutLoginPulledOfflineStopTheSpinner() {
        AppDriver app = new AppDriver().launch();
        slide(app, true, 1f);
        // Network is turned off through MessageJobsTest's helper before HomeJobsTest's pull
        // gesture on the refresh layout.
        MessageJobsTest.online(app, false);
        HomeJobsTest.pull(app, R.id.fragment_loads_without_login_swipe_refresh_layout);
        app.settle();
        // The no-internet alert must show, and the refresh spinner must be stopped rather than
        // left running.
        assertEquals(app.activity.getString(R.string.alert_no_internet), app.alert());
        assertFalse(((SwipeRefreshLayout) app.view(R.id.fragment_loads_without_login_swipe_refresh_layout)).isRefreshing());
    }

    @Test
    public void theSliderOpensLoadsOnlyWhenSlidToTheEnd() {
        AppDriver app = new AppDriver().launch();
        // A drag from the thumb to 0.6 of the width does not reach the end, so progress is back at
        // 0.
        slide(app, true, 0.6f);
        assertEquals(0, ((SeekBar) app.view(R.id.slider_seekbar)).getProgress());
        // A tap at the far end, not on the thumb, does not move it either.
        slide(app, false, 1f);
        // Progress stays 0 and the entry screen is still shown.
        assertEquals(0, ((SeekBar) app.view(R.id.slider_seekbar)).getProgress());
        assertEquals("Sign in", app.text(R.id.fragment_login_btnSignIn));

        // Only a drag from the thumb to the full width opens the list.
        slide(app, true, 1f);
        assertEquals("Available Loads", app.text(R.id.actionbar_with_toggle_tv_title));
    }

    /** Fills every field of the registration form, picking trailer types and today's dates. */
    private static void fillRegistration(AppDriver app, String email) {
        // Every value is fixed except the e-mail, so one call can make a new account and another a
        // duplicate.
        app.type(R.id.fragment_create_driver_et_name, "Tom Reed").type(R.id.fragment_create_driver_et_email_id, email)
                .type(R.id.fragment_create_driver_et_mobile_no, "5551112222")
                .type(R.id.fragment_create_driver_et_buisness, "Reed Hauling").type(R.id.fragment_create_driver_et_id, "H-3301")
                .type(R.id.fragment_create_driver_et_policy_name, "Prairie Mutual")
                .type(R.id.fragment_create_driver_et_policy_number, "PM-1002");
        app.click(R.id.fragment_create_driver_tv_primary_trailer_type).row(R.id.dialog_primary_traler_rv_type, 1);
        app.click(R.id.fragment_create_driver_tv_alternative_trailer_type).row(R.id.dialog_alternate_traler_rvList, 0)
                .row(R.id.dialog_alternate_traler_rvList, 3).click(R.id.dialog_alternate_traler_tv_done);
        // Each date button opens a picker whose OK is pressed without a change, which keeps
        // today's date.
        app.click(R.id.fragment_create_driver_btn_genral).ok();
        app.click(R.id.fragment_create_driver_btn_auto).ok();
        app.click(R.id.fragment_create_driver_btn_cargo).ok();
    }

    /**
     * Drags the slider's seek bar as a finger does, to the fraction "to" of its width, starting on
     * the thumb or, if not fromThumb, at that end point itself.
     */
    private static void slide(AppDriver app, boolean fromThumb, float to) {
        // The decor view is measured and laid out at 480x854 so the bar has a width and thumb
        // bounds to work from.
        View root = app.activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(854, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 854);
        SeekBar bar = (SeekBar) app.view(R.id.slider_seekbar);
        float end = bar.getWidth() * to;
        // The thumb's x in bar coordinates is its drawable's centre plus the left padding minus
        // the thumb offset. When fromThumb is false, the touch starts where it ends.
        float start = fromThumb ? bar.getThumb().getBounds().exactCenterX() + bar.getPaddingLeft() - bar.getThumbOffset() : end;
        float y = bar.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // Trace: DOWN at start, then ten MOVEs 10 ms apart, each a tenth further (move 5 sits at
        // start + (end - start) / 2), then UP at end at 110 ms.
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, start, y, 0));
        for (int i = 1; i <= 10; i++) {
            bar.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, start + (end - start) * i / 10, y, 0));
        }
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, end, y, 0));
        app.settle();
    }

    /**
     * Counts adapter items, not laid-out rows, so loads off screen count too.
     */
    private static int loadCount(AppDriver app) {
        return ((ListView) app.view(R.id.fragment_loads_without_login_lv_loads)).getAdapter().getCount();
    }

    /** The texts of the dialog on top. */
    private static String dialogText(AppDriver app) {
        String screen = app.screen();
        // Takes everything from the first "== dialog" marker to the end of the dump. With no
        // marker, indexOf gives -1 and substring throws.
        return screen.substring(screen.indexOf("== dialog"));
    }
}
