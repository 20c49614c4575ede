/*
 * Lists the user's favorite dictionary entries and opens a tapped entry either in a separate
 * WrdActivity or in a panel beside the list. favIds and favWords are parallel lists: each index
 * holds one entry's dictionary id and its display word. onResume reloads both lists from the
 * database, the adapter draws favWords, and item clicks look ids up in favIds. The database is
 * opened in onCreate and onResume and closed in onPause and onDestroy, so queries here run only
 * between resume and pause. Back, home and forward navigation go through the application's
 * activity stack, which onCreate pushes this screen onto.
 */
package net.solnonex.sushiru.free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class FavActivity extends Activity implements View.OnClickListener {
	/**
	 * Display words of the favorites, index-aligned with favIds; this is the list the adapter
	 * renders.
	 */
	ArrayList<String> favWords;
	/**
	 * Dictionary ids of the favorites, kept in the same order as favWords so one list position
	 * maps to both.
	 */
	ArrayList<Integer> favIds;
	ListView listView;
	FavListAdapter adapter;
	Context context;
	String caseWord = "";
	/**
	 * Row text size for the list, re-read from the "fontsize" preference in onResume; row padding
	 * is derived from it.
	 */
	Float fontSize = 20f;
	/**
	 * Theme number that picks row highlight drawables and text colors; only 1 to 8 change
	 * anything, and other values keep the layout defaults.
	 */
	Integer listTheme = 2;
	Integer direction = 0;
	Integer dictId = 0;
	Integer parentId = 0;
	String descrHtml = "";
	/**
	 * Checked list position of the last opened entry, or -1 when none has been opened yet.
	 */
	Integer selectedPosition = -1;
	Boolean useEmbeddedFont = false;
	/**
	 * Unboxed in the item click handler, so it must be set in onCreate before any click arrives.
	 */
	Boolean showArticleNearList;
	Typeface typeface;
	String word = "";
	String html;

	TtsSpeaker speechHelper;
	DrawerLayout drawerLayout;
	SideMenu sideMenu;
	ListView sideMenuListView;
	RelativeLayout adsLayout;

	public void updateAdsVisibility() {
		// Shows the ads layout only when the app reports the free flag, and hides it otherwise.
		MyApp app = ((MyApp) getApplicationContext());
		// The ad banner manager is told the free flag before the ads layout is shown or hidden.
		app.adBannerManager.onVisibilityChanged(app.isFree);
		adsLayout.setVisibility(app.isFree ? View.VISIBLE : View.GONE);
	}

	/**
	 * Clears both lists together so they stay index-aligned; this changes only the in-memory
	 * lists, not the database.
	 */
	public void clearFavorites() {
		favWords.clear();
		favIds.clear();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		MyApp app = ((MyApp) getApplicationContext());
		app.activityStack.pop();
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		MyApp app = ((MyApp) getApplicationContext());
		app.adBannerManager.handleConfigurationChange(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_favorites);

		MyApp app = ((MyApp) getApplicationContext());
		// Databases must be open before the favorites and articles are queried; onPause closes
		// them and onResume reopens them.
		app.getDbHelper().openDatabases();

		context = getBaseContext();
		adsLayout = (RelativeLayout) findViewById(R.id.fav_adsLinearLayout);

		speechHelper = new TtsSpeaker(app, this, new NetworkHelper());
		drawerLayout = (DrawerLayout) findViewById(R.id.fav_slideHolderLeft);
		sideMenuListView = (ListView) findViewById(R.id.fav_SideMenuLeftListView);
		sideMenu = new SideMenu(this, app, drawerLayout, sideMenuListView);
		sideMenu.updateMenu(false, false, true, false, true, false);

		favWords = new ArrayList<String>();
		favIds = new ArrayList<Integer>();
		adapter = new FavListAdapter(getApplicationContext(), R.layout.table_row, favWords);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to true on large and xlarge screens, so bigger devices show the article beside
		// the list unless the user set the preference.
		showArticleNearList = prefs.getBoolean("showArticleNearList",
				(getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE ||
				(getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);

		final Button speechButton = (Button) findViewById(R.id.fav_SpeechButton);
		// Speech, favorite and full-screen buttons stay hidden until an entry is opened in the
		// side panel.
		speechButton.setVisibility(View.GONE);
		final Button addFavButton = (Button) findViewById(R.id.fav_AddFavButton);
		addFavButton.setVisibility(View.GONE);
		final Button fullScreenButton = (Button) findViewById(R.id.fav_FullScreenButton);
		fullScreenButton.setVisibility(View.GONE);
		listView = (ListView) findViewById(R.id.fav_listView);
		registerForContextMenu(listView);
		listView.setAdapter(adapter);
		final ImageButton menuButton = (ImageButton) findViewById(R.id.fav_MenuButton);
		final ImageButton homeButton = (ImageButton) findViewById(R.id.fav_HomeButton);
		final ImageButton backButton = (ImageButton) findViewById(R.id.fav_BackButton);
		final ImageButton forwardButton = (ImageButton) findViewById(R.id.fav_ForwButton);

		// Registers this screen on the activity stack with the still-empty entry state; the
		// navigation buttons and onBackPressed move through this stack.
		app.activityStack.push(this, 3, dictId, parentId, direction, descrHtml, caseWord, word);

		menuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				drawerLayout.openDrawer(Gravity.START);
			}
		});
		homeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MyApp app = ((MyApp) getApplicationContext());
				app.activityStack.popAll();
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MyApp app = ((MyApp) getApplicationContext());
				app.activityStack.pop();
			}
		});
		forwardButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MyApp app = ((MyApp) getApplicationContext());
				app.activityStack.restoreTop();
			}
		});
		speechButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				speechHelper.speak(word, direction);
			}
		});
		fullScreenButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Opens the currently shown entry in WrdActivity with the same extras the list
					// click sends when the side panel is not used.
					Bundle bundle = new Bundle();
					MyApp app = (MyApp) getApplicationContext();

					bundle.putInt("direction", direction);
					bundle.putInt("dictid", dictId);
					bundle.putBoolean("camefromwidget", false);
					bundle.putString("descrhtml", descrHtml);
					bundle.putString("word", word);
					bundle.putString("caseword", caseWord);

					Intent intent = new Intent(getBaseContext(), WrdActivity.class);
					intent.putExtras(bundle);
					startActivityForResult(intent, 0);
				}
		});
		addFavButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A dictId of 0 means no entry has been opened yet, so the toggle does nothing.
				if (!dictId.equals(0)) {
					MyApp app = (MyApp) getApplicationContext();
					if (app.getDbHelper().isFavorite(dictId).equals(true) == true) {
						app.getDbHelper().deleteFavorite(dictId);
						Toast.makeText(getApplicationContext(), getText(R.string.removedfromfav), Toast.LENGTH_SHORT).show();
						addFavButton.setBackgroundResource(R.drawable.ic_star_border_white_36dp);

						// The removed entry is found by its id in favIds, and the same index is
						// dropped from favWords to keep the lists aligned.
						int index = favIds.indexOf(dictId);
						favIds.remove(index);
						favWords.remove(index);
					} else {
						app.getDbHelper().addFavorite(word, caseWord, direction, dictId, app.getIsReference());
						Toast.makeText(getApplicationContext(), getText(R.string.addedtofav), Toast.LENGTH_SHORT).show();
						addFavButton.setBackgroundResource(R.drawable.ic_star_white_36dp);

						// A new favorite is inserted at index 0 in both lists, so it appears at
						// the top until the next reload in onResume.
						favIds.add(0, dictId);
						favWords.add(0, caseWord);
					}
					adapter.notifyDataSetChanged();
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
				selectedPosition = position;

				Bundle bundle = new Bundle();
				// The tapped position is mapped to a dictionary id through favIds; reference mode
				// reads it with getArticleDetails, other modes with getArticleById.
				dictId = favIds.get(position);
				MyApp app = ((MyApp) getApplicationContext());
				Cursor cursor;

				if (app.getIsReference()) {
					cursor = app.getDbHelper().getArticleDetails(dictId);
				} else {
					cursor = app.getDbHelper().getArticleById(dictId);
				}

				// If the cursor has no row, the entry fields keep the values of the previously
				// opened entry.
				if (cursor.moveToFirst()) {
					final int wordIdx = cursor.getColumnIndex("word");
					final int dirIdx = cursor.getColumnIndex("direction");
					final int caseIdx = cursor.getColumnIndex("caseword");

					// Encrypted databases store the description as a blob that StringDecoder turns
					// into HTML; plain databases keep it in the descr column.
					if (app.getDbHelper().encrypted) {
						final int descrIdx = cursor.getColumnIndex("descrblob");
						byte[] blob = cursor.getBlob(descrIdx);
						StringDecoder decoder = new StringDecoder();
						descrHtml = decoder.decode(blob);
					} else {
						final int descrIdx = cursor.getColumnIndex("descr");
						descrHtml = cursor.getString(descrIdx);
					}

					caseWord = cursor.getString(caseIdx);
					word = cursor.getString(wordIdx);
					direction = cursor.getInt(dirIdx);

					if (app.getIsReference()) {
						// In reference mode the parent id is handed to the app through
						// setPosition; onDestroy resets it to 0.
						final int parentIdx = cursor.getColumnIndex("parentid");
						parentId = cursor.getInt(parentIdx);
						app.setPosition(parentId);
					}
				}
				cursor.close();

				// Each opened entry is written to history before it is shown.
				app.getDbHelper().addHistory(word, caseWord, direction, dictId, app.getIsReference());
				ListView listView = (ListView) findViewById(R.id.fav_listView);
				listView.setItemChecked(position, true);

				if (!showArticleNearList) {
					bundle.putInt("direction", direction);
					bundle.putInt("dictid", dictId);
					bundle.putBoolean("camefromwidget", false);
					bundle.putString("descrhtml", descrHtml);
					bundle.putString("word", word);
					bundle.putString("caseword", caseWord);

					Intent intent = new Intent(getBaseContext(), WrdActivity.class);
					intent.putExtras(bundle);
					startActivityForResult(intent, 0);
				} else {
					html = app.buildHtml(descrHtml, true);

					TextView textView = (TextView) findViewById(R.id.fav_wordtextView);
					WebView webView = (WebView) findViewById(R.id.fav_webViewHtml);

					Animation animIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
					LinearLayout linearLayout = (LinearLayout) findViewById(R.id.fav_rightLinearLayout);

					// The slide-in animation runs only when the panel is not yet visible, so
					// repeated taps replace its content without animating again.
					if (linearLayout.getVisibility() != View.VISIBLE)
						linearLayout.startAnimation(animIn);

					linearLayout.setVisibility(View.VISIBLE);

					// Headwords longer than 400 characters are cut to their first 400 and end with
					// "...".
					textView.setText((caseWord.length() > 400) ? caseWord.substring(0, 400).concat("...") : caseWord);

					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					Float prefSize = Float.valueOf(prefs.getString("fontsize", "20"));
					Float textSize = prefSize;

					// Long headwords get a smaller font, capped between 10 and the preferred size + 2
					if (caseWord.length() > 0) {
						// Example with a preferred size of 20: a 10-character headword gives
						// 1/10*50*20 = 100, capped to 22; 80 characters give 12.5; 200 characters
						// give 5, raised to 10.
						textSize = (1f / caseWord.length() * 50f * prefSize);
					}

					if (textSize > (prefSize + 2f)) {
						textSize = (prefSize + 2f);
					}
					if (textSize < 10f) {
						textSize = 10f;
					}

					textView.setTextSize(textSize.floatValue());
					webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", "about:blank");
					webView.setBackgroundColor(Color.TRANSPARENT);

					addFavButton.setVisibility(View.VISIBLE);
					fullScreenButton.setVisibility(View.VISIBLE);
					// The star icon shows whether the opened entry is currently a favorite: an
					// outlined star means it is not.
					addFavButton.setBackgroundResource((app.getDbHelper().isFavorite(dictId).equals(false) == true) ? R.drawable.ic_star_border_white_36dp : R.drawable.ic_star_white_36dp);

					// The speech button appears only when the speaker reports that it can speak in
					// the entry's direction.
					if (speechHelper.canSpeak(direction)) {
						speechButton.setVisibility(View.VISIBLE);
					} else {
						speechButton.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		MyApp app = (MyApp) getApplicationContext();
		// Tears down the banner, closes the databases and resets the shared position to 0.
		app.adBannerManager.destroy();
		app.getDbHelper().close();
		app.setPosition(0);
	}

	@Override
	public void onPause() {
		super.onPause();

		MyApp app = ((MyApp) getApplicationContext());
		// Stops the banner and closes the databases; onResume reopens them before any query runs.
		app.adBannerManager.stop();
		app.getDbHelper().close();
	}

	@Override
	public void onResume() {
		super.onResume();

		MyApp app = ((MyApp) getApplicationContext());
		// The banner is started in the ads layout first, and then the layout is shown or hidden by
		// the free flag.
		app.adBannerManager.start(this, adsLayout);
		updateAdsVisibility();

		DictionaryDatabase db = app.getDbHelper();
		// Reopens the databases if onPause closed them.
		if (db.isOpen() == false) {
			db.openDatabases();
		}

		// When the app has a pending query this screen finishes, but the rest of onResume still
		// runs.
		if (app.hasQuery()) {
			finish();
		}
		ListView listView = (ListView) findViewById(R.id.fav_listView);
		// The old check is cleared only if its position still exists, because the list may have
		// shrunk since it was set.
		if (selectedPosition >= 0 && selectedPosition < listView.getCount()) {
			listView.setItemChecked(selectedPosition, false);
		}
		registerForContextMenu((ListView) findViewById(R.id.fav_listView));

		// Favorites are reloaded from the database on every resume, replacing both in-memory
		// lists; the dict_id column fills favIds and caseword fills favWords.
		Cursor cursor = app.getDbHelper().getFavorites();
		favIds.clear();
		favWords.clear();
		if (cursor.moveToFirst()) {
			final int caseIdx = cursor.getColumnIndex("caseword");
			final int dictIdx = cursor.getColumnIndex("dict_id");

			do {
				String word = cursor.getString(caseIdx);
				Integer rowId = cursor.getInt(dictIdx);
				favIds.add(rowId);
				favWords.add(word);
			} while (cursor.moveToNext());
		}
		cursor.close();
		adapter.notifyDataSetChanged();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		WebView webView = (WebView) findViewById(R.id.fav_webViewHtml);

		// Zoom settings are applied only in reference mode; the zoom controls follow the
		// "webviewZoom" preference, which defaults to on.
		if (app.getIsReference()) {
			Boolean webviewZoom = prefs.getBoolean("webviewZoom", true);
			webView.getSettings().setSupportZoom(true);
			if (webviewZoom) {
				webView.getSettings().setBuiltInZoomControls(true);
			} else {
				webView.getSettings().setBuiltInZoomControls(false);
			}
		}

		// Re-read so that rows drawn by the adapter use the current preference.
		fontSize = Float.valueOf(prefs.getString("fontsize", "20"));

		Boolean fullscreen = prefs.getBoolean("showFullScreen", false);
		if (fullscreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		LinearLayout rightLinearLayout = (LinearLayout) findViewById(R.id.fav_rightLinearLayout);
		// The side panel starts hidden on each resume; the next item click shows it again and
		// animates it in.
		rightLinearLayout.setVisibility(View.GONE);

		LinearLayout topLinearLayout = (LinearLayout) findViewById(R.id.fav_topLinearLayout);
		listTheme = Integer.valueOf(prefs.getString("listTheme", "2"));
		TextView textView = (TextView) findViewById(R.id.fav_wordtextView);
		LinearLayout showWordLayout = (LinearLayout) findViewById(R.id.fav_showword);
		// Same theme mapping the adapter uses for selected rows, applied here to the headword
		// area.
		switch (listTheme) {
		case 1:
			showWordLayout.setBackgroundResource(R.drawable.row_select_black);
			break;
		case 2:
			showWordLayout.setBackgroundResource(R.drawable.row_select_blue);
			break;
		case 3:
			showWordLayout.setBackgroundResource(R.drawable.row_select_green);
			break;
		case 4:
			showWordLayout.setBackgroundResource(R.drawable.row_select_grey);
			break;
		case 5:
			showWordLayout.setBackgroundResource(R.drawable.row_select_orange);
			break;
		case 6:
			showWordLayout.setBackgroundResource(R.drawable.row_select_pink);
			break;
		case 7:
			showWordLayout.setBackgroundResource(R.drawable.row_select_purple);
			break;
		case 8:
			showWordLayout.setBackgroundResource(R.drawable.row_select_white);
			break;
		}

		final ImageButton menuButton = (ImageButton) findViewById(R.id.fav_MenuButton);
		final ImageButton homeButton = (ImageButton) findViewById(R.id.fav_HomeButton);
		final ImageButton backButton = (ImageButton) findViewById(R.id.fav_BackButton);
		final ImageButton forwardButton = (ImageButton) findViewById(R.id.fav_ForwButton);
		// Multiplies each navigation button background by the app's button color.
		menuButton.getBackground().setColorFilter(getResources().getColor(app.getButtonColorRes()), PorterDuff.Mode.MULTIPLY);
		homeButton.getBackground().setColorFilter(getResources().getColor(app.getButtonColorRes()), PorterDuff.Mode.MULTIPLY);
		backButton.getBackground().setColorFilter(getResources().getColor(app.getButtonColorRes()), PorterDuff.Mode.MULTIPLY);
		forwardButton.getBackground().setColorFilter(getResources().getColor(app.getButtonColorRes()), PorterDuff.Mode.MULTIPLY);

		// Home and back share one state: both need an earlier entry in the activity stack.
		if (app.activityStack.hasBack()) {
			backButton.setEnabled(true);
			backButton.setAlpha(1f);
			homeButton.setEnabled(true);
			homeButton.setAlpha(1f);
		} else {
			backButton.setEnabled(false);
			backButton.setAlpha(0.3f);
			homeButton.setEnabled(false);
			homeButton.setAlpha(0.3f);
		}

		// Forward is enabled only when the activity stack has an entry after the current one.
		if (app.activityStack.hasForward()) {
			forwardButton.setEnabled(true);
			forwardButton.setAlpha(1f);
		} else {
			forwardButton.setEnabled(false);
			forwardButton.setAlpha(0.3f);
		}

		// Restores the header from the last opened entry, which is empty before any selection.
		textView.setText((caseWord.length() > 400) ? caseWord.substring(0, 400).concat("...") : caseWord);

		// Starts from the preference, but the upper cap uses the fontSize field, which was read
		// from the same preference above.
		Float textSize = Float.valueOf(prefs.getString("fontsize", "20"));
		if (caseWord.length() > 0) {
			textSize = (1f / caseWord.length() * 50f * textSize);
		}
		if (textSize > (fontSize + 2f)) {
			textSize = (fontSize + 2f);
		}
		if (textSize < 10f) {
			textSize = 10f;
		}

		textView.setTextSize(textSize.floatValue());

		// The last description is rendered again even though the panel stays hidden until the next
		// click.
		html = app.buildHtml(descrHtml, true);
		webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", "about:blank");
		webView.setBackgroundColor(Color.TRANSPARENT);

		getWindow().setBackgroundDrawableResource(app.getListBackgroundRes());
		topLinearLayout.setBackgroundResource(app.getTopBarRes());
		textView.setTextColor(getResources().getColor(app.getWordColorRes()));

		// The embedded typeface is used by default; the adapter checks the same flag before
		// applying it to rows.
		useEmbeddedFont = prefs.getBoolean("useEmbeddedFont", true);
		if (useEmbeddedFont) {
			typeface = app.getNotoSansTypeface();
			textView.setTypeface(typeface);
		}
	}

	/**
	 * Array adapter over favWords whose rows take their size, font, highlight and color from the
	 * activity's fields.
	 */
	public class FavListAdapter extends ArrayAdapter<String> {
		public FavListAdapter(Context context, int rowId, ArrayList<String> items) {
			super(context, rowId, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call rather than reusing convertView.
			View row = getLayoutInflater().inflate(R.layout.table_row, parent, false);
			TextView textView = (TextView) row.findViewById(R.id.row_text);

			textView.setTextSize(fontSize);
			// Reads the word straight from favWords, which is the same list passed to the adapter.
			textView.setText(favWords.get(position));

			// Padding is half the font size, so a size of 20 gives 10 pixels on every side.
			Integer padding = (int) (fontSize / 2);

			textView.setPadding(padding, padding, padding, padding);

			if (useEmbeddedFont) {
				textView.setTypeface(typeface);
			}

			ListView list = (ListView) findViewById(R.id.fav_listView);
			// Only the row at the checked position gets the theme's selection drawable.
			if (list.getCheckedItemPosition() == position) {
				switch (listTheme) {
					case 1:
						textView.setBackgroundResource(R.drawable.row_select_black);
						break;
					case 2:
						textView.setBackgroundResource(R.drawable.row_select_blue);
						break;
					case 3:
						textView.setBackgroundResource(R.drawable.row_select_green);
						break;
					case 4:
						textView.setBackgroundResource(R.drawable.row_select_grey);
						break;
					case 5:
						textView.setBackgroundResource(R.drawable.row_select_orange);
						break;
					case 6:
						textView.setBackgroundResource(R.drawable.row_select_pink);
						break;
					case 7:
						textView.setBackgroundResource(R.drawable.row_select_purple);
						break;
					case 8:
						textView.setBackgroundResource(R.drawable.row_select_white);
						break;
				}
			}

			// The text color follows the theme for every row, whether it is selected or not.
			switch (listTheme) {
				case 1:
					textView.setTextColor(getResources().getColor(R.color.blacktext));
					break;
				case 2:
					textView.setTextColor(getResources().getColor(R.color.bluetext));
					break;
				case 3:
					textView.setTextColor(getResources().getColor(R.color.greentext));
					break;
				case 4:
					textView.setTextColor(getResources().getColor(R.color.greytext));
					break;
				case 5:
					textView.setTextColor(getResources().getColor(R.color.orangetext));
					break;
				case 6:
					textView.setTextColor(getResources().getColor(R.color.pinktext));
					break;
				case 7:
					textView.setTextColor(getResources().getColor(R.color.purpletext));
					break;
				case 8:
					textView.setTextColor(getResources().getColor(R.color.whitetext));
					break;
			}

			return row;
		}
	}
}
