package com.albedor.liveeventapp.android.base.rating;

import android.os.Bundle;

import com.albedor.liveeventapp.android.base.rate_app.RateAppHelper;
import com.albedor.liveeventapp.android.feature.update_enforcement.UpdateEnforcementActivity;

/**
 * Starts the rating functionality, so that the rating can be handled in one class for all subclasses.
 * Considers all preconditions before triggering the actual rating.
 */
public class RatingSupportingActivity extends UpdateEnforcementActivity {

    @Override
    public void onCreateExceptionSafe(Bundle savedInstanceState) {
        super.onCreateExceptionSafe(savedInstanceState);
        RateAppHelper rateAppHelper = new RateAppHelper(this);
        // Runs after the superclass has finished its own creation, including any update
        // enforcement it performs.
        rateAppHelper.openRateAppIfPreconditionsAreMet();
    }
}
