package net.solnonex.sushiru.free;

import android.widget.TextView;

/**
 * Stand-in for an AdMob banner (see NetworkBanner).
 */
public class AdmobBanner extends NetworkBanner {

    TextView adView;

    public AdmobBanner(AdBannerManager manager, PaneController controller) {
        super(manager, controller, "AdMob", "#2e7d32");
        // The same view as the inherited field, kept under this class's own name.
        adView = view;
    }
}
