// Firebase stand-in: a child-event listener of the in-memory database.
package com.google.firebase.a;

public interface a_2 {
    /** A child was added; previousChildName is the key before it in the query's order, or null. */
    void a(b_2 snapshot, String previousChildName);

    /** A child's value changed. */
    void b(b_2 snapshot, String previousChildName);

    /** A child was removed; the snapshot holds its last value. */
    void a(b_2 snapshot);

    /** A child moved in the query's order. */
    void c(b_2 snapshot, String previousChildName);

    /** The listener was cancelled, for example because the path may not be read. */
    void a(c_2 error);
}
