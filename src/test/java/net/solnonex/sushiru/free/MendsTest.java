/*
 * Robolectric tests that drive the main, word and history screens over the sample dictionary,
 * which setUp installs before each test. The helper open types a search prefix, clicks the row
 * holding a caption and returns the intent that click started. Tests build WrdActivity from that
 * intent, and they pause the main screen first, as a real hand-off between screens would.
 * longPress and count let the history test open a row's context menu and read row counts from the
 * database.
 */
package net.solnonex.sushiru.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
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

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class MendsTest {

    private final MyApp app = (MyApp) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Sample.install(app);
    }

    /** Types the prefix on the main screen and opens the row with the given caption. */
    static Intent open(MainActivity main, String prefix, String caption) {
        main.<EditText>findViewById(R.id.main_searchEdit).setText(prefix);
        ListView list = main.findViewById(R.id.main_listView);
        // The row is found by its position in main.words, so the caption must be listed there once
        // the prefix is set. The same number is passed as both position and id.
        int row = main.words.indexOf(caption);
        list.performItemClick(null, row, row);
        // Peeking leaves the started intent in the shadow's queue rather than taking it out.
        return shadowOf(main).peekNextStartedActivity();
    }

    @Test
    public void theArticlePageNamesAFontFileThatExists() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent neko = open(main.get(), "ne", "Neko");
        main.pause();
        WrdActivity word = Robolectric.buildActivity(WrdActivity.class, neko).setup().get();

        String page = shadowOf((WebView) word.findViewById(R.id.word_webViewHtml)).getLastLoadDataWithBaseURL().data;
        Matcher font = Pattern.compile("src: url\\('file://([^']+)'\\)").matcher(page);
        assertTrue(font.find());
        assertTrue(new File(font.group(1)).length() > 0);
    }

    @Test
    public void aLongPressOnAHistoryRowOffersRemoveAndClear() {
        DictionaryDatabase db = app.getDbHelper();
        db.addHistory("neko", "Neko", 2, 35, false);
        db.addHistory("inu", "Inu", 2, 36, false);
        ActivityController<HistActivity> controller = Robolectric.buildActivity(HistActivity.class).setup();
        HistActivity hist = controller.get();
        ListView list = hist.findViewById(R.id.hist_listView);
        // Without measure and layout the list creates no child views, and getChildAt in longPress
        // would have no row view to press.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getCount());

        AlertDialog menu = longPress(list, 0);
        // The context menu is shown as an AlertDialog list: item 0 removes the pressed row and
        // item 1 clears the whole history.
        assertEquals(app.getString(R.string.removefromhist), menu.getListView().getAdapter().getItem(0).toString());
        assertEquals(app.getString(R.string.clearhist), menu.getListView().getAdapter().getItem(1).toString());
        shadowOf(menu).clickOnItem(0);
        // Removal must shrink both the screen's in-memory words and the history table, from 2 rows
        // to 1.
        assertEquals(1, hist.words.size());
        assertEquals(1, count(db.getHistory()));

        // The list is pressed again at row 0, which is now the one remaining row, and item 1
        // (clear) empties both lists.
        shadowOf(longPress(list, 0)).clickOnItem(1);
        assertEquals(0, hist.words.size());
        assertEquals(0, count(db.getHistory()));
    }

    private static AlertDialog longPress(ListView list, int row) {
        list.showContextMenuForChild(list.getChildAt(row));
        // The menu dialog is only shown after queued main-looper work runs, so idling comes before
        // reading the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Closes the cursor after reading its count, so callers can pass a query result inline.
     */
    static int count(Cursor cursor) {
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    @Test
    public void backThenForwardToAWordScreenKeepsItsCaption() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent tokyo = open(main.get(), "tok", "Tokyo");
        main.pause();
        ActivityController<WrdActivity> word = Robolectric.buildActivity(WrdActivity.class, tokyo).setup();
        assertEquals("Tokyo", ScreensTest.text(word.get(), R.id.word_wordtextView));

        // Back must finish the word screen. Pausing it and resuming the main screen then recreates
        // the return to the list before Forward is pressed.
        word.get().onBackPressed();
        assertTrue(word.get().isFinishing());
        word.pause();
        main.resume();
        main.get().findViewById(R.id.main_ForwButton).performClick();
        main.pause();

        // Forward must start a word screen again, and the one built from that intent has to show
        // the same caption, Tokyo.
        Activity again = Robolectric.buildActivity(WrdActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        assertEquals("Tokyo", ScreensTest.text(again, R.id.word_wordtextView));
    }
}
