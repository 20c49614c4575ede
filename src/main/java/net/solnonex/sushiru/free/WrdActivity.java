/*
 * Shows one dictionary entry: its word, a description rendered as HTML in a WebView, a speech
 * button, a favorite toggle, a side menu, and top navigation buttons that go through the app's
 * activity stack. onCreate reads the entry from the intent extras, registers it on the stack and
 * wires the buttons, while onResume redoes everything that depends on preferences or shared state
 * (title, colors, font sizes, zoom, HTML) each time the screen returns. The app object owns the
 * shared pieces: the database helper, activity stack, current position and ad banner manager. The
 * database is closed in onPause and onDestroy and reopened in onResume, and the banner manager is
 * stopped and started in step with the same callbacks.
 */
package net.solnonex.sushiru.free;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

// *********************************************************************************************************************
// WRD ACTIVITY
// *********************************************************************************************************************
public class WrdActivity extends Activity implements View.OnClickListener {

    // *****************************************************************************************************************
    // Vars
    // *****************************************************************************************************************

    // * Vars
    Context context;
    /**
     * Built with the app, this activity and a network helper; it decides per direction whether
     * speech is offered and speaks the raw word.
     */
    TtsSpeaker speechPlayer;
    Typeface typeface;
    SideMenu sideMenu;
    ListView sideMenuList;
    DrawerLayout drawerLayout;
    RelativeLayout adsLayout;
    /**
     * Bundle.getInt yields 0 for a missing key, so a missing id leaves 0 here, and 0 makes the
     * favorite button do nothing.
     */
    Integer dictId;
    Integer direction;
    Boolean fromWidget;
    String descrHtml;
    String caseWord;
    String word;
    /**
     * Rebuilt from descrHtml on every onResume.
     */
    String renderedHtml;
    Integer parentId;
    /**
     * Reloaded in onResume from the "useEmbeddedFont" preference, which defaults to true, so this
     * initial false only lasts until the first resume.
     */
    Boolean useEmbeddedFont = false;


