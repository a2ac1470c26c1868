/*
 * Calls the app's web service classes directly and checks their status, message and code. It also
 * checks what sign-in stores in the MbLoads application's Preference, role and permissions.
 */
package com.mitaza.mbloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mitaza.mbloads.utils.Preference;
import com.mitaza.mbloads.webservices.WSForgotPassword;
import com.mitaza.mbloads.webservices.WSLogin;
import com.mitaza.mbloads.webservices.WSLogout;
import com.mitaza.mbloads.webservices.WSProfileComplete;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own web service classes against the stub backend. */
@RunWith(RobolectricTestRunner.class)
public class WebServicesTest {

    private final AppDriver driver = new AppDriver();
    private final MbLoads app = (MbLoads) RuntimeEnvironment.getApplication();

    @Test
    public void signInAsDriverThenAsContractorFillsPreferenceAndRole() {
        WSLogin login = new WSLogin(app);
        login.executeService("driver@example.com", "secret1", "driver");
        Preference preference = app.getPreference();
        // Status 1 marks success. Success leaves a non-empty token and, for a driver, the
        // accept_load permission.
        assertEquals(1, login.getStatus());
        assertFalse(preference.getToken().isEmpty());
        assertTrue(app.isDriver());
        assertTrue(app.getUserPermissions().contains("accept_load"));

        // A second sign-in on the same application overwrites the stored role with contractor.
        login = new WSLogin(app);
        login.executeService("contractor@example.com", "secret2", "contractor");
        assertEquals(1, login.getStatus());
        assertEquals("contractor", preference.getRole());
        assertFalse(app.isDriver());
    }

    @Test
    public void wrongPasswordAndUnknownEmailAreRefusedWithAMessage() {
        WSLogin login = new WSLogin(app);
        login.executeService("driver@example.com", "wrong", "driver");
        // Status 0 with a message, and the token stays empty.
        assertEquals(0, login.getStatus());
        assertFalse(login.getMessage().isEmpty());
        assertEquals("", app.getPreference().getToken());

        WSForgotPassword forgot = new WSForgotPassword(app);
        forgot.executeService("nobody@example.com", "driver");
        assertEquals(0, forgot.getStatus());
        assertFalse(forgot.getMessage().isEmpty());
    }

    @Test
    public void aLoggedOutTokenGetsCode101() {
        new WSLogin(app).executeService("driver@example.com", "secret1", "driver");
        // Logging out invalidates the token the sign-in stored.
        new WSLogout(app).executeService();

        WSProfileComplete check = new WSProfileComplete(app);
        check.executeService();
        assertEquals(0, check.getStatus());
        // A call with the logged-out token fails with status 0 and code 101.
        assertEquals(101, check.getCode());
    }
}
