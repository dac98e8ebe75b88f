package com.albedor.liveeventapp.android.base.navigation;

import android.app.Fragment;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.ToolbarActivity;
import com.albedor.liveeventapp.android.feature.web_app.WebViewFragment;

/**
 * Base for activities showing one (native) fragment at a time in the view R.id.content_frame of
 * their layout.
 */
public abstract class FragmentHandlingActivity extends ToolbarActivity {

    /**
     * Replaces the current fragment without adding a back stack entry.
     */
    public void setFragment(Fragment fragment) {
        // commit() throws IllegalStateException after onSaveInstanceState, and it runs
        // asynchronously, so getCurrentFragment may still return the old fragment right after.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    /**
     * Replaces the current fragment; back returns to the previous one.
     */
    public void setFragmentAndAddToBackStack(Fragment fragment) {
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
    }

    /**
     * Removes the fragment added last with setFragmentAndAddToBackStack.
     */
    public void removeCurrentFragment() {
        // Does nothing on an empty back stack; like commit it is asynchronous.
        getFragmentManager().popBackStack();
    }

    public Fragment getCurrentFragment() {
        return getFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Override
    public void onBackPressed() {
        // A web page with history goes back in the web view first.
        Fragment currentFragment = getCurrentFragment();
        // && short-circuits, so consumeBackPressed is asked only for a WebViewFragment; true stops
        // the default back handling.
        if (!(currentFragment instanceof WebViewFragment && ((WebViewFragment) currentFragment).consumeBackPressed())) {
            super.onBackPressed();
        }
    }
}
