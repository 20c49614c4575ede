package net.solnonex.sushiru.free;

import android.widget.TextView;

/**
 * Stand-in for a MobFox banner (see NetworkBanner).
 */
public class MobfoxBanner extends NetworkBanner {

    TextView mobfoxBanner;

    public MobfoxBanner(AdBannerManager manager, PaneController controller) {
        super(manager, controller, "MobFox", "#a04000");
        // The same view as the inherited field, kept under this class's own name.
        mobfoxBanner = view;
    }
}
