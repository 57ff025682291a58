/*
 * Shows the about screen: a back row that closes it, version and build labels cut from one
 * hard-coded string, and rows that open the app-store link and the developer website as view
 * intents. The screen is reported to the analytics tracker each time it starts.
 */
package com.evvaren.videoalbum;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InformationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);

        setUpLayout();
	}    
    
    @Override
    protected void onStart() {
    	// Runs on every start, so coming back from an opened link counts as another view.
    	super.onStart();
    	// Track Google Analytics
    	GoogleAnalyticsTracker.trackScreen(this, getPackageName() + ".About");
    }

    private void setUpLayout() {

        LinearLayout backButtonLayout = (LinearLayout) findViewById(R.id.information_back_layout);
        backButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView versionTextView = (TextView) findViewById(R.id.information_version_text_view);
        String versionString = "1.1.2017011301";
        // The first three characters form the version label; substring(4) skips the character
        // after them, and the rest becomes the build label.
        versionTextView.setText("V " + versionString.substring(0, 3));
        
        TextView buildTextView = (TextView) findViewById(R.id.information_build_text_view);
        buildTextView.setText(versionString.substring(4));
        
        LinearLayout rateAppLayout = (LinearLayout) findViewById(R.id.information_rate_layout);
        rateAppLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL comes from string resources, so it can change without touching code.
                String url = getResources().getString(R.string.google_play_app_link);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });
        
        LinearLayout visitWebsiteLayout = (LinearLayout) findViewById(R.id.information_web_layout);
        visitWebsiteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = getResources().getString(R.string.developers_website);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });
        
    }
    
}
