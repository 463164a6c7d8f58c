// Firebase stand-in: a reauthentication request made from a phone credential.
package com.google.android.gms.internal.firebase_auth;

import com.google.firebase.auth.u;

import java.util.HashMap;
import java.util.Map;

public class zzby {
    private final u credential;
    private final String data;

    public zzby(u credential, String data) {
        this.credential = credential;
        this.data = data;
    }

    public u getCredential() {
        return credential;
    }

    /** The request as plain fields, as it goes over the wire. */
    public Map<String, Object> a() {
        Map<String, Object> fields = new HashMap<>();
        fields.put("phoneNumber", credential.getPhoneNumber());
        fields.put("mayCreateAccount", credential.mayCreateAccount());
        fields.put("data", data);
        return fields;
    }
}
