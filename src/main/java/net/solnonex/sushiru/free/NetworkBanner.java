package net.solnonex.sushiru.free;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * What the ad network banner stand-ins (AdmobBanner, MopubBanner, MobfoxBanner) share, the networks
 * not being rebuilt: a plain placeholder view that reports its ad as loaded to its PaneController
 * once created, as the network's load callback would, unless it was released first.
 */
class NetworkBanner {

    final TextView view;
    boolean released = false;

    NetworkBanner(AdBannerManager manager, final PaneController controller, String name, String color) {
        view = OfferBanner.placeholder(manager.app, name, color);
        // This is posted rather than called, so the subclass constructor finishes and the view can
        // be placed before start(). A release() before the post runs stops start() from being
        // called.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!released) controller.start();
            }
        });
    }

    public void release() {
        released = true;
        // This detaches the view from whatever parent holds it, so it can be added elsewhere. A
        // view never added is left alone.
        if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
    }

    /**
     * These are no-ops, since nothing here runs in the background.
     */
    public void pause() {
    }

    public void resume() {
    }
}
