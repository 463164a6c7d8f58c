// Firebase stand-in: the auth features a call can declare.
package com.google.android.gms.internal.firebase_auth;

import com.google.android.gms.common.Feature;

public final class zze {
    public static final Feature a = new Feature("reauthenticate_with_phone_credential", 1L);

    private zze() {
    }
}
