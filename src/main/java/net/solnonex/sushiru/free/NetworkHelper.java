package net.solnonex.sushiru.free;

import android.content.Context;

/**
 * Connectivity check handed to TtsSpeaker by the screens; the same check DBDownloadActivity makes.
 */
public class NetworkHelper {

    public boolean isNetworkAvailable(Context context) {
        // Delegates, so both callers apply one rule for being online.
        return DBDownloadActivity.isNetworkAvailable(context);
    }
}
