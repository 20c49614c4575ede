/*
 * Reads a prefix-searchable dictionary and a browsing tree of sections from one SQLite file, and
 * keeps history and favorites in a second, writable file. Both files sit in the folder stored
 * under the "dbpath" preference. Most public methods first check the opened flag and, when it is
 * false, call openDatabases, which opens both files, reads schema flags that pick column sets for
 * later queries, and detects the encrypted layout. A failed open makes those methods return null,
 * false or nothing. Query methods return live Cursors that the caller must close, and close
 * releases both handles so the next query reopens them.
 */
package net.solnonex.sushiru.free;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import java.util.Locale;
import java.util.StringTokenizer;

/**
 * The helper's creation and upgrade hooks do nothing; here both files are opened directly by path
 * in openDatabases.
 */
public class DictionaryDatabase extends SQLiteOpenHelper {

    /**
     * File names joined to the preference folder in openDatabases; dictFileName is also the name
     * passed to the helper constructor.
     */
    private static String dictFileName = "dict.db";
    private static String favFileName = "fav.db";

    private SQLiteDatabase favDb;
    private SQLiteDatabase dictDb;
    /**
     * Set by loadSchemaFlags when sqlite_master has an entry named wordsindex.
     */
    Boolean hasWordsIndex = false;
    /**
     * True when the dictionary table has a column named id; reset to false on every load.
     */
    Boolean hasIdColumn = false;
    /**
     * True when the favorites table has a parentid column; addHistory and addFavorite use it to
     * choose between storing parentid or direction.
     */
    Boolean hasParentIdColumn = false;
    /**
     * Lazy-open flag checked by most methods; set in openDatabases, recomputed by isOpen and
     * cleared by close.
     */
    private boolean opened = false;
    Context context;
    /**
     * True when the dictionary file has an encrypted table; article queries then read descrblob
     * instead of descr, and getEncryptedVersion reads the version row.
     */
    boolean encrypted = false;

