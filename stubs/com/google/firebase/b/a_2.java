// Firebase stand-in: an event on the components' event bus.
package com.google.firebase.b;

public class a_2<T> {
    private final Class<T> type;

    public a_2(Class<T> type) {
        this.type = type;
    }

    /** The event's type, which handlers subscribe to. */
    public Class<T> a() {
        return type;
    }
}
