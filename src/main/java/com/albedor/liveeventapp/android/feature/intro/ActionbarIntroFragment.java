/*
 * Intro page using the actionbar_intro_fragment layout, whose gotIt button moves to the next page.
 */
package com.albedor.liveeventapp.android.feature.intro;

import com.albedor.liveeventapp.android.R;

public class ActionbarIntroFragment extends AbstractIntroFragment {

    @Override
    protected int getFragmentLayoutId() {
        return R.layout.actionbar_intro_fragment;
    }

    @Override
    protected int getButtonIdForMovingToNextFragment() {
        return R.id.gotIt;
    }

}