    // *****************************************************************************************************************
    // ON CREATE
    // *****************************************************************************************************************
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // *** Base
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_word);
        adsLayout = (RelativeLayout) findViewById(R.id.word_adsLinearLayout);
        final MyApp appState = (MyApp) getApplicationContext();
        // onPause and onDestroy close the databases, so they are opened here and opened again in
        // onResume when isOpen reports them closed.
        appState.getDbHelper().openDatabases();
        context = this.getApplicationContext();
        speechPlayer = new TtsSpeaker(appState, this, new NetworkHelper());

        // *** Initializing side menu
        drawerLayout = (DrawerLayout) findViewById(R.id.word_slideHolderLeft);
        sideMenuList = (ListView) findViewById(R.id.word_SideMenuLeftListView);
        sideMenu = new SideMenu(this, appState, drawerLayout, sideMenuList);
        // The six flags are passed as given; only the first three are true for this screen.
        sideMenu.updateMenu(true, true, true, false, false, false);

        // *** Getting handed over data
        Bundle extras = getIntent().getExtras();
        // direction is passed on to speech, history and favorites, and parentId becomes the app
        // position for reference entries opened from a widget.
        dictId = extras.getInt("dictid");
        direction = extras.getInt("direction");
        parentId = extras.getInt("parentid");
        fromWidget = extras.getBoolean("camefromwidget");
        descrHtml = extras.get("descrhtml").toString();
        caseWord = extras.get("caseword").toString();
        word = extras.get("word").toString();

        // Registers this screen with the activity stack, whose pop, popAll and restoreTop back the Back,
        // Home and Forward buttons below.
        appState.activityStack.push(this, 2, dictId, parentId, direction, descrHtml, caseWord, word);
        // Only entries opened from the widget are written to history here. In reference mode the
        // app position is set to the parent id, and onResume builds the title from that position
        // with getCasePath.
        if (fromWidget) {
            appState.getDbHelper().addHistory(word, caseWord, direction, dictId, appState.getIsReference());
            if (appState.getIsReference()) {
                appState.setPosition(parentId);
            }
        }

        // *** Initializing right now buttons
        final Button btnSpeech = (Button) findViewById(R.id.word_SpeechButton);
        // The speech button stays hidden when the speaker says it cannot speak for this direction.
        if (speechPlayer.canSpeak(direction))
            btnSpeech.setVisibility(View.VISIBLE);
        else
            btnSpeech.setVisibility(View.GONE);
        final TextView txtWord = (TextView) findViewById(R.id.word_wordtextView);
        // Words longer than 200 characters are cut to 200 and end in "...", so the label never
        // holds more than 203 characters.
        if (caseWord.length() > 200) txtWord.setText(caseWord.substring(0, 200).concat("..."));
        else txtWord.setText(caseWord);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        Float fontSizePref = Float.valueOf(sharedPref.getString("fontsize", "20"));
        Float fontSizeForText = fontSizePref;
        // The size shrinks as the word grows: 50 / length × preference, then clamped to at most
        // preference + 2 and at least 10. With the default 20: length 5 gives 200, clamped to 22;
        // length 80 gives 12.5; length 200 gives 5, raised to 10. An empty word keeps the
        // preference itself.
        if (caseWord.length() > 0) fontSizeForText = (1/Float.valueOf(caseWord.length()) * 50) * fontSizePref;
        if (fontSizeForText > fontSizePref + 2) fontSizeForText = fontSizePref + 2;
        if (fontSizeForText < 10) fontSizeForText = 10f;
        txtWord.setTextSize(fontSizeForText);
        final Button btnAddFav = (Button) findViewById(R.id.word_AddFavButton);
        // The outlined star means "not a favorite" and the filled star means "favorite"; the click
        // handler below keeps the icon in step with the database.
        if (appState.getDbHelper().isFavorite(dictId).equals(false))
            btnAddFav.setBackgroundResource(R.drawable.ic_star_border_white_36dp);
        else
            btnAddFav.setBackgroundResource(R.drawable.ic_star_white_36dp);

        // *** Initializing top buttons
        final ImageButton btnMenu = (ImageButton) findViewById(R.id.word_MenuButton);
        final ImageButton btnHome = (ImageButton) findViewById(R.id.word_HomeButton);
        final ImageButton btnBack = (ImageButton) findViewById(R.id.word_BackButton);
        final ImageButton btnForward = (ImageButton) findViewById(R.id.word_ForwButton);

        // *** Seting buttons listeners
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.openDrawer(Gravity.START);
            }
        });
        // Home clears the whole activity stack, Back pops one step and Forward restores the top
        // entry.
        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MyApp) getApplicationContext()).activityStack.popAll();
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MyApp) getApplicationContext()).activityStack.pop();
            }
        });
        btnForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MyApp) getApplicationContext()).activityStack.restoreTop();
            }
        });
        btnSpeech.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                speechPlayer.speak(word, direction);
            }
        });
        btnAddFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap reads the database state again rather than keeping a local flag, so the
                // toggle stays correct if another screen changed the favorite.
                if (!dictId.equals(0)) {
                    MyApp appState = (MyApp) getApplicationContext();
                    if (appState.getDbHelper().isFavorite(dictId).equals(true)) {
                        appState.getDbHelper().deleteFavorite(dictId);
                        btnAddFav.setBackgroundResource(R.drawable.ic_star_border_white_36dp);
                        Toast.makeText(getApplicationContext(), getText(R.string.removedfromfav), Toast.LENGTH_SHORT).show();
                    } else {
                        appState.getDbHelper().addFavorite(word, caseWord, direction, dictId, appState.getIsReference());
                        btnAddFav.setBackgroundResource(R.drawable.ic_star_white_36dp);
                        Toast.makeText(getApplicationContext(), getText(R.string.addedtofav), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

    }

    // *** Update ad visibility
    public void updateAdVisibility() {
        // When the app is not free, onVisibilityChanged(false) removes the rotation callback and
        // empties the banner container, and the ad layout is then hidden. When it is free, that
        // call does nothing and only the layout is made visible.
        MyApp appState = (MyApp) getApplicationContext();
        appState.adBannerManager.onVisibilityChanged(appState.isFree);
        if (appState.isFree)
            adsLayout.setVisibility(View.VISIBLE);
        else
            adsLayout.setVisibility(View.GONE);
    }

    // *****************************************************************************************************************
    // HARDWARE BACK BUTTON ON PRESSED
    // *****************************************************************************************************************
    @Override
    public void onBackPressed() {
        // super is not called, so Back never finishes the activity directly; navigation always
        // goes through the activity stack.
        MyApp appState = (MyApp) getApplicationContext();
        appState.activityStack.pop();
    }

    // *****************************************************************************************************************
    // ON CONFIGURATION CHANGE
    // *****************************************************************************************************************
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        MyApp appState = (MyApp) getApplicationContext();
        // The manager may rebuild AdMob banners that are not shown and then calls rotate, which
        // does nothing while the manager is stopped or mid-transition.
        appState.adBannerManager.handleConfigurationChange(newConfig);
    }

    // *****************************************************************************************************************
    // ON CLICK (unused)
    // *****************************************************************************************************************
    @Override
    public void onClick(View view) {
    }

    // *****************************************************************************************************************
    // ON DESTROY
    // *****************************************************************************************************************
    @Override
    protected void onDestroy() {
        super.onDestroy();

        MyApp appState = (MyApp) getApplicationContext();
        // The manager's destroy only logs, so the banners themselves are left as they are.
        appState.adBannerManager.destroy();

        appState.getDbHelper().close();
        // Resets the shared position that onCreate may have set from parentId for reference
        // entries.
        appState.setPosition(0);
    }

    // *****************************************************************************************************************
    // ON PAUSE
    // *****************************************************************************************************************
    @Override
    public void onPause() {
        super.onPause();

        MyApp appState = (MyApp) getApplicationContext();
        // Stopping removes the rotation callback, hides every banner and pauses each ad, so
        // nothing rotates while the screen is away.
        appState.adBannerManager.stop();
        appState.getDbHelper().close();
    }

    // *****************************************************************************************************************
    // ON RESUME
    // *****************************************************************************************************************
    @Override
    public void onResume() {
        super.onResume();

        // * Getting app state
        MyApp appState = (MyApp) getApplicationContext();
        // start runs first because it stores adsLayout as the banner container, and
        // updateAdVisibility's hiding path empties that container. On a non-free app, start itself
        // returns early after hiding.
        appState.adBannerManager.start(this, adsLayout);
        updateAdVisibility();
        if (!appState.getDbHelper().isOpen())
            appState.getDbHelper().openDatabases();

        // *** Applying preferences
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean fullScreenMode = sharedPref.getBoolean("showFullScreen", false);

        // *** Making top buttons
        final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.word_topLinearLayout);

        // *** Setting top bar
        final TextView txtTitle = (TextView) findViewById(R.id.word_TitleTextView);
        // Both branches build the same title in reference mode. Outside reference mode they differ
        // in whether the top bar is shown, and the two branches set the window's fullscreen flag
        // in opposite directions.
        if (fullScreenMode) {
            if (appState.getIsReference()) {
                // An empty case path falls back to the app's short name. The title uses the same
                // 200-character cut and the same 50 / length sizing and clamps as the word label.
                String title = appState.getDbHelper().getCasePath(appState.getPosition());
                if (title.equals(""))
                    title = getString(R.string.shortname);
                if (title.length() > 200) txtTitle.setText(title.substring(0, 200).concat("..."));
                else txtTitle.setText(title);
                Float fontSizePref = Float.valueOf(sharedPref.getString("fontsize", "20"));
                Float fontSizeForText = fontSizePref;
                if (title.length() > 0)
                    fontSizeForText = (1/Float.valueOf(title.length()) * 50) * fontSizePref;
                if (fontSizeForText > fontSizePref + 2) fontSizeForText = fontSizePref + 2;
                if (fontSizeForText < 10) fontSizeForText = 10f;
                txtTitle.setTextSize(fontSizeForText);
            } else
                linearLayout.setVisibility(View.GONE);
            // The flag is set or cleared on every resume, so a change in settings takes effect
            // when the user returns.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            if (appState.getIsReference()) {
                String title = appState.getDbHelper().getCasePath(appState.getPosition());
                if (title.equals(""))
                    title = getString(R.string.shortname);
                if (title.length() > 200) txtTitle.setText(title.substring(0, 200).concat("..."));
                else txtTitle.setText(title);
                Float fontSizePref = Float.valueOf(sharedPref.getString("fontsize", "20"));
                Float fontSizeForText = fontSizePref;
                if (title.length() > 0)
                    fontSizeForText = (1/Float.valueOf(title.length()) * 50) * fontSizePref;
                if (fontSizeForText > fontSizePref + 2) fontSizeForText = fontSizePref + 2;
                if (fontSizeForText < 10) fontSizeForText = 10f;
                txtTitle.setTextSize(fontSizeForText);
            } else
                linearLayout.setVisibility(View.VISIBLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // *** Setting word
        final TextView txtWord = (TextView) findViewById(R.id.word_wordtextView);
        Float fontSizePref = Float.valueOf(sharedPref.getString("fontsize", "20"));
        WebView webview = (WebView) findViewById(R.id.word_webViewHtml);
        // Zoom is configured only for reference entries. Pinch zoom is always allowed there, and
        // the "webviewZoom" preference only switches the built-in zoom controls.
        if (appState.getIsReference()) {
            Boolean webViewZoom = sharedPref.getBoolean("webviewZoom", true);
            webview.getSettings().setSupportZoom(true);
            if (webViewZoom)
                webview.getSettings().setBuiltInZoomControls(true);
            else
                webview.getSettings().setBuiltInZoomControls(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // On Honeycomb and later the on-screen zoom buttons are hidden, while built-in
                // pinch zoom still follows the preference.
                webview.getSettings().setDisplayZoomControls(false);
            }
        }

        // *** Applying preference changes
        getWindow().setBackgroundDrawableResource(appState.getListBackgroundRes());
        txtWord.setTextColor(getResources().getColor(appState.getWordColorRes()));
        linearLayout.setBackgroundResource(appState.getTopBarRes());
        final ImageButton btnMenu = (ImageButton) findViewById(R.id.word_MenuButton);
        final ImageButton btnHome = (ImageButton) findViewById(R.id.word_HomeButton);
        final ImageButton btnBack = (ImageButton) findViewById(R.id.word_BackButton);
        final ImageButton btnForward = (ImageButton) findViewById(R.id.word_ForwButton);
        // MULTIPLY tints each button's background drawable with the theme button color.
        btnMenu.getBackground().setColorFilter(getResources().getColor(appState.getButtonColorRes()), PorterDuff.Mode.MULTIPLY);
        btnHome.getBackground().setColorFilter(getResources().getColor(appState.getButtonColorRes()), PorterDuff.Mode.MULTIPLY);
        btnBack.getBackground().setColorFilter(getResources().getColor(appState.getButtonColorRes()), PorterDuff.Mode.MULTIPLY);
        btnForward.getBackground().setColorFilter(getResources().getColor(appState.getButtonColorRes()), PorterDuff.Mode.MULTIPLY);
        // Home and Back share the activity stack's back state. Unavailable buttons are disabled and dimmed
        // to 0.3 alpha.
        if (appState.activityStack.hasBack()) {
            btnBack.setEnabled(true);
            btnBack.setAlpha(1);
            btnHome.setEnabled(true);
            btnHome.setAlpha(1);
        } else {
            btnBack.setEnabled(false);
            btnBack.setAlpha(0.3f);
            btnHome.setEnabled(false);
            btnHome.setAlpha(0.3f);
        }
        // Forward is enabled on its own test, independent of Back and Home.
        if (appState.activityStack.hasForward()) {
            btnForward.setEnabled(true);
            btnForward.setAlpha(1);
        } else {
            btnForward.setEnabled(false);
            btnForward.setAlpha(0.3f);
        }
        // The word label is refilled and resized with the current font-size preference, repeating
        // the onCreate logic so a changed size is applied.
        if (caseWord.length() > 200) txtWord.setText(caseWord.substring(0, 200).concat("..."));
        else txtWord.setText(caseWord);
        Float fontSizeForText = fontSizePref;
        if (caseWord.length() > 0) fontSizeForText = (1/Float.valueOf(caseWord.length()) * 50) * fontSizePref;
        if (fontSizeForText > fontSizePref + 2) fontSizeForText = fontSizePref + 2;
        if (fontSizeForText < 10) fontSizeForText = 10f;
        txtWord.setTextSize(fontSizeForText);

        // *** Setting description
        renderedHtml = appState.buildHtml(descrHtml, true);
        webview.loadDataWithBaseURL(null, renderedHtml, "text/html", "utf-8", "about:blank");
        // A transparent WebView background lets the window background set above show through the
        // description.
        webview.setBackgroundColor(Color.TRANSPARENT);

        // *** Font setting
        useEmbeddedFont = sharedPref.getBoolean("useEmbeddedFont", true);
        // The Noto Sans typeface is applied only when the preference is on. Turning it off does
        // not reset the typeface here, so the word keeps whatever typeface it already has.
        if (useEmbeddedFont) {
            typeface = appState.getNotoSansTypeface();
            txtWord.setTypeface(typeface);
        }
    }
}
