/*
 * Checks that the launcher intent opens DBDownloadActivity under MyApp, with the card mounted, and
 * that the screen's two size lines are built from the string resources. The helper text reads a
 * TextView's text and is shared with MendsTest.
 */
package net.solnonex.sushiru.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherShowsTheInstallScreenWithTheSizesFromTheResources() {
        Sample.mountCard();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(DBDownloadActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(MyApp.class, app.getClass());

        Activity screen = Robolectric.buildActivity(DBDownloadActivity.class, launch).setup().get();

        long zip = Long.parseLong(app.getString(R.string.dictdbzipsize));
        long db = Long.parseLong(app.getString(R.string.dictdbsize));
        // The stored zip size must equal the real length of the sample zip.
        assertEquals(Sample.ZIP.length(), zip);
        assertEquals(app.getString(R.string.downloadvolume) + ": " + String.format("%.02f", zip / 1024F / 1024F) + app.getString(R.string.mb),
                text(screen, R.id.db_download_zipsizetext));
        // The unzipped figure adds 1024 × 1024 bytes to dictdbsize before dividing twice by 1024
        // and formatting with two decimals and the MB suffix.
        assertEquals(app.getString(R.string.unzippedvolume) + ": " + String.format("%.02f", (db + 1024 * 1024) / 1024F / 1024F) + app.getString(R.string.mb),
                text(screen, R.id.db_download_unzipsizetext));
        assertFalse(screen.isFinishing());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
