// Firebase stand-in: a query over the children at a path of the in-memory database.
package com.google.firebase.a;

import java.util.List;

public class l {
    final g_2 database;
    final List<String> path;
    final String orderBy;

    l(g_2 database, List<String> path, String orderBy) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
    }

    /** The same children, ordered by the value of their child of that name. */
    public l b(String child) {
        return new l(database, path, child);
    }

    /** The reference at this query's path. */
    public e_2 f() {
        return new e_2(database, path);
    }

    /** Adds a child-event listener: an added event for each child present, then every change. */
    public a_2 a(a_2 listener) {
        database.listen(this, listener);
        return listener;
    }

    public void b(a_2 listener) {
        database.unlisten(listener);
    }

    /** Adds a value listener: the current value, then the value after each change. */
    public o a(o listener) {
        database.listen(this, listener);
        return listener;
    }

    public void b(o listener) {
        database.unlisten(listener);
    }
}
