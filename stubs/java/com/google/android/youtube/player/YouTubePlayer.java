// Stand-in for the YouTube Android Player API (YouTubeAndroidPlayerApi.jar), which cannot be had.
// Only the player style that the app hands to ytpa's YouTubePlayerActivity.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    enum PlayerStyle {
        DEFAULT
    }
}
