package net.solnonex.sushiru.free;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

/**
 * Reads the mirror settings (config.txt beside the dictionary on the mirror): the ad network ids
 * and weights AdBannerManager reads, and a newer dictionary version with its sizes for
 * DBDownloadActivity. A failed fetch leaves the stored values as they were.
 */
public class ConfigLoader {

    MyApp app;
    /**
     * The mirror's dictionary version, 0 until a load succeeds.
     */
    public int dbVersion = 0;

    public ConfigLoader(MyApp app) {
        this.app = app;
    }

    public void load() {
        Properties config = new Properties();
        try {
            // Only this one mirror is read. The path is the app folder, then the app id, then
            // config.txt.
            URL url = new URL("https://www.mirror-a.example/" + app.getString(R.string.appfolder) + "/" + app.getString(R.string.appid) + "/config.txt");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Each limit is 5 seconds, so a dead or silent host makes load() give up instead of
            // waiting.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            InputStream in = connection.getInputStream();
            config.load(in);
            in.close();
            // store() runs only after the whole file has parsed, so a half-read response writes no
            // key.
            store(config);
        } catch (Exception e) {
            // no settings this time: the stored ones stay
        }
    }

    /**
     * A number that fails to parse throws before commit(), so this load writes none of its keys,
     * and load() swallows the exception.
     */
    private void store(Properties config) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        for (String key : new String[]{"MopubWeight", "AdmobWeight", "MobFoxWeight"}) {
            // Keys absent from the file keep their stored values; keys present overwrite them.
            if (config.getProperty(key) != null) editor.putInt(key, Integer.parseInt(config.getProperty(key).trim()));
        }
        for (String key : new String[]{"MopubID320", "MopubID728", "AdmobID", "MobFoxID"}) {
            if (config.getProperty(key) != null) editor.putString(key, config.getProperty(key).trim());
        }
        // A missing dbversion reads as 0.
        int version = Integer.parseInt(config.getProperty("dbversion", "0").trim());
        // The sizes are stored only together with a newer version, so they always describe that
        // version. An equal or older version leaves the last stored set in place.
        if (version > Integer.parseInt(app.getString(R.string.dbversion))) {
            editor.putInt("updated_dbversion", version);
            editor.putInt("updated_dictdbsize", Integer.parseInt(config.getProperty("dictdbsize", "0").trim()));
            editor.putInt("updated_dictdbzipsize", Integer.parseInt(config.getProperty("dictdbzipsize", "0").trim()));
            editor.putInt("updated_imagessize", Integer.parseInt(config.getProperty("imagessize", "0").trim()));
        }
        editor.commit();
        // This is set even when the version is not newer than the bundled one.
        dbVersion = version;
    }

    /**
     * Runs load() off the main thread, so a screen is not held up by the network.
     */
    public void startLoad(Activity activity) {
        // Each call starts its own thread, so two calls can store at once, and the later commit
        // wins.
        new Thread(new Runnable() {
            @Override
            public void run() {
                load();
            }
        }).start();
    }
}
