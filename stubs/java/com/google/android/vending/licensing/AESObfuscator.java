// Stand-in for the Play licensing client's obfuscator: nothing is stored, so it keeps nothing.
package com.google.android.vending.licensing;

public class AESObfuscator {

    /**
     * Keeps no key; the library's derives one from these.
     */
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
