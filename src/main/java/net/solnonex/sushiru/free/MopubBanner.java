package net.solnonex.sushiru.free;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for a MoPub banner (the ad network is not rebuilt): a plain placeholder view that
 * reports its ad as loaded to its PaneController once created, as the network's load callback
 * would, unless it was released first.
 */
public class MopubBanner {

    TextView mopubView;
    boolean released = false;

    public MopubBanner(AdBannerManager manager, final PaneController controller) {
        mopubView = OfferBanner.placeholder(manager.app, "MoPub", "#6a1b9a");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!released) controller.start();
            }
        });
    }

    public void release() {
        released = true;
        if (mopubView.getParent() != null) ((ViewGroup) mopubView.getParent()).removeView(mopubView);
    }

    public void pause() {
    }

    public void resume() {
    }
}
