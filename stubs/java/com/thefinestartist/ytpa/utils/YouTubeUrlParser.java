// Stand-in for com.thefinestartist:ytpa (YouTubePlayerActivity library): finds the 11-character
// video id in a YouTube link (youtube.com/watch?v=, /embed/, /v/, youtu.be/). Gives null for
// anything else, null included.
package com.thefinestartist.ytpa.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class YouTubeUrlParser {

    private static final Pattern VIDEO_ID = Pattern.compile(
            "(?:youtu\\.be/|youtube(?:-nocookie)?\\.com/(?:watch\\?(?:[^#]*&)?v=|embed/|v/))([A-Za-z0-9_-]{11})(?![A-Za-z0-9_-])");

    private YouTubeUrlParser() {
    }

    public static String getVideoId(String url) {
        if (url == null) {
            return null;
        }
        Matcher matcher = VIDEO_ID.matcher(url);
        return matcher.find() ? matcher.group(1) : null;
    }
}
