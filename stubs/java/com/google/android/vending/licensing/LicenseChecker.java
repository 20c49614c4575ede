// Stand-in for the Play licensing client and its licence server: no licence server can be had
// here, so every check is answered as refused (not licensed).
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

    private static final int NOT_LICENSED = 0x231;

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
    }

    /**
     * Answers at once on the calling thread; the library replies later.
     */
    public void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(NOT_LICENSED);
    }

    public void onDestroy() {
    }
}
