// Firebase stand-in: a handler of events of one type.
package com.google.firebase.b;

public interface b_2<T> {
    void a(a_2<T> event);
}
