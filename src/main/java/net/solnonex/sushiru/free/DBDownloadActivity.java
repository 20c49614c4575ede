/*
 * Lets the user choose phone or card storage, downloads the zipped dictionary database with HTTP
 * range resume, unpacks it, makes sure a favorites database exists beside it, records the folder
 * in shared preferences and opens MainActivity. onResume first checks a folder recorded earlier,
 * or a legacy external folder, and skips the download when dict.db there opens; otherwise
 * refreshStatus loads the expected sizes, probes both storages and enables the usable choices. The
 * install button starts a DownloadTask whose worker runs downloadFile and then unzipFile; both
 * share bytesDownloaded for progress and poll the task's cancel flag. onPostExecute or onCancelled
 * then restore the screen, and the downloading flag links the button, the lifecycle cancels in
 * onPause and onStop, and onResume.
 */
package net.solnonex.sushiru.free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Single screen that holds all storage probing, validation, downloading and unpacking; the worker
 * task is an inner class so it can reach this activity's fields and views.
 */
public class DBDownloadActivity extends Activity {

    /**
     * dict.db and fav.db are looked up directly under the chosen folder; the legacy external
     * folder is built as storage root + "/Android/data/" + package name.
     */
    private static String dictDbFileName = "dict.db";
    private static String favDbFileName = "fav.db";
    private static String externalDataPath = "/Android/data/";
    private static String databasesDir = "/databases";

    /**
     * Set as a side effect of getCardStorageDir; the card is offered only when both are true.
     */
    boolean externalReadable = false;
    boolean externalWritable = false;

    /**
     * All sizes are in bytes. The free-space values are filled by the two storage probes; the
     * three size fields are loaded by refreshStatus, which must run first because each probe
     * compares dictDbSize + dictDbZipSize + imagesSize against free space.
     */
    Long cardFreeSpace = 0L;
    Long phoneFreeSpace = 0L;
    Integer dbVersion = 0;
    Long dictDbSize = 0L;
    Long favAssetSize = 0L;
    Long dictDbZipSize = 0L;
    Long imagesSize = 0L;
    /**
     * dbPath is the folder recorded in preferences; phoneDbPath and cardDbPath hold the probe
     * results, where an empty string means that storage is not offered.
     */
    String dbPath = "";
    String phoneDbPath = "";
    String cardDbPath = "";
    /**
     * Running byte count shared by downloadFile and unzipFile (unzipFile resets it to 0) and read
     * by updateProgress when it formats the volume text.
     */
    Long bytesDownloaded = 0L;
    /**
     * Length of a partial archive already on disk; set back to 0 when the server answers without
     * 206 Partial Content.
     */
    Long resumeOffset = 0L;
    /**
     * Reasons appended by the validity checks; refreshStatus shows them in the status line, and
     * onResume clears them before each new round of checks.
     */
    String errorLog = "";
    /**
     * True while a download is meant to be running: the install button then acts as cancel and
     * onResume skips all storage checks.
     */
    Boolean downloading = false;
    Boolean shouldCopyDb = true;
    /**
     * The task the cancel paths and both transfer helpers refer to; downloadFile and unzipFile
     * poll its isCancelled, so they may only run after it is assigned.
     */
    DownloadTask downloadTask;

