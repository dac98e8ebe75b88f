/*
 * Exercises UI helpers under Robolectric with native graphics. The tests cover showing and hiding
 * the soft keyboard, disabling every view beneath a root, setting a font while keeping bold text
 * bold, null results for missing images, colour negation, adding a badge as a drawable layer, and
 * the density bucket chosen for different screen qualifiers.
 */
package com.albedor.android.girders.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.albedor.android.girders.core.CurrentApp;
import com.albedor.android.girders.core.GirdersApp;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = GirdersApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UiHelpersTest {

    @Rule
    public final CurrentApp currentApp = new CurrentApp();

    @Test
    public void keyboardEnablingAndFonts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        LinearLayout inner = new LinearLayout(activity);
        EditText edit = new EditText(activity);
        TextView bold = new TextView(activity);
        bold.setTypeface(Typeface.DEFAULT_BOLD);
        // The EditText sits one level deeper than the bold TextView, so disabling the tree has to
        // recurse into inner.
        inner.addView(edit);
        root.addView(inner);
        root.addView(bold);
        activity.setContentView(root);

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The field takes focus before the keyboard is requested for it.
        edit.requestFocus();
        UiUtils.showKeyboard(edit);
        // Robolectric's InputMethodManager shadow records whether soft input is visible, which is
        // the only state these checks read.
        assertTrue(shadowOf(imm).isSoftInputVisible());
        UiUtils.hideKeyboard(edit);
        assertFalse(shadowOf(imm).isSoftInputVisible());

        UiUtils.enableDisableViewGroup(root, false);
        assertFalse(edit.isEnabled());
        assertFalse(bold.isEnabled());
        // Only the descendants are disabled; the root passed in stays enabled.
        assertTrue(root.isEnabled());

        // The trailing null in the views must be skipped. With true, the already-bold TextView
        // keeps its bold style, while the EditText gets SERIF exactly.
        UiUtils.setFont(Typeface.SERIF, true, edit, bold, null);
        assertSame(Typeface.SERIF, edit.getTypeface());
        assertTrue(bold.getTypeface().isBold());
    }

    @Test
    public void imagesAreRecolouredAndBadged() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // A missing file or asset yields null rather than an exception.
        assertNull(ImageUtils.loadImageFromFilesystem("missing.png", 160, true));
        assertNull(ImageUtils.loadImageFromAssets("missing.png", 160));

        // Negating each RGB channel of opaque red (255,0,0) gives (0,255,255), which is cyan.
        assertEquals(Color.CYAN, ImageUtils.getNegativeBitmap(red).getPixel(1, 1));
        LayerDrawable badged = (LayerDrawable) ImageUtils.getDrawableWithBadge(
                new BitmapDrawable(app.getResources(), red), new BitmapDrawable(app.getResources(), red), true);
        // The result stacks exactly two layers, the image and the badge.
        assertEquals(2, badged.getNumberOfLayers());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void densityOfTheDisplay() {
        // Each call builds a new calculator, so it reads the qualifiers in force at that moment.
        assertEquals(AndroidDensity.XHDPI, new DensityCalculator(RuntimeEnvironment.getApplication()).getDeviceDisplayDensity());
        RuntimeEnvironment.setQualifiers("ldpi");
        assertEquals(AndroidDensity.LDPI, new DensityCalculator(RuntimeEnvironment.getApplication()).getDeviceDisplayDensity());
        RuntimeEnvironment.setQualifiers("xxhdpi");
        // xxhdpi also comes back as XHDPI.
        assertEquals(AndroidDensity.XHDPI, new DensityCalculator(RuntimeEnvironment.getApplication()).getDeviceDisplayDensity());
        // The density mapping has an entry for 160 dpi.
        assertNotNull(DensityCalculator.getDensityMapping().get(160));
    }
}
