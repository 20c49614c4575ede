/*
 * Shows the word-lookup history as a list and lets the user reopen, remove or clear entries.
 * onResume reloads the history rows from the database into two parallel lists, dictIds and words,
 * and HistAdapter draws the words list. Tapping a row loads that article by id, records it in
 * history again, and then either shows it in the side panel or starts WrdActivity, depending on
 * showArticleNearList. The fields word, caseWord, descrHtml, direction and dictId hold the last
 * tapped article, and the speech, favorite and fullscreen buttons read them. The databases are
 * opened in onCreate and reopened in onResume, and are closed in onPause and onDestroy.
 */
package net.solnonex.sushiru.free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The activity is also its own click listener, but every button gets its own anonymous listener in
 * onCreate instead.
 */
public class HistActivity extends Activity implements View.OnClickListener {

    SideMenu slideMenu;
    ListView listView;
    ListView sideMenuListView;
    /**
     * Backed by the words list itself, because ArrayAdapter keeps the List it is given, so edits
     * to words show up after notifyDataSetChanged.
     */
    HistAdapter adapter;
    Context baseContext;

    /**
     * Holds 1 to 8, read from the "listTheme" preference in onResume; it picks both the
     * selected-row background and the row text colour, and any other value leaves the defaults.
     */
    Integer listTheme = 2;
    /**
     * Read from the "fontsize" preference in onResume; the adapter uses it for the row text size
     * and for padding of half that size.
     */
    Float fontSize = 20.0f;

    TtsSpeaker speechHelper;

    /**
     * Holds -1 until a row is tapped; onResume clears the check mark only when the value is
     * between 0 and the list count minus 1.
     */
    Integer selectedPosition = -1;

    /**
     * Kept in step with words: index i in both lists describes the same history row, so every add,
     * remove or clear must touch both lists.
     */
    ArrayList<Integer> dictIds;
    ArrayList<String> words;

    /**
     * When true, a tapped article is shown in the right-hand panel of this screen; when false,
     * WrdActivity is started instead.
     */
    Boolean showArticleNearList;

    DrawerLayout drawerLayout;

    RelativeLayout adsLayout;

    /**
     * These fields start as 0 or empty, so onResume before any tap draws an empty word header and
     * builds HTML from an empty description.
     */
    Integer direction = 0;
    Integer dictId = 0;
    Integer parentId = 0;

    String caseWord = "";
    String html = "";
    String word = "";
    String descrHtml = "";
    /**
     * Set to 1 when the context menu is built; onContextItemSelected acts only when it equals 1.
     */
    Integer contextMode = 0;

    Boolean useEmbeddedFont = false;

    Typeface typeface;

    @Override
    public void onClick(View view) {
    }

    /**
     * Ads are visible only in the free build state, and the ad banner manager is told about the same flag.
     */
    public void updateAdsVisibility(){

        MyApp appState = (MyApp)getApplicationContext();
        appState.adBannerManager.onVisibilityChanged(appState.isFree);
        adsLayout.setVisibility((appState.isFree) ? LinearLayout.VISIBLE : LinearLayout.GONE);
    }

