/*
 * Stand-in for the Play licensing library's callback, which no registry serves. Only what
 * MainActivity's LicenseCallback implements: a(reason) allow, b(reason) refuse, c(errorCode) error.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

    void a(int reason);

    void b(int reason);

    void c(int errorCode);
}
