package net.solnonex.sushiru.free;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for a AdMob banner (the ad network is not rebuilt): a plain placeholder view that
 * reports its ad as loaded to its PaneController once created, as the network's load callback
 * would.
 */
public class AdmobBanner {

    TextView adView;

    public AdmobBanner(AdBannerManager manager, final PaneController controller) {
        adView = OfferBanner.placeholder(manager.app, "AdMob", "#2e7d32");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                controller.start();
            }
        });
    }

    public void release() {
        if (adView.getParent() != null) ((ViewGroup) adView.getParent()).removeView(adView);
    }

    public void pause() {
    }

    public void resume() {
    }
}
