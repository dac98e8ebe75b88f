/*
 * Intro page using the i_am_going__intro_fragment layout, with its gotIt button moving to the next
 * page.
 */
package com.albedor.liveeventapp.android.feature.intro;

import com.albedor.liveeventapp.android.R;

public class IAmGoingIntroFragment extends AbstractIntroFragment {
    @Override
    protected int getFragmentLayoutId() {
        return R.layout.i_am_going__intro_fragment;
    }

    @Override
    protected int getButtonIdForMovingToNextFragment() {
        return R.id.gotIt;
    }
}
