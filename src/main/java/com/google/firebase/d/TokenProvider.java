/*
 * Declares a deprecated, SDK-kept source of asynchronous token results, with a refresh flag.
 */
package com.google.firebase.d;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.r;

@Deprecated
@KeepForSdk
public interface TokenProvider {
	@KeepForSdk
	Task<r> getToken(boolean refresh);
}
