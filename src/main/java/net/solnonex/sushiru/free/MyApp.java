/*
 * Application subclass that holds process-wide state for the dictionary screens: the database
 * helper, the current query and list position, the reference and free flags, a cached license
 * state, and helper objects built in onCreate. Several methods read the "listTheme" preference (1
 * to 8, default 2) and map it to colour and drawable resources. buildHtml uses the same theme to
 * turn tagged article text into a styled HTML page. isUnlocked decides the license state once,
 * from the database, and keeps the answer. onCreate must run before anything touches dbHelper, and
 * the database is closed on low memory or termination.
 */
package net.solnonex.sushiru.free;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;

public class MyApp extends Application {
    /**
     * isFree starts false and isReference starts null. onCreate sets both to true only when the
     * matching string resource is exactly "true", so "True" or "1" gives false.
     */
    Boolean isFree = false, isReference;
    /**
     * licenseState is used as a three-way flag by isUnlocked: -1 not checked yet, 1 unlocked, 0
     * locked. position is a plain holder that setPosition writes and getPosition reads.
     */
    Integer position = 0, licenseState = -1;
    public ConfigLoader configLoader;
    public AdBannerManager adBannerManager;
    public ActivityStack activityStack;
    /**
     * An empty string means "no query" for hasQuery. onCreate resets it to the same value.
     */
    String query = "";
    /**
     * Built in onCreate and closed in onLowMemory and onTerminate. getDbHelper returns null if it
     * is read before onCreate has run.
     */
    DictionaryDatabase dbHelper;

