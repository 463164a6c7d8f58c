// Firebase stand-in: a signed-in user.
package com.google.firebase.auth.internal;

public class v {
    private final String uid;
    private final boolean anonymous;

    public v(String uid, boolean anonymous) {
        this.uid = uid;
        this.anonymous = anonymous;
    }

    /** The user's id. */
    public String a() {
        return uid;
    }

    /** Whether the user signed in anonymously. */
    public boolean b() {
        return anonymous;
    }
}
