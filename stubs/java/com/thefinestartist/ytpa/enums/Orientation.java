// Stand-in for com.thefinestartist:ytpa (YouTubePlayerActivity library), which cannot be had: the
// player's screen orientation setting.
package com.thefinestartist.ytpa.enums;

public enum Orientation {
    AUTO
}
