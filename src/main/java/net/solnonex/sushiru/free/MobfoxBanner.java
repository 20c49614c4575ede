package net.solnonex.sushiru.free;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for a MobFox banner (the ad network is not rebuilt): a plain placeholder view that
 * reports its ad as loaded to its PaneController once created, as the network's load callback
 * would, unless it was released first.
 */
public class MobfoxBanner {

    TextView mobfoxBanner;
    boolean released = false;

    public MobfoxBanner(AdBannerManager manager, final PaneController controller) {
        mobfoxBanner = OfferBanner.placeholder(manager.app, "MobFox", "#a04000");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!released) controller.start();
            }
        });
    }

    public void release() {
        released = true;
        if (mobfoxBanner.getParent() != null) ((ViewGroup) mobfoxBanner.getParent()).removeView(mobfoxBanner);
    }

    public void pause() {
    }

    public void resume() {
    }
}
