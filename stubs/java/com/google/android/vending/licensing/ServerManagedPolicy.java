// Stand-in for the Play licensing client's policy; the licence-server stand-in decides alone.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