    public DictionaryDatabase(Context context) {
        super(context, dictFileName, null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private void loadSchemaFlags() {

        Cursor wordsindex_cursor = dictDb.rawQuery("SELECT name FROM sqlite_master WHERE name='wordsindex';", null);
        if (wordsindex_cursor != null) {
            hasWordsIndex = wordsindex_cursor.moveToFirst();
            wordsindex_cursor.close();
        }

        hasIdColumn = false;

        Cursor dictColumnsCursor = dictDb.rawQuery("PRAGMA table_info(dictionary);", null);
        if (dictColumnsCursor != null) {

            if (dictColumnsCursor.moveToFirst()) {

                // table_info yields one row per column, with the column name in its "name" field,
                // so scanning every row finds id wherever it sits.
                int nameIndex = dictColumnsCursor.getColumnIndex("name");

                do {
                    String name = dictColumnsCursor.getString(nameIndex);
                    if (name.equals("id"))
                        hasIdColumn = true;
                } while (dictColumnsCursor.moveToNext());

            }
            dictColumnsCursor.close();
        }

        hasParentIdColumn = false;

        Cursor favColumnsCursor = favDb.rawQuery("PRAGMA table_info(favorites);", null);
        if (favColumnsCursor != null) {

            if (favColumnsCursor.moveToFirst()) {

                int nameIndex = favColumnsCursor.getColumnIndex("name");

                do {
                    String name = favColumnsCursor.getString(nameIndex);
                    if (name.equals("parentid"))
                        hasParentIdColumn = true;
                } while (favColumnsCursor.moveToNext());

            }
            favColumnsCursor.close();
        }

    }

    /**
     * Returns a cursor with at most one row, whose fourth column is descr or descrblob depending
     * on encrypted; the caller closes it.
     */
    public Cursor getArticleById(Integer articleId){

        if (opened != true) {
            if (openDatabases() != true) return null;
        }

        Cursor c;

        if (encrypted == false)
            c = dictDb.rawQuery("SELECT _id, word, caseword, descr, direction FROM dictionary WHERE _id = ? LIMIT 1", new String[]{articleId.toString()});
           else
        c = dictDb.rawQuery("SELECT _id, word, caseword, descrblob, direction FROM dictionary WHERE _id = ? LIMIT 1", new String[]{articleId.toString()});


        return c;

    }

    public Cursor searchStructure(String query) {

        if (opened != true) {
            if (openDatabases() != true) return null;
        }

        // Lowercased with the device locale, so stored names must be lowercase for the range test
        // to match.
        query = query.toLowerCase(Locale.getDefault());

        Cursor c = dictDb.rawQuery("SELECT * FROM structure WHERE (structure.name >= ?) AND (structure.name < ?) AND (structure.searchable='1') ORDER BY ordernum, name ASC LIMIT 150", new String[]{query, query + '\uffff'});

        return c;
    }

    public Cursor searchWords(String queryword, Integer direction) {

        if (opened != true) {
            if (openDatabases() != true) return null;
        }

        queryword = queryword.toLowerCase(Locale.getDefault());

        Cursor c;

        // Direction 0 means no direction filter. Otherwise the inner query takes at most 10000
        // prefix matches in table order, and the outer query keeps those with the given direction,
        // sorts them and returns at most 150; prefix matches beyond the first 10000 are not
        // considered.
        if (direction.equals(0))
            c = dictDb.rawQuery("SELECT dictionary._id, dictionary.word, dictionary.caseword, dictionary.direction FROM dictionary" +
                    " WHERE (dictionary.word >= ?) AND (dictionary.word < ?) ORDER BY dictionary.word LIMIT 150"
                    , new String[]{queryword, queryword + '\uffff'});
        else
            c = dictDb.rawQuery("SELECT dictionary._id, dictionary.word, dictionary.caseword, dictionary.direction FROM" +
                    " (SELECT dictionary._id, dictionary.word, dictionary.caseword, dictionary.direction FROM" +
                    " dictionary WHERE (dictionary.word >= ?) AND (dictionary.word < ?) LIMIT 10000)" +
                    " AS dictionary WHERE (dictionary.direction = ?)" +
                    " ORDER BY dictionary.word LIMIT 150", new String[]{queryword, queryword + '\uffff', direction.toString()});

        return c;
    }

    public Cursor searchDictionary(String query) {

        if (opened != true) {
            if (openDatabases() != true) return null;
        }

        query = query.toLowerCase(Locale.getDefault());

        // Same prefix range as searchStructure, applied to dictionary.word together with the
        // searchable flag.
        Cursor c = dictDb.rawQuery("SELECT * FROM dictionary WHERE (dictionary.word >= ?) AND (dictionary.word < ?) AND (dictionary.searchable='1') ORDER BY ordernum, word ASC LIMIT 150", new String[]{query, query + '\uffff'});

        return c;
    }

    /**
     * Each usable token wraps the previous query in one more layer that joins it with wordsindex
     * and with up to 20 words rows starting with that token, so an article survives only if every
     * token matches one of its indexed words. For "sushi rice" the SQL reads SELECT DISTINCT
     * dictionary.* FROM (SELECT DISTINCT dictionary.* FROM (dictionary) ...sushi... LIMIT 50)
     * ...rice... LIMIT 50.
     */
    public Cursor fullTextSearchDictionary(String query) {

        if (opened != true) {
            if (openDatabases() != true) return null;
        }

        StringTokenizer st = new StringTokenizer(query, " ");

        StringBuilder sbleft = new StringBuilder(500);
        StringBuilder sbright = new StringBuilder(500);
        String[] args = new String[st.countTokens() * 2];

        Integer j = 0;
        while (st.hasMoreTokens()) {

            StringBuilder sbp = new StringBuilder(100);

            args[j] = st.nextToken();

            for (Integer i = 0; i < args[j].length(); i++) {
                char ch = args[j].charAt(i);
                // Only letters, digits, '-' and the apostrophe are kept. A token of
                // punctuation alone becomes empty, adds no layer and does not advance j.
                if (Character.isLetter(ch) || Character.isDigit(ch) || ch == '-' || ch == '\'') sbp.append(ch);

            }

            args[j] = sbp.toString();

            if (!args[j].equals("")) {

                // The upper bound is built from the same builder after the cleaned token was
                // copied out, so args[j] keeps the bare prefix.
                args[j + 1] = sbp.append('\uffff').toString();
                j = j + 2;

                sbleft.append("SELECT DISTINCT dictionary.* FROM (");

                // Each layer's placeholders appear in the SQL text in token order, innermost
                // first, which matches the order the tokens were stored in args. Each layer keeps
                // at most 50 rows, so a later token only filters the first 50 survivors of the
                // earlier ones.
                sbright.append(") AS dictionary, wordsindex, (SELECT * FROM words WHERE ((words.word >= ?) AND (words.word < ?))" +
                        " LIMIT 20) AS words WHERE (words._id = wordsindex.wordid) AND (dictionary._id = wordsindex.articleid)" +
                        " ORDER BY dictionary.ordernum, dictionary.word ASC LIMIT 50");

            }

        }

        String sql = sbleft.toString().concat("dictionary").concat(sbright.toString());
        // With no token left, nothing can match.
        if (j == 0) sql = "SELECT * FROM dictionary LIMIT 0";

        // copyOf trims args to the j slots filled; when j is 0 the empty array fits the fallback
        // query, which has no placeholders.
        Cursor c = dictDb.rawQuery(sql, java.util.Arrays.copyOf(args, j));

        return c;
    }

    /**
     * Same layered search as fullTextSearchDictionary, joining structure through structwordsindex
     * and structwords, also run against the dictionary file.
     */
    public Cursor fullTextSearchStructure(String query) {

        if (opened != true) {
            if (openDatabases() != true) return null;
        }

        StringTokenizer st = new StringTokenizer(query, " ");

        StringBuilder sbleft = new StringBuilder(500);
        StringBuilder sbright = new StringBuilder(500);
        String[] args = new String[st.countTokens() * 2];

        Integer j = 0;
        while (st.hasMoreTokens()) {

            StringBuilder sbp = new StringBuilder(100);

            args[j] = st.nextToken();

            for (Integer i = 0; i < args[j].length(); i++) {
                char ch = args[j].charAt(i);
                if (Character.isLetter(ch) || Character.isDigit(ch) || ch == '-' || ch == '\'') sbp.append(ch);

            }

            args[j] = sbp.toString();

            if (!args[j].equals("")) {

                args[j + 1] = sbp.append('\uffff').toString();
                j = j + 2;

                sbleft.append("SELECT DISTINCT structure.* FROM (");

                sbright.append(") AS structure, structwordsindex, (SELECT * FROM structwords WHERE ((structwords.word >= ?) AND (structwords.word < ?))" +
                        " LIMIT 20) AS structwords WHERE (structure._id = structwordsindex.structid) AND (structwords._id = structwordsindex.wordid)" +
                        " ORDER BY structure.ordernum, structure.name ASC LIMIT 50");

            }

        }

        String sql = sbleft.toString().concat("structure").concat(sbright.toString());
        if (j == 0) sql = "SELECT * FROM structure LIMIT 0";

        Cursor c = dictDb.rawQuery(sql, java.util.Arrays.copyOf(args, j));

        return c;

    }

    /**
     * Most recently touched entries first, capped at 600 rows.
     */
    public Cursor getHistory() {

        if (opened != true) {
            if (openDatabases() != true) return null;
        }

        Cursor c = favDb.rawQuery("SELECT * FROM history ORDER BY updatetime DESC LIMIT 600", null);

        return c;

    }

    /**
     * Like getArticleById but also returns parentid, the section the article hangs under.
     */
    public Cursor getArticleDetails(Integer articleId){

        if (opened != true) {
            if (openDatabases() != true) return null;
        }

        Cursor c;

        if (encrypted == false)
         c = dictDb.rawQuery("SELECT _id, word, caseword, descr, direction, parentid FROM dictionary WHERE _id = ? LIMIT 1", new String[]{articleId.toString()});
        else
            c = dictDb.rawQuery("SELECT _id, word, caseword, descrblob, direction, parentid FROM dictionary WHERE _id = ? LIMIT 1", new String[]{articleId.toString()});


        return c;

    }

    /**
     * Keeps one history row per article. An existing row for articleId only gets a fresh
     * updatetime; otherwise a row is inserted whose caseword holds the section path when usePath
     * is true.
     */
    public void addHistory(String word, String caseword, Integer direction, Integer articleId, Boolean usePath) {

        if (opened != true) {
            if (openDatabases() != true) return;
        }

        Cursor cursorHistory = favDb.rawQuery("SELECT _id FROM history WHERE dict_id = ? ORDER BY caseword LIMIT 1", new String[]{articleId.toString()});

        Long currentTime = System.currentTimeMillis();

        if (cursorHistory.moveToFirst()) {
            favDb.execSQL("UPDATE history SET updatetime = ? WHERE dict_id = ?", new Object[]{currentTime, articleId});
        } else {

            String casePath = "";
            Integer parentid = 0;

            if (usePath) {

                //querying full path
                Cursor cursorDict = dictDb.rawQuery("SELECT parentid FROM dictionary WHERE _id = ? LIMIT 1", new String[]{articleId.toString()});
                if (cursorDict.moveToFirst()) {
                    int colDictParentid = cursorDict.getColumnIndex("parentid");
                    parentid = cursorDict.getInt(colDictParentid);
                    casePath = this.getCasePath(parentid);
                    // The separator is added only when a path exists. With sections "B" then "C"
                    // above the article, the stored text is "B  |  C  |  " followed by caseword,
                    // while an article directly under the root gets just caseword.
                    if (!casePath.equals("")) casePath = casePath.concat("  |  ");
                    casePath = casePath.concat(caseword);
                } else {
                    casePath = caseword;
                }
                cursorDict.close();

            } else casePath = caseword;
            //end of path

            if (!hasParentIdColumn) {
                // The favorites column check decides this insert too: without parentid the
                // direction is stored, with it the parent section id is stored instead of
                // direction.
                favDb.execSQL("INSERT INTO history (word, caseword, direction, dict_id, updatetime)" +
                        " VALUES (?, ?, ?, ?, ?)", new Object[]{word, casePath, direction, articleId, currentTime});
            } else {
                favDb.execSQL("INSERT INTO history (word, caseword, parentid, dict_id, updatetime)" +
                        " VALUES (?, ?, ?, ?, ?)", new Object[]{word, casePath, parentid, articleId, currentTime});
            }
        }

        cursorHistory.close();

    }

    /**
     * Same find-or-insert flow as addHistory on the favorites table, refreshing updatetime by the
     * row _id when the article is already saved.
     */
    public void addFavorite(String word, String caseword, Integer direction, Integer articleId, Boolean usePath) {

        if (opened != true) {
            if (openDatabases() != true) return;
        }

       Cursor cursor = favDb.rawQuery("SELECT _id FROM favorites WHERE dict_id = ? LIMIT 1", new String[]{articleId.toString()});

       Long currentTime = System.currentTimeMillis();

       if (cursor.moveToFirst()) {
           int colId = cursor.getColumnIndex("_id");
           Integer id = cursor.getInt(colId);
           favDb.execSQL("UPDATE favorites SET updatetime=? WHERE _id=?", new Object[]{currentTime, id});
       } else {


           String casePath = "";
           Integer parentid = 0;

           if (usePath) {

           //querying full path
           Cursor cursorDict = dictDb.rawQuery("SELECT parentid FROM dictionary WHERE _id = ? LIMIT 1", new String[]{articleId.toString()});
           if (cursorDict.moveToFirst()) {
               int colDictParentid = cursorDict.getColumnIndex("parentid");
               parentid = cursorDict.getInt(colDictParentid);
               casePath = this.getCasePath(parentid);
               if (!casePath.equals("")) casePath = casePath.concat("  |  ");
               casePath = casePath.concat(caseword);
           } else {
               casePath = caseword;
           }
           cursorDict.close();

           } else casePath = caseword;
           //end of path

          if (!hasParentIdColumn) {
           favDb.execSQL("INSERT INTO favorites (word, caseword, direction, dict_id, updatetime)" +
                   " VALUES (?, ?, ?, ?, ?)", new Object[]{word, casePath, direction, articleId, currentTime});
          } else   favDb.execSQL("INSERT INTO favorites (word, caseword, parentid, dict_id, updatetime)" +
                   " VALUES (?, ?, ?, ?, ?)", new Object[]{word, casePath, parentid, articleId, currentTime});
       }

       cursor.close();



    }

    /**
     * Sorted alphabetically by word, capped at 600 rows.
     */
    public Cursor getFavorites() {

        if (opened != true) {
            if (openDatabases() != true) return null;
        }

        Cursor c = favDb.rawQuery("SELECT * FROM favorites ORDER BY word ASC LIMIT 600", null);

        return c;
    }

    /**
     * The id given is the article's dict_id, not the row _id, so every favorite row for that
     * article is removed.
     */
    public void deleteFavorite(Integer id) {

        if (opened != true) {
            if (openDatabases() != true) return;
        }

        favDb.execSQL("DELETE FROM favorites WHERE dict_id = ?", new String[] {id.toString()});
    }

    public void deleteHistory(Integer id) {

        if (opened != true) {
            if (openDatabases() != true) return;
        }

        favDb.execSQL("DELETE FROM history WHERE dict_id = ?", new Object[] {id.toString()});
    }

    public void clearFavorites() {

        if (opened != true) {
            if (openDatabases() != true) return;
        }

        favDb.execSQL("DELETE FROM favorites", new Object[] {});

        // VACUUM rebuilds the file after the mass delete so it shrinks on disk; SQLite does not
        // allow it inside a transaction.
        favDb.execSQL("VACUUM", new Object[] {});
    }

    public void clearHistory() {

        if (opened != true) {
            if (openDatabases() != true) return;
        }

        favDb.execSQL("DELETE FROM history", new Object[] {});

        favDb.execSQL("VACUUM", new Object[] {});
    }

    /**
     * Returns false both when the article is not saved and when the databases cannot be opened.
     */
    public Boolean isFavorite(Integer articleId) {

        if (opened != true) {
            if (openDatabases() != true) return false;
        }

        Cursor cursor = favDb.rawQuery("SELECT _id FROM favorites WHERE dict_id = ? LIMIT 1", new String[]{articleId.toString()});

        boolean found = cursor.moveToFirst();
        cursor.close();
        return found;
    }

    /**
     * Id 0 stands for the top of the tree: the structure row with parentid 0 is looked up and its
     * own id is used as the parent, so the caller gets the articles directly under the root
     * section.
     */
    public Cursor getDictionaryChildren(final Integer parentId) {

        if (opened != true) {
            if (openDatabases() != true) return null;
        }

        Cursor c;

        if (parentId.equals(0)) {

            // Takes the first structure row whose parentid is 0 as the root.
            Cursor cursor = dictDb.rawQuery("SELECT _id FROM structure WHERE parentid=0 LIMIT 1", null);
            cursor.moveToFirst();
            int index = cursor.getColumnIndex("_id");
            Integer rootId = cursor.getInt(index);
            cursor.close();

            c = dictDb.rawQuery("SELECT * FROM dictionary WHERE parentid = ? ORDER BY ordernum, word ASC LIMIT 150", new String[]{rootId.toString()});

        } else c = dictDb.rawQuery("SELECT * FROM dictionary WHERE parentid = ? ORDER BY ordernum, word ASC LIMIT 150", new String[]{parentId.toString()});

        return c;
    }

    /**
     * Same root substitution as getDictionaryChildren, returning child sections instead of
     * articles.
     */
    public Cursor getStructureChildren(final Integer parentId) {

        if (opened != true) {
            if (openDatabases() != true) return null;
        }

        Cursor c;

        if (parentId.equals(0)) {

            Cursor cursor = dictDb.rawQuery("SELECT _id FROM structure WHERE parentid=0 LIMIT 1", null);
            cursor.moveToFirst();
            int index = cursor.getColumnIndex("_id");
            Integer rootId = cursor.getInt(index);
            cursor.close();

            c = dictDb.rawQuery("SELECT * FROM structure WHERE parentid=? ORDER BY ordernum, name ASC LIMIT 150", new String[]{rootId.toString()});

        } else c = dictDb.rawQuery("SELECT * FROM structure WHERE parentid=? ORDER BY ordernum, name ASC LIMIT 150", new String[]{parentId.toString()});

        return c;
    }

    /**
     * Recomputes the flag from the actual handles, so a handle closed elsewhere is noticed.
     */
    public boolean isOpen(){

        if ((dictDb != null) && (favDb != null) && (dictDb.isOpen()) && (favDb.isOpen())) opened = true;
        else opened = false;

        return opened;
    }

    /**
     * Opens the read-only dictionary and the read-write user file from the "dbpath" folder, then
     * loads schema flags; any exception during these steps returns false.
     */
    public boolean openDatabases(){

        try {

            // read path to databases from prefs
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            String folder = sp.getString("dbpath", "");


            dictDb = SQLiteDatabase.openDatabase(folder + "/" + dictFileName, null, SQLiteDatabase.OPEN_READONLY);

            favDb = SQLiteDatabase.openDatabase(folder + "/" + favFileName,
                    null,
                    SQLiteDatabase.OPEN_READWRITE);

        // checking flags
            loadSchemaFlags();

            // Set before hasEncryptedTable, which checks this flag and would otherwise call
            // openDatabases again and reopen both files.
            opened = true;

            encrypted = this.hasEncryptedTable();

        } catch (Exception e ) {
            // a half-open pair is closed, so the next call does not leave another handle behind
            close();
            return false;
        }

        return true;
    }

    /**
     * Returns null rather than false when the databases cannot be opened.
     */
    public Boolean hasWordsTable() {

        if (opened != true) {
            if (openDatabases() != true) return null;
        }

        Cursor cursor = dictDb.rawQuery("SELECT DISTINCT name FROM sqlite_master WHERE name = 'words'", null);

        if (cursor != null) {
            if ((cursor.getCount() > 0)) {
                cursor.close();
                return true;
            }

            cursor.close();
        }

        return false;
    }

    /**
     * Walks up the structure tree from idInt for at most 7 steps, prepending each casename joined
     * by "  |  ", and leaves out the root, whose parentid is 0. Example: 5 (parent 3, "C"), 3
     * (parent 1, "B"), 1 (parent 0) gives "C", then "B  |  C", then stops once idInt becomes 0.
     */
    public String getCasePath(Integer idInt) {

        if (opened != true) {
            if (openDatabases() != true) return null;
        }

        int i = 0;
        String path = "";

        // The step cap also ends the loop when an id has no row, since idInt then stays the same.
        while ((idInt != 0) && (i < 7)) {

            final Cursor cursor = dictDb.rawQuery("SELECT _id, casename, parentid FROM structure WHERE (_id = ?) LIMIT 1", new String[]{idInt.toString()});
            if (cursor.moveToFirst()) {
                int parentid_col_index = cursor.getColumnIndex("parentid");
                int casename_col_index = cursor.getColumnIndex("casename");
                Integer parentidInt = cursor.getInt(parentid_col_index);
                if (parentidInt != 0) {
                    if (!path.equals("")) path = "  |  ".concat(path);
                    path = cursor.getString(casename_col_index).concat(path);
                }
                idInt = parentidInt;
            }

            cursor.close();

            i++;
        }

        return path;

    }

    public boolean hasEncryptedTable() {

        if (opened != true) {
            if (openDatabases() != true) return false;
        }

        Cursor cursor = dictDb.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = 'encrypted'", null);

        if (cursor != null) {
            if ((cursor.getCount() > 0)) {
                cursor.close();
                return true;
            }

            cursor.close();
        }

        return false;
    }

    /**
     * Exceptions from closing are swallowed, so close does not throw; once both handles close,
     * opened is cleared so the next query reopens the files lazily.
     */
    @Override
    public synchronized void close() {

        try {
        if (favDb != null) favDb.close();
        if (dictDb != null) dictDb.close();

        opened = false;

        super.close();
        } catch (Exception e) {}

    }

    /**
     * Does not open the databases. It returns 0 until some other call has opened them, and also
     * when the file is not encrypted; otherwise it reads versionid from the first encrypted row.
     */
    public int getEncryptedVersion() {

        if (!opened) return 0;
     if (!encrypted) return 0;

        final Cursor cursor = dictDb.rawQuery("SELECT versionid FROM encrypted", null);
        if (cursor != null) {
            cursor.moveToFirst();
            int ver_col_index = cursor.getColumnIndex("versionid");
            return cursor.getInt(ver_col_index);
        }

        return 0;
    }


}
