/*
 * Stand-in for the Play licensing library's policy. The licence server cannot be had here, so it
 * keeps nothing: the stand-in LicenseChecker refuses whatever the policy would allow.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
