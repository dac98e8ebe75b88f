/*
 * Launches the app to its home screen and checks that FontUtils holds two distinct typefaces, the
 * normal one loaded from the DejaVuSans file in the assets, and that the toolbar's title view uses
 * one of them.
 */
package com.albedor.liveeventapp.android.base.font;

import static com.albedor.liveeventapp.android.AppTestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.albedor.liveeventapp.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import com.albedor.liveeventapp.android.BackendTest;

@RunWith(RobolectricTestRunner.class)
public class FontTest extends BackendTest {
    @Test
    public void screensUseFontsFromConfig() throws Exception {
        Activity home = launch().get();
        // fonts.normal and fonts.bold name font files of the assets
        assertNotNull(FontUtils.getNormal());
        assertNotNull(FontUtils.getBold());
        assertNotSame(FontUtils.getNormal(), FontUtils.getBold());
        assertEquals("fonts/DejaVuSans.ttf", shadowOf(FontUtils.getNormal()).getFontDescription().getFamilyName());

        Toolbar toolbar = home.findViewById(R.id.toolbar);
        TextView title = null;
        // Keeps the last TextView child, taken as the title; with none, the getTypeface call below
        // throws.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof TextView) {
                title = (TextView) toolbar.getChildAt(i);
            }
        }
        Typeface font = title.getTypeface();
        // Identity comparison: the title must use the very instance FontUtils holds.
        assertEquals(true, font == FontUtils.getNormal() || font == FontUtils.getBold());
    }
}
