/*
 * Stand-in for the Play licensing library's obfuscator, which no registry serves. The refusing
 * LicenseChecker stand-in stores no response, so there is nothing to obfuscate.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {

    /**
     * Unlike the library, this builds no cipher.
     */
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
