/*
 * Sets up the common screen frame for subclasses: onCreateExceptionSafe runs the parent's setup,
 * then the subclass's setupContentView, then installs the R.id.toolbar view as the support action
 * bar, then shows the up arrow as shouldEnableUpButton decides. The order matters because the
 * toolbar lookup needs the layout in place, and getSupportActionBar only returns the toolbar after
 * setSupportActionBar. Pressing up returns to the parent activity.
 */
package com.albedor.liveeventapp.android.base;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.font.FontHandlingActivity;

public abstract class ToolbarActivity extends FontHandlingActivity {

    private Toolbar toolbar;

    @Override
    public void onCreateExceptionSafe(Bundle savedInstanceState) {
        super.onCreateExceptionSafe(savedInstanceState);
        setupContentView();
        setupToolbar();
        setupActionBarBackButton();
    }

    /**
     * Implementations must set a layout that contains a view with id R.id.toolbar, since
     * setupToolbar looks it up right after this call.
     */
    protected abstract void setupContentView();

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private void setupActionBarBackButton() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(shouldEnableUpButton());
    }

    /**
     * Subclasses override this to return false when the screen should show no up arrow.
     */
    protected boolean shouldEnableUpButton() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelectedExceptionSafe(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:

                // "up"-button was clicked, therefore navigate to the parent activity
                NavUtils.navigateUpFromSameTask(this);
                result = true;

                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void setTitle(CharSequence title) {
        // Sets the title straight on the support action bar, so this only works after setupToolbar
        // has run.
        getSupportActionBar().setTitle(title);
    }

    protected Toolbar getToolbar() {
        return toolbar;
    }

}
