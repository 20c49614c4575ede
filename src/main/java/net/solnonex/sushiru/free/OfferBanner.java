package net.solnonex.sushiru.free;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the zero banner (the app's own offer, shown until a network banner is ready): a
 * plain placeholder naming the app in the ad area.
 */
public class OfferBanner {

    TextView offerLayout;

    public OfferBanner(AdBannerManager manager) {
        // This is named by R.string.shortname, which the ad-area test expects as the first view
        // shown.
        offerLayout = placeholder(manager.app, manager.app.getString(R.string.shortname), "#1f5fa0");
    }

    /**
     * The placeholder every banner stand-in shows: its name in white on its own colour.
     */
    static TextView placeholder(MyApp app, String text, String color) {
        // This is built on the application context, so the view holds no screen. Color.parseColor
        // throws on a malformed colour string.
        TextView view = new TextView(app);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.parseColor(color));
        return view;
    }
}
