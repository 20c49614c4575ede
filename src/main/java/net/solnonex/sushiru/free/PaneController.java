package net.solnonex.sushiru.free;

import android.view.View;

/**
 * Holds one ad banner chosen by type and tracks its state flags and timestamps. Only the banner
 * field matching type is created; the others stay null.
 */
public class PaneController {

    MyApp app;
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

    AdBannerManager callbacks;
    OfferBanner textPanel;
    AdmobBanner listPanel;
    MopubBanner gridPanel;
    MobfoxBanner slidePanel;

    public PaneController(Integer paneType, MyApp contextApp, AdBannerManager counterpart) {
        this.app = contextApp;
        this.type = paneType;
        this.callbacks = counterpart;

        active = false;
        completed = false;
        resumed = false;
        paused = false;
        suspended = false;
        pausedAtMillis = 0l;
        completedAtMillis = 0l;
        startedAtMillis = 0l;

        // Type codes: 0 OfferBanner, 1 AdmobBanner, 2 MopubBanner, 5 MobfoxBanner. Any other value
        // creates no banner.
        if (this.type == 0) {
            this.textPanel = new OfferBanner(counterpart);
        }

        if (this.type == 1) {
            this.listPanel = new AdmobBanner(counterpart, this);
        }

        if (this.type == 2) {
            this.gridPanel = new MopubBanner(counterpart, this);
        }

        if (this.type == 5) {
            this.slidePanel = new MobfoxBanner(counterpart, this);
        }
    }

    /**
     * Weight for this pane's banner type, read from the manager. Type 0 and unknown types give 0.
     */
    public int getSize() {
        int result = 0;

        if (type == 1) {
            result = this.callbacks.admobWeight;
        }

        if (type == 2) {
            result = this.callbacks.mopubWeight;
        }

        if (type == 5) {
            result = this.callbacks.mobFoxWeight;
        }

        return result;
    }

    /**
     * Returns null for types with no banner.
     */
    public View getPanelView() {
        if (this.type == 0) {
            return this.textPanel.offerLayout;
        }

        if (this.type == 1) {
            return this.listPanel.adView;
        }

        if (this.type == 2) {
            return this.gridPanel.mopubView;
        }

        if (this.type == 5) {
            return this.slidePanel.mobfoxBanner;
        }

        return null;
    }

    /**
     * Only types 1, 2 and 5 are released; the type 0 banner is left as is.
     */
    public void refresh() {
        if (this.type == 1) {
            this.listPanel.release();
        }

        if (this.type == 2) {
            this.gridPanel.release();
        }

        if (this.type == 5) {
            this.slidePanel.release();
        }
    }

    /**
     * The flags and start time are set before rotate() is called on the manager.
     */
    public void start() {
        this.active = true;
        this.paused = false;
        this.suspended = false;
        this.startedAtMillis = System.currentTimeMillis();

        callbacks.rotate();
    }

    public void deactivate() {
        this.active = false;
        this.suspended = false;
    }

    /**
     * No method here clears completed, so it stays true once set.
     */
    public void complete() {
        this.active = false;
        this.completed = true;
        this.suspended = true;
        this.completedAtMillis = System.currentTimeMillis();
    }

    /**
     * resume() resets pausedAtMillis to 0, so 0 means no pause is in progress.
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
     * open() pauses the banner and close() resumes it. Type 0 does nothing in either.
     */
    public void open() {
        if (this.type == 1) {
            this.listPanel.pause();
        }

        if (this.type == 2) {
            this.gridPanel.pause();
        }

        if (this.type == 5) {
            this.slidePanel.pause();
        }
    }

    public void close() {
        if (this.type == 1) {
            this.listPanel.resume();
        }

        if (this.type == 2) {
            this.gridPanel.resume();
        }

        if (this.type == 5) {
            this.slidePanel.resume();
        }
    }
}
