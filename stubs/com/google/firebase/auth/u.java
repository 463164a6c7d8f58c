// Firebase stand-in: a phone credential, naming the phone number it proves.
package com.google.firebase.auth;

public class u {
    private final String phoneNumber;
    private boolean mayCreateAccount = true;

    public u(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /** Whether the server may make a new account for an unknown number; returns this credential. */
    public u a(boolean mayCreateAccount) {
        this.mayCreateAccount = mayCreateAccount;
        return this;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public boolean mayCreateAccount() {
        return mayCreateAccount;
    }
}
