package net.solnonex.sushiru.free;

import android.widget.TextView;

/**
 * Stand-in for a MoPub banner (see NetworkBanner).
 */
public class MopubBanner extends NetworkBanner {

    TextView mopubView;

    public MopubBanner(AdBannerManager manager, PaneController controller) {
        super(manager, controller, "MoPub", "#6a1b9a");
        // The same view as the inherited field, kept under this class's own name.
        mopubView = view;
    }
}
