/*
 * Drives the dictionary's screens under Robolectric the way a user would, checking what each step
 * leaves in the screens' public lists, in the default preferences and in the favorites and history
 * of the app's DictionaryDatabase. Each test installs the sample dictionary, builds its first
 * screen with show, and reaches the following screen through next. next takes the intent the
 * current screen started and pauses that screen first, so only one screen is resumed at a time, as
 * on a device. The static helpers show and click are also imported by FeaturesTest.
 */
package net.solnonex.sushiru.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Jobs 3 to 7 and 10: search, categories, articles, favorites, history, navigation. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * The application Robolectric creates for the test, cast so tests can set its isReference and
     * isFree flags and reach getDbHelper, buildHtml and adBannerManager.
     */
    private final MyApp app = (MyApp) RuntimeEnvironment.getApplication();
    /**
     * The same default store ConfigLoader writes; tests put values here before building a screen
     * and read back what a click stored.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Fetched only after the sample is installed in setUp, so it is the helper for the sample's
     * files.
     */
    private DictionaryDatabase db;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test starts from the installed sample dictionary.
        Sample.install(app);
        db = app.getDbHelper();
    }

    static <T extends Activity> ActivityController<T> show(Class<T> screen, Intent intent) {
        // setup() takes the screen through create, start and resume, so it is visible and takes
        // clicks when returned; callers pass null where the screen needs no extras.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Leaves the screen as Android does when the next one starts, and shows the next one. */
    static <T extends Activity> ActivityController<T> next(ActivityController<?> from, Class<T> screen) {
        // Takes one queued start intent off the shadow's list, so a later call sees only a later
        // start; the class name check fails the test when the click started another screen.
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The old screen is paused before the new one is set up, the order Android uses, so
        // whatever it does on pause is done before the next screen resumes.
        from.pause();
        return show(screen, intent);
    }

    static void click(Activity screen, int id) {
        // performClick runs the view's click listener at once on the test thread, with no looper
        // step.
        screen.findViewById(id).performClick();
    }

    static void clickRow(Activity screen, int listId, int row) {
        ListView list = screen.findViewById(listId);
        // No row view is passed; the list's item listener gets the row index as both position and
        // id.
        list.performItemClick(null, row, row);
    }

    /** Picks the side-menu entry and confirms the dialog it opens, if any. */
    static void sideMenu(Activity screen, int listId, int row) {
        clickRow(screen, listId, row);
        // Lets the main looper run anything the menu entry posted, such as showing its dialog,
        // before the latest dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The latest dialog can be one left over from an earlier step, so only a showing one is
        // confirmed; an entry that opens no dialog is just clicked.
        if (dialog != null && dialog.isShowing()) dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles again so the work of the positive button, such as reloading an emptied list, is
        // done before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void searchListsWordsOfTheChosenDirection() {
        MainActivity main = show(MainActivity.class, null).get();
        // Setting the text alone refreshes words, with no button pressed; "to" matches words of
        // both directions in the sample.
        main.<EditText>findViewById(R.id.main_searchEdit).setText("to");
        assertTrue(main.words.containsAll(List.of("To eat", "Tori", "Tokyo")));

        // Direction 1 keeps "To eat" and drops "Tori".
        click(main, R.id.main_Dir1Button);
        assertTrue(main.words.contains("To eat"));
        assertFalse(main.words.contains("Tori"));
        // One press of the middle button after direction 1 stores dictdirection 2 and leaves only
        // "Tori"; the next press brings both directions back.
        click(main, R.id.main_DirMidButton);
        assertEquals(2, prefs.getInt("dictdirection", -1));
        assertTrue(main.words.contains("Tori"));
        assertFalse(main.words.contains("To eat"));
        click(main, R.id.main_DirMidButton);
        assertTrue(main.words.containsAll(List.of("To eat", "Tori")));

        click(main, R.id.main_ClearButton);
        // Clearing empties the list's adapter, not only the search field.
        assertEquals(0, ((ListView) main.findViewById(R.id.main_listView)).getCount());
    }

    @Test
    public void referenceModeBrowsesAndSearchesCategories() {
        // Set before the screen is built, so the root screen opens with the three categories first
        // and words such as "Hello" after them.
        app.isReference = true;
        ActivityController<MainActivity> root = show(MainActivity.class, null);
        assertEquals(List.of("Food", "Travel", "Animals"), root.get().words.subList(0, 3));
        assertTrue(root.get().words.contains("Hello"));

        // Row 0 is the "Food" category; it opens another MainActivity whose header names the
        // category.
        clickRow(root.get(), R.id.main_listView, 0);
        ActivityController<MainActivity> food = next(root, MainActivity.class);
        assertEquals("Food", ScreensTest.text(food.get(), R.id.main_topTextView));
        assertEquals("Sushi", food.get().words.get(0));
        assertTrue(food.get().words.contains("Rice"));
        clickRow(food.get(), R.id.main_listView, 0);
        ActivityController<MainActivity> sushi = next(food, MainActivity.class);
        // Nested categories show as their path, joined by two spaces, a bar and two spaces.
        assertEquals("Food  |  Sushi", ScreensTest.text(sushi.get(), R.id.main_topTextView));

        // Pausing the nested screen and resuming the root returns to it as Back would, without
        // finishing anything.
        sushi.pause();
        root.resume();
        root.get().<EditText>findViewById(R.id.main_searchEdit).setText("sus");
        assertEquals("Sushi", root.get().words.get(0));
        // wordIds runs parallel to words, so index 0 holds the id of "Sushi" as the category
        // search gives it.
        assertEquals(100000005, (int) root.get().wordIds.get(0));
        root.get().<EditText>findViewById(R.id.main_searchEdit).setText("neko");
        // Searching "neko" lists "Cat" as well as "Neko".
        assertTrue(root.get().words.containsAll(List.of("Cat", "Neko")));
    }

    @Test
    public void aWordOpensItsArticleInTheThemeAndIsRecorded() {
        // Committed before the screen is built, so the article is rendered with font size "30" and
        // theme "4".
        prefs.edit().putString("fontsize", "30").putString("listTheme", "4").commit();
        ActivityController<MainActivity> main = show(MainActivity.class, null);
        MendsTest.open(main.get(), "ne", "Neko");
        // Read before next, while it still holds the article just opened.
        String descr = main.get().descrHtml;
        ActivityController<WrdActivity> shown = next(main, WrdActivity.class);
        WrdActivity word = shown.get();

        String page = shadowOf((WebView) word.findViewById(R.id.word_webViewHtml)).getLastLoadDataWithBaseURL().data;
        // The WebView gets exactly buildHtml of that article with its second argument true.
        assertEquals(app.buildHtml(descr, true), page);
        // The size setting "30" appears in the page as 24.0pt.
        assertTrue(page.contains("font-size: 24.0pt"));
        assertTrue(page.contains(app.getString(R.string.greysynonim)));
        // Opening a word records it in history, once.
        assertEquals(List.of("Neko"), RulesTest.column(db.getHistory(), "caseword"));

        // With the article shown beside the list, opening "Inu" fills main's own WebView and makes
        // the right-hand pane visible.
        prefs.edit().putBoolean("showArticleNearList", true).commit();
        shown.pause();
        main.resume();
        MendsTest.open(main.get(), "in", "Inu");
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.main_rightLinearLayout).getVisibility());
        assertEquals(app.buildHtml(main.get().descrHtml, true),
                shadowOf((WebView) main.get().findViewById(R.id.main_webViewHtml)).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void theStarAddsAndRemovesAFavoriteOnEveryScreen() throws InterruptedException {
        ActivityController<MainActivity> main = show(MainActivity.class, null);
        MendsTest.open(main.get(), "ne", "Neko");
        ActivityController<? extends Activity> shown = next(main, WrdActivity.class);
        Activity word = shown.get();
        // The star on the article screen toggles the favorite for the opened word, whose id in the
        // sample is 34.
        click(word, R.id.word_AddFavButton);
        assertTrue(db.isFavorite(34));
        click(word, R.id.word_AddFavButton);
        assertFalse(db.isFavorite(34));
        shown.pause();

        prefs.edit().putBoolean("showArticleNearList", true).commit();
        for (Class<? extends Activity> screen : List.of(MainActivity.class, FavActivity.class, HistActivity.class)) {
            // Each round adds "Water" and then "Neko" to both lists; the 5 ms sleep keeps their
            // history times apart, so "Neko" is row 0 both in the alphabetical favorites and in
            // the newest-first history.
            db.addFavorite("water", "Water", 1, 9, false);
            db.addHistory("water", "Water", 1, 9, false);
            Thread.sleep(5);
            db.addFavorite("neko", "Neko", 2, 34, false);
            db.addHistory("neko", "Neko", 2, 34, false);
            shown = show(screen, null);
            // Each screen has its own star button id.
            int star = screen == MainActivity.class ? R.id.main_AddFavButton : screen == FavActivity.class ? R.id.fav_AddFavButton : R.id.hist_AddFavButton;
            // the opened word keeps the star after the list is reloaded (a new search, or a resume)
            if (screen == MainActivity.class) {
                MendsTest.open((MainActivity) shown.get(), "ne", "Neko");
                shown.get().<EditText>findViewById(R.id.main_searchEdit).setText("wa");
            } else {
                clickRow(shown.get(), screen == FavActivity.class ? R.id.fav_listView : R.id.hist_listView, 0);
                // Pause and resume reload the favorites or history list after row 0 was opened.
                shown.pause().resume();
            }
            click(shown.get(), star);
            // "Neko" is already a favorite, so the first click removes it and the second adds it
            // back; the screen name labels a failure.
            assertFalse(screen.getSimpleName(), db.isFavorite(34));
            click(shown.get(), star);
            assertTrue(screen.getSimpleName(), db.isFavorite(34));
            shown.pause();
        }
    }

    @Test
    public void favoritesListOpensAndClears() {
        db.addFavorite("dog", "Dog", 1, 2, false);
        // "Dog" is added before "Cat" yet listed after it, so the list is alphabetical rather than
        // in insertion order.
        db.addFavorite("cat", "Cat", 1, 1, false);
        ActivityController<FavActivity> fav = show(FavActivity.class, null);
        assertEquals(List.of("Cat", "Dog"), fav.get().favWords);
        clickRow(fav.get(), R.id.fav_listView, 1);
        Intent opened = shadowOf(fav.get()).getNextStartedActivity();
        // The started intent carries the chosen entry's display form under caseword.
        assertEquals("Dog", opened.getStringExtra("caseword"));

        // Entry 1 of the side menu clears favorites through its confirm dialog, emptying both the
        // list and the database table.
        sideMenu(fav.get(), R.id.fav_SideMenuLeftListView, 1);
        assertEquals(0, ((ListView) fav.get().findViewById(R.id.fav_listView)).getCount());
        assertEquals(0, MendsTest.count(db.getFavorites()));
    }

    @Test
    public void historyListsNewestFirstOpensAndClears() throws InterruptedException {
        ActivityController<MainActivity> main = show(MainActivity.class, null);
        MendsTest.open(main.get(), "ne", "Neko");
        // The 20 ms pause gives the two openings distinct times, so newest-first order can be
        // checked.
        Thread.sleep(20);
        MendsTest.open(main.get(), "in", "Inu");
        main.pause();
        ActivityController<HistActivity> hist = show(HistActivity.class, null);
        // "Inu", opened last, comes first.
        assertEquals(List.of("Inu", "Neko"), hist.get().words);
        clickRow(hist.get(), R.id.hist_listView, 1);
        assertEquals("Neko", shadowOf(hist.get()).getNextStartedActivity().getStringExtra("caseword"));

        // Entry 1 of this side menu clears history the same way.
        sideMenu(hist.get(), R.id.hist_SideMenuLeftListView, 1);
        assertEquals(0, ((ListView) hist.get().findViewById(R.id.hist_listView)).getCount());
        assertEquals(0, MendsTest.count(db.getHistory()));
    }

    @Test
    public void backForwardHomeAndTheDrawerMoveThroughTheScreens() {
        ActivityController<MainActivity> main = show(MainActivity.class, null);
        // The first screen has nowhere to go back to.
        assertFalse(main.get().findViewById(R.id.main_BackButton).isEnabled());
        MendsTest.open(main.get(), "ne", "Neko");
        ActivityController<WrdActivity> word = next(main, WrdActivity.class);
        assertTrue(word.get().findViewById(R.id.word_BackButton).isEnabled());
        assertFalse(word.get().findViewById(R.id.word_ForwButton).isEnabled());

        // The menu button shows the left drawer; picking row 0 hides it again and starts
        // FavActivity.
        click(word.get(), R.id.word_MenuButton);
        assertEquals(View.VISIBLE, word.get().findViewById(R.id.word_SideMenuLeftListView).getVisibility());
        clickRow(word.get(), R.id.word_SideMenuLeftListView, 0);
        assertEquals(View.GONE, word.get().findViewById(R.id.word_SideMenuLeftListView).getVisibility());
        ActivityController<FavActivity> fav = next(word, FavActivity.class);

        // Back finishes the favorites screen instead of starting another.
        click(fav.get(), R.id.fav_BackButton);
        assertTrue(fav.get().isFinishing());
        fav.pause();
        word.resume();
        // Once a screen was left by Back, the article screen offers Forward, which starts
        // FavActivity again; the new screen has no forward step of its own.
        assertTrue(word.get().findViewById(R.id.word_ForwButton).isEnabled());
        click(word.get(), R.id.word_ForwButton);
        ActivityController<FavActivity> again = next(word, FavActivity.class);
        assertFalse(again.get().findViewById(R.id.fav_ForwButton).isEnabled());

        // The system Back key acts like the Back button.
        again.get().onBackPressed();
        assertTrue(again.get().isFinishing());
        again.pause();
        word.resume();
        // Home finishes the article screen and leaves the existing main screen, which then offers
        // Forward.
        click(word.get(), R.id.word_HomeButton);
        assertTrue(word.get().isFinishing());
        assertFalse(main.get().isFinishing());
        word.pause();
        main.resume();
        assertTrue(main.get().findViewById(R.id.main_ForwButton).isEnabled());

        for (Class<? extends Activity> screen : List.of(FavActivity.class, HistActivity.class, SettingsActivity.class, AboutActivity.class)) {
            // Rows 0 to 3 of the main drawer start Favorites, History, Settings and About in that
            // order; each start is checked right after its click, so one intent is queued at a
            // time.
            clickRow(main.get(), R.id.main_SideMenuLeftListView, List.of(FavActivity.class, HistActivity.class, SettingsActivity.class, AboutActivity.class).indexOf(screen));
            assertEquals(screen.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        }
        // Back on the first screen finishes it.
        main.get().onBackPressed();
        assertTrue(main.get().isFinishing());
    }
}
