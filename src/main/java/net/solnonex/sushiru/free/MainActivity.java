/*
 * Runs the main list screen of a dictionary or reference app. It fills a word list from the
 * application's database helper and opens a clicked entry either in a side pane or in WrdActivity,
 * and it keeps the header, theme, font and ad settings in step with shared preferences. Two
 * parallel lists, words for display and wordIds for lookups, are refilled by onSearchTextChanged
 * and loadChildRows and read by the adapter and the item-click handler; structure rows are told
 * apart from dictionary rows by adding 100000000 to their ids. onCreate wires the buttons once,
 * while onResume reopens the database that onPause closes and reapplies the preference-driven
 * styling. When the isfree string is not "true", updateAdVisibility starts a license check, and a
 * refused check falls back to a trial window kept as stored timestamps.
 */
package net.solnonex.sushiru.free;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class MainActivity extends Activity implements OnClickListener {
    private static final byte[] licenseSalt = new byte[]{0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Both license fields are built in onCreate only when the isfree string is not "true", so in a
     * free build they stay null and the same condition guards their use in onDestroy.
     */
    private LicenseCheckerCallback licenseCallback;
    private LicenseChecker licenseChecker;
    Context baseContext;
    Context activityContext;
    Activity thisActivity;
    SideMenu sideMenu;
    DrawerLayout drawerLayout;
    ListView sideMenuList;
    AppRater appRater;
    TtsSpeaker speechHelper;
    /**
     * Set to true at the end of onResume and back to false at the start of onPause.
     */
    Boolean resumed = false;
    /**
     * typeface, embeddedFontEnabled and fontSize are refreshed from preferences in onResume and
     * read by WordListAdapter.getView for every row it builds.
     */
    Typeface typeface;
    Boolean embeddedFontEnabled = false;
    Float fontSize = 20f;
    /**
     * Selects one of eight colour sets (1 to 8) for row text and the selected-row background; any
     * other value leaves the layout's defaults in place.
     */
    Integer listTheme = 2;
    String direction2Locale = "";
    String direction1Locale = "";
    String licensePublicKey = "YOUR_LICENSE_PUBLIC_KEY";
    /**
     * Direction of the article last opened, read from its "direction" column and passed on to
     * speech, favorites, history and WrdActivity.
     */
    Integer direction = 0;
    /**
     * Id of the last clicked row, taken from wordIds. 0 means nothing is selected yet, which the
     * add-favorite button checks before doing anything.
     */
    Integer dictId = 0;
    /**
     * Parent node of the last opened reference article; it is only set in reference mode and is
     * used to build the header path.
     */
    Integer parentId = 0;
    /**
     * Index of the checked list row, or -1 when none; onResume unchecks it if it is still in
     * range.
     */
    Integer selectedPosition = -1;
    /**
     * wordIds and words are parallel: index i of each describes the same row, so every method that
     * refills them clears and appends both together.
     */
    ArrayList<Integer> wordIds;
    ArrayList<String> words;
    /**
     * When true, a clicked article is shown in the right-hand pane beside the list instead of in
     * WrdActivity.
     */
    Boolean articleNearListShown;
    /**
     * descrHtml is the raw article body, word and caseWord its headword forms, and html the page
     * built from descrHtml for the WebView.
     */
    String descrHtml = "";
    String word = "";
    String caseWord = "";
    String html = "";
    /**
     * Structure node whose children this screen lists in reference mode, read from
     * application.getPosition() in onCreate.
     */
    Integer rootId = 0;
    /**
     * Search direction persisted under "dictdirection": 0, 1 or 2. It is passed to searchWords and
     * chooses the middle button's icon.
     */
    Integer dictDirection = 0;
    RelativeLayout adsLayout;
    /**
     * Wraps the words list itself, so changes to words appear after notifyDataSetChanged.
     */
    WordListAdapter resultAdapter;

    /**
     * Copies assets/fonts/<name> into the app's private files directory under the same name,
     * overwriting any file there, and returns false if any step throws.
     */
    private boolean copyAssetToFile(Context context, String name) {
        try {
            FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            String newname = "fonts/" + name;

            InputStream in = context.getAssets().open(newname);
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, so the loop ends there; each pass writes only the
            // len bytes actually read into the 1024-byte buffer.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.close();
            in.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Shows the ad layout and tells the banner manager when the app is free. Otherwise it hides
     * the ads and starts a license check, so because onResume calls this, a paid build checks its
     * license on every resume.
     */
    public void updateAdVisibility() {
        MyApp application = ((MyApp) getApplicationContext());
        application.adBannerManager.onVisibilityChanged(application.isFree);

        if (application.isFree) {
            adsLayout.setVisibility(View.VISIBLE);
        } else {
            licenseChecker.checkAccess(licenseCallback);
            adsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Re-runs the search for the trimmed text and refills words and wordIds. Reference mode lists
     * matching structure rows first and then dictionary rows, and goes back to the root's children
     * when the text is empty. Plain dictionary mode queries by dictDirection and, on empty text,
     * leaves the list as it was.
     */
    public void onSearchTextChanged(Editable text) {
        String searchPrefix = text.toString().trim();
        Cursor cursor;
        MyApp application = ((MyApp) getApplicationContext());

        if (application.getIsReference()) {
            if (searchPrefix.length() >= 1) {
                // Unlocked apps use the full-text variants of both reference queries; otherwise
                // the plain searchStructure and searchDictionary run.
                if (application.isUnlocked()) {
                    cursor = application.getDbHelper().fullTextSearchStructure(searchPrefix);
                } else {
                    cursor = application.getDbHelper().searchStructure(searchPrefix);
                }

                // Both lists are cleared before the null check, so a failed structure query still
                // empties the old results instead of mixing them with new ones.
                words.clear();
                wordIds.clear();

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int caseIndex = cursor.getColumnIndex("casename");
                        int idIndex = cursor.getColumnIndex("_id");

                        do {
                            String item = cursor.getString(caseIndex);
                            Integer rowId = cursor.getInt(idIndex);
                            // The offset marks the row as a category: a structure _id of 42 is
                            // stored as 100000042. The click handler tests for ids above 100000000
                            // and subtracts the offset back to 42.
                            rowId += 100000000;
                            wordIds.add(rowId);
                            words.add(item);

                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }

                // Dictionary matches are appended after the structure matches without an offset,
                // so categories appear at the top of the list.
                if (application.isUnlocked()) {
                    cursor = application.getDbHelper().fullTextSearchDictionary(searchPrefix);
                } else {
                    cursor = application.getDbHelper().searchDictionary(searchPrefix);
                }

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int wordIndex = cursor.getColumnIndex("caseword");
                        int idIndex = cursor.getColumnIndex("_id");

                        do {
                            String item = cursor.getString(wordIndex);
                            Integer rowId = cursor.getInt(idIndex);
                            wordIds.add(rowId);
                            words.add(item);

                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }

                resultAdapter.notifyDataSetChanged();
            } else {
                // A blank or whitespace-only query in reference mode restores the children of
                // rootId, as when the screen first shows.
                loadChildRows(rootId);
            }
        } else {
            // In dictionary mode an empty query changes nothing here; the clear button is what
            // empties the list.
            if (searchPrefix.length() >= 1) {
                cursor = application.getDbHelper().searchWords(searchPrefix, dictDirection);

                // Lists are cleared only after a cursor comes back, so a null cursor keeps the
                // previous results on screen.
                if (cursor != null) {
                    words.clear();
                    wordIds.clear();

                    if (cursor.moveToFirst()) {
                        int wordIndex = cursor.getColumnIndex("caseword");
                        int idIndex = cursor.getColumnIndex("_id");

                        do {
                            String item = cursor.getString(wordIndex);
                            Integer rowId = cursor.getInt(idIndex);
                            wordIds.add(rowId);
                            words.add(item);
                        }
                        while (cursor.moveToNext());
                    }
                    resultAdapter.notifyDataSetChanged();
                    cursor.close();
                }
            }
        }
    }

    /**
     * Lists the direct children of a structure node: its sub-categories first, with the 100000000
     * offset added to their ids, then its dictionary entries. The parameter shadows the parentId
     * field, which stays unchanged.
     */
    public void loadChildRows(Integer parentId) {
        MyApp application = ((MyApp) getApplicationContext());
        Cursor cursor;
        cursor = application.getDbHelper().getStructureChildren(parentId);

        wordIds.clear();
        words.clear();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int caseIndex = cursor.getColumnIndex("casename");
                int idIndex = cursor.getColumnIndex("_id");
                do {
                    String item = cursor.getString(caseIndex);
                    Integer rowId = cursor.getInt(idIndex);
                    rowId = rowId + 100000000;
                    wordIds.add(rowId);
                    words.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // Entries are added after the sub-categories so that the same ordering rule as in
        // onSearchTextChanged holds.
        cursor = application.getDbHelper().getDictionaryChildren(parentId);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int wordIndex = cursor.getColumnIndex("caseword");
                int idIndex = cursor.getColumnIndex("_id");
                do {
                    String item = cursor.getString(wordIndex);
                    Integer rowId = cursor.getInt(idIndex);
                    wordIds.add(rowId);
                    words.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        resultAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the stored time of the last successful license check in epoch milliseconds. A
     * missing value (0), a negative one, or one later than now is replaced by the current time,
     * which is also written back, so the trial window then starts from this call.
     */
    Long getLastLicenseCheck() {
        Long currentTime = System.currentTimeMillis();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        Long lastCheck = prefs.getLong("lastlicensecheck", 0);
        if (lastCheck.equals(0L) || lastCheck > currentTime || lastCheck < 0) {
            lastCheck = currentTime;
            saveLastLicenseCheck();
        }

        return lastCheck;
    }

    void saveLastLicenseCheck() {
        Long currentTime = System.currentTimeMillis();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("lastlicensecheck", currentTime);
        edit.apply();
    }

    /**
     * Trial is active while the last successful check is under 21 days old, or, on API 9 and up,
     * while the app was first installed under 3 days ago. Example: last check 25 days ago and
     * install 30 days ago gives false; last check 10 days ago gives true whatever the install
     * time.
     */
    boolean isTrialActive() {
        Long currentTime = System.currentTimeMillis();
        Long lastCheck = getLastLicenseCheck();

        if (currentTime - lastCheck < AlarmManager.INTERVAL_DAY * 21) {
            return true;
        }

        long firstInstallTime;

        // PackageInfo.firstInstallTime exists only from API 9, so older devices rely on the 21-day
        // window alone.
        if (android.os.Build.VERSION.SDK_INT >= 9) {
            try {
                firstInstallTime = baseContext.getPackageManager().getPackageInfo(baseContext.getPackageName(), 0).firstInstallTime;
            } catch (PackageManager.NameNotFoundException e) {
                // If the package info cannot be read, the trial counts as over.
                return false;
            }

            if (currentTime - firstInstallTime < AlarmManager.INTERVAL_DAY * 3) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads the direction from preferences rather than from the field, so callers must store the
     * new value first, as the direction buttons do. A value other than 0, 1 or 2 leaves the icon
     * unchanged.
     */
    public void updateDirectionButton() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        dictDirection = prefs.getInt("dictdirection", 0);
        ImageButton dirMidButton = (ImageButton) findViewById(R.id.main_DirMidButton);

        if (dictDirection == 0) {
            dirMidButton.setImageResource(R.drawable.ic_code_white_36dp);
        }
        if (dictDirection == 1) {
            dirMidButton.setImageResource(R.drawable.ic_chevron_right_white_36dp);
        }
        if (dictDirection == 2) {
            dirMidButton.setImageResource(R.drawable.ic_chevron_left_white_36dp);
        }
    }

    /**
     * super is not called, so Back never finishes the activity by itself. The navigation stack in
     * application.activityStack decides what happens.
     */
    @Override
    public void onBackPressed() {
        MyApp application = ((MyApp) getApplicationContext());
        application.activityStack.pop();
    }

    /**
     * Each button has its own listener set in onCreate, so this handler for the activity as
     * listener does nothing.
     */
    @Override
    public void onClick(View v) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Passes the new configuration on to the ad banner manager.
        super.onConfigurationChanged(newConfig);
        ((MyApp) getApplicationContext()).adBannerManager.handleConfigurationChange(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which comes later in this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        MyApp application = ((MyApp) getApplicationContext());
        // Databases are opened before any view work so that the queries below and in the listeners
        // have a connection.
        application.getDbHelper().openDatabases();
        final Button fullScreenButton;
        final Button addFavButton;
        ListView listView;

        activityContext = this;
        baseContext = getBaseContext();
        thisActivity = this;

        setContentView(R.layout.layout_main);

        adsLayout = (RelativeLayout) findViewById(R.id.main_adsLinearLayout);

        speechHelper = new TtsSpeaker(application, this, new NetworkHelper());

        drawerLayout = (DrawerLayout) findViewById(R.id.main_slideHolderLeft);
        sideMenuList = (ListView) findViewById(R.id.main_SideMenuLeftListView);

        sideMenu = new SideMenu(this, application, drawerLayout, sideMenuList);
        sideMenu.updateMenu(true, true, true, true, false, false);

        final Button dir1Button = (Button) findViewById(R.id.main_Dir1Button);
        final Button dir2Button = (Button) findViewById(R.id.main_Dir2Button);
        final ImageButton dirMidButton = (ImageButton) findViewById(R.id.main_DirMidButton);
        ImageButton menuButton = (ImageButton) findViewById(R.id.main_MenuButton);

        // Needs the content view in place, since it looks up the middle direction button.
        updateDirectionButton();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        appRater = new AppRater();
        // A clicked category calls setPosition before starting a new MainActivity, so each
        // instance reads its own level of the structure here.
        rootId = application.getPosition();

        boolean hasFile = baseContext.getFileStreamPath("NotoSans.ttf").exists();

        // The font is copied from assets only when it is not already in the private files
        // directory.
        if (!hasFile) {
            copyAssetToFile(baseContext, "NotoSans.ttf");
        }

        direction1Locale = getString(R.string.direction1locale);
        direction2Locale = getString(R.string.direction2locale);

        // Registers this screen on the application's navigation stack; at this point dictId,
        // direction and the text fields still hold their initial values.
        application.activityStack.push(this, 1, dictId, rootId, direction, descrHtml, caseWord, word);
        if (!getString(R.string.isfree).equals("true")) {
            String Id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            licenseCallback = new LicenseCallbackHandler();
            licenseChecker = new LicenseChecker(this, new ServerManagedPolicy(this, new AESObfuscator(licenseSalt, getPackageName(), Id)), licensePublicKey);
        }

        // Unless the user chose otherwise, large and extra-large screens show the article beside
        // the list.
        articleNearListShown = prefs.getBoolean("showArticleNearList", ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) || ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE));
        listView = (ListView) findViewById(R.id.main_listView);
        final FrameLayout searchFrame = (FrameLayout) findViewById(R.id.main_searchFrame);

        final ImageButton favButton = (ImageButton) findViewById(R.id.main_FavButton);

        final EditText searchEdit = (EditText) findViewById(R.id.main_searchEdit);
        Button clearButton = (Button) findViewById(R.id.main_ClearButton);

        ImageButton histButton = (ImageButton) findViewById(R.id.main_HistButton);

        ImageButton homeButton = (ImageButton) findViewById(R.id.main_HomeButton);
        ImageButton backButton = (ImageButton) findViewById(R.id.main_BackButton);
        ImageButton forwButton = (ImageButton) findViewById(R.id.main_ForwButton);

        final Button speechButton = (Button) findViewById(R.id.main_SpeechButton);
        // Speech, add-favorite and full-screen buttons stay hidden until an article is shown in
        // the side pane.
        speechButton.setVisibility(View.GONE);
        addFavButton = (Button) findViewById(R.id.main_AddFavButton);
        addFavButton.setVisibility(View.GONE);
        fullScreenButton = (Button) findViewById(R.id.main_FullScreenButton);
        fullScreenButton.setVisibility(View.GONE);

        // The lists are created before the adapter because the adapter holds a reference to words
        // and the listeners below fill both lists.
        wordIds = new ArrayList<>();
        words = new ArrayList<>();

        resultAdapter = new WordListAdapter(getApplicationContext(), R.layout.table_row, words);
        listView.setAdapter(resultAdapter);

        SharedPreferences dirprefs = PreferenceManager.getDefaultSharedPreferences(this);
        dictDirection = dirprefs.getInt("dictdirection", 0);

        Boolean availableSearch = true;

        if (!getString(R.string.issearchable).equals("true")) {
            availableSearch = false;
        }

        // The search bar is hidden only for a reference app whose issearchable string is not
        // "true"; dictionary apps always show it.
        if (application.getIsReference() && !availableSearch) {
            searchFrame.setVisibility(View.GONE);
        } else {
            searchFrame.setVisibility(View.VISIBLE);
        }

        // Each direction button stores its value, updates the field, then reruns the current query
        // so the list matches the new direction at once.
        dir1Button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor dirprefedit = sharedPref.edit();
                dirprefedit.putInt("dictdirection", 1);
                dirprefedit.apply();
                dictDirection = 1;
                onSearchTextChanged(searchEdit.getText());
                updateDirectionButton();
            }
        });

        dir2Button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor dirprefedit = sharedPref.edit();
                dirprefedit.putInt("dictdirection", 2);
                dirprefedit.apply();
                dictDirection = 2;
                onSearchTextChanged(searchEdit.getText());
                updateDirectionButton();
            }
        });

        dirMidButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor dirprefedit = sharedPref.edit();

                // The middle button cycles 1 to 2, 2 to 0, and anything else to 1, e.g. 0 to 1.
                if (dictDirection == 1) {
                    dirprefedit.putInt("dictdirection", 2);
                    dirprefedit.apply();
                    dictDirection = 2;
                } else if (dictDirection == 2) {
                    dirprefedit.putInt("dictdirection", 0);
                    dirprefedit.apply();
                    dictDirection = 0;
                } else {
                    dirprefedit.putInt("dictdirection", 1);
                    dirprefedit.apply();
                    dictDirection = 1;
                }
                updateDirectionButton();
                onSearchTextChanged(searchEdit.getText());
            }
        });


        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard before the drawer opens so it does not cover the side
                // menu.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                drawerLayout.openDrawer(Gravity.START);
            }
        });

        speechButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Speaks the headword of the article now shown, in that article's direction.
                speechHelper.speak(word, direction);
            }
        });

        // Opens the article now shown in the side pane in WrdActivity, with the same bundle keys
        // the list click uses.
        fullScreenButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent iWrd;
                Bundle bundle = new Bundle();

                MyApp application = ((MyApp) getApplicationContext());

                bundle.putInt("direction", direction);
                bundle.putInt("dictid", dictId);
                bundle.putBoolean("camefromwidget", false);
                bundle.putString("descrhtml", descrHtml);
                bundle.putString("word", word);
                bundle.putString("caseword", caseWord);
                iWrd = new Intent(getBaseContext(), WrdActivity.class);

                iWrd.putExtras(bundle);
                startActivityForResult(iWrd, 0);
            }
        });

        addFavButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean result;

                // Toggles the current entry in favorites and switches the star icon to match; with
                // no entry selected (dictId 0) the tap is ignored.
                if (!dictId.equals(0)) {
                    MyApp application = ((MyApp) getApplicationContext());
                    result = application.getDbHelper().isFavorite(dictId);

                    if (result == true) {
                        application.getDbHelper().deleteFavorite(dictId);
                        Toast.makeText(getApplicationContext(), getText(R.string.removedfromfav), Toast.LENGTH_SHORT).show();
                        addFavButton.setBackgroundResource(R.drawable.ic_star_border_white_36dp);
                    } else {
                        application.getDbHelper().addFavorite(word, caseWord, direction, dictId, application.getIsReference());
                        Toast.makeText(getApplicationContext(), getText(R.string.addedtofav), Toast.LENGTH_SHORT).show();
                        addFavButton.setBackgroundResource(R.drawable.ic_star_white_36dp);
                    }
                }
            }
        });

        // afterTextChanged reruns the database query on every edit of the search box.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                onSearchTextChanged(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long column) {
                TextView navigationText;
                String navigationTextStr;

                selectedPosition = position;

                Intent iWrd;
                Bundle bundle = new Bundle();
                Cursor wcursor;

                dictId = wordIds.get(position);
                MyApp application = ((MyApp) getApplicationContext());

                if (dictId > 100000000) {
                    application.setPosition(dictId - 100000000);
                    iWrd = new Intent(getBaseContext(), MainActivity.class);
                } else {
                    // Reference apps look articles up with getArticleDetails, dictionary apps with
                    // getArticleById; both cursors are read with the same column names.
                    if (application.getIsReference()) {
                        wcursor = application.getDbHelper().getArticleDetails(dictId);
                    } else {
                        wcursor = application.getDbHelper().getArticleById(dictId);
                    }

                    // With an empty cursor the article fields keep their previous values, and
                    // those are what history and the display below use.
                    if (wcursor.moveToFirst()) {
                        int wordIndex = wcursor.getColumnIndex("caseword");
                        int headIndex = wcursor.getColumnIndex("word");
                        int wrdDirectionIndex = wcursor.getColumnIndex("direction");
                        // Encrypted databases keep the body as a blob in "descrblob" that
                        // StringDecoder turns into text; plain ones keep it in "descr".
                        if (application.getDbHelper().encrypted) {
                            int bodyIndex = wcursor.getColumnIndex("descrblob");
                            byte[] body = wcursor.getBlob(bodyIndex);
                            StringDecoder decoder = new StringDecoder();
                            descrHtml = decoder.decode(body);
                        } else {
                            int bodyIndex = wcursor.getColumnIndex("descr");
                            descrHtml = wcursor.getString(bodyIndex);
                        }

                        word = wcursor.getString(headIndex);
                        direction = wcursor.getInt(wrdDirectionIndex);
                        caseWord = wcursor.getString(wordIndex);

                        if (application.getIsReference()) {
                            int parentIndex = wcursor.getColumnIndex("parentid");
                            parentId = wcursor.getInt(parentIndex);
                            // Stores the article's parent as the application position, and the
                            // header path below is built from that parent.
                            application.setPosition(parentId);
                        }
                    }
                    wcursor.close();

                    application.getDbHelper().addHistory(word, caseWord, direction, dictId, application.getIsReference());

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    // Here the side-pane default is extra-large screens only, unlike onCreate,
                    // which also counts large screens.
                    boolean isXLargeScreen = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;

                    articleNearListShown = prefs.getBoolean("showArticleNearList", isXLargeScreen);

                    if (application.getIsReference()) {
                        // The header shows the parent's path, a separator, then the headword: a
                        // path of "Grammar" and caseWord "Verbs" give "Grammar  |  Verbs". An
                        // empty result falls back to the app's short name.
                        navigationTextStr = application.getDbHelper().getCasePath(parentId);
                        if (!navigationTextStr.equals("")) {
                            navigationTextStr = navigationTextStr + "  |  ";
                        }

                        navigationTextStr = navigationTextStr + caseWord;
                        navigationText = (TextView) findViewById(R.id.main_topTextView);

                        if (navigationTextStr.equals("")) {
                            navigationTextStr = getString(R.string.shortname);
                        }
                        // Header text longer than 200 characters is cut to its first 200 plus
                        // "...".
                        if (navigationTextStr.length() > 200) {
                            navigationText.setText(navigationTextStr.substring(0, 200).concat("..."));
                        } else {
                            navigationText.setText(navigationTextStr);
                        }
                        // Header size is the preferred size times 50 divided by the text length,
                        // clamped between 10 and the preferred size plus 2. With a preference of
                        // 20, 10 characters give 100, capped to 22; 100 characters give 10; 200
                        // characters give 5, raised to 10.
                        Float topFontSize = Float.valueOf(prefs.getString("fontsize", "20"));
                        if (navigationTextStr.length() > 0) {
                            topFontSize = topFontSize * (1 / Float.valueOf(navigationTextStr.length())) * 50;
                        }

                        if (topFontSize > (Float.valueOf(prefs.getString("fontsize", "20")) + 2)) {
                            topFontSize = Float.valueOf(prefs.getString("fontsize", "20")) + 2;
                        }

                        if (topFontSize < 10) {
                            topFontSize = 10f;
                        }

                        navigationText.setTextSize(topFontSize);
                    }

                    ((ListView) findViewById(R.id.main_listView)).setItemChecked(position, true);

                    if (articleNearListShown) {
                        TextView wordTextView;

                        html = application.buildHtml(descrHtml, true);

                        WebView webView = (WebView) findViewById(R.id.main_webViewHtml);
                        wordTextView = (TextView) findViewById(R.id.main_wordtextView);

                        Animation animEnter = AnimationUtils.loadAnimation(baseContext, R.anim.slide_in_right);
                        LinearLayout rightLinearLayout = (LinearLayout) findViewById(R.id.main_rightLinearLayout);
                        // The slide-in animation plays only when the pane goes from hidden to
                        // visible, not when one article replaces another.
                        if (rightLinearLayout.getVisibility() != View.VISIBLE) {
                            rightLinearLayout.startAnimation(animEnter);
                        }

                        rightLinearLayout.setVisibility(View.VISIBLE);
                        wordTextView.setText(caseWord.length() > 200 ? caseWord.substring(0, 200).concat("...") : caseWord);
                        Float topFontSize = Float.valueOf(prefs.getString("fontsize", "20"));
                        if (caseWord.length() > 0) {
                            topFontSize = topFontSize * (1 / Float.valueOf(caseWord.length())) * 50;
                        }

                        if (topFontSize > (Float.valueOf(prefs.getString("fontsize", "20")) + 2)) {
                            topFontSize = Float.valueOf(prefs.getString("fontsize", "20")) + 2;
                        }

                        if (topFontSize < 10) {
                            topFontSize = 10f;
                        }

                        wordTextView.setTextSize(topFontSize);
                        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", "about:blank");
                        webView.setBackgroundColor(Color.TRANSPARENT);
                        Button fullScreenButton = (Button) findViewById(R.id.main_FullScreenButton);
                        fullScreenButton.setVisibility(View.VISIBLE);

                        Button addFavButton = (Button) findViewById(R.id.main_AddFavButton);
                        addFavButton.setVisibility(View.VISIBLE);
                        // The star starts filled or empty to match the entry's current favorite
                        // state, so the add-favorite toggle stays in step.
                        if (application.getDbHelper().isFavorite(dictId).equals(true)) {
                            addFavButton.setBackgroundResource(R.drawable.ic_star_white_36dp);
                        } else {
                            addFavButton.setBackgroundResource(R.drawable.ic_star_border_white_36dp);
                        }

                        if (speechHelper.canSpeak(direction)) {
                            speechButton.setVisibility(View.VISIBLE);
                        } else {
                            speechButton.setVisibility(View.GONE);
                        }

                        // The rate prompt is offered only in free builds.
                        if (getString(R.string.isfree).equals("true")) {
                            appRater.maybeShowRateDialog(activityContext);
                        }

                        // Returning here skips startActivityForResult below, since the article is
                        // already shown in the pane.
                        return;
                    } else {
                        bundle.putInt("direction", direction);
                        bundle.putInt("dictid", dictId);
                        bundle.putBoolean("camefromwidget", false);
                        bundle.putString("descrhtml", descrHtml);
                        bundle.putString("word", word);
                        bundle.putString("caseword", caseWord);
                        iWrd = new Intent(getBaseContext(), WrdActivity.class);
                        iWrd.putExtras(bundle);
                    }
                }

                // Reached for category rows (new MainActivity) and for articles opened outside the
                // pane (WrdActivity).
                startActivityForResult(iWrd, 0);
            }
        });

        clearButton.setOnClickListener(new OnClickListener() {
            // Empties the search box. Reference apps get the root's children back, and dictionary
            // apps get an empty list. The search box gets focus only in dictionary mode.
            public void onClick(View v) {
                searchEdit.setText("");

                MyApp application = ((MyApp) getApplicationContext());

                if (application.getIsReference()) {
                    loadChildRows(rootId);
                } else {
                    wordIds.clear();
                    words.clear();

                    resultAdapter.notifyDataSetChanged();
                }

                EditText editText = (EditText) findViewById(R.id.main_searchEdit);

                if (!application.getIsReference()) {
                    editText.requestFocus();
                }
            }
        });

        // Hides the keyboard on any touch of the list; returning false lets the list still handle
        // the touch as scroll or click.
        listView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                return false;
            }
        });

        histButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iHist = new Intent(getBaseContext(), HistActivity.class);
                startActivityForResult(iHist, 0);
            }
        });

        favButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iFav = new Intent(getBaseContext(), FavActivity.class);
                startActivityForResult(iFav, 0);
            }
        });

        // Home, back and forward all move through the navigation stack in application.activityStack.
        homeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MyApp application = ((MyApp) getApplicationContext());
                application.activityStack.popAll();
            }
        });

        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MyApp application = ((MyApp) getApplicationContext());
                application.activityStack.pop();
            }
        });

        forwButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MyApp application = ((MyApp) getApplicationContext());
                application.activityStack.restoreTop();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Frees the license checker (created only in non-free builds), the ad banner and the
        // database, and resets the application position to 0.
        super.onDestroy();

        if (!getString(R.string.isfree).equals("true")) {
            licenseChecker.onDestroy();
        }

        MyApp application = ((MyApp) getApplicationContext());
        application.adBannerManager.destroy();
        application.getDbHelper().close();
        application.setPosition(0);
    }

    @Override
    public void onPause() {
        // Stops the ad banner and closes the database; onResume reopens it if it is closed.
        resumed = false;
        super.onPause();

        MyApp application = ((MyApp) getApplicationContext());
        application.adBannerManager.stop();
        application.getDbHelper().close();
    }

    @Override
    public void onResume() {
        super.onResume();
        TextView topTextView;
        LinearLayout topLinearLayout;
        LinearLayout searchLayout;
        ImageButton favButton;
        ImageButton histButton;
        ImageButton backButton;
        ImageButton forwButton;
        ImageButton homeButton;
        LinearLayout rightLinearLayout;
        float alpha;
        MyApp application;
        EditText searchText;
        ListView listView;
        SharedPreferences prefs;

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        application = ((MyApp) getApplicationContext());
        // The banner manager is started before updateAdVisibility so that the visibility change
        // reaches a running manager.
        application.adBannerManager.start(this, adsLayout);
        updateAdVisibility();
        application.configLoader.startLoad(this);

        DictionaryDatabase db = application.getDbHelper();

        // Reopens the database closed by onPause, before any of the queries below.
        if (!db.isOpen()) {
            db.openDatabases();
        }

        searchText = (EditText) findViewById(R.id.main_searchEdit);
        listView = (ListView) findViewById(R.id.main_listView);

        // The bounds check matters because the list may have been refilled with fewer rows since
        // the position was saved.
        if (selectedPosition >= 0 && selectedPosition < listView.getCount()) {
            listView.setItemChecked(selectedPosition, false);
        }

        // In reference mode the current query runs again so the list reflects the current database
        // content.
        if (application.getIsReference() && !searchText.getText().equals("")) {
            onSearchTextChanged(searchText.getText());
        }

        String listThemePref = prefs.getString("listTheme", "2");
        fontSize = Float.valueOf(prefs.getString("fontsize", "20"));

        Boolean fullScreenPref = prefs.getBoolean("showFullScreen", false);

        topLinearLayout = (LinearLayout) findViewById(R.id.main_topLinearLayout);
        searchLayout = (LinearLayout) findViewById(R.id.main_searchLayout);
        topTextView = (TextView) findViewById(R.id.main_topTextView);
        favButton = (ImageButton) findViewById(R.id.main_FavButton);
        histButton = (ImageButton) findViewById(R.id.main_HistButton);
        backButton = (ImageButton) findViewById(R.id.main_BackButton);
        forwButton = (ImageButton) findViewById(R.id.main_ForwButton);
        homeButton = (ImageButton) findViewById(R.id.main_HomeButton);

        // Back and home share the same condition: both need an earlier entry on the navigation
        // stack. Disabled buttons are dimmed to 30% opacity.
        if (application.activityStack.hasBack()) {
            backButton.setEnabled(true);
            backButton.setAlpha(1f);
            homeButton.setEnabled(true);
            homeButton.setAlpha(1f);
        } else {
            backButton.setEnabled(false);
            backButton.setAlpha(0.3f);
            homeButton.setEnabled(false);
            homeButton.setAlpha(0.3f);
        }

        if (application.activityStack.hasForward()) {
            forwButton.setEnabled(true);
            alpha = 1f;
        } else {
            forwButton.setEnabled(false);
            alpha = 0.3f;
        }

        forwButton.setAlpha(alpha);
        // Re-reads the side-pane preference, whose default here counts only extra-large screens.
        articleNearListShown = prefs.getBoolean("showArticleNearList", (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);

        rightLinearLayout = (LinearLayout) findViewById(R.id.main_rightLinearLayout);
        // The side pane is hidden on every resume and comes back only on the next row click,
        // although its text and page are refreshed below.
        rightLinearLayout.setVisibility(View.GONE);

        if (application.getIsReference()) {
            // In reference mode the search bar shows only at the top levels, rootId 0 or 1.
            if (rootId.equals(0) || rootId.equals(1)) {
                searchLayout.setVisibility(View.VISIBLE);
            } else {
                searchLayout.setVisibility(View.GONE);
            }
        }

        WebView webView = (WebView) findViewById(R.id.main_webViewHtml);
        // Reference apps always allow zoom; the "webviewZoom" preference turns pinch zoom controls
        // on or off.
        if (application.getIsReference()) {
            Boolean zoomControlsPref = prefs.getBoolean("webviewZoom", true);

            webView.getSettings().setSupportZoom(true);
            if (zoomControlsPref) {
                webView.getSettings().setBuiltInZoomControls(true);

                // setDisplayZoomControls needs API 11 (HONEYCOMB); it hides the on-screen zoom
                // buttons while keeping pinch zoom.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    webView.getSettings().setDisplayZoomControls(false);
                }
            } else {
                webView.getSettings().setBuiltInZoomControls(false);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    webView.getSettings().setDisplayZoomControls(false);
                }
            }
        }

        // The "showFullScreen" preference only switches the window's full-screen flag. The top bar
        // stays visible either way, and reference apps get the path of rootId as header text,
        // sized by the same formula as in the click handler.
        if (fullScreenPref) {
            if (application.getIsReference()) {
                topLinearLayout.setVisibility(View.VISIBLE);
                String navigationTextStr = application.getDbHelper().getCasePath(rootId);

                if (navigationTextStr.equals("")) {
                    navigationTextStr = getString(R.string.shortname);
                }
                if (navigationTextStr.length() > 200) {
                    topTextView.setText(navigationTextStr.substring(0, 200).concat("..."));
                } else {
                    topTextView.setText(navigationTextStr);
                }
                Float topFontSize = Float.valueOf(prefs.getString("fontsize", "20"));
                if (navigationTextStr.length() > 0) {
                    topFontSize = topFontSize * (1 / Float.valueOf(navigationTextStr.length())) * 50;
                }

                if (topFontSize > (Float.valueOf(prefs.getString("fontsize", "20")) + 2)) {
                    topFontSize = Float.valueOf(prefs.getString("fontsize", "20")) + 2;
                }

                if (topFontSize < 10) {
                    topFontSize = 10f;
                }

                topTextView.setTextSize(topFontSize);

                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                topLinearLayout.setVisibility(View.VISIBLE);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else {
            topLinearLayout.setVisibility(View.VISIBLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (application.getIsReference()) {
                String navigationTextStr = application.getDbHelper().getCasePath(rootId);

                if (navigationTextStr.equals("")) {
                    navigationTextStr = getString(R.string.shortname);
                }
                if (navigationTextStr.length() > 200) {
                    topTextView.setText(navigationTextStr.substring(0, 200).concat("..."));
                } else {
                    topTextView.setText(navigationTextStr);
                }
                Float topFontSize = Float.valueOf(prefs.getString("fontsize", "20"));
                if (navigationTextStr.length() > 0) {
                    topFontSize = topFontSize * (1 / Float.valueOf(navigationTextStr.length())) * 50;
                }

                if (topFontSize > (Float.valueOf(prefs.getString("fontsize", "20")) + 2)) {
                    topFontSize = Float.valueOf(prefs.getString("fontsize", "20")) + 2;
                }

                if (topFontSize < 10) {
                    topFontSize = 10f;
                }

                topTextView.setTextSize(topFontSize);
            }
        }

        // The search box text is fixed at 18sp, whatever the list font size is.
        searchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        searchText.setHint(R.string.typewordhere);
        listTheme = Integer.valueOf(listThemePref);
        TextView wordTextView = (TextView) findViewById(R.id.main_wordtextView);
        LinearLayout showword = (LinearLayout) findViewById(R.id.main_showword);
        // The selected-word area uses the same theme drawable as a checked list row.
        switch (listTheme) {
            case 1:
                showword.setBackgroundResource(R.drawable.row_select_black);
                break;
            case 2:
                showword.setBackgroundResource(R.drawable.row_select_blue);
                break;
            case 3:
                showword.setBackgroundResource(R.drawable.row_select_green);
                break;
            case 4:
                showword.setBackgroundResource(R.drawable.row_select_grey);
                break;
            case 5:
                showword.setBackgroundResource(R.drawable.row_select_orange);
                break;
            case 6:
                showword.setBackgroundResource(R.drawable.row_select_pink);
                break;
            case 7:
                showword.setBackgroundResource(R.drawable.row_select_purple);
                break;
            case 8:
                showword.setBackgroundResource(R.drawable.row_select_white);
                break;
        }
        // The headword label uses the same 200-character cut and size formula as the header.
        wordTextView.setText(caseWord.length() > 200 ? caseWord.substring(0, 200).concat("...") : caseWord);
        Float topFontSize = Float.valueOf(prefs.getString("fontsize", "20"));
        if (caseWord.length() > 0) {
            topFontSize = topFontSize * (1 / Float.valueOf(caseWord.length())) * 50;
        }

        if (topFontSize > (Float.valueOf(prefs.getString("fontsize", "20")) + 2)) {
            topFontSize = Float.valueOf(prefs.getString("fontsize", "20")) + 2;
        }

        if (topFontSize < 10) {
            topFontSize = 10f;
        }

        wordTextView.setTextSize(topFontSize);
        // Rebuilds the page from the stored article body so that changes to theme or preferences
        // reach the pane's content.
        html = application.buildHtml(descrHtml, true);
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", "about:blank");
        webView.setBackgroundColor(Color.TRANSPARENT);
        searchText.setBackgroundResource(R.drawable.editbox);
        getWindow().setBackgroundDrawableResource(application.getListBackgroundRes());
        topLinearLayout.setBackgroundResource(application.getTopBarRes());

        wordTextView.setTextColor(getResources().getColor(application.getWordColorRes()));
        // MULTIPLY tints each button's existing background with the theme colour instead of
        // replacing it.
        favButton.getBackground().setColorFilter(getResources().getColor(application.getButtonColorRes()), PorterDuff.Mode.MULTIPLY);
        histButton.getBackground().setColorFilter(getResources().getColor(application.getButtonColorRes()), PorterDuff.Mode.MULTIPLY);
        backButton.getBackground().setColorFilter(getResources().getColor(application.getButtonColorRes()), PorterDuff.Mode.MULTIPLY);
        forwButton.getBackground().setColorFilter(getResources().getColor(application.getButtonColorRes()), PorterDuff.Mode.MULTIPLY);
        homeButton.getBackground().setColorFilter(getResources().getColor(application.getButtonColorRes()), PorterDuff.Mode.MULTIPLY);

        final Button dir1Button = (Button) findViewById(R.id.main_Dir1Button);
        final Button dir2Button = (Button) findViewById(R.id.main_Dir2Button);
        final ImageButton dirMidButton = (ImageButton) findViewById(R.id.main_DirMidButton);
        final ImageButton menuButton = (ImageButton) findViewById(R.id.main_MenuButton);

        dir1Button.getBackground().setColorFilter(getResources().getColor(application.getButtonColorRes()), PorterDuff.Mode.MULTIPLY);
        dir2Button.getBackground().setColorFilter(getResources().getColor(application.getButtonColorRes()), PorterDuff.Mode.MULTIPLY);
        dirMidButton.getBackground().setColorFilter(getResources().getColor(application.getButtonColorRes()), PorterDuff.Mode.MULTIPLY);

        menuButton.getBackground().setColorFilter(getResources().getColor(application.getButtonColorRes()), PorterDuff.Mode.MULTIPLY);

        int buttonsVisibility = View.VISIBLE;

        // Direction buttons are hidden for reference builds, when showdirections is not "true", or
        // when both direction locales are the same.
        if (getString(R.string.isreference).equals("true") || !getString(R.string.showdirections).equals("true") || getString(R.string.direction1locale).equals(getString(R.string.direction2locale))) {
            buttonsVisibility = View.GONE;
        }

        dir1Button.setVisibility(buttonsVisibility);
        dir2Button.setVisibility(buttonsVisibility);
        dirMidButton.setVisibility(buttonsVisibility);

        // Reference apps move focus to the list and hide the keyboard, so opening the screen does
        // not pop up typing.
        if (application.getIsReference()) {
            listView.requestFocus();

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        }

        resumed = true;

        if (getString(R.string.isfree).equals("true")) {
            appRater.maybeShowRateDialog(activityContext);
        }

        embeddedFontEnabled = prefs.getBoolean("useEmbeddedFont", true);

        // When the embedded font is enabled, the Noto Sans typeface from the application is
        // applied to the label and the search box; the adapter reads the same fields for the rows.
        if (embeddedFontEnabled) {
            typeface = application.getNotoSansTypeface();
            wordTextView.setTypeface(typeface);
            searchText.setTypeface(typeface);
        }
    }

    /**
     * Adapter over words that builds each row from table_row, applying the font size, theme
     * colours and typeface fields. Rows with an id above 100000000 get a right arrow, and the
     * list's checked row gets the selected background.
     */
    public class WordListAdapter extends ArrayAdapter<String> {
        public WordListAdapter(Context context, int resource, ArrayList<String> items) {
            super(context, resource, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on every call, so convertView is never reused.
            LayoutInflater li = getLayoutInflater();
            View v = li.inflate(R.layout.table_row, parent, false);

            TextView tv = (TextView) v.findViewById(R.id.row_text);
            tv.setText(words.get(position));
            tv.setTextSize(fontSize);

            if (embeddedFontEnabled) {
                tv.setTypeface(typeface);
            }

            ListView listView = (ListView) findViewById(R.id.main_listView);

            // Only the list's checked row gets the theme's selection background; the others keep
            // the layout default.
            if (listView.getCheckedItemPosition() == position) {
                switch (listTheme) {
                    case 1:
                        tv.setBackgroundResource(R.drawable.row_select_black);
                        break;
                    case 2:
                        tv.setBackgroundResource(R.drawable.row_select_blue);
                        break;
                    case 3:
                        tv.setBackgroundResource(R.drawable.row_select_green);
                        break;
                    case 4:
                        tv.setBackgroundResource(R.drawable.row_select_grey);
                        break;
                    case 5:
                        tv.setBackgroundResource(R.drawable.row_select_orange);
                        break;
                    case 6:
                        tv.setBackgroundResource(R.drawable.row_select_pink);
                        break;
                    case 7:
                        tv.setBackgroundResource(R.drawable.row_select_purple);
                        break;
                    case 8:
                        tv.setBackgroundResource(R.drawable.row_select_white);
                        break;
                }
            }

            // Padding is half the font size on all sides, truncated to whole pixels: a size of 20
            // gives 10, and 15 gives 7.
            Integer padding = (int) (fontSize / 2);
            tv.setPadding(padding, padding, padding, padding);

            // Category rows get an arrow to show they can be opened
            if (wordIds.get(position) > 100000000) {
                Drawable arrow;

                arrow = getResources().getDrawable(R.drawable.ic_chevron_right_white_24dp);
                tv.setCompoundDrawablesWithIntrinsicBounds(null, null, arrow, null);
                tv.setCompoundDrawablePadding(3);
            }


            switch (listTheme) {
                case 1:
                    tv.setTextColor(getResources().getColor(R.color.blacktext));
                    break;
                case 2:
                    tv.setTextColor(getResources().getColor(R.color.bluetext));
                    break;
                case 3:
                    tv.setTextColor(getResources().getColor(R.color.greentext));
                    break;
                case 4:
                    tv.setTextColor(getResources().getColor(R.color.greytext));
                    break;
                case 5:
                    tv.setTextColor(getResources().getColor(R.color.orangetext));
                    break;
                case 6:
                    tv.setTextColor(getResources().getColor(R.color.pinktext));
                    break;
                case 7:
                    tv.setTextColor(getResources().getColor(R.color.purpletext));
                    break;
                case 8:
                    tv.setTextColor(getResources().getColor(R.color.whitetext));
                    break;
            }

            return v;
        }
    }

    /**
     * Receives the license checker's result. allow records a successful check, which starts a new
     * 21-day window. dontAllow asks the user to buy or quit unless the trial is still active.
     */
    private class LicenseCallbackHandler implements LicenseCheckerCallback {
        @Override
        public void allow(int extras) {
            saveLastLicenseCheck();

            if (isFinishing()) {
                return;
            }
        }

        @Override
        public void applicationError(int errorCode) {
        }

        @Override
        public void dontAllow(int extras) {
            if (isFinishing()) {
                return;
            }

            // While the trial is active a refusal is ignored, so the app keeps working until both
            // windows have run out.
            if (!isTrialActive()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
                builder
                        .setTitle(getString(R.string.unlicensed_dialog_title))
                        .setMessage(getString(R.string.unlicensed_dialog_body))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.buy_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // Opens the store page for the package named by the linktofull
                                // string, then finishes this activity.
                                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getString(R.string.linktofull)));
                                startActivity(marketIntent);
                                finish();
                            }
                        })
                        .setNegativeButton(getString(R.string.quit_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                finish();
                            }
                        })
                        .setIcon(R.drawable.ic_cancel_white_36dp);
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }
}
