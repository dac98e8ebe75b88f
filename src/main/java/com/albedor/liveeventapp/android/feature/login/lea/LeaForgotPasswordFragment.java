/*
 * Lets the user request a password reset for an email address typed into a field. A tap first
 * checks connectivity; when offline an error dialog appears and nothing is sent. Otherwise a
 * progress bar is shown and the request goes to the account manager. The callback hides the
 * progress bar, then either shows the server error in a dialog or toasts the message and goes
 * back.
 */
package com.albedor.liveeventapp.android.feature.login.lea;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.google.common.util.concurrent.FutureCallback;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.backend_service.BaseResponse;
import com.albedor.liveeventapp.android.base.helper.DialogHelper;
import com.albedor.liveeventapp.android.feature.account.AccountManager;
import com.albedor.liveeventapp.android.feature.login.AbstractAccountFragment;
import com.albedor.liveeventapp.android.feature.login.LoginUtils;

public class LeaForgotPasswordFragment extends AbstractAccountFragment {
    private EditText emailEditText;

    @Override
    public View onCreateViewExceptionSafe(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.forgot_password_fragment, container, false);
        view.findViewById(R.id.forgotPassword).setOnClickListener(forgotPasswordClickListener);
        // Kept as a field because the click listener reads it later. It is assigned before any
        // click can happen, since the listener is attached to this same inflated view.
        emailEditText = (EditText) view.findViewById(R.id.emailEditText);
        return view;
    }

    private FutureCallback<BaseResponse> forgotPasswordCallback = new FutureCallback<BaseResponse>() {

        @Override
        public void onSuccess(final BaseResponse response) {
            showProgressBar(false);
            if (response.getError() != null) {
                DialogHelper dialogHelper = new DialogHelper();
                dialogHelper.showErrorDialog(getActivity(), response.getError());
            } else {
                Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_LONG).show();
                getActivity().onBackPressed();
            }
        }

        @Override
        public void onFailure(final Throwable t) {
            showProgressBar(false);
            DialogHelper dialogHelper = new DialogHelper();
            dialogHelper.showTechnicalErrorDialog(getActivity());
        }
    };

    private View.OnClickListener forgotPasswordClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View view) {

            // The email is sent unvalidated, even when it is an empty string.
            String email = emailEditText.getText().toString();
            AccountManager accountManager = LeaApp.getInstance().getAccountManager();

            // Passing true makes hasInternetConnection show the no-connection dialog itself, so
            // nothing else is shown here when it returns false.
            if (LoginUtils.hasInternetConnection(getActivity(), true)) {
                showProgressBar(true);
                accountManager.performLeaForgotPassword(email, forgotPasswordCallback);
            }
        }
    };
}
