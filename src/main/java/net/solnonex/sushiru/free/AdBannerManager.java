package net.solnonex.sushiru.free;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;

import java.util.ArrayList;
import java.util.Random;

// *********************************************************************************************************************
// AD BANNER MANAGER
// *********************************************************************************************************************
public class AdBannerManager {


    // *****************************************************************************************************************
    // BASE VARS, CONST
    // *****************************************************************************************************************

    // *** Context
    MyApp app;
    Activity activity;
    RelativeLayout bannerContainer;
    /**
     * Slot list. Index 0 is always the zero banner added in the constructor; it is never recreated
     * and never picked by rotation.
     */
    ArrayList<PaneController> banners;

    // *** Controller vars
    int currentIndex = 0;

    // *** Components (used to set up banners)
    String admobId = "";
    String mopubId320 = "";
    String mopubId728 = "";
    String mobFoxId = "";

    // *** Weights (0 means disabled)
    int mopubWeight;
    int admobWeight;
    int mobFoxWeight;

    // *** Config (what is hardcoded)
    int bannerTtlMs = 10 * 60 * 1000;       // age after which an active banner is recreated, in ms
    /**
     * 14 s is just under the 15 s rotation interval, so a banner paused at one tick is already
     * older than this delay at the next.
     */
    int rotateDelayMs = 14000;              // how long a banner stays shown before it may be replaced, in ms
    int rotateIntervalMs = 15000;           // how often rotation runs, in ms
    /**
     * Age since completion after which an inactive banner is recreated.
     */
    int reloadIntervalMs = 120000;          // in ms
    /**
     * Age since completion after which a suspended banner is recreated.
     */
    int reloadIntervalZeroMs = 120000;      // in ms


    // *****************************************************************************************************************
    // BASE STATE FLAGS
    // *****************************************************************************************************************

    Boolean paused = false;
    /**
     * Set while a fade-out/fade-in pair runs. rotate and replaceBanner do nothing until
     * showBanner ends it (after its fade-in, or at once without a view) or stop/start clears it.
     */
    Boolean transitioning = false;
    Boolean orientationLocked = false;


    // *****************************************************************************************************************
    // BASE LOOP VARS
    // *****************************************************************************************************************

    Handler handler = new Handler();
    /**
     * Rotation loop: each run reschedules itself every rotateIntervalMs until stop or
     * onVisibilityChanged(false) removes the callback.
     */
    Runnable rotation = new Runnable() {
        @Override
        public void run() {
            rotate();
            handler.postDelayed(this, rotateIntervalMs);
        }
    };


    // *****************************************************************************************************************
    // CONSTRUCTOR
    // *****************************************************************************************************************
    public AdBannerManager(MyApp app) {

        // Order matters here. The zero pane goes in first so it takes index 0, and preferences
        // load before the MoPub configuration reads mopubId320.
        this.app = app;

        // *** Create controllers for zero banners
        banners = new ArrayList<PaneController>();

        // *** Init zero pane
        banners.add(new PaneController(0, this.app, this));

        // *** Loading preference variables
        loadPreferences();

        // *** Initializing Mopub Library
        SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(mopubId320).build();

        MoPub.initializeSdk(this.app, sdkConfiguration, createInitListener());
    }


    // *****************************************************************************************************************
    // CHECK AND RECREATE
    // *****************************************************************************************************************
    // Recreates a banner that is paused or inactive once it is older than its reload interval
    private void checkAndRecreate(int index) {

        Log.i("EVOADS", "\u0421heckAndRecreate "+ index);

        // The zero banner is never recreated.
        if (index == 0)
            return;

        // With the defaults, an active banner is rebuilt once it started over 600000 ms ago, and
        // an inactive one 120000 ms after it completed.
        Long now = System.currentTimeMillis();

        // * Reference to a controller on this ad slot
        PaneController controller = banners.get(index);
        // Only banners that are paused or inactive are considered.
        if (controller.paused || !controller.active) {

            // Suspended banners are judged by reloadIntervalZeroMs since completion and skip the
            // ttl/reload check below.
            if (controller.suspended) {
                if (controller.completedAtMillis < now - reloadIntervalZeroMs)
                    recreateBanner(index);
                return;
            }

            // * An active banner is recreated after its ttl, an inactive one after the reload interval
            if (  (     controller.active
                        ? controller.startedAtMillis  < now.longValue() - bannerTtlMs
                        : controller.completedAtMillis < now.longValue() - reloadIntervalMs
                  )
                ) {
                recreateBanner(index);
            }

        }
    }


