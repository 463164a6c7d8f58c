/*
 * Checks reauthentication with a phone credential against a client that holds two accounts. When
 * the number belongs to the current user, the call succeeds, its result carries that user, and the
 * callback receives that user. For another number it fails with status code 17024 and the callback
 * is never called, whichever value the request-form flag has.
 */
package com.google.firebase.auth.a.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.d;
import com.google.firebase.auth.internal.p;
import com.google.firebase.auth.internal.v;
import com.google.firebase.auth.u;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReauthenticateWithPhoneCredentialCallTest {
    private v told;

    /**
     * Builds a call for the given number with the current user set to "USER-1" and a callback that
     * stores the user it receives in told, then runs the call on the client.
     */
    private Task<d> reauthenticate(am client, String phoneNumber, boolean requestForm) throws Exception {
        ReauthenticateWithPhoneCredentialCall call = new ReauthenticateWithPhoneCredentialCall(new u(phoneNumber), "data");
        call.r = requestForm;
        call.d_3 = new v("USER-1", false);
        call.e = (token, user) -> told = user;
        return client.execute(call);
    }

    @Test
    public void succeedsForTheCurrentUserAndFailsWith17024ForAnother() throws Exception {
        am client = new am();
        client.addAccount("+49 208 1", "user-1");
        client.addAccount("+49 208 2", "user-2");

        Task<d> same = reauthenticate(client, "+49 208 1", false);
        assertTrue(same.isSuccessful());
        assertEquals("user-1", ((p) same.getResult()).a().a());
        // told must hold the matching user, which shows the callback ran on success.
        assertEquals("user-1", told.a());

        // Reset so that any callback during the failing runs would be caught by assertNull.
        told = null;
        // Both values of the flag must produce the same failure.
        for (boolean requestForm : new boolean[] {false, true}) {
            Task<d> other = reauthenticate(client, "+49 208 2", requestForm);
            assertFalse(other.isSuccessful());
            assertEquals(17024, ((ApiException) other.getException()).getStatusCode());
            assertNull(told);
        }
    }
}
