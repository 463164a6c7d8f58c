// Firebase stand-in: ends the task of one run of an auth call.
package com.google.firebase.auth.a.a;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

final class bg<ResultT, CallbackT> {
    private final ay<ResultT, CallbackT> call;
    private final TaskCompletionSource<ResultT> source;

    bg(ay<ResultT, CallbackT> call, TaskCompletionSource<ResultT> source) {
        this.call = call;
        this.source = source;
    }

    void succeed(ResultT result) {
        source.setResult(result);
    }

    /** Fails with the status code, naming the call. */
    void fail(Status status) {
        source.setException(new ApiException(new Status(status.getStatusCode(), call.a())));
    }
}
