/*
 * Last intro page, using the finish_intro_fragment layout, whose proceedToAllArtists button
 * triggers the advance listener.
 */
package com.albedor.liveeventapp.android.feature.intro;

import com.albedor.liveeventapp.android.R;

public class FinishIntroFragment extends AbstractIntroFragment {

    @Override
    protected int getFragmentLayoutId() {
        return R.layout.finish_intro_fragment;
    }

    @Override
    protected int getButtonIdForMovingToNextFragment() {
        return R.id.proceedToAllArtists;
    }
}
