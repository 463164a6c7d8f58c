// Firebase stand-in: a value listener of the in-memory database.
package com.google.firebase.a;

public interface o {
    /** The value at the listened path, on attach and after each change. */
    void a(b_2 snapshot);

    /** The listener was cancelled, for example because the path may not be read. */
    void a(c_2 error);
}
