/*
 * Stand-in for the Play licensing library's policy (named l where MainActivity uses it), which no
 * registry serves. The refusing LicenseChecker stand-in consults no policy.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class l {

    public l(Context context, AESObfuscator obfuscator) {
    }
}
