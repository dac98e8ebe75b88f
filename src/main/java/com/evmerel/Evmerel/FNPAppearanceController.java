/*
 * Holds the app's theme colors and fonts in one lazily created shared instance that starts from
 * built-in defaults. updateConfiguration reads the appearance JSON from FNPFanzone and overrides a
 * color or font only when its key holds a non-empty string, so missing keys keep the earlier
 * value. Other code reads the package-private fields directly. purge drops the shared instance, so
 * the next sharedInstance() call starts again from the defaults, while references already held
 * keep the old object.
 */
package com.evmerel.Evmerel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;

import org.json.JSONObject;

public class FNPAppearanceController {

    // SINGLETON

    private static FNPAppearanceController sharedInstance = null;

    public static FNPAppearanceController sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new FNPAppearanceController();
        }

        return sharedInstance;
    }

    private FNPAppearanceController() {
        this.setDefaultAppearance();
    }

    public void purge() {
        sharedInstance = null;
    }

    // PROPERTIES

    // Colors
    int backgroundColor;
    int foregroundColor;
    int buttonColor;
    int highlightColor;

    // Fonts
    Typeface boldFont;
    Typeface regularFont;

    // APPEARANCE CONFIGURATION

    void updateConfiguration(Context context) {
        // The context is needed only for asset access when loading fonts.
        JSONObject appearanceConfiguration = FNPFanzone.sharedInstance().getAppearanceConfiguration();

        if (appearanceConfiguration != null) {
            // One try covers all four colors, so a parse failure stops the rest. For example, with
            // an invalid button_color the background and foreground are already updated, but
            // button and highlight keep their old values.
            try {
                String colorString;

                colorString = appearanceConfiguration.optString("background_color");
                this.backgroundColor = (colorString.isEmpty() == false) ? Color.parseColor(colorString) : this.backgroundColor;

                colorString = appearanceConfiguration.optString("foreground_color");
                this.foregroundColor = (colorString.isEmpty() == false) ? Color.parseColor(colorString) : this.foregroundColor;

                colorString = appearanceConfiguration.optString("button_color");
                this.buttonColor = (colorString.isEmpty() == false) ? Color.parseColor(colorString) : this.buttonColor;

                colorString = appearanceConfiguration.optString("highlight_color");
                this.highlightColor = (colorString.isEmpty() == false) ? Color.parseColor(colorString) : this.highlightColor;
            }
            catch (Exception e) {
                Log.i("FNPAppearanceController", "Found malformed color string");
            }
            try {
                String fontName;

                // A name maps to an asset under fonts/ with a .ttf suffix, e.g. Title becomes
                // fonts/Title.ttf. If the regular font fails to load, the bold font is skipped
                // too, because both share one try.
                fontName = appearanceConfiguration.optString("regular_font_name");
                // An empty or missing name keeps the current font, as for the colors.
                this.regularFont = (fontName.isEmpty() == false) ? Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".ttf") : this.regularFont;

                fontName = appearanceConfiguration.optString("bold_font_name");
                this.boldFont = (fontName.isEmpty() == false) ? Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".ttf") : this.boldFont;
            }
            catch (Exception e) {
                Log.i("FNPAppearanceController", "Failed to load custom font.");
            }
        }
    }

    private void setDefaultAppearance() {
        // Colors are packed ARGB ints, and the leading FF makes each one fully opaque.
        this.backgroundColor = 0xFF212020;
        this.foregroundColor = 0xFFFFFFFF;
        this.buttonColor = 0xFF303030;
        this.highlightColor = 0xFFFC5622;

        this.boldFont = Typeface.DEFAULT_BOLD;
        this.regularFont = Typeface.DEFAULT;
    }
}
