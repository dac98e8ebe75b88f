/*
 * Builds on the rating-supporting activity: after the inherited resume work it reapplies the
 * custom fonts to the content view, and it can show or hide a progress bar.
 */
package com.albedor.liveeventapp.android.base.font;

import android.view.View;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.rating.RatingSupportingActivity;

public class FontHandlingActivity extends RatingSupportingActivity {

    @Override
    protected void onResumeExceptionSafe() {
        super.onResumeExceptionSafe();
        // Apply the custom fonts to the whole content view on every resume.
        FontUtils.changeFont(findViewById(android.R.id.content));
    }

    /**
     * Needs a view with id progressBar in the current layout; GONE hides the bar and also frees
     * its layout space.
     */
    public void showProgressBar(boolean shouldVisible) {
        View progressView = findViewById(R.id.progressBar);
        progressView.setVisibility(shouldVisible ? View.VISIBLE : View.GONE);
    }

}
