// Stand-in for com.thefinestartist:ytpa (YouTubePlayerActivity library), which cannot be had: the
// player activity that the app starts with the extras "video_id", "player_style", "orientation",
// "show_audio_ui", "handle_error", "anim_enter" and "anim_exit". There is no YouTube player: it
// shows the watch URL of the video instead and plays nothing. Like the real one, it needs a video
// id (NullPointerException without one) and leaves with the "anim_exit" animation.
package com.thefinestartist.ytpa;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class YouTubePlayerActivity extends Activity {

    private int animEnter;
    private int animExit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String videoId = getIntent().getStringExtra("video_id");
        if (videoId == null) {
            throw new NullPointerException("Video ID must not be null");
        }
        // player_style, orientation, show_audio_ui and handle_error are not read, unlike the real
        // activity.
        animEnter = getIntent().getIntExtra("anim_enter", 0);
        animExit = getIntent().getIntExtra("anim_exit", 0);

        TextView view = new TextView(this);
        view.setText("https://www.youtube.com/watch?v=" + videoId);
        setContentView(view);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(animEnter, animExit);
    }
}
