/*
 * Stand-in for the Play licensing library's obfuscator. Nothing is stored through it here, since
 * the stand-in LicenseChecker never gets an answer to keep.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
