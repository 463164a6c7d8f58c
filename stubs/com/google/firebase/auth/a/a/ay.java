// Firebase stand-in: the base of an auth call. Its TaskApiCall sends a request with the reply
// callback b; the reply (the account's uid and a token) lands in k and j, then d() ends the call
// through b(result) or a(status), which complete the task it was given.
package com.google.firebase.auth.a.a;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.firebase.auth.internal.v;
import com.google.firebase.c_2;

abstract class ay<ResultT, CallbackT> {
    /** Makes the user an answered uid stands for. */
    interface UserFactory {
        v a(c_2 app, String uid);
    }

    final int action;
    /** Send the request in its a() form, without declaring a feature. */
    protected boolean r;
    protected final am.Reply b = (uid, token) -> {
        this.k = uid;
        this.j = token;
        d();
    };
    protected c_2 c = c_2.d();
    /** The signed-in user the call acts for. */
    protected v d_3;
    /** Told of the user with its token when the call succeeds. */
    protected com.google.firebase.auth.internal.c e;
    protected bg<ResultT, CallbackT> g;
    protected UserFactory h = (app, uid) -> new v(uid, false);
    protected String j;
    protected String k;

    ay(int action) {
        this.action = action;
    }

    public abstract String a();

    public abstract TaskApiCall<am, ResultT> b();

    public abstract void d();

    protected void a(Status status) {
        g.fail(status);
    }

    protected void b(ResultT result) {
        g.succeed(result);
    }
}
