// Firebase stand-in: the result of a sign-in.
package com.google.firebase.auth;

import android.os.Parcelable;

public interface d extends Parcelable {
}
