/*
 * Wraps one ad banner chosen by a numeric type and tracks its state flags and timestamps for the
 * shared AdBannerManager. Each type-switched method forwards to whichever banner object the
 * constructor created for that type; the other banner fields stay null.
 */
package net.solnonex.sushiru.free;

import android.view.View;

public class PaneController {

    MyApp app;
    /**
     * Type codes used: 0 OfferBanner, 1 AdmobBanner, 2 MopubBanner, 5 MobfoxBanner; no banner is
     * created for any other value.
     */
    Integer type;
    Boolean active = false;
    Boolean completed = false;
    Boolean paused = false;
    Boolean suspended = false;
    Boolean enabled = false;
    Boolean resumed = false;
    Double ratio = 0d;
    Long pausedAtMillis = 0l;
    Long completedAtMillis = 0l;
    Long startedAtMillis = 0l;

    AdBannerManager manager;
    OfferBanner offerBanner;
    AdmobBanner admobBanner;
    MopubBanner mopubBanner;
    MobfoxBanner mobfoxBanner;

    public PaneController(Integer paneType, MyApp contextApp, AdBannerManager manager) {
        this.app = contextApp;
        this.type = paneType;
        this.manager = manager;

        active = false;
        completed = false;
        resumed = false;
        paused = false;
        suspended = false;
        pausedAtMillis = 0l;
        completedAtMillis = 0l;
        startedAtMillis = 0l;

        if (this.type == 0) {
            this.offerBanner = new OfferBanner(manager);
        }

        if (this.type == 1) {
            this.admobBanner = new AdmobBanner(manager, this);
        }

        if (this.type == 2) {
            this.mopubBanner = new MopubBanner(manager, this);
        }

        if (this.type == 5) {
            this.mobfoxBanner = new MobfoxBanner(manager, this);
        }
    }

    /**
     * Reads this type's weight from the manager on each call, so changes there take effect at
     * once; type 0 and unknown types weigh 0.
     */
    public int getWeight() {
        int result = 0;

        if (type == 1) {
            result = this.manager.admobWeight;
        }

        if (type == 2) {
            result = this.manager.mopubWeight;
        }

        if (type == 5) {
            result = this.manager.mobFoxWeight;
        }

        return result;
    }

    /**
     * Returns null for any type without a banner.
     */
    public View getPanelView() {
        if (this.type == 0) {
            return this.offerBanner.offerLayout;
        }

        if (this.type == 1) {
            return this.admobBanner.adView;
        }

        if (this.type == 2) {
            return this.mopubBanner.mopubView;
        }

        if (this.type == 5) {
            return this.mobfoxBanner.mobfoxBanner;
        }

        return null;
    }

    /**
     * Type 0 has nothing to release.
     */
    public void release() {
        if (this.type == 1) {
            this.admobBanner.release();
        }

        if (this.type == 2) {
            this.mopubBanner.release();
        }

        if (this.type == 5) {
            this.mobfoxBanner.release();
        }
    }

    /**
     * The flags and start time are set before manager.rotate() runs.
     */
    public void start() {
        this.active = true;
        this.paused = false;
        this.suspended = false;
        this.startedAtMillis = System.currentTimeMillis();

        manager.rotate();
    }

    public void deactivate() {
        this.active = false;
        this.suspended = false;
    }

    /**
     * Marks the pane finished: inactive, suspended and stamped; deactivate, by contrast, clears
     * suspended and leaves completed and the timestamp untouched.
     */
    public void complete() {
        this.active = false;
        this.completed = true;
        this.suspended = true;
        this.completedAtMillis = System.currentTimeMillis();
    }

    /**
     * Sets both resumed and paused to true and records the time; resume clears resumed and the
     * time but leaves paused set.
     */
    public void pause() {
        resumed = true;
        paused = true;
        pausedAtMillis = System.currentTimeMillis();
    }

    public void resume() {
        resumed = false;
        pausedAtMillis = 0l;
    }

    /**
     * pauseAd() pauses the banner and resumeAd() resumes it. Type 0 does nothing in either.
     */
    public void pauseAd() {
        if (this.type == 1) {
            this.admobBanner.pause();
        }

        if (this.type == 2) {
            this.mopubBanner.pause();
        }

        if (this.type == 5) {
            this.mobfoxBanner.pause();
        }
    }

    public void resumeAd() {
        if (this.type == 1) {
            this.admobBanner.resume();
        }

        if (this.type == 2) {
            this.mopubBanner.resume();
        }

        if (this.type == 5) {
            this.mobfoxBanner.resume();
        }
    }
}
