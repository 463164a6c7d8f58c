// Firebase stand-in: the result of a sign-in for a user.
package com.google.firebase.auth.internal;

import android.os.Parcel;

import com.google.firebase.auth.d;

public class p implements d {
    private final v user;

    public p(v user) {
        this.user = user;
    }

    /** The signed-in user. */
    public v a() {
        return user;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(user.a());
        dest.writeInt(user.b() ? 1 : 0);
    }
}