    /**
     * Reports a connection only when an active network exists and is both available and connected;
     * onResume uses the result just for the status message and does not block installing.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && (cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected());
    }

    /**
     * Checks in order that the file exists, has nonzero length and opens read-only in SQLite; each
     * failure appends a reason to errorLog and returns false. The handle is closed at once, so
     * only openability is tested, not the tables inside.
     */
    private boolean isDictDbValid(String path) {
        String dictDbPath = path + "/" + dictDbFileName;
        File dictDbFile = new File(dictDbPath);
        Long dbFileSize = dictDbFile.length();
        if (!dictDbFile.exists()) {
            errorLog = errorLog.concat("Database file not found. Download required. ");
            return false;
        }
        if (dbFileSize.equals(0L)) {
            errorLog = errorLog.concat("Database has 0 bytes size. ");
            return false;
        }
        SQLiteDatabase dictDb = null;
        try {
            dictDb = SQLiteDatabase.openDatabase(dictDbPath, null,
                    SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            errorLog = errorLog.concat("Error while database file opening. ");
            return false;
        }
        if (dictDb != null) {
            dictDb.close();
            return true;
        } else {
            errorLog = errorLog.concat("Error while database file opening (#2). ");
            return false;
        }
    }

    /**
     * Fills the size and free-space texts and enables only the usable storages. Sizes come from
     * preferences when a newer database version was recorded (updated_dbversion above 0) and from
     * string resources otherwise; they are loaded before the probes below because the probes use
     * them.
     */
    private void refreshStatus() {
        RadioButton cardRadioButton = (RadioButton) findViewById(R.id.db_download_cardRadioButton);
        RadioButton phoneRadioButton = (RadioButton) findViewById(R.id.db_download_memRadioButton);
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.db_download_RadioGroup);
        // Clearing first means a storage that stopped being usable is not left checked from an
        // earlier call.
        radioGroup.clearCheck();
        TextView zipSize = (TextView) findViewById(R.id.db_download_zipsizetext);
        TextView unzipSize = (TextView) findViewById(R.id.db_download_unzipsizetext);
        TextView totalReqText = (TextView) findViewById(R.id.db_download_totalreqtext);
        TextView phoneFreeSpaceText = (TextView) findViewById(R.id.db_download_phonefreetext);
        TextView cardFreeSpaceText = (TextView) findViewById(R.id.db_download_sdfreetext);
        TextView statusText = (TextView) findViewById(R.id.db_download_status);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        dbVersion = sp.getInt("updated_dbversion", 0);
        if (dbVersion > 0) {
            dictDbSize = (long) sp.getInt("updated_dictdbsize", 0);
            dictDbZipSize = (long) sp.getInt("updated_dictdbzipsize", 0);
            imagesSize = (long) sp.getInt("updated_imagessize", 0);
        } else {
            // The resource strings are parsed as int, so a non-numeric value throws
            // NumberFormatException here.
            dictDbSize = (long) Integer.parseInt(getString(R.string.dictdbsize));
            dictDbZipSize = (long) Integer.parseInt(getString(R.string.dictdbzipsize));
            imagesSize = (long) Integer.parseInt(getString(R.string.imagessize));
        }
        // Phone is checked first and card second; since both buttons sit in one radio group, the
        // card ends up selected whenever both are usable.
        phoneDbPath = getPhoneStorageDir();
        String phoneText = "";
        if (phoneDbPath.equals("")) {
            phoneRadioButton.setEnabled(false);
            phoneRadioButton.setChecked(false);
            phoneText = getString(R.string.phonememnotavailable);
        } else {
            phoneRadioButton.setEnabled(true);
            phoneRadioButton.setChecked(true);
            phoneText = getString(R.string.phonememavailable) + " " + String.format("%.02f", (float) phoneFreeSpace / 1024F / 1024F) + getString(R.string.mbfree);
        }
        cardDbPath = getCardStorageDir();
        String cardText = "";
        if (cardDbPath.equals("")) {
            cardRadioButton.setEnabled(false);
            cardRadioButton.setChecked(false);
            cardText = getString(R.string.cardmemnotavailable);
        } else {
            cardRadioButton.setEnabled(true);
            cardRadioButton.setChecked(true);
            cardText = getString(R.string.cardmemavailable) + " " + String.format("%.02f", (float) cardFreeSpace / 1024F / 1024F) + getString(R.string.mbfree);
        }
        String zipSizeStr = getString(R.string.downloadvolume) + ": " + String.format("%.02f", (float)dictDbZipSize / 1024F / 1024F) + getString(R.string.mb);
        // Both lines add a 1 MiB margin, dividing by 1024 twice for megabytes. With dict 50 MiB,
        // images 20 MiB and zip 30 MiB, the unzipped line shows 71.00 and the total 101.00,
        // because the zip stays on disk while unpacking.
        String unzipSizeStr = getString(R.string.unzippedvolume) + ": " + String.format("%.02f", (float)(dictDbSize + imagesSize + 1024L * 1024)/1024/1024) + getString(R.string.mb);
        String totalReqStr = getString(R.string.spacereq) + ": " + String.format("%.02f", ((float)(dictDbSize + imagesSize + dictDbZipSize + 1024L * 1024)/1024/1024)) + getString(R.string.mb);
        zipSize.setText(zipSizeStr);
        unzipSize.setText(unzipSizeStr);
        totalReqText.setText(totalReqStr);
        phoneFreeSpaceText.setText(phoneText);
        cardFreeSpaceText.setText(cardText);
        Button installButton = (Button) findViewById(R.id.db_download_buttonInstall);
        // Installing needs at least one probe to have returned a folder.
        if (cardDbPath.equals("") && phoneDbPath.equals("")) {
            installButton.setEnabled(false);
        } else {
            installButton.setEnabled(true);
        }
        statusText.setText(errorLog);
    }

