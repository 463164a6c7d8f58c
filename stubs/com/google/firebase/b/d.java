// Firebase stand-in: the publishing side of the event bus.
package com.google.firebase.b;

public interface d {
    void publish(a_2<?> event);
}
