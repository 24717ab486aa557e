/*
 * Stand-in for the licence library's policy, written for this project. The stand-in
 * LicenseChecker refuses every check, so the policy holds nothing.
 */
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {

	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