    /**
     * Compares fav.db with the bundled asset, taking available() on the asset stream as its size.
     * A missing file fails, and a file smaller than the asset fails and is deleted so a fresh copy
     * can be written; otherwise it must open read-write. Callers copy from assets whenever this
     * returns false.
     */
    private boolean isFavDbValid(String path) {
        // check database validity
        String favDbPath = path + "/" + favDbFileName;
        File favDbFile = new File(favDbPath);
        Long fileSize = favDbFile.length();

        try {
            InputStream ins = getAssets().open(favDbFileName);
            int size = ins.available();
            favAssetSize = (long)size;
            ins.close();
        } catch (IOException e) {
            e.printStackTrace();
            errorLog = errorLog.concat("Error while opening fav.db in assets. ");
            shouldCopyDb = true;
            return false;
        }
        if (!favDbFile.exists()) {
            errorLog = errorLog.concat("Favorites file not found. ");
            shouldCopyDb = true;
            return false;
        } else if (fileSize < favAssetSize) {
            errorLog = errorLog.concat("Wrong fav.db file size. ");
            favDbFile.delete();
            shouldCopyDb = true;
            return false;
        }
        SQLiteDatabase favDb = null;
        try {
            favDb = SQLiteDatabase.openDatabase(favDbPath, null,
                    SQLiteDatabase.OPEN_READWRITE);
            shouldCopyDb = false;
        } catch (SQLiteException e) {
            errorLog = errorLog.concat("Error while opening fav.db file. ");
            shouldCopyDb = true;
        }
        if (favDb != null) {
            favDb.close();
            return true;
        } else {
            errorLog = errorLog.concat("Error while opening fav.db file (2). ");
            return false;
        }
    }

