/*
 * Wraps a phone credential into a reauthentication request, sends it through a task API call, and
 * accepts the resulting user only when it matches the current one. The flag r chooses both the
 * required feature set and which form of the request is sent. After the call, d builds the user
 * from h, c and k and compares it with d_3 before it reports success.
 */
package com.google.firebase.auth.a.a;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.android.gms.internal.firebase_auth.zzby;
import com.google.android.gms.internal.firebase_auth.zze;
import com.google.firebase.auth.u;

@VisibleForTesting
final class ReauthenticateWithPhoneCredentialCall extends ay<com.google.firebase.auth.d, com.google.firebase.auth.internal.c> {
	private final zzby request;

	public ReauthenticateWithPhoneCredentialCall(u phoneAuthCredential, String data) {
		super(2);
		Preconditions.checkNotNull(phoneAuthCredential, "credential cannot be null");
		this.request = new zzby(phoneAuthCredential.a(false), data);
	}

	@Override
	public final String a() {
		return "reauthenticateWithPhoneCredentialWithData";
	}

	@Override
	public final TaskApiCall<am, com.google.firebase.auth.d> b() {
		// When r is set, no feature is demanded and only the request's a() payload is sent.
		// Otherwise the zze.a feature is required and automatic resolution of missing features
		// stays off.
		return TaskApiCall.<am, com.google.firebase.auth.d>builder().setAutoResolveMissingFeatures(false).setFeatures(r ? null : new Feature[]{zze.a}).run((client, taskSource) -> {
			this.g = new bg<>(this, taskSource);
			if (this.r) {
				client.d_().a(this.request.a(), this.b);
			} else {
				client.d_().a(this.request, this.b);
			}
		}).build();
	}

	@Override
	public final void d() {
		com.google.firebase.auth.internal.v user = this.h.a(this.c, this.k);
		// A case-insensitive mismatch fails the call with status 17024 and skips the e.a update.
		if (this.d_3.a().equalsIgnoreCase(user.a())) {
			this.e.a(this.j, user);
			b(new com.google.firebase.auth.internal.p(user));
			return;
		}
		a(new Status(17024));
	}
}
