// Firebase stand-in: sign-in is not rebuilt. Anonymous sign-in completes at once with a fresh
// anonymous user.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.internal.p;
import com.google.firebase.auth.internal.v;
import com.google.firebase.c_2;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final Map<c_2, FirebaseAuth> instances = new HashMap<>();

    private v currentUser;

    public static synchronized FirebaseAuth getInstance(c_2 app) {
        FirebaseAuth auth = instances.get(app);
        if (auth == null) {
            auth = new FirebaseAuth();
            instances.put(app, auth);
        }
        return auth;
    }

    /** The signed-in user; null before sign-in. */
    public v a() {
        return currentUser;
    }

    /** Anonymous sign-in. */
    public Task<d> d() {
        // Always makes a new user, unlike Firebase, which hands back the anonymous user already
        // signed in.
        currentUser = new v(UUID.randomUUID().toString().replace("-", ""), true);
        return Tasks.forResult((d) new p(currentUser));
    }
}
