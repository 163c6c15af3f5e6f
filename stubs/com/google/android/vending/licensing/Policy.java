/*
 * Stand-in for the Play licensing library, which no registry serves. It holds only what
 * ActivityLicenseCheck uses: the answers that LicenseChecker gives its callback.
 */
package com.google.android.vending.licensing;

public interface Policy {
    int NOT_LICENSED = 1;
    int RETRY = 2;
}
