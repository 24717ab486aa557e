/*
 * Stand-in for the licence library's obfuscator of stored responses, written for this project.
 * The stand-in LicenseChecker refuses every check and stores nothing, so there is nothing to
 * obfuscate.
 */
package com.android.vending.licensing;

public class AESObfuscator {

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
