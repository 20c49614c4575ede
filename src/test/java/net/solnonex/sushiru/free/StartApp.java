/*
 * Starts the app from its launcher intent against a MirrorServer serving the sample tree, with the
 * card mounted. It lets the main looper run queued work, then prints the text of every visible
 * TextView and renders the window's decor view into a PNG. The mirror is stopped in finally, so it
 * stops even when building or drawing the screen throws. NATIVE graphics mode lets the draw call
 * produce real pixels for the screenshot.
 */
package net.solnonex.sushiru.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import mirror.MirrorServer;

/**
 * The start (README): the host's part only. Brings the mirror stand-in up, starts the app from its
 * launcher in Robolectric (MyApp from the manifest), prints the texts the screen shows and writes
 * target/start.png. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MirrorServer mirror = new MirrorServer(Sample.MIRROR);
        try {
            Sample.mountCard();
            Context app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity screen = Robolectric.buildActivity(DBDownloadActivity.class, launch).setup().get();
            // Runs the main looper's queued work so the screen is complete before its views are
            // read and drawn.
            shadowOf(Looper.getMainLooper()).idle();
            View root = screen.getWindow().getDecorView();
            print(root);
            // The bitmap takes the decor view's size as set up by the activity; it is drawn at
            // that size and saved as a lossless PNG.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/start.png");
        } finally {
            mirror.stop();
        }
    }

    private static void print(View view) {
        // A view that is not visible is skipped along with all its children. Each non-empty text
        // is printed, with a note when its view is disabled.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText() + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
