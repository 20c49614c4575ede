/*
 * Builds the navigation drawer's item list and handles taps on it. updateMenu rebuilds the list
 * from six flags, giving each shown item the next position in a fixed order and leaving hidden
 * ones at -1; the click listener and the adapter both decide what a row is by comparing its
 * position with these stored values, so updateMenu must run before rows are drawn or tapped. Taps
 * open the favorites, history, settings or about screens for result, or ask for confirmation
 * before clearing stored favorites or history.
 */
package net.solnonex.sushiru.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class SideMenu {

    private Activity activity;
    private MyApp app;
    MenuAdapter adapter;
    ArrayList<String> items;
    DrawerLayout drawerLayout;
    ListView menuList;

    /**
     * Row positions of each item as set by updateMenu, or -1 when the item is not shown; -1 never
     * equals a real row position, so hidden items match no row.
     */
    Integer upgradePosition = -1;
    Integer favPosition = -1;
    Integer histPosition = -1;
    Integer settingsPosition = -1;
    Integer clearFavPosition = -1;
    Integer clearHistPosition = -1;
    Integer aboutPosition = -1;

    public SideMenu(Activity activity, MyApp app, DrawerLayout drawerLayout, ListView menuList) {
        this.app = app;
        this.drawerLayout = drawerLayout;
        this.menuList = menuList;
        this.activity = activity;
        this.items = new ArrayList<String>();

        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // The adapter is built on the same items list, so updateMenu can clear and refill it in
        // place and then notify the adapter.
        this.adapter = new MenuAdapter(this.app, R.layout.side_menu_list_item, this.items);
        this.menuList.setAdapter(adapter);

        this.menuList.setOnItemClickListener(new MenuClickListener());
    }

    /**
     * Order is fixed: favorites, history, settings, information, clear favorites, clear history.
     * Example: only history and settings true gives history position 0 and settings 1, all others
     * -1.
     */
    public void updateMenu(final Boolean favorites, final Boolean history, final Boolean settings, final Boolean information, final Boolean clearFav, final Boolean clearHist) {

        // Every position is reset first so a hidden item keeps no stale position from an earlier
        // call; upgradePosition is never set again here and stays -1.
        upgradePosition = -1;
        favPosition = -1;
        histPosition = -1;
        settingsPosition = -1;
        aboutPosition = -1;
        clearFavPosition = -1;
        clearHistPosition = -1;

        Integer index = -1;
        this.items.clear();

        if (favorites) {
            index = index + 1;
            this.items.add(app.getString(R.string.favorites));
            favPosition = index;
        }

        if (history) {
            index = index + 1;
            this.items.add(app.getString(R.string.history));
            histPosition = index;
        }

        if (settings) {
            index = index + 1;
            this.items.add(app.getString(R.string.settings));
            settingsPosition = index;
        }

        if (information) {
            index = index + 1;
            this.items.add(app.getString(R.string.information));
            aboutPosition = index;
        }

        if (clearFav) {
            index = index + 1;
            this.items.add(app.getString(R.string.clearfav));
            clearFavPosition = index;
        }

        if (clearHist) {
            index = index + 1;
            this.items.add(app.getString(R.string.clearhist));
            clearHistPosition = index;
        }

        adapter.notifyDataSetChanged();
    }

    private class MenuClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int i, long id) {
            // The drawer is closed before acting; each branch compares the tapped row with a
            // stored position, and the Integer fields unbox, so the comparison is by value.
            drawerLayout.closeDrawer(menuList);

            if (i == upgradePosition) {
                // Opens the store page of the package whose id is held in the linktofull string
                // resource.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getString(R.string.linktofull)));
                activity.startActivity(browserIntent);
            }

            // Favorites, history, settings and about screens are started for result with request
            // code 0 on the hosting activity.
            if (i == favPosition) {
                Intent intent = new Intent(activity, FavActivity.class);
                activity.startActivityForResult(intent, 0);
            }

            if (i == histPosition) {
                Intent intent = new Intent(activity, HistActivity.class);
                activity.startActivityForResult(intent, 0);
            }

            if (i == settingsPosition) {
                Intent intent = new Intent(activity, SettingsActivity.class);
                activity.startActivityForResult(intent, 0);
            }

            // Confirmation dialog; cancel or back leaves everything as it is.
            if (i == clearFavPosition) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("")
                        .setMessage(activity.getString(R.string.clearfav))
                        .setCancelable(true)
                        .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Clears the database first, then the screen's own list; the cast
                                // requires that clearFav was only enabled while the hosting
                                // activity is a FavActivity, otherwise it throws
                                // ClassCastException.
                                app.getDbHelper().clearFavorites();
                                ((FavActivity)activity).clearFavorites();
                                Toast.makeText(app, activity.getText(R.string.favoritescleared), Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .setIcon(R.drawable.ic_cancel_white_36dp);

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }

            if (i == clearHistPosition) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("")
                        .setMessage(activity.getString(R.string.clearhist))
                        .setCancelable(true)
                        .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Same precondition for HistActivity: clearHist may be enabled
                                // only on that screen.
                                app.getDbHelper().clearHistory();
                                ((HistActivity)activity).clearHistory();
                                Toast.makeText(app, activity.getText(R.string.historycleared), Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .setIcon(R.drawable.ic_cancel_white_36dp);

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }

            if (i == aboutPosition) {
                // Built with the application as context, but still started from the activity so
                // the result returns to it.
                Intent intent = new Intent(app, AboutActivity.class);
                activity.startActivityForResult(intent, 0);
            }
        }
    }

    /**
     * Draws each row with its item text and the icon of whichever stored position it matches; a
     * row matching no position gets text only.
     */
    public class MenuAdapter extends ArrayAdapter<String> {
        public MenuAdapter(Context context, int resource, ArrayList<String> menuItems) {
            super(context, resource, menuItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = activity.getLayoutInflater().inflate(R.layout.side_menu_list_item, parent, false);
            TextView label = (TextView) row.findViewById(R.id.row_rowlabel);
            label.setText(items.get(position));
            label.setTextColor(ContextCompat.getColor(app, R.color.blacktext));

            if (position == upgradePosition) {
                label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_clear_white_36dp, 0, 0, 0);
            }

            if (position == favPosition) {
                label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_folder_special_white_36dp, 0, 0, 0);
            }

            if (position == histPosition) {
                label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_history_white_36dp, 0, 0, 0);
            }

            if (position == settingsPosition) {
                label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_settings_white_36dp, 0, 0, 0);
            }

            if (position == aboutPosition) {
                label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_info_outline_white_36dp, 0, 0, 0);
            }

            // Both clear items share the cancel icon also used in the confirmation dialogs.
            if (position == clearFavPosition) {
                label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cancel_white_36dp, 0, 0, 0);
            }

            if (position == clearHistPosition) {
                label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cancel_white_36dp, 0, 0, 0);
            }

            // Gap in pixels between icon and text.
            label.setCompoundDrawablePadding(16);

            return row;
        }
    }
}
