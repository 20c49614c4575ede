/*
 * Counts app launches in the "apprater" preferences and, once there have been at least 25 launches
 * and three days have passed since the first recorded launch, shows a dialog offering to rate the
 * app. The same preferences editor is passed into the dialog, whose buttons use it to stop future
 * prompts or restart the launch count.
 */
package net.solnonex.sushiru.free;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppRater {

    public void maybeShowRateDialog(final Context context)
    {
        final SharedPreferences prefs = context.getSharedPreferences(
                "apprater", Context.MODE_PRIVATE);
        // Once the rate or the no-thanks button has stored this flag, launches are no longer
        // counted.
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        long launchCount = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launchCount);

        Long firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero means no first launch has been stored yet, so this launch's time is recorded.
        if (firstLaunch == 0)
        {
            firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", firstLaunch);
        }

        // Example: the 25th launch two days after the first shows nothing; the next launch after
        // day three shows the dialog, and so does every later launch until a button stores a
        // choice.
        if (launchCount >= 25)
        {
            if (System.currentTimeMillis() >= firstLaunch +
                    3 * AlarmManager.INTERVAL_DAY)
            {
                showRateDialog(context, editor);
            }
        }

        // Commits the new count and first-launch time even when the dialog is shown; the buttons
        // call apply again later on the same editor.
        editor.apply();
    }

    public void showRateDialog(final Context context,
                               final SharedPreferences.Editor editor)
    {
        final Dialog dialog = new Dialog(context);
        dialog.setTitle(R.string.ratethisapp);

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(context);
        tv.setText(R.string.rateifyouenjoy);
        tv.setWidth(240);
        tv.setPadding(4, 0, 4, 10);
        ll.addView(tv);

        Button b1 = new Button(context);
        b1.setText(R.string.ratethisapp);
        b1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String url = "https://play.google.com/store/apps/details?id="
                        + context.getPackageName();
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse(url)));
                // The editor may be null, in which case the choice is not saved.
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.apply();
                }
                dialog.dismiss();
            }
        });
        ll.addView(b1);

        Button b2 = new Button(context);
        b2.setText(R.string.remindmelater);
        b2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                if (editor != null) {
                    // Resetting the count means 25 more launches are needed before the next
                    // prompt; the first-launch time is left as it was.
                    editor.putLong("launch_count", 0);
                    editor.apply();
                }
            }
        });
        ll.addView(b2);

        Button b3 = new Button(context);
        b3.setText(R.string.nothanks);
        b3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.apply();
                }
                dialog.dismiss();
            }
        });
        ll.addView(b3);

        dialog.setContentView(ll);
        dialog.show();
    }
}
