/*
 * Checks DeviceAuth.AuthState. A state made with loggedWith reports being logged in only for its
 * own profile and equals a state built field by field. logout turns that same object into an
 * anonymous logged-out state.
 */
package com.gartaria.android.device.api.device.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeviceAuthTest {

    @Test
    public void aLoggedInStateChecksItsProfileAndLogsOut() {
        DeviceAuth.AuthState state = DeviceAuth.AuthState.loggedWith(DeviceAuth.AuthState.ADMIN_USER);
        assertTrue(state.isLoggedIn(DeviceAuth.AuthState.ADMIN_USER));
        assertFalse(state.isLoggedIn(DeviceAuth.AuthState.SUPERVISOR_USER));
        // loggedWith must yield exactly this three-argument state, including the one-byte array
        // {1}.
        assertEquals(new DeviceAuth.AuthState("admin", DeviceAuth.AuthState.State.LOGGED_IN, new byte[]{1}), state);

        // logout changes this instance in place, and the assertions below check the same object.
        state.logout();
        assertFalse(state.isLoggedIn());
        assertEquals(new DeviceAuth.AuthState(DeviceAuth.AuthState.ANONYMOUS_USER, DeviceAuth.AuthState.State.LOGGED_OUT), state);
    }
}
