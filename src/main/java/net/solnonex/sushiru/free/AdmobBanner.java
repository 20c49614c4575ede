package net.solnonex.sushiru.free;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for an AdMob banner (the ad network is not rebuilt): a plain placeholder view that
 * reports its ad as loaded to its PaneController once created, as the network's load callback
 * would, unless it was released first.
 */
public class AdmobBanner {

    TextView adView;
    boolean released = false;

    public AdmobBanner(AdBannerManager manager, final PaneController controller) {
        adView = OfferBanner.placeholder(manager.app, "AdMob", "#2e7d32");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!released) controller.start();
            }
        });
    }

    public void release() {
        released = true;
        if (adView.getParent() != null) ((ViewGroup) adView.getParent()).removeView(adView);
    }

    public void pause() {
    }

    public void resume() {
    }
}
