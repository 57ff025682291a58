/*
 * Shows the video player help screen; its skip button saves a flag that help is disabled in the
 * private "shared_preferences" file under "video_player_help_disabled" and then closes the screen.
 * Other code can read that flag to decide whether to show this screen again.
 */
package com.evvaren.videoalbum;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

public class VideoPlayerHelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_player_help);

        setUpLayout();
    }

    private void setUpLayout(){
        ImageButton skipButton = (ImageButton)findViewById(R.id.help_skip_button);
        skipButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Set flag in shared prefs indicating help was disabled
                        SharedPreferences sharedPreferences = VideoPlayerHelpActivity.this.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("video_player_help_disabled", true);
                        // apply writes the change in the background without blocking the click
                        // handler.
                        editor.apply();

                        // Finishing returns to the screen that opened help.
                        VideoPlayerHelpActivity.this.finish();
                    }
                }
        );
    }
}
