/*
 * Checks settings, the about screen, speech, the home-screen widget, the rate prompt, the ad area
 * and the paid licence check through Robolectric shadows of TextToSpeech, AppWidgetManager,
 * ConnectivityManager, package info, dialogs and toasts. Each test starts from the sample
 * dictionary and reuses show and click from BrowseTest. The ad test first runs ConfigLoader.load
 * against a local MirrorServer so ad ids and weights are stored before MainActivity builds its
 * banners, then sets AdBannerManager fields by hand to force each rotation case. The paid test
 * uses PaidMainActivity, whose resources report the paid edition.
 */
package net.solnonex.sushiru.free;

import static net.solnonex.sushiru.free.BrowseTest.click;
import static net.solnonex.sushiru.free.BrowseTest.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/** Jobs 8, 9 and 11 to 15: settings, about, speech, widget, rate prompt, ad area, licence check. */
@RunWith(RobolectricTestRunner.class)
public class FeaturesTest {

    private final MyApp app = (MyApp) RuntimeEnvironment.getApplication();
    /**
     * The default store; the rate prompt keeps its own "apprater" store, opened in its test.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() throws Exception {
        // Each test starts from a freshly installed sample.
        Sample.install(app);
    }

    @Test
    public void settingsAreStoredAtOnceAndRecolourTheScreen() {
        SettingsActivity settings = show(SettingsActivity.class, null).get();
        // Each control stores its value on the click itself, with no save step; the green theme is
        // stored as "3" and recolours this screen's own titles at once.
        click(settings, R.id.settings_themeButtonGreen);
        assertEquals("3", prefs.getString("listTheme", ""));
        assertEquals(app.getColor(R.color.greenword), ((TextView) settings.findViewById(R.id.settings_fontSizeTitleTextView)).getCurrentTextColor());
        click(settings, R.id.settings_articleNearListCheckBox);
        assertTrue(prefs.getBoolean("showArticleNearList", false));
        // The widget direction is stored as the direction's display string, not as a number.
        click(settings, R.id.settings_widgetRadioButton2);
        assertEquals(app.getString(R.string.direction2), prefs.getString("widgetDirection", ""));
        ((SeekBar) settings.findViewById(R.id.settings_fontSizeSeekBar)).setProgress(50);
        // The seek bar at 50 is shown as 25 in the sample text.
        assertEquals(app.getString(R.string.sampletext) + " - 25", ScreensTest.text(settings, R.id.settings_fontSizeSampleTextView));
    }

    @Test
    public void aboutShowsTheAppAndOpensThePrivacyPolicy() {
        AboutActivity about = show(AboutActivity.class, null).get();
        assertEquals(app.getString(R.string.shortname), ScreensTest.text(about, R.id.about_application));
        // The privacy button starts a VIEW intent whose data is a web address.
        click(about, R.id.about_priv_pol_button);
        Intent browser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("http"));
    }

    @Test
    public void aWordIsSpokenByThePlatformElseTheRemoteVoiceElseNotAtAll() {
        // Makes the shadow engine report this locale as available.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "GB", "female"));
        Intent cat = new Intent(app, WrdActivity.class).putExtra("dictid", 1).putExtra("direction", 1)
                .putExtra("descrhtml", "").putExtra("word", "cat").putExtra("caseword", "Cat");
        WrdActivity word = show(WrdActivity.class, cat).get();
        TtsSpeaker speaker = word.speechPlayer;
        // onInit is called by hand with SUCCESS, as the engine would call it after starting.
        speaker.onInit(android.speech.tts.TextToSpeech.SUCCESS);
        click(word, R.id.word_SpeechButton);
        // The speech button speaks the word extra, the lower-case "cat", not caseword.
        assertEquals("cat", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        // A direction-2 request is accepted with no toast; a second one while the first is still
        // running is refused with err_sdkbusy.
        speaker.speak("neko", 2);
        assertNull(ShadowToast.getTextOfLatestToast());
        speaker.speak("inu", 2);
        assertEquals(app.getString(R.string.err_sdkbusy), ShadowToast.getTextOfLatestToast());
        // Idling lets the first request finish before the next case.
        shadowOf(Looper.getMainLooper()).idle();

        // With no active network, a direction-2 request stops at once with the no-connection
        // toast.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        speaker.speak("neko", 2);
        assertEquals(app.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());

        // In reference mode a direction-1 request gives the not-initialised toast even though
        // onInit succeeded earlier.
        app.isReference = true;
        speaker.speak("cat", 1);
        assertEquals(app.getString(R.string.ttsnotinit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theWidgetShowsAnEntryOfItsDirectionAndOpensIt() {
        // Stored before the widget is created, so the first update already uses direction 2.
        prefs.edit().putString("widgetDirection", app.getString(R.string.direction2)).commit();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget runs the provider's update for a widget with this layout, and getViewFor
        // returns the views it set.
        int id = widgets.createWidget(Widget.class, R.layout.layout_widget);
        View view = widgets.getViewFor(id);
        String shown = ((TextView) view.findViewById(R.id.widgetWord)).getText().toString();
        // An empty search in direction 2 gives the pool the shown word must come from.
        List<String> direction2 = RulesTest.column(app.getDbHelper().searchWords("", 2), "caseword");
        assertTrue(shown, direction2.contains(shown));

        ((TextView) view.findViewById(R.id.widgetWord)).setText("");
        // The text was cleared first, so this check sees text the provider wrote again, not the
        // earlier word.
        widgets.getAppWidgetProviderFor(id).onReceive(app, new Intent(Widget.nextButtonAction));
        assertTrue(direction2.contains(((TextView) widgets.getViewFor(id).findViewById(R.id.widgetWord)).getText().toString()));

        // Tapping the article text starts WrdActivity for the shown entry, and showing that screen
        // records it in history.
        widgets.getViewFor(id).findViewById(R.id.widget_articleText).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        show(WrdActivity.class, open);
        assertTrue(RulesTest.column(app.getDbHelper().getHistory(), "caseword").contains(open.getStringExtra("caseword")));

        // With no dictionary path, the next action shows "Error" instead of a word.
        prefs.edit().putString("dbpath", "").commit();
        widgets.getAppWidgetProviderFor(id).onReceive(app, new Intent(Widget.nextButtonAction));
        assertEquals("Error", ((TextView) widgets.getViewFor(id).findViewById(R.id.widgetWord)).getText().toString());
    }

    private static List<View> children(Dialog dialog) {
        // The content view holds one group whose children 1 to 3 are the prompt's buttons; child 0
        // is skipped.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        return List.of(buttons.getChildAt(1), buttons.getChildAt(2), buttons.getChildAt(3));
    }

    @Test
    public void theRatePromptComesOnTheTwentyFifthLaunchAfterThreeDays() {
        SharedPreferences rater = app.getSharedPreferences("apprater", 0);
        // Building the screen counts as launch 1.
        ActivityController<MainActivity> main = show(MainActivity.class, null);
        // Each pause and resume counts one more launch, 24 in all after the loop.
        for (int launch = 2; launch <= 24; launch++) main.pause().resume();
        long threeDays = Duration.ofDays(3).toMillis();
        // The first launch is set one minute short of three days ago, so the 25th launch, on the
        // next resume, has the count but not the time and shows nothing.
        rater.edit().putLong("date_firstlaunch", System.currentTimeMillis() - threeDays + 60000).commit();
        main.pause().resume();
        assertNull(ShadowDialog.getLatestDialog());
        // Exactly three days makes the 26th launch show the prompt.
        rater.edit().putLong("date_firstlaunch", System.currentTimeMillis() - threeDays).commit();
        main.pause().resume();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());

        // The second button sets launch_count back to 0; with 30 launches then stored, the next
        // resume opens a new dialog.
        children(prompt).get(1).performClick();
        assertEquals(0, rater.getLong("launch_count", -1));
        rater.edit().putLong("launch_count", 30).commit();
        main.pause().resume();
        Dialog second = ShadowDialog.getLatestDialog();
        assertNotEquals(prompt, second);
        // The third button stores dontshowagain, after which a resume opens no new dialog, so the
        // latest is still the second.
        children(second).get(2).performClick();
        assertTrue(rater.getBoolean("dontshowagain", false));
        main.pause().resume();
        assertEquals(second, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theAdAreaShowsTheZeroBannerThenRotatesToNetworkBanners() throws Exception {
        // The local mirror serves the sample settings and load stores the ad ids and weights; the
        // server is stopped once they are stored.
        mirror.MirrorServer mirror = new mirror.MirrorServer(Sample.MIRROR);
        new ConfigLoader(app).load();
        mirror.stop();
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // An install time of now keeps the area to the zero banner alone: one slot, showing the
        // app's short name.
        installed.firstInstallTime = System.currentTimeMillis();
        ActivityController<MainActivity> main = show(MainActivity.class, null);
        RelativeLayout area = main.get().findViewById(R.id.main_adsLinearLayout);
        assertEquals(app.getString(R.string.shortname), ((TextView) area.getChildAt(0)).getText().toString());
        assertEquals(1, app.adBannerManager.banners.size());

        main.pause();
        // Pausing takes the banner out of the area.
        assertEquals(0, area.getChildCount());
        // Two days older, the next resume builds all six slots; idling a second lets each network
        // banner's posted start run.
        installed.firstInstallTime -= Duration.ofDays(2).toMillis();
        main.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(6, app.adBannerManager.banners.size());
        assertTrue(List.of("AdMob", "MoPub", "MobFox").contains(((TextView) area.getChildAt(0)).getText().toString()));

        AdBannerManager ads = app.adBannerManager;
        // With the third weight at 0, every slot active and no change in progress, rotate from
        // slot 0 picks a type 1 or type 2 banner.
        ads.mobFoxWeight = 0;
        for (PaneController banner : ads.banners) banner.active = true;
        ads.currentIndex = 0;
        ads.transitioning = false;
        ads.rotate();
        int chosen = ads.banners.get(ads.currentIndex).type;
        assertTrue("chose type " + chosen, chosen == 1 || chosen == 2);

        // stale banners are rebuilt in their own slots, so the chosen one is the one shown
        for (PaneController banner : ads.banners) banner.active = banner.type == 1;
        // With only type 1 slots active, pause and resume rebuild stale banners in place and the
        // shown one is slot 1.
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, ads.currentIndex);
        for (PaneController banner : ads.banners) banner.active = false;
        // Only slot 4 is active, so rotating must show that controller and put its panel view
        // first in the area.
        PaneController next = ads.banners.get(4);
        next.active = true;
        ads.rotate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(next, ads.banners.get(ads.currentIndex));
        assertSame(next.getPanelView(), area.getChildAt(0));
        // Slot types keep their order after the rebuilds: 0, 1, 2, 2, 5, 5.
        assertEquals(List.of(0, 1, 2, 2, 5, 5), ads.banners.stream().map(b -> b.type).collect(Collectors.toList()));

        // turning to portrait rebuilds AdMob in its slot, but not while it is shown
        Configuration portrait = new Configuration();
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        PaneController admob = ads.banners.get(1);
        // A portrait change replaces the type 1 controller in slot 1 with a new one of the same
        // type while it is not shown.
        ads.handleConfigurationChange(portrait);
        assertNotSame(admob, ads.banners.get(1));
        admob = ads.banners.get(1);
        assertEquals(1, (int) admob.type);
        for (PaneController banner : ads.banners) banner.active = false;
        admob.active = true;
        ads.rotate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Once slot 1 is shown, the same change leaves it and its view in place, and six slots
        // remain.
        ads.handleConfigurationChange(portrait);
        assertSame(admob, ads.banners.get(ads.currentIndex));
        assertSame(admob.getPanelView(), area.getChildAt(0));
        assertEquals(6, ads.banners.size());
    }

    /** The paid edition: the same screen with R.string.isfree other than "true". */
    public static class PaidMainActivity extends MainActivity {
        private Resources paid;

