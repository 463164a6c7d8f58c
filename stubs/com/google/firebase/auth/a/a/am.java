// Firebase stand-in: the auth client an auth call runs against, with its service: an in-memory
// table of phone accounts that answers a request with the account of the credential's number
// and a fresh token. execute() does the host's part of running a call's TaskApiCall.
package com.google.firebase.auth.a.a;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.internal.firebase_auth.zzby;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class am implements Api.AnyClient {
    /** How the service answers: the account's uid (null when there is none) and a token. */
    public interface Reply {
        void a(String uid, String token);
    }

    private final Map<String, String> accounts = new HashMap<>();

    public void addAccount(String phoneNumber, String uid) {
        accounts.put(phoneNumber, uid);
    }

    /** The service. */
    public am d_() {
        return this;
    }

    public void a(zzby request, Reply reply) {
        answer(request.getCredential().getPhoneNumber(), request.getCredential().mayCreateAccount(), reply);
    }

    public void a(Map<String, Object> request, Reply reply) {
        answer((String) request.get("phoneNumber"), (Boolean) request.get("mayCreateAccount"), reply);
    }

    private void answer(String phoneNumber, boolean mayCreateAccount, Reply reply) {
        if (!accounts.containsKey(phoneNumber) && mayCreateAccount) {
            accounts.put(phoneNumber, UUID.randomUUID().toString());
        }
        reply.a(accounts.get(phoneNumber), UUID.randomUUID().toString());
    }

    /** Runs the call's remote call against this client, as the API host would. */
    <R> Task<R> execute(ay<R, ?> call) throws ReflectiveOperationException {
        TaskApiCall<am, R> apiCall = call.b();
        TaskCompletionSource<R> source = new TaskCompletionSource<>();
        Method doExecute = TaskApiCall.class.getDeclaredMethod("doExecute", Api.AnyClient.class, TaskCompletionSource.class);
        doExecute.setAccessible(true);
        doExecute.invoke(apiCall, this, source);
        return source.getTask();
    }
}