    /**
     * Builds a full HTML document from one article string. It reads the theme and font
     * preferences, writes the CSS head, rewrites numbering and custom markers into coloured font
     * tags, and wraps the result in a body with the theme background.
     */
    public String buildHtml(String file, Boolean highlight){

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme is stored as a string preference. Integer.valueOf throws NumberFormatException
        // if the stored text is not numeric.
        int theme = Integer.valueOf(settings.getString("listTheme", "2"));
        // Both colours stay "#000000" when the theme is outside 1 to 8, because neither switch
        // below matches.
        String fontColor = "#000000", backgroundColor = "#000000";
        // The stored size is shown 6 points smaller. With the default "20", Float arithmetic gives
        // 14.0, and toString makes the CSS read "14.0pt".
        String fontSize = Float.valueOf(Float.valueOf(settings.getString("fontsize", "20")) - 6).toString();

        // The body text colour reuses the theme's descr resource, the same colour that <descr>
        // tags get below.
        switch (theme) {
            case 1: fontColor = getString(R.string.blackdescr); break;
            case 2: fontColor = getString(R.string.bluedescr); break;
            case 3: fontColor = getString(R.string.greendescr); break;
            case 4: fontColor = getString(R.string.greydescr); break;
            case 5: fontColor = getString(R.string.orangedescr); break;
            case 6: fontColor = getString(R.string.pinkdescr); break;
            case 7: fontColor = getString(R.string.purpledescr); break;
            case 8: fontColor = getString(R.string.whitedescr); break;
        }
        switch (theme) {
            case 1: backgroundColor = getString(R.string.blackbg); break;
            case 2: backgroundColor = getString(R.string.bluebg); break;
            case 3: backgroundColor = getString(R.string.greenbg); break;
            case 4: backgroundColor = getString(R.string.greybg); break;
            case 5: backgroundColor = getString(R.string.orangebg); break;
            case 6: backgroundColor = getString(R.string.pinkbg); break;
            case 7: backgroundColor = getString(R.string.purplebg); break;
            case 8: backgroundColor = getString(R.string.whitebg); break;
        }

        // The default comes from a string resource compared with "true". The value is written back
        // with apply, an asynchronous save, so the preference exists from the first call on.
        Boolean isUseEmbeddedFont = settings.getBoolean("useEmbeddedFont", getString(R.string.usedefaultembeddedfont).equals("true"));
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("useEmbeddedFont", isUseEmbeddedFont);
        editor.apply();
        String head = isUseEmbeddedFont ?
                "<head><style>@font-face {font-family: 'NotoSans';src: url('file://" + getApplicationContext().getFilesDir().getAbsolutePath() + "/NotoSans.ttf');}body { font-family: 'NotoSans'; color:" + fontColor+"; font-size: "+ fontSize + "pt; }</style></head>" :
                "<head><style>body { color:" + fontColor+"; font-size: "+ fontSize + "pt; }</style></head>";
        String html = "<html>"+head;

        // Every marker tag below becomes <font color=X> plus its content plus </font>, with X
        // taken from a theme resource.
        String tagBegin = "<font color=", closingFontTag = "</font>", tagMiddle = ">";

        file = file.replaceAll("(\\%\\%IMAGESFOLDER\\%\\%\\\\)", "file://"+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("dbpath","")+"/images/")
                .replaceAll("(\\{[a-z]+\\})", "<b1>$1</b1>")
                .replaceAll("([>]|^)([0-9]+[\\.][\\s])", "$1<b1>$2</b1>")
                .replaceAll("([>]|^)([0-9]+[\\)][\\s])", "$1<b2>$2</b2>")
                .replaceAll("([\\s]|[>]|^)([a-z])[\\)] ", "$1<b3>$2)</b3> ");

        // Cases fall through; once the tags are replaced, the later cases find nothing left to change.
        switch (theme) {
            // A theme outside 1 to 8 matches no case, so the raw custom tags stay in the page.
            // Each case uses its own colour resource family.
            case 1:
                // <t> and <tr> become synonym-coloured text in square brackets, and </tr> also
                // adds a line break. #tavtrn and #tavsp become bare colour values for markup that
                // already contains them. The String cast relies on these resources being plain,
                // unstyled strings, which getText returns as String.
                file = file.replaceAll("<t>", tagBegin+getText(R.string.blacksynonim)+tagMiddle+"[").replaceAll("</t>", "]"+closingFontTag)
                        .replaceAll("<tr>", tagBegin+getText(R.string.blacksynonim)+tagMiddle+"[").replaceAll("</tr>", "]"+closingFontTag+"<br />")
                        .replaceAll("<synonims>", tagBegin+getText(R.string.blacksynonim)+tagMiddle).replaceAll("</synonims>", closingFontTag)
                        .replaceAll("<num>", tagBegin+getText(R.string.blacknum)+tagMiddle).replaceAll("</num>", closingFontTag)
                        .replaceAll("<descr>", tagBegin+getText(R.string.blackdescr)+tagMiddle).replaceAll("</descr>", closingFontTag)
                        .replaceAll("<sppart>", tagBegin+getText(R.string.blacksppart)+tagMiddle).replaceAll("</sppart>", closingFontTag)
                        .replaceAll("<b1>", tagBegin+getText(R.string.blackb1)+tagMiddle).replaceAll("</b1>", closingFontTag)
                        .replaceAll("<b2>", tagBegin+getText(R.string.blackb2)+tagMiddle).replaceAll("</b2>", closingFontTag)
                        .replaceAll("<b3>", tagBegin+getText(R.string.blackb3)+tagMiddle).replaceAll("</b3>", closingFontTag)
                        .replaceAll("<b4>", tagBegin+getText(R.string.blackb4)+tagMiddle).replaceAll("</b4>", closingFontTag)
                        .replaceAll("#tavtrn", (String) getText(R.string.blacksynonim))
                        .replaceAll("#tavsp", (String) getText(R.string.blacksppart));
            // Blue resource family. This is also the theme used when the preference is unset.
            case 2:
                file = file.replaceAll("<t>", tagBegin+getText(R.string.bluesynonim)+tagMiddle+"[").replaceAll("</t>", "]"+closingFontTag)
                        .replaceAll("<tr>", tagBegin+getText(R.string.bluesynonim)+tagMiddle+"[").replaceAll("</tr>", "]"+closingFontTag+"<br />")
                        .replaceAll("<synonims>", tagBegin+getText(R.string.bluesynonim)+tagMiddle).replaceAll("</synonims>", closingFontTag)
                        .replaceAll("<num>", tagBegin+getText(R.string.bluenum)+tagMiddle).replaceAll("</num>", closingFontTag)
                        .replaceAll("<descr>", tagBegin+getText(R.string.bluedescr)+tagMiddle).replaceAll("</descr>", closingFontTag)
                        .replaceAll("<sppart>", tagBegin+getText(R.string.bluesppart)+tagMiddle).replaceAll("</sppart>", closingFontTag)
                        .replaceAll("<b1>", tagBegin+getText(R.string.blueb1)+tagMiddle).replaceAll("</b1>", closingFontTag)
                        .replaceAll("<b2>", tagBegin+getText(R.string.blueb2)+tagMiddle).replaceAll("</b2>", closingFontTag)
                        .replaceAll("<b3>", tagBegin+getText(R.string.blueb3)+tagMiddle).replaceAll("</b3>", closingFontTag)
                        .replaceAll("<b4>", tagBegin+getText(R.string.blueb4)+tagMiddle).replaceAll("</b4>", closingFontTag)
                        .replaceAll("#tavtrn", (String) getText(R.string.bluesynonim))
                        .replaceAll("#tavsp", (String) getText(R.string.bluesppart));
            // Green resource family, with the same tag mapping as above.
            case 3:
                file = file.replaceAll("<t>", tagBegin+getText(R.string.greensynonim)+tagMiddle+"[").replaceAll("</t>", "]"+closingFontTag)
                        .replaceAll("<tr>", tagBegin+getText(R.string.greensynonim)+tagMiddle+"[").replaceAll("</tr>", "]"+closingFontTag+"<br />")
                        .replaceAll("<synonims>", tagBegin+getText(R.string.greensynonim)+tagMiddle).replaceAll("</synonims>", closingFontTag)
                        .replaceAll("<num>", tagBegin+getText(R.string.greennum)+tagMiddle).replaceAll("</num>", closingFontTag)
                        .replaceAll("<descr>", tagBegin+getText(R.string.greendescr)+tagMiddle).replaceAll("</descr>", closingFontTag)
                        .replaceAll("<sppart>", tagBegin+getText(R.string.greensppart)+tagMiddle).replaceAll("</sppart>", closingFontTag)
                        .replaceAll("<b1>", tagBegin+getText(R.string.greenb1)+tagMiddle).replaceAll("</b1>", closingFontTag)
                        .replaceAll("<b2>", tagBegin+getText(R.string.greenb2)+tagMiddle).replaceAll("</b2>", closingFontTag)
                        .replaceAll("<b3>", tagBegin+getText(R.string.greenb3)+tagMiddle).replaceAll("</b3>", closingFontTag)
                        .replaceAll("<b4>", tagBegin+getText(R.string.greenb4)+tagMiddle).replaceAll("</b4>", closingFontTag)
                        .replaceAll("#tavtrn", (String) getText(R.string.greensynonim))
                        .replaceAll("#tavsp", (String) getText(R.string.greensppart));
            // Grey resource family, with the same tag mapping as above.
            case 4:
                file = file.replaceAll("<t>", tagBegin+getText(R.string.greysynonim)+tagMiddle+"[").replaceAll("</t>", "]"+closingFontTag)
                        .replaceAll("<tr>", tagBegin+getText(R.string.greysynonim)+tagMiddle+"[").replaceAll("</tr>", "]"+closingFontTag+"<br />")
                        .replaceAll("<synonims>", tagBegin+getText(R.string.greysynonim)+tagMiddle).replaceAll("</synonims>", closingFontTag)
                        .replaceAll("<num>", tagBegin+getText(R.string.greynum)+tagMiddle).replaceAll("</num>", closingFontTag)
                        .replaceAll("<descr>", tagBegin+getText(R.string.greydescr)+tagMiddle).replaceAll("</descr>", closingFontTag)
                        .replaceAll("<sppart>", tagBegin+getText(R.string.greysppart)+tagMiddle).replaceAll("</sppart>", closingFontTag)
                        .replaceAll("<b1>", tagBegin+getText(R.string.greyb1)+tagMiddle).replaceAll("</b1>", closingFontTag)
                        .replaceAll("<b2>", tagBegin+getText(R.string.greyb2)+tagMiddle).replaceAll("</b2>", closingFontTag)
                        .replaceAll("<b3>", tagBegin+getText(R.string.greyb3)+tagMiddle).replaceAll("</b3>", closingFontTag)
                        .replaceAll("<b4>", tagBegin+getText(R.string.greyb4)+tagMiddle).replaceAll("</b4>", closingFontTag)
                        .replaceAll("#tavtrn", (String) getText(R.string.greysynonim))
                        .replaceAll("#tavsp", (String) getText(R.string.greysppart));
            // Orange resource family, with the same tag mapping as above.
            case 5:
                file = file.replaceAll("<t>", tagBegin+getText(R.string.orangesynonim)+tagMiddle+"[").replaceAll("</t>", "]"+closingFontTag)
                        .replaceAll("<tr>", tagBegin+getText(R.string.orangesynonim)+tagMiddle+"[").replaceAll("</tr>", "]"+closingFontTag+"<br />")
                        .replaceAll("<synonims>", tagBegin+getText(R.string.orangesynonim)+tagMiddle).replaceAll("</synonims>", closingFontTag)
                        .replaceAll("<num>", tagBegin+getText(R.string.orangenum)+tagMiddle).replaceAll("</num>", closingFontTag)
                        .replaceAll("<descr>", tagBegin+getText(R.string.orangedescr)+tagMiddle).replaceAll("</descr>", closingFontTag)
                        .replaceAll("<sppart>", tagBegin+getText(R.string.orangesppart)+tagMiddle).replaceAll("</sppart>", closingFontTag)
                        .replaceAll("<b1>", tagBegin+getText(R.string.orangeb1)+tagMiddle).replaceAll("</b1>", closingFontTag)
                        .replaceAll("<b2>", tagBegin+getText(R.string.orangeb2)+tagMiddle).replaceAll("</b2>", closingFontTag)
                        .replaceAll("<b3>", tagBegin+getText(R.string.orangeb3)+tagMiddle).replaceAll("</b3>", closingFontTag)
                        .replaceAll("<b4>", tagBegin+getText(R.string.orangeb4)+tagMiddle).replaceAll("</b4>", closingFontTag)
                        .replaceAll("#tavtrn", (String) getText(R.string.orangesynonim))
                        .replaceAll("#tavsp", (String) getText(R.string.orangesppart));
            // Pink resource family, with the same tag mapping as above.
            case 6:
                file = file.replaceAll("<t>", tagBegin+getText(R.string.pinksynonim)+tagMiddle+"[").replaceAll("</t>", "]"+closingFontTag)
                        .replaceAll("<tr>", tagBegin+getText(R.string.pinksynonim)+tagMiddle+"[").replaceAll("</tr>", "]"+closingFontTag+"<br />")
                        .replaceAll("<synonims>", tagBegin+getText(R.string.pinksynonim)+tagMiddle).replaceAll("</synonims>", closingFontTag)
                        .replaceAll("<num>", tagBegin+getText(R.string.pinknum)+tagMiddle).replaceAll("</num>", closingFontTag)
                        .replaceAll("<descr>", tagBegin+getText(R.string.pinkdescr)+tagMiddle).replaceAll("</descr>", closingFontTag)
                        .replaceAll("<sppart>", tagBegin+getText(R.string.pinksppart)+tagMiddle).replaceAll("</sppart>", closingFontTag)
                        .replaceAll("<b1>", tagBegin+getText(R.string.pinkb1)+tagMiddle).replaceAll("</b1>", closingFontTag)
                        .replaceAll("<b2>", tagBegin+getText(R.string.pinkb2)+tagMiddle).replaceAll("</b2>", closingFontTag)
                        .replaceAll("<b3>", tagBegin+getText(R.string.pinkb3)+tagMiddle).replaceAll("</b3>", closingFontTag)
                        .replaceAll("<b4>", tagBegin+getText(R.string.pinkb4)+tagMiddle).replaceAll("</b4>", closingFontTag)
                        .replaceAll("#tavtrn", (String) getText(R.string.pinksynonim))
                        .replaceAll("#tavsp", (String) getText(R.string.pinksppart));
            // Purple resource family, with the same tag mapping as above.
            case 7:
                file = file.replaceAll("<t>", tagBegin+getText(R.string.purplesynonim)+tagMiddle+"[").replaceAll("</t>", "]"+closingFontTag)
                        .replaceAll("<tr>", tagBegin+getText(R.string.purplesynonim)+tagMiddle+"[").replaceAll("</tr>", "]"+closingFontTag+"<br />")
                        .replaceAll("<synonims>", tagBegin+getText(R.string.purplesynonim)+tagMiddle).replaceAll("</synonims>", closingFontTag)
                        .replaceAll("<num>", tagBegin+getText(R.string.purplenum)+tagMiddle).replaceAll("</num>", closingFontTag)
                        .replaceAll("<descr>", tagBegin+getText(R.string.purpledescr)+tagMiddle).replaceAll("</descr>", closingFontTag)
                        .replaceAll("<sppart>", tagBegin+getText(R.string.purplesppart)+tagMiddle).replaceAll("</sppart>", closingFontTag)
                        .replaceAll("<b1>", tagBegin+getText(R.string.purpleb1)+tagMiddle).replaceAll("</b1>", closingFontTag)
                        .replaceAll("<b2>", tagBegin+getText(R.string.purpleb2)+tagMiddle).replaceAll("</b2>", closingFontTag)
                        .replaceAll("<b3>", tagBegin+getText(R.string.purpleb3)+tagMiddle).replaceAll("</b3>", closingFontTag)
                        .replaceAll("<b4>", tagBegin+getText(R.string.purpleb4)+tagMiddle).replaceAll("</b4>", closingFontTag)
                        .replaceAll("#tavtrn", (String) getText(R.string.purplesynonim))
                        .replaceAll("#tavsp", (String) getText(R.string.purplesppart));
            // White resource family. This is the last case, so every matched theme runs through
            // it.
            case 8:
                file = file.replaceAll("<t>", tagBegin+getText(R.string.whitesynonim)+tagMiddle+"[").replaceAll("</t>", "]"+closingFontTag)
                        .replaceAll("<tr>", tagBegin+getText(R.string.whitesynonim)+tagMiddle+"[").replaceAll("</tr>", "]"+closingFontTag+"<br />")
                        .replaceAll("<synonims>", tagBegin+getText(R.string.whitesynonim)+tagMiddle).replaceAll("</synonims>", closingFontTag)
                        .replaceAll("<num>", tagBegin+getText(R.string.whitenum)+tagMiddle).replaceAll("</num>", closingFontTag)
                        .replaceAll("<descr>", tagBegin+getText(R.string.whitedescr)+tagMiddle).replaceAll("</descr>", closingFontTag)
                        .replaceAll("<sppart>", tagBegin+getText(R.string.whitesppart)+tagMiddle).replaceAll("</sppart>", closingFontTag)
                        .replaceAll("<b1>", tagBegin+getText(R.string.whiteb1)+tagMiddle).replaceAll("</b1>", closingFontTag)
                        .replaceAll("<b2>", tagBegin+getText(R.string.whiteb2)+tagMiddle).replaceAll("</b2>", closingFontTag)
                        .replaceAll("<b3>", tagBegin+getText(R.string.whiteb3)+tagMiddle).replaceAll("</b3>", closingFontTag)
                        .replaceAll("<b4>", tagBegin+getText(R.string.whiteb4)+tagMiddle).replaceAll("</b4>", closingFontTag)
                        .replaceAll("#tavtrn", (String) getText(R.string.whitesynonim))
                        .replaceAll("#tavsp", (String) getText(R.string.whitesppart));
                // This is the only break, placed after the final case. Each matched theme
                // therefore falls through to here after its own replacements.
                break;
        }
        // The attribution paragraph is added only when the full-version link resource contains one
        // of these two substrings. It is appended after tag conversion, so its inline colour style
        // is not rewritten.
        if (getString(R.string.linktofull).contains("caloriesrus") || getString(R.string.linktofull).contains("dobavkirus")){
            file = file.concat("<p>"+ getString(R.string.calorizator)+"<a href=\"http://www.calorizator.ru\" style=\"color: #fc9500;\">Calorizator.ru</a></p><br>");
        }

        // On API 15 and later, the body takes the theme background colour. Older versions get a
        // transparent body, and backgroundColor goes unused.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            html += "<body bgcolor=\"" + backgroundColor + "\">"+ file +"</body></html>";
        }else{
            html += "<body bgcolor=\"transparent\" style=\"background-color:transparent;\">"+ file +"</body></html>";
        }