    /**
     * Clears only the in-memory lists and the adapter view; the database history is untouched,
     * unlike context item 1.
     */
    public void clearHistory() {

        words.clear();
        dictIds.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature (Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_history);

        MyApp appState = (MyApp)getApplicationContext();

        // Opened before any query; onPause closes it, and onResume reopens it if needed.
        appState.getDbHelper().openDatabases();

        adsLayout = (RelativeLayout) findViewById(R.id.hist_adsLinearLayout);

        speechHelper = new TtsSpeaker(appState, this, new NetworkHelper());

        baseContext = getBaseContext();

        drawerLayout = (DrawerLayout) findViewById(R.id.hist_slideHolderLeft);
        sideMenuListView = (ListView) findViewById(R.id.hist_SideMenuLeftListView);
        slideMenu = new SideMenu(this, appState, drawerLayout, sideMenuListView);
        slideMenu.updateMenu(false, false, true, false, false, true);

        dictIds = new ArrayList<Integer>();
        words = new ArrayList<String>();

        adapter = new HistAdapter(getApplicationContext(), R.layout.table_row, words);

        // By default true only on large or xlarge screens, so a normal-size phone opens articles
        // in WrdActivity unless the user sets the preference.
        showArticleNearList = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("showArticleNearList", ((getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE) || ((getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE));

        // The speech, favorite and fullscreen buttons stay hidden until an article is shown in the
        // side panel.
        Button speechButton = (Button) findViewById(R.id.hist_SpeechButton);
        speechButton.setVisibility(View.GONE);

        Button favButton = (Button) findViewById(R.id.hist_AddFavButton);
        favButton.setVisibility(View.GONE);

        Button fullscreenButton = (Button) findViewById(R.id.hist_FullScreenButton);
        fullscreenButton.setVisibility(View.GONE);

        listView = (ListView)findViewById(R.id.hist_listView);

        registerForContextMenu(listView);

        listView.setAdapter(adapter);

        ImageButton menuButton = (ImageButton)findViewById(R.id.hist_MenuButton);
        ImageButton homeButton = (ImageButton)findViewById(R.id.hist_HomeButton);
        ImageButton backButton = (ImageButton)findViewById(R.id.hist_BackButton);
        ImageButton forwButton = (ImageButton)findViewById(R.id.hist_ForwButton);

        // Pushes this screen onto the activity stack with the field defaults: ids 0 and empty
        // strings.
        appState.activityStack.push(this, 4, dictId, parentId, direction, descrHtml, caseWord, word);

        // Opens the side menu drawer from the start edge.
        menuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.START);
            }
        });

        homeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MyApp appState = (MyApp)getApplicationContext();
                appState.activityStack.popAll();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MyApp appState = (MyApp)getApplicationContext();
                appState.activityStack.pop();
            }
        });

        forwButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MyApp appState = (MyApp)getApplicationContext();
                appState.activityStack.restoreTop();
            }
        });

        speechButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Speaks the last tapped word for its direction; the button is visible only when
                // canSpeak(direction) returned true at tap time.
                speechHelper.speak(word, direction);
            }
        });

        fullscreenButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Passes the currently shown article to WrdActivity, using the same keys as the
                // tap handler's own launch path.
                Bundle bundle = new Bundle();
                MyApp appState = (MyApp)getApplicationContext();

                bundle.putInt("direction", direction);
                bundle.putInt("dictid", dictId);
                bundle.putString("descrhtml", descrHtml);
                bundle.putString("word", word);
                bundle.putString("caseword", caseWord);
                bundle.putBoolean("camefromwidget", false);

                Intent startNewActivityOpen = new Intent(getBaseContext(), WrdActivity.class);
                startNewActivityOpen.putExtras(bundle);
                startActivityForResult(startNewActivityOpen, 0);
            }
        });

        favButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A dictId of 0 means no article has been tapped yet, so the favorite toggle does
                // nothing; otherwise it flips the stored state and swaps the star icon to match.
                if(!dictId.equals(0)){

                    MyApp appState = (MyApp)getApplicationContext();

                    if(appState.getDbHelper().isFavorite(dictId).equals(true)){

                        appState.getDbHelper().deleteFavorite(dictId);
                        favButton.setBackgroundResource(R.drawable.ic_star_border_white_36dp);
                        Toast.makeText(getApplicationContext(), getText(R.string.removedfromfav), Toast.LENGTH_SHORT).show();
                    }else{

                        appState.getDbHelper().addFavorite(word, caseWord, direction, dictId, appState.getIsReference());
                        favButton.setBackgroundResource(R.drawable.ic_star_white_36dp);
                        Toast.makeText(getApplicationContext(), getText(R.string.addedtofav), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // Stored so that onResume can uncheck this row later.
                selectedPosition = position;

                Bundle bundle = new Bundle();

                // The row's id comes from the parallel dictIds list at the same position.
                dictId = dictIds.get(position);

                Cursor cursor;
                MyApp appState = (MyApp)getApplicationContext();

                // Reference mode queries article details, which also carry a parentid column;
                // otherwise the article is fetched by id.
                if(appState.getIsReference()) {
                    cursor = appState.getDbHelper().getArticleDetails(dictId);
                }else{
                    cursor = appState.getDbHelper().getArticleById(dictId);
                }

                // If the cursor has no row, the fields keep the previous article's values.
                if (cursor.moveToFirst()) {

                    int dirIdx = cursor.getColumnIndex("direction");
                    int cwIdx = cursor.getColumnIndex("caseword");
                    int wIdx = cursor.getColumnIndex("word");

                    // Unencrypted databases keep the description as text in "descr"; encrypted
                    // ones keep it as a blob in "descrblob", which StringDecoder turns into the
                    // HTML string.
                    if(!appState.getDbHelper().encrypted) {

                        int dIdx = cursor.getColumnIndex("descr");
                        descrHtml = cursor.getString(dIdx);
                    }else{

                        // convert blob to string
                        int dIdx = cursor.getColumnIndex("descrblob");
                        byte[] descBlob = cursor.getBlob(dIdx);

                        StringDecoder decoder = new StringDecoder();

                        descrHtml = decoder.decode(descBlob);
                    }

                    caseWord = cursor.getString(cwIdx);
                    word = cursor.getString(wIdx);
                    direction = cursor.getInt(dirIdx);

                    // In reference mode the parent id is passed to the app via setPosition;
                    // onDestroy resets it to 0.
                    if(appState.getIsReference()){

                        int parentIdIdx = cursor.getColumnIndex("parentid");
                        parentId = cursor.getInt(parentIdIdx);
                        appState.setPosition(parentId);
                    }
                }

                cursor.close();

                // Every tap writes a history record; the list shown is rebuilt from getHistory
                // only on the next onResume.
                appState.getDbHelper().addHistory(word, caseWord, direction, dictId, appState.getIsReference());

                ((ListView) findViewById(R.id.hist_listView)).setItemChecked(position, true);

                if(showArticleNearList){

                    html = appState.buildHtml(descrHtml, true);
                    WebView browser = (WebView) findViewById(R.id.hist_webViewHtml);
                    TextView wordtxt = (TextView) findViewById(R.id.hist_wordtextView);
                    Animation slideInRight = AnimationUtils.loadAnimation(baseContext, R.anim.slide_in_right);
                    LinearLayout rightLayout = (LinearLayout) findViewById(R.id.hist_rightLinearLayout);

                    // Slides the panel in only when it was hidden, so tapping a second row while
                    // it is open does not replay the animation.
                    if (rightLayout.getVisibility() != View.VISIBLE){
                        rightLayout.startAnimation(slideInRight);
                    }

                    rightLayout.setVisibility(View.VISIBLE);
                    browser.loadDataWithBaseURL(null, html, "text/html", "utf-8", "about:blank");
                    browser.setBackgroundColor(Color.TRANSPARENT);
                    // Headers longer than 400 characters are cut to their first 400 characters
                    // plus "...".
                    wordtxt.setText((caseWord.length() > 400) ? caseWord.substring(0, 400).concat("...") : caseWord);
                    Float baseSize = Float.valueOf(PreferenceManager.getDefaultSharedPreferences(baseContext).getString("fontsize", "20"));
                    // Text size shrinks as the word grows: 50 * base / length, capped at base + 2
                    // and raised to at least 10. With base 20, a 5-letter word gives 200 and is
                    // capped to 22; 100 letters give 10; 200 letters give 5 and are raised to 10.
                    Float fSize = (caseWord.length() > 0) ? (1 / Float.valueOf(caseWord.length())) * 50 * baseSize : baseSize;
                    fSize = (fSize > (baseSize + 2)) ? baseSize + 2 : fSize;
                    fSize = (fSize < 10) ? Float.valueOf(10) : fSize;
                    wordtxt.setTextSize(fSize);

                    Button favBtn = (Button) findViewById(R.id.hist_AddFavButton);
                    favBtn.setVisibility(View.VISIBLE);

                    Button fullBtn = (Button) findViewById(R.id.hist_FullScreenButton);
                    fullBtn.setVisibility(View.VISIBLE);

                    // Shows a filled star when the article is already a favorite and an outlined
                    // one otherwise.
                    favBtn.setBackgroundResource((appState.getDbHelper().isFavorite(dictId).equals(true)) ? R.drawable.ic_star_white_36dp : R.drawable.ic_star_border_white_36dp);

                    Button speechButton = (Button) findViewById(R.id.hist_SpeechButton);

                    // The speech button appears only when the speech helper reports it can speak
                    // this direction.
                    if(speechHelper.canSpeak(direction)){
                        speechButton.setVisibility(View.VISIBLE);
                    }else{
                        speechButton.setVisibility(View.GONE);
                    }

                }else{

                    // In list-only mode the article opens in WrdActivity with the same extras as
                    // the fullscreen button, with request code 0.
                    bundle.putInt("direction", direction);
                    bundle.putInt("dictid", dictId);
                    bundle.putBoolean("camefromwidget", false);
                    bundle.putString("descrhtml", descrHtml);
                    bundle.putString("word", word);
                    bundle.putString("caseword", caseWord);

                    Intent startNewActivityOpen = new Intent(getBaseContext(), WrdActivity.class);
                    startNewActivityOpen.putExtras(bundle);
                    startActivityForResult(startNewActivityOpen, 0);				}
            }
        });
    }

    /**
     * The long-press menu onContextItemSelected handles: item 0 removes the pressed entry, item 1
     * clears the history.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Sets the mode that onContextItemSelected checks before acting.
        contextMode = 1;
        menu.add(0, 0, 0, R.string.removefromhist);
        menu.add(0, 1, 1, R.string.clearhist);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // info.position is the long-pressed row, which is the index into both dictIds and words.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Integer itemId = item.getItemId();

        if(contextMode.equals(1)) {

            if(itemId.equals(0)) {

                // The database row is deleted by the dictionary id stored for that position.
                Integer rowId = dictIds.get(info.position);
                ((MyApp)getApplicationContext()).getDbHelper().deleteHistory(rowId);
                // info.position is a primitive int, so this calls ArrayList.remove(int index)
                // rather than remove(Object); it removes by position, not by value.
                dictIds.remove(info.position);
                words.remove(info.position);
                adapter.notifyDataSetChanged();
                Toast.makeText(getApplicationContext(), getText(R.string.removedfromhist), Toast.LENGTH_SHORT).show();
            }else{

                ((MyApp)getApplicationContext()).getDbHelper().clearHistory();
                dictIds.clear();
                words.clear();
                adapter.notifyDataSetChanged();
                Toast.makeText(getApplicationContext(), getText(R.string.historycleared), Toast.LENGTH_SHORT).show();
            }
        }

        // Returns true in every case, so the menu selection is consumed even when contextMode is
        // not 1.
        return true;
    }

    @Override
    protected void onDestroy() {

        // Destroys the ad banner, closes the database and resets the app position that the tap
        // handler may have set to a parent id.
        super.onDestroy();

        MyApp appState = (MyApp)getApplicationContext();
        appState.adBannerManager.destroy();
        appState.getDbHelper().close();
        appState.setPosition(0);
    }

    @Override
    public void onPause() {

        // Stops the banner and closes the database; onResume restarts the banner and reopens the
        // database.
        super.onPause();

        MyApp appState = (MyApp)getApplicationContext();
        appState.adBannerManager.stop();
        appState.getDbHelper().close();
    }

    @Override
    public void onBackPressed() {

        // super.onBackPressed is not called, so Back only pops the activity stack rather than
        // finishing the activity directly.
        MyApp appState = (MyApp)getApplicationContext();
        appState.activityStack.pop();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        MyApp appState = (MyApp)getApplicationContext();
        // The ad banner manager gets the new configuration so it can adjust itself.
        appState.adBannerManager.handleConfigurationChange(config);
    }

    @Override
    public void onResume() {

        super.onResume();

        MyApp appState = (MyApp)getApplicationContext();
        // The ad banner manager is started before the visibility update below, which also notifies it.
        appState.adBannerManager.start(this, adsLayout);

        this.updateAdsVisibility();

        DictionaryDatabase dbHelper = appState.getDbHelper();

        // Reopens the database that onPause closed, before the history query below.
        if(!dbHelper.isOpen()) {
            dbHelper.openDatabases();
        }

        ListView listv = (ListView) findViewById(R.id.hist_listView);

        // Clears the old check mark within range, since the list is about to be rebuilt and the
        // position may no longer match.
        if((selectedPosition < listv.getCount()) && (selectedPosition >= 0)){
            listv.setItemChecked(selectedPosition, false);
        }

        // The list is rebuilt from scratch: the caseword column gives the display text and dict_id
        // gives the ids. An empty cursor leaves both lists empty.
        Cursor cursor = appState.getDbHelper().getHistory();
        dictIds.clear();
        words.clear();
        int dictIdx = 0;
        int dIdx = 0;

        if (cursor.moveToFirst()) {

            // Column indexes are looked up once on the first row and reused for every row.
            dIdx = cursor.getColumnIndex("caseword");
            dictIdx = cursor.getColumnIndex("dict_id");

            do {

                // This local word hides the field of the same name, so loading history does not
                // change the current article.
                String word = cursor.getString(dIdx);
                Integer rowId = cursor.getInt(dictIdx);
                dictIds.add(rowId);
                words.add(word);
            }
            while (cursor.moveToNext());
        }
        cursor.close();

        adapter.notifyDataSetChanged();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean fullScreen = prefs.getBoolean("showFullScreen", false);
        WebView browser = (WebView) findViewById(R.id.hist_webViewHtml);

        // Zoom support is turned on only in reference mode; the built-in zoom controls follow the
        // "webviewZoom" preference, which defaults to true.
        if(appState.getIsReference()){

            Boolean zoomEnabled = prefs.getBoolean("webviewZoom", true);
            browser.getSettings().setSupportZoom(true);

            if(!zoomEnabled){
                browser.getSettings().setBuiltInZoomControls(false);
            }else{
                browser.getSettings().setBuiltInZoomControls(true);
            }
        }

        fontSize = Float.valueOf(prefs.getString("fontsize", "20"));

        // The window's fullscreen flag follows the "showFullScreen" preference, which defaults to
        // false.
        if(!fullScreen) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }else{
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        LinearLayout linLayout = (LinearLayout) findViewById(R.id.hist_rightLinearLayout);

        // The article panel is hidden on every resume; the next tap slides it back in.
        linLayout.setVisibility(View.GONE);

        LinearLayout topBar = (LinearLayout) findViewById(R.id.hist_topLinearLayout);
        listTheme = Integer.valueOf(prefs.getString("listTheme", "2"));
        TextView wordTxt = (TextView) findViewById(R.id.hist_wordtextView);
        LinearLayout showWord = (LinearLayout) findViewById(R.id.hist_showword);

        // Tints the word header with the same theme background used for selected rows.
        switch (listTheme) {

            case 1: {
                showWord.setBackgroundResource(R.drawable.row_select_black);
                break;
            }
            case 2: {
                showWord.setBackgroundResource(R.drawable.row_select_blue);
                break;
            }
            case 3: {
                showWord.setBackgroundResource(R.drawable.row_select_green);
                break;
            }
            case 4: {
                showWord.setBackgroundResource(R.drawable.row_select_grey);
                break;
            }
            case 5: {
                showWord.setBackgroundResource(R.drawable.row_select_orange);
                break;
            }
            case 6: {
                showWord.setBackgroundResource(R.drawable.row_select_pink);
                break;
            }
            case 7: {
                showWord.setBackgroundResource(R.drawable.row_select_purple);
                break;
            }
            case 8: {
                showWord.setBackgroundResource(R.drawable.row_select_white);
                break;
            }
        }

        ImageButton menuButton = (ImageButton)findViewById(R.id.hist_MenuButton);
        ImageButton homeButton = (ImageButton)findViewById(R.id.hist_HomeButton);
        ImageButton backButton = (ImageButton)findViewById(R.id.hist_BackButton);
        ImageButton forwButton = (ImageButton)findViewById(R.id.hist_ForwButton);

        // MULTIPLY tints each button's background drawable with the app's button colour.
        menuButton.getBackground().setColorFilter(getResources().getColor(appState.getButtonColorRes()), PorterDuff.Mode.MULTIPLY);
        homeButton.getBackground().setColorFilter(getResources().getColor(appState.getButtonColorRes()), PorterDuff.Mode.MULTIPLY);
        backButton.getBackground().setColorFilter(getResources().getColor(appState.getButtonColorRes()), PorterDuff.Mode.MULTIPLY);
        forwButton.getBackground().setColorFilter(getResources().getColor(appState.getButtonColorRes()), PorterDuff.Mode.MULTIPLY);

        // Home and Back are enabled together only when the stack has an earlier entry. When disabled
        // they are dimmed to 30% alpha.
        if(appState.activityStack.hasBack()){

            backButton.setEnabled(true);
            backButton.setAlpha(1F);
            homeButton.setEnabled(true);
            homeButton.setAlpha(1F);
        }else{

            backButton.setEnabled(false);
            backButton.setAlpha(0.3F);
            homeButton.setEnabled(false);
            homeButton.setAlpha(0.3F);
        }

        // Forward is enabled only when the activity stack reports a forward entry.
        if(appState.activityStack.hasForward()){

            forwButton.setEnabled(true);
            forwButton.setAlpha(1F);
        }else{

            forwButton.setEnabled(false);
            forwButton.setAlpha(0.3F);
        }

        // Redraws the header for the last tapped word with the same sizing as the tap handler; an
        // empty caseWord uses the base size, for example 20.
        wordTxt.setText((caseWord.length() > 400) ? caseWord.substring(0, 400).concat("...") : caseWord);
        Float baseSize = Float.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("fontsize", "20"));
        Float fSize = (caseWord.length() > 0) ? (1 / Float.valueOf(caseWord.length())) * 50 * baseSize : baseSize;
        fSize = (fSize > (baseSize + 2)) ? baseSize + 2 : fSize;
        fSize = (fSize < 10) ? Float.valueOf(10) : fSize;

        wordTxt.setTextSize(fSize);

        // Rebuilds the article HTML from the last description, so the hidden panel already holds
        // the previous article.
        html = appState.buildHtml(descrHtml, true);
        browser.loadDataWithBaseURL(null, html, "text/html", "utf-8", "about:blank");
        browser.setBackgroundColor(Color.TRANSPARENT);

        this.getWindow().setBackgroundDrawableResource(appState.getListBackgroundRes());
        topBar.setBackgroundResource(appState.getTopBarRes());
        wordTxt.setTextColor(getResources().getColor(appState.getWordColorRes()));

        // When the embedded font is turned off, the typeface field keeps whatever value it had,
        // but neither the header nor the rows apply it.
        useEmbeddedFont = prefs.getBoolean("useEmbeddedFont", true);

        if(useEmbeddedFont){
            typeface = appState.getNotoSansTypeface();
            wordTxt.setTypeface(typeface);
        }
    }

    /**
     * Draws each history word, applying the font size, theme colours, checked-row highlight and
     * embedded font read in onResume.
     */
    public class HistAdapter extends ArrayAdapter<String> {

        public HistAdapter(Context c, int textViewResourceId,
                             ArrayList<String> words) {

            super(c, textViewResourceId, words);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call; convertView is never reused.
            LayoutInflater inflater=getLayoutInflater();
            View vg = inflater.inflate(R.layout.table_row, parent, false);
            TextView rowText=(TextView)vg.findViewById(R.id.row_text);

            // Text comes from the activity's words list, the same list given to the superclass.
            rowText.setTextSize(fontSize);
            rowText.setText(words.get(position));
            // Padding is half the font size, truncated to an int: 20 gives 10 and 15 gives 7.
            Integer padding = (int) (fontSize / 2);
            rowText.setPadding(padding, padding, padding, padding);

            if(useEmbeddedFont){
                rowText.setTypeface(typeface);
            }

            // Only the row at the list's checked position gets a theme background.
            ListView listv = (ListView) findViewById(R.id.hist_listView);

            if(listv.getCheckedItemPosition() == position){

                switch (listTheme) {

                    case 1: {
                        rowText.setBackgroundResource(R.drawable.row_select_black);
                        break;
                    }
                    case 2: {
                        rowText.setBackgroundResource(R.drawable.row_select_blue);
                        break;
                    }
                    case 3: {
                        rowText.setBackgroundResource(R.drawable.row_select_green);
                        break;
                    }
                    case 4: {
                        rowText.setBackgroundResource(R.drawable.row_select_grey);
                        break;
                    }
                    case 5: {
                        rowText.setBackgroundResource(R.drawable.row_select_orange);
                        break;
                    }
                    case 6: {
                        rowText.setBackgroundResource(R.drawable.row_select_pink);
                        break;
                    }
                    case 7: {
                        rowText.setBackgroundResource(R.drawable.row_select_purple);
                        break;
                    }
                    case 8: {
                        rowText.setBackgroundResource(R.drawable.row_select_white);
                        break;
                    }
                }
            }

            // Every row's text colour follows the theme; values outside 1 to 8 keep the layout's
            // default colour.
            switch (listTheme) {

                case 1: {
                    rowText.setTextColor(getResources().getColor(R.color.blacktext));
                    break;
                }
                case 2: {
                    rowText.setTextColor(getResources().getColor(R.color.bluetext));
                    break;
                }
                case 3: {
                    rowText.setTextColor(getResources().getColor(R.color.greentext));
                    break;
                }
                case 4: {
                    rowText.setTextColor(getResources().getColor(R.color.greytext));
                    break;
                }
                case 5: {
                    rowText.setTextColor(getResources().getColor(R.color.orangetext));
                    break;
                }
                case 6: {
                    rowText.setTextColor(getResources().getColor(R.color.pinktext));
                    break;
                }
                case 7: {
                    rowText.setTextColor(getResources().getColor(R.color.purpletext));
                    break;
                }
                case 8: {
                    rowText.setTextColor(getResources().getColor(R.color.whitetext));
                    break;
                }
            }

            return (vg);
        }
    }
}