        @Override
        public Resources getResources() {
            // Built on the first call and cached, so every later call returns the same object.
            if (paid == null) {
                Resources free = super.getResources();
                // Wraps the free resources' assets, metrics and configuration; only getString is
                // changed.
                paid = new Resources(free.getAssets(), free.getDisplayMetrics(), free.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        // Only the isfree string is replaced, by "false"; every other id is read
                        // as before.
                        return id == R.string.isfree ? "false" : super.getString(id);
                    }
                };
            }
            return paid;
        }
    }

    @Test
    public void aPaidEditionIsRefusedAndAfterTheGraceTimeOffersBuyOrQuit() {
        // Both the app flag and the screen's resources say paid.
        app.isFree = false;
        show(PaidMainActivity.class, null);
        // A fresh install passes the first start with no dialog and records the time of the check.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(prefs.getLong("lastlicensecheck", 0) > 0);

        // The last check 22 days ago and the install 10 days ago put the next start past the grace
        // time, so the unlicensed dialog shows.
        prefs.edit().putLong("lastlicensecheck", System.currentTimeMillis() - Duration.ofDays(22).toMillis()).commit();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - Duration.ofDays(10).toMillis();
        MainActivity main = show(PaidMainActivity.class, null).get();
        AlertDialog unlicensed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(unlicensed.isShowing());
        // Its positive button starts the store page for the package and finishes the screen.
        unlicensed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith("market://details?id="));
        assertTrue(main.isFinishing());
    }
}
