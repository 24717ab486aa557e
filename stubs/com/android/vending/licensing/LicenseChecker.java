/*
 * Stand-in for the licence checker, written for this project: the licence server it would ask
 * can't be had here, so every check is refused. No key, policy or setting makes it allow.
 */
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
	}

	/** Always answers as a licence server that refuses this copy. */
	public void checkAccess(LicenseCheckerCallback callback) {
		// Answers at once on the caller's thread, while the library's checker can answer later,
		// after the server replies.
		callback.dontAllow();
	}
}
