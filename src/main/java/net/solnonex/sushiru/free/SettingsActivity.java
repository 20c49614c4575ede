/*
 * Settings screen that loads saved values from the default shared preferences into its controls
 * and writes each change back at once. It covers the font size seek bar, showing the article
 * beside the list, the widget direction and the list theme. onCreate finds the views, stores the
 * application object in app, pushes this screen onto the app's activity stack, loads the saved
 * values and attaches the listeners. onResume then calls applyTheme, which recolours the views
 * from app and enables the home, back and forward buttons according to the stack. Each theme
 * button calls applyTheme again right after storing its theme, so the screen repaints without
 * being recreated.
 */
package net.solnonex.sushiru.free;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

public class SettingsActivity extends Activity {

	TextView headerTextView, fontSizeTitleTextView, fontSizeSampleTextView,
			themeTitleTextView;
	CheckBox articleNearListCheckBox;
	SeekBar fontSizeSeekBar;
	LinearLayout mainLayout, contentLayout, widgetDirLayout;
	RelativeLayout topLayout, motherLayout;
	Button themeWhiteButton, themeBlackButton, themeBlueButton,
			themeGreenButton, themeGreyButton, themeOrangeButton,
			themePinkButton, themePurpleButton;
	ImageButton homeButton, backButton, forwardButton;

	/**
	 * Ends of the font size range in sp. Seek bar progress 0..100 maps linearly onto this range,
	 * so changing either end changes both the initial progress and the size the listener stores.
	 */
	Float fontSizeMin = 10f, fontSizeMax = 40f;

	/**
	 * Shared application state. Theme resources, the activity stack and the isReference flag all
	 * come from it.
	 */
	MyApp app;

	TextView widgetDirTextView;
	RadioButton widgetRadioButton1, widgetRadioButton2;

