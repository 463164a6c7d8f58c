// Firebase stand-in: an error the in-memory database reports to listeners.
package com.google.firebase.a;

public class c_2 {
    private final String message;

    c_2(String message) {
        this.message = message;
    }

    /** The error as an exception. */
    public Exception b() {
        return new IllegalStateException(message);
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
