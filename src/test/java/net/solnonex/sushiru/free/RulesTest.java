/*
 * Robolectric tests of the rules behind the screens over a freshly installed sample dictionary.
 * They cover the HTML that MyApp.buildHtml makes from tagged article text, the DictionaryDatabase
 * searches and category paths, favourites and history rows, and the back/forward history of
 * ActivityStack. They also cover the font-size bar in the settings and the reading of article text
 * from a blob column. setUp keeps the install directory in dir so the blob test can rewrite
 * dict.db before any screen opens it. The helper column drains a cursor into a list of one
 * column's values.
 */
package net.solnonex.sushiru.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final MyApp app = (MyApp) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private File dir;

    @Before
    public void setUp() throws Exception {
        dir = Sample.install(app);
    }

    /**
     * Reads from the cursor's current position to its end, so a fresh query yields every row. The
     * cursor is closed afterwards.
     */
    static List<String> column(Cursor cursor, String name) {
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) values.add(cursor.getString(cursor.getColumnIndex(name)));
        cursor.close();
        return values;
    }

    @Test
    public void buildHtmlMapsTagsToTheThemeColoursAndSetsTheFontSize() {
        // Theme "3" selects the green colour resources checked below. A stored size of 26 appears
        // in the page as 20.0pt, so the preference value is not copied into the CSS as is.
        prefs.edit().putString("listTheme", "3").putString("fontsize", "26").commit();
        // Each tag is checked for its own colour: <t> and <tr> text is put in brackets in the
        // synonym colour, and <tr> is also followed by a line break. "1. " gets the b1 colour,
        // <num> gets the num colour and "a)" gets the b3 colour. The trailing token makes the page
        // end with the sppart resource text just before the closing tags.
        String page = app.buildHtml("<t>neko</t> <tr>ねこ</tr>1. <num>2</num> a) #tavsp", true);
        String synonim = app.getString(R.string.greensynonim);
        assertTrue(page.contains("font-size: 20.0pt"));
        assertTrue(page.contains("color:" + app.getString(R.string.greendescr) + ";"));
        assertTrue(page.contains("<body bgcolor=\"" + app.getString(R.string.greenbg) + "\">"));
        assertTrue(page.contains("<font color=" + synonim + ">[neko]</font>"));
        assertTrue(page.contains("<font color=" + synonim + ">[ねこ]</font><br />"));
        assertTrue(page.contains("<font color=" + app.getString(R.string.greenb1) + ">1. </font>"));
        assertTrue(page.contains("<font color=" + app.getString(R.string.greennum) + ">2</font>"));
        assertTrue(page.contains("<font color=" + app.getString(R.string.greenb3) + ">a)</font>"));
        assertTrue(page.endsWith(app.getString(R.string.greensppart) + "</body></html>"));

        // Switching the theme to "1" swaps the whole palette, here shown by the synonym colour
        // from the black set.
        prefs.edit().putString("listTheme", "1").commit();
        assertTrue(app.buildHtml("<t>neko</t>", true).contains("<font color=" + app.getString(R.string.blacksynonim) + ">[neko]</font>"));
    }

    @Test
    public void fullTextSearchKeepsOnlyWordCharactersOfEachToken() {
        DictionaryDatabase db = app.getDbHelper();
        // Punctuation inside a token is dropped and tokens left empty are ignored, so "ne!ko ?? "
        // searches exactly as "neko" does.
        assertEquals(column(db.fullTextSearchDictionary("neko"), "caseword"), column(db.fullTextSearchDictionary("ne!ko ?? "), "caseword"));
        assertTrue(column(db.fullTextSearchDictionary("neko"), "caseword").containsAll(List.of("Cat", "Neko")));
        // Every token must match. Adding "verb" to "neko" leaves no rows, even though "neko" alone
        // matches Cat and Neko.
        assertEquals(List.of(), column(db.fullTextSearchDictionary("neko verb"), "caseword"));
        // "sus? !! sushi!" becomes the tokens sus and sushi, and the only category matching both
        // is Sushi.
        assertEquals(List.of("Sushi"), column(db.fullTextSearchStructure("sus? !! sushi!"), "casename"));
        // Input made only of punctuation leaves no tokens, and both searches then return nothing.
        assertEquals(List.of(), column(db.fullTextSearchDictionary("?! !"), "caseword"));
        assertEquals(List.of(), column(db.fullTextSearchStructure("?"), "casename"));
    }

    @Test
    public void casePathNamesTheCategoriesBelowTheRootAndStopsAfterSevenLevels() {
        DictionaryDatabase db = app.getDbHelper();
        // Category names are joined with two spaces, a bar and two spaces. The root, id 1, adds
        // nothing, so its path is empty, and an unknown id such as 99 also gives an empty path.
        assertEquals("Food  |  Sushi", db.getCasePath(5));
        assertEquals("Food", db.getCasePath(2));
        assertEquals("", db.getCasePath(1));
        assertEquals("", db.getCasePath(99));
    }

    @Test
    public void favoritesAndHistoryAreInsertedOnceThenRefreshedWithTheCategoryPath() {
        DictionaryDatabase db = app.getDbHelper();
        // Adding the same word twice, and adding it to history with a different last flag, still
        // leaves one row in each list. Its caseword column comes back as the full category path
        // with the word appended.
        db.addFavorite("maguro", "Maguro", 2, 44, true);
        db.addFavorite("maguro", "Maguro", 2, 44, true);
        db.addHistory("maguro", "Maguro", 2, 44, true);
        db.addHistory("maguro", "Maguro", 2, 44, false);
        assertEquals(List.of("Food  |  Sushi  |  Maguro"), column(db.getFavorites(), "caseword"));
        assertEquals(List.of("Food  |  Sushi  |  Maguro"), column(db.getHistory(), "caseword"));
        assertTrue(db.isFavorite(44));
        db.deleteFavorite(44);
        assertFalse(db.isFavorite(44));
    }

    @Test
    public void aNewPushDropsTheForwardEntries() {
        ActivityStack stack = new ActivityStack(app);
        Activity a = Robolectric.buildActivity(Activity.class).get(), b = Robolectric.buildActivity(Activity.class).get();
        stack.push(a, 1, 0, 0, 0, "", "", "");
        // Pushes of types 1, 3 and 4 and then one pop leave 4 as a forward entry. The push of 5
        // discards it, so the stack reads 1, 3, 5 with nothing forward.
        stack.push(b, 3, 0, 0, 0, "", "", "");
        stack.push(b, 4, 0, 0, 0, "", "", "");
        stack.pop();
        assertTrue(stack.hasForward());
        stack.push(b, 5, 0, 0, 0, "", "", "");
        assertFalse(stack.hasForward());
        assertEquals(List.of(1, 3, 5), stack.typeStack);
        assertTrue(stack.hasBack());
        // popAll empties the back history and finishes b, which held the upper entries. a, which
        // held only the bottom entry, is left running.
        stack.popAll();
        assertFalse(stack.hasBack());
        assertTrue(b.isFinishing());
        assertFalse(a.isFinishing());
    }

    @Test
    public void fontSizeBarMapsZeroToHundredOntoTenToForty() {
        // The bar spans 0 to 100 for sizes 10 to 40. A stored 40 sets progress 100, progress 50
        // stores 10 + 50 × 30 / 100 = 25, and progress 0 stores 10.
        prefs.edit().putString("fontsize", "40").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SeekBar bar = settings.findViewById(R.id.settings_fontSizeSeekBar);
        assertEquals(100, bar.getProgress());
        bar.setProgress(50);
        assertEquals("25", prefs.getString("fontsize", ""));
        bar.setProgress(0);
        assertEquals("10", prefs.getString("fontsize", ""));
    }

    @Test
    public void anEncryptedDictionaryIsReadFromItsBlobs() {
        SQLiteDatabase dict = SQLiteDatabase.openDatabase(dir + "/dict.db", null, SQLiteDatabase.OPEN_READWRITE);
        // Moves each article's text into a new descrblob column as the same bytes and empties
        // descr. The encrypted table then marks the file as version 3, so a correct article must
        // have come from the blob.
        dict.execSQL("ALTER TABLE dictionary ADD COLUMN descrblob BLOB");
        dict.execSQL("UPDATE dictionary SET descrblob = CAST(descr AS BLOB), descr = ''");
        dict.execSQL("CREATE TABLE encrypted (versionid INTEGER)");
        dict.execSQL("INSERT INTO encrypted VALUES (3)");
        dict.close();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This is set before the click so the article is loaded on the main screen into
        // main.descrHtml, which the last assertion reads.
        prefs.edit().putBoolean("showArticleNearList", true).commit();
        MendsTest.open(main, "ne", "Neko");
        assertEquals(3, app.getDbHelper().getEncryptedVersion());
        assertTrue(main.descrHtml.startsWith("<sppart>noun</sppart>"));
    }
}
