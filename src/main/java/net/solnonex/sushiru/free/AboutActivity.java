package net.solnonex.sushiru.free;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AboutActivity extends Activity {
	/**
	 * Set to this in onCreate so the privacy policy listener can start the browser intent from the
	 * activity.
	 */
	public AboutActivity activity;
	public MyApp app;
	
    public Button privacyPolicyButton;
    TextView applicationText;
    TextView copyrightText;
    LinearLayout topLayout;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_about);    
        
        activity = this;
        // The application object must be a MyApp, or this cast throws ClassCastException.
        app = (MyApp)getApplicationContext();
        
        privacyPolicyButton = (Button) findViewById(R.id.about_priv_pol_button);
        applicationText = (TextView) findViewById(R.id.about_application);
        copyrightText = (TextView) findViewById(R.id.about_copyright);
        
        topLayout = (LinearLayout)findViewById(R.id.about_topLinearLayout);
        
        ImageButton homeButton = (ImageButton)findViewById(R.id.about_HomeButton);
		ImageButton backButton = (ImageButton)findViewById(R.id.about_BackButton);
		ImageButton forwButton = (ImageButton)findViewById(R.id.about_ForwButton);
		
		// This runs in onCreate, so it always comes before the first onResume reads hasBack and
		// hasForward.
		app.activityStack.push(this, 6, 0, 0, 0, "", "", "");
		
        // Each navigation listener reads the stack from the application context at click time and
        // does not call finish itself.
        homeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((MyApp) getApplicationContext()).activityStack.popAll();
			}
		});
        
        backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((MyApp) getApplicationContext()).activityStack.pop();
			}
		});
        
        forwButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((MyApp) getApplicationContext()).activityStack.restoreTop();
			}
		});
        
        privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ACTION_VIEW with a web address hands the page to whichever installed app handles
				// such links.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://developer.example/privacy-policy/"));
				activity.startActivity(browserIntent);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Colours are reapplied on every resume, not once in onCreate, so the current values from
		// MyApp show each time the screen returns to view.
		getWindow().setBackgroundDrawableResource(app.getListBackgroundRes());
		topLayout.setBackgroundResource(app.getTopBarRes());
		// MULTIPLY tints the button's background drawable with the colour while keeping its
		// shading.
		privacyPolicyButton.getBackground().setColorFilter(getResources().getColor(app.getButtonColorRes()), PorterDuff.Mode.MULTIPLY);
        applicationText.setTextColor(getResources().getColor(app.getWordColorRes()));
        copyrightText.setTextColor(getResources().getColor(app.getWordColorRes()));
        
        // These buttons were only local variables in onCreate, so they are looked up again here.
        ImageButton homeButton = (ImageButton)findViewById(R.id.about_HomeButton);
		ImageButton backButton = (ImageButton)findViewById(R.id.about_BackButton);
		ImageButton forwButton = (ImageButton)findViewById(R.id.about_ForwButton);
		homeButton.getBackground().setColorFilter(getResources().getColor(app.getButtonColorRes()), PorterDuff.Mode.MULTIPLY);
		backButton.getBackground().setColorFilter(getResources().getColor(app.getButtonColorRes()), PorterDuff.Mode.MULTIPLY);
		forwButton.getBackground().setColorFilter(getResources().getColor(app.getButtonColorRes()), PorterDuff.Mode.MULTIPLY);
		
		// Home is enabled and dimmed together with Back, so both follow hasBack; 0.3 alpha marks
		// a button as disabled.
		if(app.activityStack.hasBack()) {
			backButton.setEnabled(true);
			backButton.setAlpha(1.0f);
			homeButton.setEnabled(true);
			homeButton.setAlpha(1.0f);
		} else {
			backButton.setEnabled(false);
			backButton.setAlpha(0.3f);
			homeButton.setEnabled(false);
			homeButton.setAlpha(0.3f);
		}
		
		// Forward depends only on hasForward, separately from Back and Home.
		if(app.activityStack.hasForward()) {
			forwButton.setEnabled(true);
			forwButton.setAlpha(1.0f);
		} else {
			forwButton.setEnabled(false);
			forwButton.setAlpha(0.3f);
		}
	}
}
