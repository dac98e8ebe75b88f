package com.evmerel.Evmerel;

import android.app.Activity;

/**
 * The fanzone hub, started by the app's EvmerelActivityLauncher with the extra "hideCloseButton".
 */
public class FNPFanzoneActivity extends Activity {
}