    // *****************************************************************************************************************
    // SHOW BANNER
    // *****************************************************************************************************************
    private void showBanner(Integer index)
    {
        Log.i("EVOADS", "Show banner: " + index.toString());

        // * Getting a refrrence to a controller
        final PaneController controller = banners.get(index);
        // A controller without a view leaves the zero banner shown.
        if (controller.getPanelView() != null) {

            // * Pause
            controller.pause();

            // * Adding a banner to the viewpane
            bannerContainer.addView(controller.getPanelView());
            // The banner starts transparent and fades to opaque in 200 ms.
            controller.getPanelView().setAlpha(0f);
            controller.getPanelView().setVisibility(View.VISIBLE);

            // * Align
            RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams)(controller.getPanelView()).getLayoutParams());
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            controller.getPanelView().setLayoutParams(params);

            // * Animation
            controller.getPanelView()
                    .animate()
                    .alpha(1f)
                    .setDuration(200)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {

                            controller.getPanelView().setVisibility(View.VISIBLE);
                            controller.getPanelView().setAlpha(1f);
                            // Clearing the flag here ends the transition begun in replaceBanner
                            // and lets rotation run again.
                            transitioning = false;

                        }
                    });

        } else {
            // nothing to show: the zero banner takes the slot and rotation goes on
            showZeroBanner();
            transitioning = false;
        }
    }


    // *****************************************************************************************************************
    // REPLACE BANNER
    // *****************************************************************************************************************
    private void replaceBanner (Integer oldIndex,
                                final Integer newIndex
    ) {

        Log.i("EVOREPLACE", "Replace banner " + oldIndex.toString() + " to " + newIndex.toString());

        // A second replace during an animation is dropped.
        if (transitioning) return;
        transitioning = true;
        // currentIndex moves to the new banner before the animation. recreateBanner therefore no
        // longer treats the old index as shown, and checkAndRecreate below may rebuild it.
        this.currentIndex = newIndex;

        // * Getting a reference
        final PaneController thisBanner = banners.get(oldIndex);
        if (thisBanner.getPanelView() != null) {
            thisBanner.resume();

            // * Animating
            thisBanner.getPanelView()
                    .animate()
                    .alpha(0.0f)
                    .setDuration(200)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {

                            // * Hiding
                            Log.i("EVOADS", "onAnimationEnd, will show next = " + newIndex.toString());
                            thisBanner.getPanelView().setVisibility(View.GONE);

                            // * Removing all and returning alpha
                            hideAllBanners();
                            // Alpha returns to 1 so the view is opaque the next time it is shown.
                            thisBanner.getPanelView().setAlpha(1f);

                            // * Recreating the old banner if needed
                            checkAndRecreate(oldIndex);

                            // * Attaching a new pane
                            showBanner(newIndex);

                        }
                    });
        } else {
            Log.i("EVOADS", "ERROR: Now get view is null");
            // nothing to fade out: the new banner is shown at once
            hideAllBanners();
            showBanner(newIndex);
        }

    }


    // *****************************************************************************************************************
    // RECREATE THE BANNER
    // *****************************************************************************************************************
    // * The zero banner and the currently shown one are never recreated
    private void recreateBanner (int index)
    {
        Log.i("EVOADS", "Recreate or refresh "+ index);

        if (index == 0)
            return;

        if (index == currentIndex)
            return;

        Log.i("EVOADS", "Recreating " + index);

        // {} Clean up the old controller
        PaneController oldController = banners.get(index);
        // The type is kept so the replacement belongs to the same network.
        Integer type = oldController.type;
        oldController.release();

        // {} Create a new controller of the same type in the same slot, so no index shifts
        PaneController newController = new PaneController(type, app, this);
        banners.set(index, newController);

    }


    // *****************************************************************************************************************
    // INITIALIZE LIBRARY
    // *****************************************************************************************************************
    private SdkInitializationListener createInitListener() {

        return new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {

                Log.i("MOPUB", "onInitializationFinished");

            }
        };
    }


    // *****************************************************************************************************************
    // ADD MISSING BANNERS TO THE ARRAYS
    // *****************************************************************************************************************
    // * types: 0 - zero banner, 1 - AdMob, 2 - MoPub, 5 - MobFox
    private void addMissingBanners()
    {
        Boolean admob = false;
        Boolean mopub = false;
        Boolean mobfox = false;

        // Finds which networks already have controllers, so repeated start calls do not add
        // duplicates.
        for (int x = 0; x < this.banners.size(); x++) {
            if (this.banners.get(x).type == 1) admob = true;
            if (this.banners.get(x).type == 2) mopub = true;
            if (this.banners.get(x).type == 5) mobfox = true;
        }

        // Networks are added only when isNewInstall is true, which is false during the first 24
        // hours after install.
        if (isNewInstall()) {

            if (!admob && (admobWeight > 0)) {
                banners.add(new PaneController(1, this.app, this));
            }

            // MoPub and MobFox get two controllers each; AdMob gets one.
            if (!mopub && (mopubWeight > 0)) {
                banners.add(new PaneController(2, this.app, this));
                banners.add(new PaneController(2, this.app, this));
            }

            if (!mobfox && (mobFoxWeight > 0)) {
                banners.add(new PaneController(5, this.app, this));
                banners.add(new PaneController(5, this.app, this));
            }

        }
    }


    // *****************************************************************************************************************
    // SHOW ZERO BANNER
    // *****************************************************************************************************************
    private void showZeroBanner()
    {
        // *** Show zero-index banner
        Log.i("EVOADS", "Show zero banner");

        PaneController controller = banners.get(0);
        controller.pause();

        // * Showing zero-banner (just is added to bannerContainer)
        bannerContainer.addView(controller.getPanelView());
        controller.getPanelView().setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) (controller.getPanelView()).getLayoutParams());
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        controller.getPanelView().setLayoutParams(params);
        // With the zero banner current, the next rotate always looks for a replacement.
        currentIndex = 0;

    }


    // *****************************************************************************************************************
    // HIDE ALL BANNERS
    // *****************************************************************************************************************
    // * it hides all currently shown banners and empties the container.
    private void hideAllBanners()
    {

        PaneController b;
        for (int x = 0; x < this.banners.size(); x++) {
            b = this.banners.get(x);

            // Reset so no hidden banner counts as shown or recently paused.
            b.resumed = false;
            b.pausedAtMillis = 0L;

            if (b.getPanelView() != null)
                b.getPanelView().setVisibility(View.GONE);
        }
        bannerContainer.removeAllViews();
    }


    // *****************************************************************************************************************
    // CONTROLS: STOP, START, CONFIGURATION CHANGE, ON VISIBILITY CHANGED
    // *****************************************************************************************************************

    public void stop()
    {
        // paused also makes any direct rotate call, such as the one from
        // handleConfigurationChange, return at once.
        paused = true;
        handler.removeCallbacks(rotation);

        // *** Stopping all banners
        hideAllBanners();
        // Any unfinished fade is abandoned, so the flag is cleared here.
        transitioning = false;

        for (int x = 0; x < this.banners.size(); x++) {
            banners.get(x).pauseAd();
        }
    }


    public void start(Activity activity, RelativeLayout bannerContainer) {

        this.bannerContainer = bannerContainer;
        this.activity = activity;

        // Without ads, everything is hidden and rotation stays paused.
        if (app.isFree == false) {
            onVisibilityChanged(app.isFree);
            return;
        }

        // The height is 55 dp normally and 95 dp on large and extra-large screens, converted with
        // rounding. Density 1.5 gives 55 × 1.5 + 0.5 = 83 px; density 2.0 gives 110 px.
        int adHeightDp = 55;
        if ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
            adHeightDp = 95;
        if ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
            adHeightDp = 95;

        float scale = app.getResources().getDisplayMetrics().density;
        int adHeightPx = (int) (adHeightDp * scale + 0.5f);
        ViewGroup.LayoutParams bannerContainerLayoutParams = this.bannerContainer.getLayoutParams();
        bannerContainerLayoutParams.height = adHeightPx;
        bannerContainerLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        this.bannerContainer.setLayoutParams(bannerContainerLayoutParams);

        // Order matters: weights are reloaded before missing banners are added, the zero banner
        // sets currentIndex to 0, and paused is cleared before rotate, which returns early while
        // paused.
        hideAllBanners();
        transitioning = false;
        loadPreferences();
        addMissingBanners();
        showZeroBanner();
        paused = false;

        // The first rotation runs at once; the loop then repeats every rotateIntervalMs.
        rotate();
        handler.postDelayed(rotation, rotateIntervalMs);

        for (int x = 0; x < this.banners.size(); x++) {
            banners.get(x).resumeAd();
        }

    }


    public void handleConfigurationChange(Configuration newConfig) {

        boolean orientationPortrait = false;
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientationPortrait = true;
        }

        PaneController b;
        for (int x = 0; x < this.banners.size(); x++) {
            b = this.banners.get(x);

            // {} Recreating AdMob banners
            if (b.type == 1) {
                // While orientationLocked is false, only a change to portrait rebuilds AdMob
                // banners other than the shown one, each in its own slot.
                if (orientationPortrait != this.orientationLocked) {
                    if (orientationLocked == false && x != currentIndex) {
                        b.release();
                        PaneController newController = new PaneController(1, app, this);
                        banners.set(x, newController);
                    }
                }
            }
        }

        // * Picking a most relevant banner
        rotate();
    }


    /**
     * A true value does nothing here; rotation resumes only through start.
     */
    public void onVisibilityChanged(Boolean visible) {

        // * Hide banners if there is no ads
        if (visible == false) {
            handler.removeCallbacks(rotation);
            hideAllBanners();
            paused = true;
            return;
        }
    }


    // *****************************************************************************************************************
    // TOOLS
    // *****************************************************************************************************************
    boolean isNewInstall() {

        Long time = System.currentTimeMillis();

        // firstInstallTime needs API 9. On older versions, or if the package lookup fails, this
        // returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            long installed;
            try {
                installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).firstInstallTime;
            } catch (PackageManager.NameNotFoundException e) {
                return true;
            }

            // {} Within the first 24 hours after install, returns false.
            if (time - installed < AlarmManager.INTERVAL_DAY) {
                return false;
            }
        }

        return true;
    }


    // *****************************************************************************************************************
    // SWITCH BANNER (when we need to switch it)
    // *****************************************************************************************************************
    public void rotate()
    {

    // *** REPLACES показываемый баннер на другой баннер (взвешано выбранный из существующего списка баннеров этой ячейки)

        if (paused) return;
        if (transitioning) return;

        Log.i("EVOADS", "Rotate");

        Boolean needsChange = false;
        Long time = System.currentTimeMillis();

        // *** Deciding on change
        needsChange = (banners.get(currentIndex).pausedAtMillis < time.longValue() - rotateDelayMs) || !banners.get(currentIndex).active;
        if (currentIndex == 0 || needsChange == true) needsChange = true;
        else needsChange = !banners.get(currentIndex).active;

        if (needsChange == true) {

            // maxWeight starts at 1 so the division below never uses zero; only non-zero slots count
            // toward it.
            int maxWeight = 1;
            int ry;
            double a, b;
            PaneController controller;

            // *** Making calculations for a weight-based randomizer
            for (int x = 1; x < this.banners.size(); x++) {
                controller = this.banners.get(x);
                if (controller.getWeight() > maxWeight) {
                    maxWeight = controller.getWeight();
                }
            }

            // *** Calculating weighted-based probability to change to new banner
            for (Integer x = 0; x < this.banners.size(); x++) {
                controller = this.banners.get(x);
                if (x != 0) {
                    // Inactive banners score 0 and get a chance to be recreated.
                    if (controller.active == false) {
                        controller.ratio = 0.0;
                        checkAndRecreate(x);
                    } else {
                        if (x != currentIndex) {
                            // Each active banner other than the shown one draws a random integer
                            // in [0, Integer.MAX_VALUE) scaled by weight / maxWeight. With weights 10
                            // and 1, the second draws from a tenth of the range. The highest score
                            // wins.
                            ry = new Random().nextInt(Integer.MAX_VALUE);
                            a = controller.getWeight();
                            b = maxWeight;
                            controller.ratio = ry * (a / b);
                        } else {
                            // The shown banner scores 0, so it is not picked again.
                            controller.ratio = 0.0;
                        }
                    }
                } else {
                    controller.ratio = 0.0;
                }
                Log.i("EVOADS", "Banner " + x.toString() + ": probability " + controller.ratio.toString());
            }

            int selected = 0;
            for (int x = 0; x < this.banners.size(); x++) {
                // The strict comparison keeps the lowest index on ties, so when every score is 0
                // the zero banner is selected.
                if (banners.get(x).ratio > banners.get(selected).ratio)
                    selected = x;
            }
            // When nothing else scored and the shown banner is still active, it stays.
            if (currentIndex != 0 && selected == 0 && banners.get(currentIndex).active == true)
                selected = currentIndex;

            // *** Replacing the shown banner if another one was picked
            if ((selected != currentIndex) && banners.get(selected).active && banners.get(selected).getPanelView() != null) {
                replaceBanner(currentIndex, selected);
            }

        } else {
            Log.i("EVOADS", "ROTATE: No need to replace.");
        }

    }


    // *****************************************************************************************************************
    // LOAD PREFERENCES (defaults or updates)
    // *****************************************************************************************************************

    public void loadPreferences() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.app);

        // Stored weights override these defaults. In this class the weights only decide, in
        // addMissingBanners, whether a network gets controllers.
        int default_mopubWeight = 1;
        mopubWeight = prefs.getInt("MopubWeight", default_mopubWeight);

        int default_admobWeight = 10;
        admobWeight = prefs.getInt("AdmobWeight", default_admobWeight);

        int default_mobFoxWeight = 1;
        mobFoxWeight = prefs.getInt("MobFoxWeight", default_mobFoxWeight);

        mopubId320 = prefs.getString("MopubID320", "");
        mopubId728 = prefs.getString("MopubID728", "");
        admobId = prefs.getString("AdmobID", "");
        mobFoxId = prefs.getString("MobFoxID", "");

        // *** If no keys inserted, the weight becomes zero
        if (mopubId320.equals(""))
            mopubWeight = 0;
        // MoPub needs both the 320 and the 728 id; a missing one disables it.
        if (mopubId728.equals(""))
            mopubWeight = 0;
        if (admobId.equals(""))
            admobWeight = 0;
        if (mobFoxId.equals(""))
            mobFoxWeight = 0;

    }


    public void destroy() {
        Log.i("EVOADS", "Destroy");
    }


}
