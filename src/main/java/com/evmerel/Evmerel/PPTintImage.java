/*
 * Static helpers that tint a view's image or background drawable with a color using multiply
 * blending, then set the drawable back on the view.
 */
package com.evmerel.Evmerel;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

public class PPTintImage {


    static void tintImageButton(ImageButton imageButton, int tintColor) {
        Drawable drawable = imageButton.getDrawable();

        // A button without an image is left untouched.
        if (drawable != null) {
            // MULTIPLY scales each color channel by the tint, so white areas take the tint color
            // and black areas stay black.
            drawable.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);

            imageButton.setImageDrawable(drawable);
        }
    }

    static void tintImageView(ImageView imageView, int tintColor) {
        Drawable drawable = imageView.getDrawable();

        drawable.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);

        imageView.setImageDrawable(drawable);
    }

    static void tintViewBackground(View view, int tintColor) {
        Drawable background = view.getBackground();

        background.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);

        ViewCompat.setBackground(view, background);
    }
}
