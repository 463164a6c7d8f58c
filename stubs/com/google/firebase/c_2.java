// Firebase stand-in (firebase-common is not served): the app that auth and the database hang on.
package com.google.firebase;

public class c_2 {
    private static c_2 defaultApp;

    /** The default app, made on first use. */
    public static synchronized c_2 d() {
        if (defaultApp == null) {
            defaultApp = new c_2();
        }
        return defaultApp;
    }
}
