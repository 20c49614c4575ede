// Stand-in for the Play licensing client's callback interface (paid editions only).
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
