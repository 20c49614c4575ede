/*
 * Tests the dictionary download screen, DBDownloadActivity, against a local MirrorServer that
 * answers for two hosts, A and B, from the sample mirror folder, with Sample.mountCard giving
 * external storage. The download runs on its own thread, so tests click Install and then poll
 * through waitFor, which sleeps and idles the main looper in turn until the screen stops
 * downloading or finishes. Results are checked in the default preferences, in the files under the
 * card or phone path, and in mirror.requests, the server's request log, whose entries start with
 * the host and a space. Tests change the mirror through serve, honourRange and stored update
 * values to force failed, resumed and rewritten downloads and zip entries pointing outside the
 * folder.
 */
package net.solnonex.sushiru.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.os.Environment;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import mirror.MirrorServer;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {

    /**
     * The two mirror host names; ConfigLoader reads its settings from A.
     */
    static final String A = "www.mirror-a.example", B = "www.mirror-b.example";
    /**
     * Gives each test its own folders for mirror content, removed afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final MyApp app = (MyApp) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private MirrorServer mirror;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, stopped in tearDown.
        mirror = new MirrorServer(Sample.MIRROR);
        Sample.mountCard();
    }

    @After
    public void tearDown() {
        mirror.stop();
    }

    /** Runs the main looper until the condition holds, while the download runs on its own thread. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of 50 ms, about 20 seconds; the looper is idled each round so
        // callbacks the download thread posts to the main thread get run.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked again after the loop, so a timeout fails here with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    private DBDownloadActivity install() throws InterruptedException {
        DBDownloadActivity screen = Robolectric.buildActivity(DBDownloadActivity.class).setup().get();
        screen.findViewById(R.id.db_download_buttonInstall).performClick();
        // Ends once downloading is false; the extra idle runs anything posted last, such as
        // finishing or the status text.
        waitFor(() -> !screen.downloading);
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private long zipRequests(String host) {
        // Counts only zip downloads sent to the given host, which tells how often each mirror was
        // tried.
        return mirror.requests.stream().filter(r -> r.startsWith(host + " ") && r.contains("dict.db.zip")).count();
    }

    @Test
    public void installFromTheLauncherOpensMainActivityOnTheSample() throws Exception {
        DBDownloadActivity screen = install();

        // A successful install finishes the screen, starts MainActivity, stores dbpath and
        // basewascreated, leaves non-empty dict.db and fav.db, deletes the zip, and fetches the
        // mirror settings.
        assertTrue(screen.isFinishing());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        String dbPath = prefs.getString("dbpath", "");
        assertTrue(prefs.getBoolean("basewascreated", false));
        assertTrue(new File(dbPath, "dict.db").length() > 0);
        assertTrue(new File(dbPath, "fav.db").length() > 0);
        assertFalse(new File(dbPath, "dict.db.zip").exists());
        assertTrue(mirror.requests.stream().anyMatch(r -> r.contains("/dictionaries/sushiru/config.txt")));

        // MainActivity built from the started intent searches the installed dictionary.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        main.<android.widget.EditText>findViewById(R.id.main_searchEdit).setText("ne");
        assertTrue(main.words.contains("Neko"));
        assertTrue(((ListView) main.findViewById(R.id.main_listView)).getCount() > 0);

        // With the base already created, the screen finishes at once and forwards to MainActivity
        // without a download.
        DBDownloadActivity again = Robolectric.buildActivity(DBDownloadActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailedMirrorIsLeftForTheOther() throws Exception {
        // A now serves an empty folder, so its zip request fails; the install still completes from
        // B, which gets one request while A gets at most two.
        mirror.serve(A, temp.newFolder());

        DBDownloadActivity screen = install();

        assertTrue(screen.isFinishing());
        assertEquals(1, zipRequests(B));
        assertTrue(zipRequests(A) <= 2);
    }

    @Test
    public void allMirrorsFailingShowsTheErrorAndReenablesInstall() throws Exception {
        // A version 1 update with a zip size of 1234 makes every host fail: A is asked twice and B
        // once, then the error shows and Install is enabled again.
        prefs.edit().putInt("updated_dbversion", 1).putInt("updated_dictdbzipsize", 1234).commit();

        DBDownloadActivity screen = install();

        assertFalse(screen.isFinishing());
        assertEquals(app.getString(R.string.copydberror), ScreensTest.text(screen, R.id.db_download_status));
        assertTrue(screen.findViewById(R.id.db_download_buttonInstall).isEnabled());
        assertEquals(1, zipRequests(B));
        assertEquals(2, zipRequests(A));
    }

    @Test
    public void aPartialZipResumesWithRange() throws Exception {
        DBDownloadActivity screen = Robolectric.buildActivity(DBDownloadActivity.class).setup().get();
        byte[] zip = Files.readAllBytes(Sample.ZIP.toPath());
        // The first 1000 bytes of the sample zip are left where an interrupted download would
        // leave them.
        try (FileOutputStream part = new FileOutputStream(new File(screen.cardDbPath, "dict.db.zip"))) {
            part.write(zip, 0, 1000);
        }
        screen.findViewById(R.id.db_download_buttonInstall).performClick();
        waitFor(screen::isFinishing);

        // The request asks for the rest from byte 1000, and the joined file unzips into a database
        // that opens.
        assertTrue(mirror.requests.stream().anyMatch(r -> r.endsWith("dict.db.zip bytes=1000-")));
        SQLiteDatabase.openDatabase(screen.cardDbPath + "/dict.db", null, SQLiteDatabase.OPEN_READONLY).close();
    }

    @Test
    public void aPartialZipIsRewrittenWhenTheMirrorIgnoresRange() throws Exception {
        // The server sends the whole zip despite the range; the database still opening shows the
        // 1000 old bytes were not kept in front of it.
        mirror.honourRange = false;
        DBDownloadActivity screen = Robolectric.buildActivity(DBDownloadActivity.class).setup().get();
        byte[] zip = Files.readAllBytes(Sample.ZIP.toPath());
        try (FileOutputStream part = new FileOutputStream(new File(screen.cardDbPath, "dict.db.zip"))) {
            part.write(zip, 0, 1000);
        }
        screen.findViewById(R.id.db_download_buttonInstall).performClick();
        waitFor(() -> !screen.downloading);

        assertTrue(screen.isFinishing());
        SQLiteDatabase.openDatabase(screen.cardDbPath + "/dict.db", null, SQLiteDatabase.OPEN_READONLY).close();
    }

    @Test
    public void cancelRestoresInstallWithoutHoldingTheScreen() throws Exception {
        // The paused executor holds the download task, so it does not run on its own.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        DBDownloadActivity screen = Robolectric.buildActivity(DBDownloadActivity.class).setup().get();
        Button button = screen.findViewById(R.id.db_download_buttonInstall);
        button.performClick();
        long start = System.currentTimeMillis();
        // The second click is the cancel; it must return within five seconds, so cancelling does
        // not wait for the task.
        button.performClick();

        assertTrue(System.currentTimeMillis() - start < 5000);
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the button reads Install again and is enabled, the status says cancelled
        // and downloading is false.
        assertEquals(app.getString(R.string.install), button.getText().toString());
        assertEquals(app.getString(R.string.cancelled), ScreensTest.text(screen, R.id.db_download_status));
        assertTrue(button.isEnabled());
        assertFalse(screen.downloading);
    }

    @Test
    public void phoneStorageGetsItsOwnFavDbBesideAValidOneOnTheCard() throws Exception {
        // A valid fav.db is placed in the app's folder on the card before the screen starts.
        File external = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName());
        external.mkdirs();
        Files.copy(app.getAssets().open("fav.db"), new File(external, "fav.db").toPath());
        DBDownloadActivity screen = Robolectric.buildActivity(DBDownloadActivity.class).setup().get();
        RadioButton phone = screen.findViewById(R.id.db_download_memRadioButton);
        // Phone storage can be chosen; installing there stores the phone path as dbpath and gives
        // the phone its own fav.db, which opens read-write.
        assertTrue(phone.isEnabled());
        phone.setChecked(true);
        screen.findViewById(R.id.db_download_buttonInstall).performClick();
        waitFor(() -> !screen.downloading);

        assertTrue(screen.isFinishing());
        assertEquals(screen.phoneDbPath, prefs.getString("dbpath", ""));
        SQLiteDatabase.openDatabase(screen.phoneDbPath + "/fav.db", null, SQLiteDatabase.OPEN_READWRITE).close();
    }

    @Test
    public void aZipEntryOutsideTheFolderIsRefused() throws Exception {
        // The mirror zip for version 1 holds an entry named with two parent steps before the real
        // dict.db entry.
        File evil = new File(temp.newFolder(), "dictionaries/sushiru/1/dict.db.zip");
        evil.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(evil))) {
            out.putNextEntry(new ZipEntry("../../escaped.txt"));
            out.write("outside".getBytes());
            out.putNextEntry(new ZipEntry("dict.db"));
            out.write(Files.readAllBytes(Sample.ZIP.toPath()));
        }
        // Four levels up from the zip is the folder both hosts serve, so the zip sits under
        // dictionaries/sushiru/1.
        File folder = evil.getParentFile().getParentFile().getParentFile().getParentFile();
        mirror.serve(A, folder);
        mirror.serve(B, folder);
        // The exact zip length is stored as the expected size, so the download itself is accepted.
        prefs.edit().putInt("updated_dbversion", 1).putInt("updated_dictdbzipsize", (int) evil.length()).commit();

        DBDownloadActivity screen = install();

        // The install fails with the error status; nothing is written outside the folder and no
        // dict.db is left.
        assertFalse(screen.isFinishing());
        assertEquals(app.getString(R.string.copydberror), ScreensTest.text(screen, R.id.db_download_status));
        assertFalse(new File(screen.cardDbPath, "../../escaped.txt").exists());
        assertFalse(new File(screen.cardDbPath, "dict.db").exists());
    }

    @Test
    public void aBrokenFavDbIsReplacedFromAssetsOnTheNextStart() throws Exception {
        File dir = Sample.install(app);
        try (RandomAccessFile fav = new RandomAccessFile(new File(dir, "fav.db"), "rw")) {
            // fav.db is cut to 10 bytes so it no longer opens as a database.
            fav.setLength(10);
        }

        DBDownloadActivity screen = Robolectric.buildActivity(DBDownloadActivity.class).setup().get();

        // Starting the screen over an installed base replaces the broken fav.db with the asset's
        // copy, of the same length, and finishes.
        assertTrue(screen.isFinishing());
        assertEquals(app.getAssets().open("fav.db").available(), new File(dir, "fav.db").length());
        SQLiteDatabase.openDatabase(dir + "/fav.db", null, SQLiteDatabase.OPEN_READWRITE).close();
    }

    @Test
    public void mirrorSettingsStoreTheAdKeysAndANewerVersion() throws Exception {
        // The sample settings give AdmobID and a weight of 10 but no newer version, so
        // updated_dbversion stays 0.
        new ConfigLoader(app).load();
        assertEquals("ca-app-pub-0000000000000000/0000000000", prefs.getString("AdmobID", ""));
        assertEquals(10, prefs.getInt("AdmobWeight", 0));
        assertEquals(0, prefs.getInt("updated_dbversion", 0));

        File newer = temp.newFolder();
        File folder = new File(newer, "dictionaries/sushiru/2");
        folder.mkdirs();
        Files.copy(Sample.ZIP.toPath(), new File(folder, "dict.db.zip").toPath());
        // A second mirror folder has a version 2 zip and settings announcing version 2 with new
        // sizes and a new AdmobID.
        Files.writeString(new File(newer, "dictionaries/sushiru/config.txt").toPath(),
                "dbversion=2\ndictdbsize=49152\ndictdbzipsize=" + Sample.ZIP.length() + "\nimagessize=2097152\nAdmobID=second\n");
        mirror.serve(A, newer);
        mirror.serve(B, newer);
        // Loading again stores the update values and replaces the ad id.
        new ConfigLoader(app).load();
        assertEquals(2, prefs.getInt("updated_dbversion", 0));
        assertEquals(2097152, prefs.getInt("updated_imagessize", 0));
        assertEquals("second", prefs.getString("AdmobID", ""));

        DBDownloadActivity screen = Robolectric.buildActivity(DBDownloadActivity.class).setup().get();
        // The screen shows the new size in its unzipped-size text, here containing 3.05.
        assertTrue(ScreensTest.text(screen, R.id.db_download_unzipsizetext).contains("3.05"));
        screen.findViewById(R.id.db_download_buttonInstall).performClick();
        waitFor(screen::isFinishing);
        // Install then fetches the version 2 zip and resets updated_dbversion to 0.
        assertTrue(mirror.requests.stream().anyMatch(r -> r.contains("/dictionaries/sushiru/2/dict.db.zip")));
        assertEquals(0, prefs.getInt("updated_dbversion", -1));
    }

    @Test
    public void mainActivityLoadsTheMirrorSettingsOnResume() throws Exception {
        Sample.install(app);
        // Setting up MainActivity over an installed base starts the settings fetch in the
        // background; the test waits until MobFoxID is stored.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> prefs.getString("MobFoxID", "").length() > 0);
    }
}
