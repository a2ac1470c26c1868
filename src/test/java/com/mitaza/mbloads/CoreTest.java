/*
 * Checks three app-wide rules on the Robolectric application. Preference getters return their
 * defaults until set, and again after clearAllPreferenceData. Utils.isUserPermissionsChanged
 * reports true and stores the list only when the incoming JSON array differs from the stored one.
 * WSUtil.callServiceHttpPost answers an unreachable server with WSConstants.getNetworkError().
 */
package com.mitaza.mbloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mitaza.mbloads.utils.Preference;
import com.mitaza.mbloads.utils.Utils;
import com.mitaza.mbloads.webservices.WSConstants;
import com.mitaza.mbloads.webservices.WSUtil;
import com.squareup.okhttp.FormEncodingBuilder;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.Arrays;

/** The rules the whole app rests on: stored values, permission changes, network failures. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    /**
     * Cast to MbLoads, so every test here needs the test application to be that class.
     */
    private final MbLoads app = (MbLoads) RuntimeEnvironment.getApplication();

    @Test
    public void preferenceGivesDefaultsUntilSetAndAfterClearing() {
        Preference preference = app.getPreference();
        assertEquals("", preference.getToken());
        assertEquals("0", preference.getNotificationCount());
        assertEquals("", preference.getUpdateProfile());

        preference.setToken("abc");
        preference.setNotificationCount("5");
        preference.setPushEnabled(true);
        preference.clearAllPreferenceData();

        assertEquals("", preference.getToken());
        assertEquals("0", preference.getNotificationCount());
        assertFalse(preference.isPushEnabled());
    }

    @Test
    public void permissionsChangeOnlyWhenTheListDiffers() throws Exception {
        // From the fresh application state the first list counts as a change and is stored as
        // given, in its order.
        assertTrue(Utils.isUserPermissionsChanged(new JSONArray("[\"accept_load\",\"view_rate\"]"), app));
        assertEquals(Arrays.asList("accept_load", "view_rate"), app.getUserPermissions());

        // The same list again, and a null array, both return false and leave the stored list as it
        // was.
        assertFalse(Utils.isUserPermissionsChanged(new JSONArray("[\"accept_load\",\"view_rate\"]"), app));
        assertFalse(Utils.isUserPermissionsChanged(null, app));
        assertEquals(Arrays.asList("accept_load", "view_rate"), app.getUserPermissions());

        assertTrue(Utils.isUserPermissionsChanged(new JSONArray("[\"view_rate\"]"), app));
        assertEquals(Arrays.asList("view_rate"), app.getUserPermissions());
    }

    @Test
    public void aCallThatReachesNoServerGivesTheNetworkError() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port, and closing the socket at the end of
        // the block leaves nothing listening there, so the POST that follows cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String reply = new WSUtil().callServiceHttpPost("http://127.0.0.1:" + port + "/api/v3/users/login",
                new FormEncodingBuilder().add("email", "a@b.c").build());
        assertEquals(WSConstants.getNetworkError(), reply);
    }
}
