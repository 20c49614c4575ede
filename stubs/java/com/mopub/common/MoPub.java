// Stand-in for the MoPub SDK (ad service, not rebuilt): initialisation reports finished at once.
package com.mopub.common;

import android.content.Context;

public class MoPub {

    public static void initializeSdk(Context context, SdkConfiguration configuration, SdkInitializationListener listener) {
        // Called at once inside initializeSdk; MoPub reports finish asynchronously.
        listener.onInitializationFinished();
    }
}
