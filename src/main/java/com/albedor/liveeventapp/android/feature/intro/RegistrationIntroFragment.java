/*
 * Intro step for creating an account. After the base class sets up the view, it wires the
 * create-account button and the show-password checkbox to the shared listeners and fills the
 * gender spinner from AccountUtils. Its layout is intro_registration_fragment, and the skip button
 * moves to the next intro fragment.
 */
package com.albedor.liveeventapp.android.feature.intro;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.feature.account.AccountUtils;

public class RegistrationIntroFragment extends AbstractIntroFragment {

    @Override
    public void onActivityCreatedExceptionSafe(Bundle savedInstanceState) {
        super.onActivityCreatedExceptionSafe(savedInstanceState);

        getView().findViewById(R.id.createAccount).setOnClickListener(getCreateAccountClickListener());
        ((CheckBox) getView().findViewById(R.id.showPassword)).setOnCheckedChangeListener(getShowPasswordListener());


        Spinner genderSpinner = (Spinner) getView().findViewById(R.id.genderSpinner);
        genderSpinner.setAdapter(AccountUtils.getGenderSpinnerAdapter(getActivity()));
    }

    @Override
    protected int getButtonIdForMovingToNextFragment() {
        return R.id.skip;
    }

    @Override
    protected int getFragmentLayoutId() {
        return R.layout.intro_registration_fragment;
    }
}
