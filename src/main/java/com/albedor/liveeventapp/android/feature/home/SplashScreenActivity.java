package com.albedor.liveeventapp.android.feature.home;

import android.content.Intent;
import android.os.Bundle;

import com.albedor.liveeventapp.android.feature.update_enforcement.UpdateEnforcementActivity;

/**
 * Runs the superclass update enforcement, then forwards the launch to HomeActivity.
 */
public class SplashScreenActivity extends UpdateEnforcementActivity {

    @Override
    protected void onCreateExceptionSafe(Bundle savedInstanceState) {
        super.onCreateExceptionSafe(savedInstanceState);
        Intent intent = new Intent(this, HomeActivity.class);
        // a push opened while the app was not running brings its data as extras
        intent.putExtras(getIntent());
        startActivity(intent);
        // Finishing keeps the splash screen out of the back stack.
        finish();
    }
}
