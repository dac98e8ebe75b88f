package com.albedor.liveeventapp.android.base.rating;

import android.os.Bundle;
import android.os.PersistableBundle;

import com.albedor.liveeventapp.android.base.rate_app.RateAppHelper;
import com.albedor.liveeventapp.android.feature.update_enforcement.UpdateEnforcementActivity;

/**
 * Starts the rating functionality, so that the rating can be handled in one class for all subclasses.
 * Considers all preconditions before triggering the actual rating.
 */
public class RatingSupportingActivity extends UpdateEnforcementActivity {

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        // The two-argument onCreate is only called for activities declared with a persistable
        // mode, so the rating check runs only on that path.
        super.onCreate(savedInstanceState, persistentState);
        RateAppHelper rateAppHelper = new RateAppHelper(this);
        // Runs after the superclass has finished its own creation, including any update
        // enforcement it performs.
        rateAppHelper.openRateAppIfPreconditionsAreMet();
    }
}
