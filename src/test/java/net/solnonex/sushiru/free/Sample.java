package net.solnonex.sushiru.free;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The sample dictionary of the mirror stand-in, laid out as an install leaves it.
 */
class Sample {

    /**
     * The mirror.root system property must be set; new File(null) throws NullPointerException.
     */
    static final File MIRROR = new File(System.getProperty("mirror.root"));
    static final File ZIP = new File(MIRROR, "dictionaries/sushiru/1/dict.db.zip");

    /** A device with its card mounted, as DBDownloadActivity expects one. */
    static void mountCard() {
        // The install screen is tested with a mounted card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Unpacks dict.db, copies fav.db from assets and stores dbpath and basewascreated. */
    static File install(Context context) throws Exception {
        File dir = new File(context.getFilesDir().getParentFile(), "databases");
        dir.mkdirs();
        // Only the first zip entry is unpacked, under its own name. Files.copy fails if that file
        // already exists.
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(ZIP.toPath()))) {
            ZipEntry entry = zip.getNextEntry();
            Files.copy(zip, new File(dir, entry.getName()).toPath());
        }
        try (InputStream in = context.getAssets().open("fav.db"); FileOutputStream out = new FileOutputStream(new File(dir, "fav.db"))) {
            in.transferTo(out);
        }
        // commit, not apply, so activities built right after read dbpath and basewascreated.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("dbpath", dir.getPath()).putBoolean("basewascreated", true).commit();
        return dir;
    }
}
