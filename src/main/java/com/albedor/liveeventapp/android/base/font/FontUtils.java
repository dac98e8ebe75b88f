package com.albedor.liveeventapp.android.base.font;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albedor.liveeventapp.android.base.LeaApp;
import com.typesafe.config.Config;

import java.util.HashMap;
import java.util.Map;

/**
 * Util class for changing the fonts.<br>
 * Initially loads all available typefaces and keeps them available by using short labels.<br>
 * <br>For changing the fonts of a view hierarchy use the static method changeFont(View view)
 * <br>A good place to call it is in onResume which will take care of new elements added to the UI view.
 */
public final class FontUtils {
    private static final String LOG_TAG = FontUtils.class.getSimpleName();

    private static Map<String, Typeface> cachedTypefaces = new HashMap<String, Typeface>();

    /**
     * Loads the fonts configured under "fonts" from the application assets.
     */
    static {
        // Runs once when the class is first used and needs LeaApp to be initialised already; a
        // missing "fonts", "normal" or "bold" key makes Config throw, which fails class loading.
        Config fontConfig = LeaApp.getInstance().getConfig().getConfig("fonts");
        String normalFontFileName = fontConfig.getString("normal");
        // An empty file name leaves that label out of the cache, and getNormal or getBold then
        // return null.
        if (!TextUtils.isEmpty(normalFontFileName)) {
            cachedTypefaces.put("normal", Typeface.createFromAsset(LeaApp.getInstance().getAssets(), normalFontFileName));
        }
        String boldFontFileName = fontConfig.getString("bold");
        if (!TextUtils.isEmpty(boldFontFileName)) {
            cachedTypefaces.put("bold", Typeface.createFromAsset(LeaApp.getInstance().getAssets(), boldFontFileName));
        }
    }

    private FontUtils() {
        // do nothing
    }

    /**
     * Changes the font of the given view and, for a view group, of all its descendants to the fonts
     * loaded in the static initializer.
     *
     * @param view the view in which the font has to be changed.
     */

    public static void changeFont(final View view) {
        // When no font is configured, views are left untouched.
        if (cachedTypefaces.size() == 0) {
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup gp = (ViewGroup) view;

            for (int i = 0; i < gp.getChildCount(); i++) {
                View v = gp.getChildAt(i);
                // Each child is handled once here and group children are recursed into, so the
                // root group itself is never passed to changeFontOfView.
                changeFontOfView(v);
                if (v instanceof ViewGroup) {
                    changeFont(v);
                }
            }
        } else {
            changeFontOfView(view);
        }
    }

    /**
     * Return the Typeface labeled "bold".
     *
     * @return typeface labeled "bold".
     */
    public static Typeface getBold() {
        return cachedTypefaces.get("bold");
    }

    /**
     * Return the Typeface labeled "normal".
     *
     * @return typeface labeled "normal".
     */
    public static Typeface getNormal() {
        return cachedTypefaces.get("normal");
    }

    private static void changeFontOfView(View v) {
        if (cachedTypefaces.size() == 0) {
            return;
        }
        if (v instanceof TextView) {
            TextView textView = (TextView) v;
            // A view counts as bold if its style is BOLD or it already has the cached bold
            // typeface, which keeps repeated calls on each resume stable.
            if (textView.getTypeface() != null && (textView.getTypeface().getStyle() == Typeface.BOLD || textView.getTypeface().equals(cachedTypefaces.get("bold")))) {
                textView.setTypeface(cachedTypefaces.get("bold"));
            } else {
                // When "normal" is not configured this sets null, which falls back to the default
                // typeface.
                textView.setTypeface(cachedTypefaces.get("normal"));
            }
            // Subpixel positioning is added on top of the existing paint flags, none of which are
            // cleared.
            textView.setPaintFlags(textView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }

}
