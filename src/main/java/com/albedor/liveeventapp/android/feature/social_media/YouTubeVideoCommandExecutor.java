/*
 * Opens a YouTube video in a dedicated player activity in response to a web-app command. The link
 * comes from the command's "p" query parameter, and the parser reduces it to a video id. That id
 * and the player options are passed as intent extras to the player activity. Once the launch has
 * been requested, a flag is recorded in the app's shared preferences storage.
 */
package com.albedor.liveeventapp.android.feature.social_media;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.youtube.player.YouTubePlayer;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.web_app.commander.CommandExecutor;
import com.thefinestartist.ytpa.YouTubePlayerActivity;
import com.thefinestartist.ytpa.enums.Orientation;
import com.thefinestartist.ytpa.utils.YouTubeUrlParser;

public class YouTubeVideoCommandExecutor implements CommandExecutor {

    public static final String NAME = "openVideo";

    /**
     * Preference key set to true whenever a video launch has been requested.
     */
    public static final String YOUTUBE_VIDEO_STARTED = "youtube-video-started";
    private static final String LOG_TAG = YouTubeVideoCommandExecutor.class.getSimpleName();

    private Activity activity;

    public YouTubeVideoCommandExecutor(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void executeCommand(Uri commandData) {
        // The youtube link is received as the "p" parameter
        String youtubeLink = commandData.getQueryParameter("p");

        String videoId = YouTubeUrlParser.getVideoId(youtubeLink);

        startYoutubeVideoForLink(videoId);
        // Written after startActivity returns, so it marks that a launch was requested, not that
        // playback happened.
        LeaApp.getInstance().getSharedPreferencesStorage().storeBoolean(YOUTUBE_VIDEO_STARTED, true);
    }

    private void startYoutubeVideoForLink(String videoId) {
        // The string keys of the extras below are what the player activity reads, so they must
        // match its names exactly.
        Intent youtubeIntent = new Intent(activity, YouTubePlayerActivity.class);
        youtubeIntent.putExtra("video_id", videoId);
        youtubeIntent.putExtra("player_style", YouTubePlayer.PlayerStyle.DEFAULT);
        youtubeIntent.putExtra("orientation", Orientation.AUTO);
        youtubeIntent.putExtra("show_audio_ui", true);
        youtubeIntent.putExtra("handle_error", true);
        youtubeIntent.putExtra("anim_enter", android.R.anim.fade_in);
        youtubeIntent.putExtra("anim_exit", android.R.anim.fade_out);
        // Starts the player in a new task rather than on top of the calling activity's task.
        youtubeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        activity.startActivity(youtubeIntent);
    }
}