    /**
     * Offers storage only when media is mounted read-write, the app's external files folder
     * resolves, and its usable space exceeds dict + zip + images + 8192 bytes. Any exception while
     * resolving the folder, such as a null result, gives "". The returned path appends
     * "/Android/data/" and the package name to that folder and is created when missing.
     */
    private String getCardStorageDir() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            externalReadable = true;
            externalWritable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            externalReadable = true;
            externalWritable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            externalReadable = false;
            externalWritable = false;
        }
        if (!externalWritable || !externalReadable) {
            return "";
        }
        String extStorage = "";
        try {
            extStorage = getExternalFilesDir(null).getAbsolutePath();
            cardFreeSpace = getExternalFilesDir(null).getUsableSpace();
        } catch (Exception e) {
            return "";
        }
        if (dictDbSize + dictDbZipSize + imagesSize + 8192 > cardFreeSpace) {
            return "";
        }
        extStorage = extStorage + externalDataPath + getPackageName();
        File d = new File(extStorage);
        if (!d.isDirectory()) {
            boolean res = d.mkdirs();
            if (!res) {
                return "";
            }
        }
        return extStorage;
    }

    /**
     * Replaces fav.db in basePath with the bundled asset, copying 1 KiB at a time; an IOException
     * reaches the caller, which then reports a failed install or falls back to refreshStatus.
     */
    private boolean copyFavDbFromAssets(String basePath) throws IOException {
        // copy fav.db from assets
        InputStream myInput = getAssets().open(favDbFileName);
        String outFileName = basePath + "/" + favDbFileName;
        File outFile = new File(outFileName);
        outFile.delete();
        // open the destination file as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);
        // transfer bytes from the input to output
        byte[] buffer = new byte[1024];
        int length;
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }
        myOutput.flush();
        myOutput.close();
        myInput.close();
        return true;
    }

    /**
     * Runs the download and unpack on a worker thread with the chosen folder as its only argument.
     * Results: 0 success, -1 fav.db copy failed, -2 no attempt delivered the archive or the task
     * was cancelled, -3 unpacking failed or the archive held no dict.db.
     */
    private class DownloadTask extends AsyncTask<String, Integer, Integer> {
        TextView volumeText;
        TextView statusText;
        Button installButton;
        ProgressBar progressBar;
        @Override
        protected Integer doInBackground(String... destPath) {
            // The views are cached in fields here so the UI-thread runnables and the later
            // callbacks can update them.
            progressBar = (ProgressBar) findViewById(R.id.db_download_progressBar);
            volumeText = (TextView) findViewById(R.id.db_download_status_vol);
            statusText = (TextView) findViewById(R.id.db_download_status);
            installButton = (Button) findViewById(R.id.db_download_buttonInstall);
            // zipDictDb names the unpacked dict.db; the archive itself is written beside it as
            // dict.db.zip.
            String zipDictDb = destPath[0] + "/" + dictDbFileName;
            String host = "https://www.mirror-a.example/";
            String dictDbURI = host + getString(R.string.appfolder) + "/" + getString(R.string.appid) + "/" + getString(R.string.dbversion) + "/dict.db.zip";
            Boolean downloadSuccessful = false;
            Boolean usedUrl1 = false;
            Boolean usedUrl2 = false;
            Boolean usedUrl3 = false;
            // A positive version from ConfigLoader replaces the field, and the numeric path
            // segment before /dict.db.zip is then swapped. Example: a URI ending in
            // /12/dict.db.zip with dbVersion 15 becomes one ending in /15/dict.db.zip.
            MyApp application = (MyApp)getApplicationContext();
            ConfigLoader loader = new ConfigLoader(application);
            loader.load();
            int dbv = loader.dbVersion;
            if (dbv > 0) {
                dbVersion = dbv;
            }
            if (dbVersion > 0) {
                dictDbURI = dictDbURI.replaceAll("/[0-9]+/dict.db.zip", "/".concat(dbVersion.toString()).concat("/dict.db.zip"));
            }
            // Each pass picks a slot (next = 1, 2 or 3) whose flag is still unset, and the flag is
            // set only after that slot's download fails, so every slot is tried at most once and
            // there are at most three attempts. With no failures yet, nextInt(300) gives slot 3
            // for 0 to 100, slot 2 for 101 to 200 and slot 1 for 201 to 299.
            Random r = new Random();
            int next = 0;
            // pick a mirror that has not failed yet, partly at random
            while ((!usedUrl1 || !usedUrl2 || !usedUrl3) && !downloadSuccessful && !downloadTask.isCancelled()) {
                // With one slot failed, nextInt(100) <= 50 (51 of 100 values) decides between the
                // other two; with two failed, the branches leave only the remaining slot.
                if (!usedUrl1) {
                    if (usedUrl2) {
                        if (!usedUrl3 && r.nextInt(100) <= 50) {
                            host = "https://www.mirror-a.example/";
                            next = 3;
                        } else {
                            host = "https://www.mirror-a.example/";
                            next = 1;
                        }
                    } else if (usedUrl3) {
                        if (r.nextInt(100) <= 50) {
                            host = "https://www.mirror-b.example/";
                            next = 2;
                        } else {
                            host = "https://www.mirror-a.example/";
                            next = 1;
                        }
                    } else {
                        int num = r.nextInt(100 * 3);
                        if (num <= 200) {
                            if (num > 100) {
                                host = "https://www.mirror-b.example/";
                                next = 2;
                            } else {
                                host = "https://www.mirror-a.example/";
                                next = 3;
                            }
                        } else {
                            host = "https://www.mirror-a.example/";
                            next = 1;
                        }
                    }
                } else if (usedUrl2 || !usedUrl3 && r.nextInt(100) <= 50) {
                    host = "https://www.mirror-a.example/";
                    next = 3;
                } else {
                    host = "https://www.mirror-b.example/";
                    next = 2;
                }
                // The lazy pattern replaces the scheme and host up to the first slash with the
                // chosen host, keeping the rest of the path.
                dictDbURI = dictDbURI.replaceAll("https://([a-z0-9\\-\\.]*?)/", host);

                // downloadFile resumes from the partial file left by an earlier attempt, so a
                // later mirror continues where the previous one stopped if it honours Range.
                downloadSuccessful = downloadFile(dictDbURI, zipDictDb + ".zip");
                if (!downloadSuccessful) {
                    if (next == 1)
                        usedUrl1 = true;
                    if (next == 2)
                        usedUrl2 = true;
                    if (next == 3)
                        usedUrl3 = true;
                }
            }

            // doInBackground runs off the UI thread, so view changes are posted with
            // runOnUiThread.
            runOnUiThread(new Runnable() {
                public void run() {
                    volumeText.setText("");
                }
            });
            // On success the old dict.db, not the archive, is deleted before unpacking, so any
            // dict.db found afterwards comes from this archive.
            if (downloadSuccessful) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        statusText.setText(getString(R.string.unzipping));
                    }
                });
                (new File(zipDictDb)).delete();
                Boolean unzipOk = unzipFile(zipDictDb + ".zip", destPath[0]);
                runOnUiThread(new Runnable() {
                    public void run() {
                        volumeText.setText("");
                    }
                });
                // Preferences are written only after unpacking and the fav.db step succeed, so
                // onResume sees basewascreated only for a folder that received dict.db.
                if (unzipOk) {
                    try {
                        // The chosen folder itself is checked: fav.db is copied unless one there
                        // opens, so existing favorites are kept.
                        if (!isFavDbValid(destPath[0])) {
                            copyFavDbFromAssets(destPath[0]);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        downloading = false;
                        return -1;
                    }
                    // commit() blocks until the values are stored; here it runs on the worker
                    // thread.
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("dbpath", destPath[0]);
                    editor.putBoolean("basewascreated", true);
                    editor.commit();
                    downloading = false;
                    return 0;
                } else {
                    downloading = false;
                    return -3;
                }
            } else {
                downloading = false;
                return -2;
            }
        }

        /**
         * Runs on the UI thread after cancel(true). The identity check ignores a task that is no
         * longer the current one, so it cannot reset the screen of a newer download.
         */
        @Override
        protected void onCancelled() {
            if (downloadTask != this) {
                return;
            }
            // the task has ended: the button is restored only now, so no second task starts early
            Button installButton = (Button) findViewById(R.id.db_download_buttonInstall);
            installButton.setText(R.string.install);
            ((TextView) findViewById(R.id.db_download_status)).setText(R.string.cancelled);
            ((TextView) findViewById(R.id.db_download_status_vol)).setText("");
            installButton.setEnabled(true);
            downloading = false;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // On success the updated_* sizes are zeroed so a later refreshStatus falls back to the
            // resource sizes, and MainActivity replaces this screen.
            if (result.equals(0)) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        volumeText.setText("");
                        statusText.setText("");
                        progressBar.setVisibility(View.GONE);
                        installButton.setText(R.string.install);
                    }
                });
                downloading = false;
                MyApp application = (MyApp)getApplicationContext();
                SharedPreferences.Editor editor =
                        PreferenceManager.getDefaultSharedPreferences(application).edit();
                editor.putInt("updated_dbversion", 0);
                editor.putInt("updated_dictdbsize", 0);
                editor.putInt("updated_dictdbzipsize", 0);
                editor.putInt("updated_imagessize", 0);
                editor.commit();
                Intent intent = new Intent(getBaseContext(), MainActivity.class);
                startActivity(intent);
                finish();
            } else {
                // Radios are re-enabled only for storages whose probe gave a folder, matching
                // refreshStatus, so the user can retry with a usable choice.
                runOnUiThread(new Runnable() {
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        statusText.setText(getString(R.string.copydberror));
                        volumeText.setText("");
                        installButton.setText(R.string.install);
                        RadioButton cardRadioButton = (RadioButton) findViewById(R.id.db_download_cardRadioButton);
                        RadioButton phoneRadioButton = (RadioButton) findViewById(R.id.db_download_memRadioButton);
                        if (cardDbPath.equals("")) {
                            cardRadioButton.setEnabled(false);
                        } else {
                            cardRadioButton.setEnabled(true);
                        }
                        if (phoneDbPath.equals("")) {
                            phoneRadioButton.setEnabled(false);
                        } else {
                            phoneRadioButton.setEnabled(true);
                        }
                        if (cardDbPath.equals("") && phoneDbPath.equals("")) {
                            installButton.setEnabled(false);
                        } else {
                            installButton.setEnabled(true);
                        }
                    }
                });
                downloading = false;
            }

        }

        /**
         * The percent goes straight to the progress bar. The byte count is formatted with grouping
         * separators on the UI thread and read when the runnable runs, so it shows the latest
         * count rather than the one at posting time.
         */
        protected final void updateProgress(Integer... progress) {
            progressBar.setProgress(progress[0]);
            runOnUiThread(new Runnable() {
                public void run() {
                    NumberFormat fmt = NumberFormat.getInstance();
                    fmt.setGroupingUsed(true);
                    String downloadPrettyPrint = fmt.format(bytesDownloaded);
                    volumeText.setText(downloadPrettyPrint + " " + getString(R.string.bytes));
                }
            });
        }
    }

    /**
     * Downloads sourceURL into destinationPath, asking for a Range that starts at the length
     * already on disk. Returns true with no transfer when the partial file already holds
     * dictDbZipSize bytes. An IOException, a length mismatch or a cancel gives false, and whatever
     * was written stays on disk for the next attempt.
     */
    public boolean downloadFile(String sourceURL, String destinationPath) {
        try {
            URL url = new URL(sourceURL);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(5000);
            resumeOffset = 0L;
            File zipDictDbFile =  new File(destinationPath);
            OutputStream out;
            if (zipDictDbFile.exists()) {
                resumeOffset = zipDictDbFile.length();

                if (resumeOffset.equals(dictDbZipSize)) {
                    return true;
                }
                urlConnection.setRequestProperty("Range", "bytes=" + zipDictDbFile.length() + "-");
            } else {
                // For a new file this asks for bytes=0-, the whole archive.
                urlConnection.setRequestProperty("Range", "bytes=" + resumeOffset + "-");
            }
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(false);
            urlConnection.connect();
            int contentLength = urlConnection.getContentLength();
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                // the server ignored Range and sends the whole archive, so nothing on disk is kept
                resumeOffset = 0L;
            }
            // The server must announce exactly the bytes still missing. With a 10,000,000-byte zip
            // and 4,000,000 bytes already on disk it must report 6,000,000 (the whole 10,000,000
            // when it ignored Range); any other length counts as a failed attempt, and the caller
            // marks this mirror as used and tries another.
            if (contentLength != (dictDbZipSize - resumeOffset)) {
                return false;
            }
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                if (resumeOffset.equals(0)) {
                    // nothing downloaded yet, writing from scratch
                    out = new FileOutputStream(destinationPath, false);
                } else {
                    // resume in action
                    out = new FileOutputStream(destinationPath, true);
                }
            } else {
                // resume not supported, overwriting file from scratch
                out = new FileOutputStream(destinationPath, false);
            }
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            BufferedOutputStream bufferedOut = new BufferedOutputStream(out);
            // The count starts at the resume offset so the percent covers bytes already on disk.
            bytesDownloaded = resumeOffset;
            Integer percentDownloaded = 0;
            if (downloadTask.isCancelled()) {
                bufferedOut.flush();
                bufferedOut.close();
                out.flush();
                out.close();
                in.close();
                return false;
            }
            // Cancel is checked before the first read, after every chunk and after the loop; each
            // path flushes and closes both output streams and the input before returning false, so
            // the partial file keeps every byte written.
            byte[] buffer = new byte[256];
            int bufferLength = 0; // used to store a temporary size of the buffer

            // now, read through the input stream and write the contents to the file
            while ( (bufferLength = in.read(buffer)) > 0 && !downloadTask.isCancelled()) {
                // add the data in the buffer to the file in the file output stream
                bufferedOut.write(buffer, 0, bufferLength);
                // add up the size so we know how much is downloaded
                bytesDownloaded += bufferLength;
                // percent = 100 / (total / done), which equals 100 × done / total. With a total of
                // 10,000,000 and 2,500,000 done, 100 / 4 gives 25.
                percentDownloaded = (int)Math.round(100. / ((double)dictDbZipSize / bytesDownloaded));
                // report the progress
                if (downloadTask.isCancelled()) {
                    bufferedOut.flush();
                    bufferedOut.close();
                    out.flush();
                    out.close();
                    in.close();
                    return false;
                }
                downloadTask.updateProgress(percentDownloaded);
            }
            if (downloadTask.isCancelled()) {
                bufferedOut.flush();
                bufferedOut.close();
                out.flush();
                out.close();
                in.close();
                return false;
            }
            // close the output stream when complete //
            bufferedOut.flush();
            bufferedOut.close();
            out.flush();
            out.close();
            in.close();
            // Also false when the cancel came between the last check and here.
            return  !downloadTask.isCancelled();
        } catch (final IOException e) {
            return false;
        }
    }

    /**
     * Unpacks every entry under destDir, creating folders as needed, and reports progress against
     * dictDbSize + imagesSize. Returns true only when an entry named exactly dict.db was met. Any
     * exception, including the path check below, deletes the archive and returns false, so the
     * next attempt downloads it again; after an uncancelled run the archive is deleted as well.
     */
    public boolean unzipFile(String zipFileName, String destDir) {
        try {
            FileInputStream fis = new FileInputStream(zipFileName);
            BufferedInputStream bis = new BufferedInputStream(fis);
            ZipInputStream zis = new ZipInputStream(bis);
            Boolean isDictDbUnzipped = false;
            ZipEntry ze;
            bytesDownloaded = 0L;
            Integer percentDownloaded = 0;
            if (downloadTask.isCancelled()) {
                zis.close();
                return false;
            }
            while ((ze = zis.getNextEntry()) != null && !downloadTask.isCancelled()) {
                if (ze.getName().equals(dictDbFileName)) {
                    isDictDbUnzipped = true;
                }
                // Throws for an entry that resolves outside destDir; the outer catch turns that
                // into a false result.
                checkEntryInsideDir(destDir, ze.getName());
                if (ze.isDirectory()) {
                    String dirName = destDir + "/" + ze.getName();
                    File dir = new File(dirName);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    zis.closeEntry();
                    continue;
                }
                // unzip to file
                // first check if directory exists
                String outFilePath = destDir + "/" + ze.getName();
                // Scans back to the last '/' to find the entry's parent folder; the "/" placed
                // after destDir guarantees one exists. Example: destDir /d and entry img/a.png
                // give /d/img/a.png and the parent /d/img.
                int count = outFilePath.length();
                while (outFilePath.charAt(--count) != '/');
                String outDirPath = outFilePath.substring(0, count);
                File outDir = new File(outDirPath);
                if (!outDir.exists()) {
                    outDir.mkdirs();
                }
                FileOutputStream fos = new FileOutputStream(destDir + "/" + ze.getName());
                BufferedOutputStream bufferedOut = new BufferedOutputStream(fos);
                int bufferLength = 0;
                byte[] buffer = new byte[8192];
                while ( (bufferLength = zis.read(buffer)) > 0 && !downloadTask.isCancelled()) {
                    // add the data in the buffer to the file in the file output stream
                    bufferedOut.write(buffer, 0, bufferLength);
                    // add up the size so we know how much is unpacked
                    bytesDownloaded += bufferLength;
                    // Same percent formula as downloadFile, measured against the unpacked total.
                    percentDownloaded = (int)Math.round(100. / ((double)(dictDbSize + imagesSize) / bytesDownloaded));
                    // report the progress
                    if (downloadTask.isCancelled()) {
                        bufferedOut.flush();
                        bufferedOut.close();
                        fos.flush();
                        fos.close();
                        zis.close();
                        return false;
                    }
                    downloadTask.updateProgress(percentDownloaded);
                }
                if (downloadTask.isCancelled()) {
                    bufferedOut.flush();
                    bufferedOut.close();
                    fos.flush();
                    fos.close();
                    zis.close();
                    return false;
                }
                bufferedOut.flush();
                bufferedOut.close();
                fos.flush();
                fos.close();
                zis.closeEntry();
            }
            zis.close();
            bis.close();
            fis.close();
            if (!downloadTask.isCancelled()) {
                (new File(zipFileName)).delete();
            }
            if (isDictDbUnzipped) {
                return true;
            } else {
                return false;
            }
        }
        catch(Exception e) {
            (new File(zipFileName)).delete();
            return false;
        }
    }

    /**
     * Both paths are resolved canonically, so ".." and symbolic links are followed, and only the
     * folder itself or a path beneath it is accepted. Example: with base /d, entry ../x resolves
     * to /x, which neither equals /d nor starts with "/d/"; the separator in the prefix also
     * rejects a sibling such as /dd.
     */
    private void checkEntryInsideDir(String destDir, String entryName) throws IOException {
        File base = new File(destDir).getCanonicalFile();
        File target = new File(base, entryName).getCanonicalFile();
        if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Zip entry outside destination directory: " + entryName);
        }
    }

    /**
     * Uses appDataDir, so it may only run after onCreate has set it. Offers appDataDir +
     * "/databases" when usable space there exceeds dict + zip + images + 100000 bytes, creating
     * the folder when missing; "" means phone storage is not offered.
     */
    private String getPhoneStorageDir() {
        // Get the directory for the user's private app storage directory.
        // Internal storage only. - app data
        phoneFreeSpace=new File(appDataDir).getUsableSpace();

        // Same space rule as the card, but with a 100000-byte margin. Free space is measured on
        // the app data directory, where the files go.
        if (dictDbSize + dictDbZipSize + imagesSize + 100000 > phoneFreeSpace) {
            return "";
        }
        String intStorage = appDataDir + databasesDir;
        File d = new File(intStorage);
        if (!d.isDirectory()) {
            boolean res = d.mkdirs();
            if (!res) {
                return "";
            }
        }
        return intStorage;
    }

    /**
     * The app's private data root, set in onCreate before onResume can reach getPhoneStorageDir.
     */
    private String appDataDir;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parent of the files folder is the root that holds the databases subfolder.
        appDataDir = getBaseContext().getFilesDir().getParentFile().getPath();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_db_download);
        Button installButton = (Button) findViewById(R.id.db_download_buttonInstall);
        TextView status = (TextView) findViewById(R.id.db_download_status);
        status.setText("");
        ProgressBar pb = (ProgressBar) findViewById(R.id.db_download_progressBar);
        pb.setVisibility(View.GONE);
        TextView urlText = (TextView) findViewById(R.id.db_download_url);
        urlText.setText(getString(R.string.dictweblocation));

        // The first tap starts a task for the card when its radio is checked and usable, otherwise
        // for the phone under the same test. A tap while downloading disables the button and
        // cancels the task; onCancelled re-enables it.
        installButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RadioButton cardRadioButton = (RadioButton) findViewById(R.id.db_download_cardRadioButton);
                RadioButton phoneRadioButton = (RadioButton) findViewById(R.id.db_download_memRadioButton);
                Button installButton = (Button) findViewById(R.id.db_download_buttonInstall);
                ProgressBar pb = (ProgressBar) findViewById(R.id.db_download_progressBar);
                TextView status = (TextView) findViewById(R.id.db_download_status);
                if (!downloading) {
                    status.setText(getString(R.string.downloading));
                    installButton.setText(R.string.cancel);
                    if (cardRadioButton.isChecked() && !cardDbPath.equals("")) {
                        cardRadioButton.setEnabled(false); // while downloading don't allow user to change card option
                        phoneRadioButton.setEnabled(false); // while downloading don't allow user to change phone option
                        pb.setVisibility(View.VISIBLE);
                        downloadTask = new DownloadTask();
                        downloadTask.execute(cardDbPath);
                    } else {
                        if (phoneRadioButton.isChecked() && !phoneDbPath.equals("")) {
                            cardRadioButton.setEnabled(false); // while downloading don't allow user to change card option
                            phoneRadioButton.setEnabled(false); // while downloading don't allow user to change phone option
                            pb.setVisibility(View.VISIBLE);
                            downloadTask = new DownloadTask();
                            downloadTask.execute(phoneDbPath);
                        }
                    }
                    downloading = true;
                } else {
                    // cancel the running download
                    installButton.setEnabled(false);
                    if (downloadTask != null) {
                        downloadTask.cancel(true);
                    }
                    // onCancelled restores the button once the task has ended.
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Leaving the screen cancels the task and clears downloading, so coming back runs the storage
     * checks again in onResume; a partial archive left on disk lets the next download resume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloading = false;
        }
    }

    /**
     * Unless a download runs, clears errorLog, resets the button and progress bar, and decides
     * whether a usable database already exists; only when none does is refreshStatus called to
     * offer a download.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!downloading) {
            errorLog = "";
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            dbPath = sp.getString("dbpath", "");
            Boolean baseWasCreated = sp.getBoolean("basewascreated", false);
            Button installButton = (Button) findViewById(R.id.db_download_buttonInstall);
            installButton.setText(getString(R.string.install));
            ProgressBar pb = (ProgressBar) findViewById(R.id.db_download_progressBar);
            pb.setVisibility(View.GONE);
            TextView statusText = (TextView) findViewById(R.id.db_download_status);
            if (!isNetworkAvailable(getBaseContext())) {
                statusText.setText(getString(R.string.no_internet_connection));
            } else {
                statusText.setText("");
            }
            // A folder was recorded earlier: if dict.db there opens, fav.db is restored when
            // needed and MainActivity opens; any failure falls back to the download screen.
            if (baseWasCreated.equals(true)) {
                if (dbPath.equals("")) {
                    refreshStatus();
                } else {
                    Boolean dictDbValid = isDictDbValid(dbPath);
                    Boolean favDbValid = isFavDbValid(dbPath);
                    if (dictDbValid) {
                        try {
                            if (!favDbValid) {
                                copyFavDbFromAssets(dbPath);
                            }
                            Intent intent = new Intent(getBaseContext(), MainActivity.class);
                            startActivity(intent);
                            finish();
                            return;
                        } catch (Exception e) {
                            refreshStatus();
                        }
                    } else {
                        refreshStatus();
                    }
                }
            } else {
                // Nothing recorded yet: a legacy folder under the external storage root is
                // checked, and when dict.db there opens it is recorded as the database folder
                // before MainActivity opens.
                String extStorage = Environment.getExternalStorageDirectory().getPath() + externalDataPath + getPackageName();
                dbPath = extStorage;
                Boolean dictDbValid = isDictDbValid(extStorage);
                Boolean favDbValid = isFavDbValid(extStorage);
                if (dictDbValid) {
                    try {
                        if (!favDbValid) {
                            copyFavDbFromAssets(extStorage);
                        }
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("dbpath", extStorage);
                        editor.putBoolean("basewascreated", true);
                        editor.commit();
                        Intent intent = new Intent(getBaseContext(), MainActivity.class);
                        startActivity(intent);
                        finish();
                        return;
                    } catch (Exception e) {
                        refreshStatus();
                    }
                } else {
                    refreshStatus();
                }
            }
        } else {
            // While a download runs, only the button label is restored, as the task still owns the
            // rest of the screen.
            Button installButton = (Button) findViewById(R.id.db_download_buttonInstall);
            installButton.setText(getString(R.string.cancel));
        }

    }

    /**
     * Same cancel as onPause, so a download never continues after the activity stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloading = false;
        }
    }
}
