/*
 * Stand-in for the Play licensing library's checker, which no registry serves. It stands in for a
 * licence server and so always refuses: checkAccess answers later, on the main thread, with
 * b(NOT_LICENSED). Nothing passes it.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

    /** The reason handed to every refusal. */
    public static final int NOT_LICENSED = 1;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Ignores all three arguments; the library keeps the policy and key.
     */
    public LicenseChecker(Context context, l policy, String encodedPublicKey) {
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.b(NOT_LICENSED);
            }
        });
    }
}