	/**
	 * Repaints the screen from the colour and drawable resource ids that app returns, and sets the
	 * navigation buttons from the activity stack. It runs on every onResume and after each theme
	 * click, so it must give the same result when repeated. Home and back share one state: both
	 * are enabled only when the stack reports a back entry. Disabled buttons are dimmed to 30%
	 * alpha.
	 */
	void applyTheme() {
		
		getWindow().setBackgroundDrawableResource(app.getListBackgroundRes());
		topLayout.setBackgroundResource(app.getTopBarRes());
		
		fontSizeTitleTextView.setTextColor(getResources().getColor(
				app.getWordColorRes()));
		fontSizeSampleTextView.setTextColor(getResources().getColor(
				app.getWordColorRes()));
		themeTitleTextView.setTextColor(getResources().getColor(
				app.getWordColorRes()));
		articleNearListCheckBox.setTextColor(getResources().getColor(
				app.getWordColorRes()));
		articleNearListCheckBox.setTextColor(getResources().getColor(
				app.getWordColorRes()));
		widgetDirTextView.setTextColor(getResources().getColor(
				app.getWordColorRes()));
		widgetRadioButton1.setTextColor(getResources().getColor(
				app.getWordColorRes()));
		widgetRadioButton2.setTextColor(getResources().getColor(
				app.getWordColorRes()));	

		// Looked up again instead of using the fields of the same names; findViewById returns the
		// same views from the layout.
		ImageButton homeButton = (ImageButton) findViewById(R.id.settings_HomeButton);
		ImageButton backButton = (ImageButton) findViewById(R.id.settings_BackButton);
		ImageButton forwardButton = (ImageButton) findViewById(R.id.settings_ForwardButton);

		// MULTIPLY tints the existing button drawable by the theme colour instead of replacing it,
		// so the button's shape and shading are kept.
		homeButton.getBackground().setColorFilter(getResources().getColor(
				app.getButtonColorRes()), PorterDuff.Mode.MULTIPLY);		

		backButton.getBackground().setColorFilter(getResources().getColor(
				app.getButtonColorRes()), PorterDuff.Mode.MULTIPLY);

		forwardButton.getBackground().setColorFilter(getResources().getColor(
				app.getButtonColorRes()), PorterDuff.Mode.MULTIPLY);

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

		if (app.activityStack.hasForward()) {
			forwardButton.setEnabled(true);
			forwardButton.setAlpha(1f);
		} else {
			forwardButton.setEnabled(false);
			forwardButton.setAlpha(0.3f);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_settings);

		themeBlackButton = (Button) findViewById(R.id.settings_themeButtonBlack);
		themeBlueButton = (Button) findViewById(R.id.settings_themeButtonBlue);
		themeGreenButton = (Button) findViewById(R.id.settings_themeButtonGreen);
		themeGreyButton = (Button) findViewById(R.id.settings_themeButtonGrey);
		themeOrangeButton = (Button) findViewById(R.id.settings_themeButtonOrange);
		themeWhiteButton = (Button) findViewById(R.id.settings_themeButtonWhite);
		themePinkButton = (Button) findViewById(R.id.settings_themeButtonPink);
		themePurpleButton = (Button) findViewById(R.id.settings_themeButtonPurple);
		
		topLayout = (RelativeLayout) findViewById(R.id.settings_topLayout);
		mainLayout = (LinearLayout) findViewById(R.id.settings_mainLayout);
		contentLayout = (LinearLayout) findViewById(R.id.settings_contentLayout);
		motherLayout = (RelativeLayout) findViewById(R.id.settings_motherLayout);
		headerTextView = (TextView) findViewById(R.id.settings_headerTextView);
		fontSizeTitleTextView = (TextView) findViewById(R.id.settings_fontSizeTitleTextView);
		fontSizeSampleTextView = (TextView) findViewById(R.id.settings_fontSizeSampleTextView);
		themeTitleTextView = (TextView) findViewById(R.id.settings_themeTitleTextView);
		articleNearListCheckBox = (CheckBox) findViewById(R.id.settings_articleNearListCheckBox);
		
		
		fontSizeSeekBar = (SeekBar) findViewById(R.id.settings_fontSizeSeekBar);
		homeButton = (ImageButton) findViewById(R.id.settings_HomeButton);
		backButton = (ImageButton) findViewById(R.id.settings_BackButton);
		forwardButton = (ImageButton) findViewById(R.id.settings_ForwardButton);
		// Starting state only; onResume calls applyTheme, which replaces it with the activity stack's
		// back/forward state.
		homeButton.setAlpha(1f);
		homeButton.setEnabled(true);
		backButton.setAlpha(1f);
		backButton.setEnabled(true);
		forwardButton.setAlpha(0.3f);
		forwardButton.setEnabled(false);

		widgetDirLayout = (LinearLayout) findViewById(R.id.settings_widgetDirLayout);
		widgetDirTextView = (TextView) findViewById(R.id.settings_widgetDirTextView);
		widgetRadioButton1 = (RadioButton) findViewById(R.id.settings_widgetRadioButton1);
		widgetRadioButton2 = (RadioButton) findViewById(R.id.settings_widgetRadioButton2);

		// Must be assigned before the activity stack and preference calls below. applyTheme first runs in
		// onResume, after this point.
		app = ((MyApp) getApplicationContext());
		
		// Each theme button shows the background drawable of the theme it selects, as a preview.
		themeBlackButton.setBackgroundResource(R.drawable.main_background_black);
		themeBlueButton.setBackgroundResource(R.drawable.main_background_blue);
		themeGreenButton.setBackgroundResource(R.drawable.main_background_green);
		themeGreyButton.setBackgroundResource(R.drawable.main_background_grey);
		themeOrangeButton.setBackgroundResource(R.drawable.main_background_orange);
		themeWhiteButton.setBackgroundResource(R.drawable.main_background_white);
		themePinkButton.setBackgroundResource(R.drawable.main_background_pink);
		themePurpleButton.setBackgroundResource(R.drawable.main_background_purple);

		// Registers this screen with the activity stack before onResume, so applyTheme reads back/forward
		// state that includes it.
		app.activityStack.push(this, 5, 0, 0, 0, "", "", "");

		// Font size is stored as a string, so it is parsed as a float and rounded. With nothing
		// stored, the default "20" gives size 20.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
		Float fontSizeFloat = Float.valueOf(pref.getString("fontsize", "20"));

		Integer fontSizeInt = Math.round(fontSizeFloat);		
		fontSizeSampleTextView.setTextSize(fontSizeInt);
		fontSizeSampleTextView.setText(getString(R.string.sampletext).concat(" - ").concat(fontSizeInt.toString()));
		
		// Inverse of the listener's mapping. Size 20 gives (20-10)/30*100 = 33.3, rounded to
		// progress 33, which the listener maps back to round(0.33*30+10) = round(19.9) = 20. The
		// listener is attached later in onCreate, so this setProgress does not write the
		// preference back.
		Integer progress = Math.round((fontSizeInt - fontSizeMin) / (fontSizeMax - fontSizeMin) * 100f);
		fontSizeSeekBar.setProgress(progress);

		// With no stored value, the checkbox defaults to checked only on large or extra-large
		// screens, judged by the size bits of screenLayout.
		Boolean articleNearListValue = pref.getBoolean("showArticleNearList",
				(getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE ||
				(getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);

		articleNearListCheckBox.setChecked(articleNearListValue);

		// The widget direction choice is hidden when app.isReference is set. Otherwise the stored
		// direction string picks the radio button: any value other than the direction2 string,
		// including the direction1 default, checks the first button.
		if (app.isReference) {
			widgetDirLayout.setVisibility(View.GONE);
		} else {
			widgetDirLayout.setVisibility(View.VISIBLE);
			RadioButton r = widgetRadioButton1;
			String s = pref.getString("widgetDirection",
					getString(R.string.direction1));
			if (s.equals(getString(R.string.direction2))) {
				r = widgetRadioButton2;
			}
			r.setChecked(true);
		}

		fontSizeSeekBar
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					// Maps progress to a whole sp size and updates the sample text and its size.
					// For example, progress 50 gives 0.5*30 = 15, plus 10 = 25. The size is then
					// stored as a string under fontsize, so every change is saved immediately
					// without a separate save step.
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {

						float pct = Float.valueOf(progress) / 100f;
						float fontSizeRaw = pct * (fontSizeMax - fontSizeMin);
						Integer fontSize = Math.round(fontSizeRaw
								+ fontSizeMin);

						fontSizeSampleTextView.setText(getString(
								R.string.sampletext).concat(" - ").concat(fontSize.toString()));
						fontSizeSampleTextView.setTextSize(fontSize);

						SharedPreferences pref = PreferenceManager
								.getDefaultSharedPreferences(app);
						SharedPreferences.Editor editor = pref.edit();
						editor.putString("fontsize", fontSize.toString());
						editor.apply();

					}
				});

		// Navigation is handed to the app's activity stack: home calls popAll, back calls pop and
		// forward calls restoreTop. Whether each button is enabled is decided in applyTheme.
		homeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				MyApp app = ((MyApp) getApplicationContext());
				app.activityStack.popAll();
			}
		});

		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				MyApp app = ((MyApp) getApplicationContext());
				app.activityStack.pop();
			}
		});

		forwardButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				MyApp app = ((MyApp) getApplicationContext());
				app.activityStack.restoreTop();
			}
		});

		// Each radio handler unchecks the other button so that only one stays checked. It then
		// stores its direction string resource under widgetDirection, which the widget compares
		// with direction1 to choose its direction.
		widgetRadioButton1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				widgetRadioButton2.setChecked(false);
				SharedPreferences pref = PreferenceManager
						.getDefaultSharedPreferences(app);
				String dir = getResources().getString(R.string.direction1);
				pref.edit().putString("widgetDirection", dir).apply();
			}
		});

		widgetRadioButton2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				widgetRadioButton1.setChecked(false);
				SharedPreferences pref = PreferenceManager
						.getDefaultSharedPreferences(app);
				String dir = getResources().getString(R.string.direction2);
				pref.edit().putString("widgetDirection", dir).apply();
			}
		});

		// isChecked is read in the click handler, after the checkbox has already toggled, so the
		// stored boolean matches what the user sees.
		articleNearListCheckBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
				Boolean value = articleNearListCheckBox.isChecked();
				pref.edit().putBoolean("showArticleNearList", value).apply();
			}
		});

		// One listener serves all eight theme buttons and chooses by view id: black 1, blue 2,
		// green 3, grey 4, orange 5, pink 6, purple 7, white 8, stored as strings under listTheme.
		// apply() updates the in-memory preferences before it returns, so anything applyTheme
		// reads from them already holds the new value.
		OnClickListener themeOnClickListener = new OnClickListener() {

			public void onClick(View v) {
				SharedPreferences pref = PreferenceManager
						.getDefaultSharedPreferences(app);

				switch (v.getId()) {

				case R.id.settings_themeButtonBlack:
					pref.edit().putString("listTheme", "1").apply();
					applyTheme();
					break;

				case R.id.settings_themeButtonBlue:
					pref.edit().putString("listTheme", "2").apply();
					applyTheme();
					break;

				case R.id.settings_themeButtonGreen:
					pref.edit().putString("listTheme", "3").apply();
					applyTheme();
					break;

				case R.id.settings_themeButtonGrey:
					pref.edit().putString("listTheme", "4").apply();
					applyTheme();
					break;

				case R.id.settings_themeButtonOrange:
					pref.edit().putString("listTheme", "5").apply();
					applyTheme();
					break;

				case R.id.settings_themeButtonPink:
					pref.edit().putString("listTheme", "6").apply();
					applyTheme();
					break;
					
				case R.id.settings_themeButtonPurple:
					pref.edit().putString("listTheme", "7").apply();
					applyTheme();
					break;	

				case R.id.settings_themeButtonWhite:
					pref.edit().putString("listTheme", "8").apply();
					applyTheme();
					break;
				}

			}

		};

		themeBlackButton.setOnClickListener(themeOnClickListener);
		themeBlueButton.setOnClickListener(themeOnClickListener);
		themeGreenButton.setOnClickListener(themeOnClickListener);
		themeGreyButton.setOnClickListener(themeOnClickListener);
		themeOrangeButton.setOnClickListener(themeOnClickListener);
		themePinkButton.setOnClickListener(themeOnClickListener);
		themePurpleButton.setOnClickListener(themeOnClickListener);
		themeWhiteButton.setOnClickListener(themeOnClickListener);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs here rather than only in onCreate, so the stack's back/forward state is read again
		// each time the screen returns to the foreground.
		applyTheme();

	}

}
