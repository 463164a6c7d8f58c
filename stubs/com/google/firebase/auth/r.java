// Firebase stand-in: the result of a token request (only named by TokenProvider).
package com.google.firebase.auth;

public class r {
}