        return html;
    }
    /**
     * Returns null until onCreate has created the helper.
     */
    public DictionaryDatabase getDbHelper() {
        return dbHelper;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }
    /**
     * Maps the theme preference to the list background drawable. Any value outside 1 to 8 returns
     * 0, which is not a resource id.
     */
    public int getListBackgroundRes() {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        Integer theme = Integer.valueOf(settings.getString("listTheme", "2"));
        switch (theme) {
            case 1: return R.drawable.main_background_black;
            case 2: return R.drawable.main_background_blue;
            case 3: return R.drawable.main_background_green;
            case 4: return R.drawable.main_background_grey;
            case 5: return  R.drawable.main_background_orange;
            case 6: return R.drawable.main_background_pink;
            case 7: return R.drawable.main_background_purple;
            case 8: return R.drawable.main_background_white;
        }
        return 0;
    }
    /**
     * Maps the theme preference to the word text colour resource. It returns 0 for themes outside
     * 1 to 8.
     */
    public int getWordColorRes() {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        Integer theme = Integer.valueOf(settings.getString("listTheme", "2"));
        switch (theme) {
            case 1: return R.color.blackword;
            case 2: return R.color.blueword;
            case 3: return R.color.greenword;
            case 4: return R.color.greyword;
            case 5: return  R.color.orangeword;
            case 6: return R.color.pinkword;
            case 7: return R.color.purpleword;
            case 8: return R.color.whiteword;
        }
        return 0;
    }
    /**
     * Maps the theme preference to the top bar drawable. It returns 0 for themes outside 1 to 8.
     */
    public int getTopBarRes() {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        Integer theme = Integer.valueOf(settings.getString("listTheme", "2"));
        switch (theme) {
            case 1: return R.drawable.top_black;
            case 2: return R.drawable.top_blue;
            case 3: return R.drawable.top_green;
            case 4: return R.drawable.top_grey;
            case 5: return R.drawable.top_orange;
            case 6: return R.drawable.top_pink;
            case 7: return R.drawable.top_purple;
            case 8: return R.drawable.top_white;
        }
        return 0;
    }
    /**
     * Maps the theme preference to the button colour resource. It returns 0 for themes outside 1
     * to 8.
     */
    public int getButtonColorRes() {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        Integer theme = Integer.valueOf(settings.getString("listTheme", "2"));
        switch (theme) {
            case 1: return R.color.blackbutton;
            case 2: return R.color.bluebutton;
            case 3: return R.color.greenbutton;
            case 4: return R.color.greybutton;
            case 5: return R.color.orangebutton;
            case 6: return R.color.pinkbutton;
            case 7: return R.color.purplebutton;
            case 8: return R.color.whitebutton;
        }
        return 0;
    }
    /**
     * Assumes query is non-null. It starts as "" and onCreate resets it to "".
     */
    public boolean hasQuery() {
        return !query.equals("");
    }

    /**
     * Returns the last value given to setPosition, or 0 after onCreate.
     */
    public Integer getPosition() {
        return position;
    }

    /**
     * Returns null if it is called before onCreate sets the flag.
     */
    public Boolean getIsReference() {
        return isReference;
    }

    /**
     * Works out the license state lazily and caches it for the process. On the first call, -1
     * leads to a hasWordsTable check. If the table is there, the state becomes 1 and the call
     * returns true; if not, it becomes 0 and returns false. Later calls read the cache and never
     * recheck the database, so a table added afterwards is not seen until the process restarts.
     * The first call needs dbHelper from onCreate.
     */
    public Boolean isUnlocked() {
        if (licenseState.equals(-1)) {
            if (getDbHelper().hasWordsTable()) {
                licenseState = 1;
                return true;
            } else {
                licenseState = 0;
                return false;
            }
        } else if (licenseState.equals(1))
            return true;
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before the flags and helpers, so any code that runs after onCreate finds a
        // non-null database helper.
        dbHelper =  new DictionaryDatabase(this);
        query = "";
        position = 0;
        // equals is case-sensitive, so only the exact resource text "true" sets the flag.
        isReference = getString(R.string.isreference).equals("true");
        isFree = getString(R.string.isfree).equals("true");
        // Each helper gets the application as its context and is kept in a public field for other
        // classes to use.
        configLoader = new ConfigLoader(this);
        adBannerManager = new AdBannerManager(this);
        activityStack = new ActivityStack(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The isOpen check keeps close from running on a database that is already closed. dbHelper
        // is assumed to exist, having been set in onCreate.
        if (dbHelper.isOpen())dbHelper.close();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        if (dbHelper.isOpen())dbHelper.close();
    }

    /**
     * Loads a new Typeface from the bundled asset on every call without caching it. This is a
     * different copy from the files-directory font that buildHtml references.
     */
    public Typeface getNotoSansTypeface(){
        return  Typeface.createFromAsset(getAssets(), "fonts/NotoSans.ttf");
    }
}
