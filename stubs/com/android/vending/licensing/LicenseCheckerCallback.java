/*
 * Stand-in for the licence library's callback, written for this project: the licence library is
 * served by no registry. Only the members that MainActivity uses.
 */
package com.android.vending.licensing;

public interface LicenseCheckerCallback {

	/** Errors that the app itself causes; this stand-in never reports one. */
	enum ApplicationErrorCode {
	}

	void allow();

	void dontAllow();

	/**
	 * The enum passed here has no constants in this stub, unlike the library's, which names codes
	 * such as INVALID_PACKAGE_NAME.
	 */
	void applicationError(ApplicationErrorCode errorCode);
}
