/*
 * Shows the account registration form. It wires the create-account button and the show-password
 * checkbox to listeners inherited from the base class, and fills the gender spinner from
 * AccountUtils.
 */
package com.albedor.liveeventapp.android.feature.login.lea;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.feature.account.AccountUtils;
import com.albedor.liveeventapp.android.feature.login.AbstractAccountFragment;

public class LeaRegistrationFragment extends AbstractAccountFragment {

    @Override
    public View onCreateViewExceptionSafe(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.intro_registration_fragment, container, false);
    }

    @Override
    public void onActivityCreatedExceptionSafe(Bundle savedInstanceState) {
        super.onActivityCreatedExceptionSafe(savedInstanceState);
        getView().findViewById(R.id.createAccount).setOnClickListener(getCreateAccountClickListener());
        ((CheckBox) getView().findViewById(R.id.showPassword))
                .setOnCheckedChangeListener(getShowPasswordListener());
        Spinner spinner = (Spinner) getView().findViewById(R.id.genderSpinner);
        spinner.setAdapter(AccountUtils.getGenderSpinnerAdapter(getActivity()));
        // The skip control from the layout is hidden on this screen.
        getView().findViewById(R.id.skip).setVisibility(View.GONE);
    }

    /**
     * After a login the hosting activity is just finished, with no result set.
     */
    @Override
    protected void afterLogin() {
        getActivity().finish();
    }
}
