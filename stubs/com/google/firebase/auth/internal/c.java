// Firebase stand-in: told of the user an auth call signed in, with the user's token.
package com.google.firebase.auth.internal;

public interface c {
    void a(String token, v user);
}
