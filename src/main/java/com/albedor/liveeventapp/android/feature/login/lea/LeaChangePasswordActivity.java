/*
 * Screen for changing the logged-in user's password: it reads the old and new password from two
 * fields and sends them, with the user's username, through the account manager. A progress bar is
 * shown while the request runs and is hidden in both outcomes of changePasswordCallback. A
 * response that carries an error shows that error in a dialog. Otherwise its message is toasted
 * and the screen closes through onBackPressed.
 */
package com.albedor.liveeventapp.android.feature.login.lea;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.google.common.util.concurrent.FutureCallback;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.ToolbarActivity;
import com.albedor.liveeventapp.android.base.backend_service.BaseResponse;
import com.albedor.liveeventapp.android.base.font.FontUtils;
import com.albedor.liveeventapp.android.base.helper.DialogHelper;
import com.albedor.liveeventapp.android.feature.account.AccountManager;

public class LeaChangePasswordActivity extends ToolbarActivity {

  @Override
  public void onCreateExceptionSafe(final Bundle savedInstanceState) {
    super.onCreateExceptionSafe(savedInstanceState);
    CharSequence title = getText(R.string.settings_changePassword_title);
    setTitle(title);

    ((CheckBox) findViewById(R.id.showPassword)).setOnCheckedChangeListener(showPasswordListener);
    findViewById(R.id.changePassword).setOnClickListener(changePasswordClickListener);
  }

  /**
   * Supplies the layout holding the password fields, checkbox and button that this class looks up
   * by id.
   */
  @Override
  protected void setupContentView() {
    setContentView(R.layout.lea_change_password_activity);
  }

  /**
   * onSuccess can still carry a server error, which is checked first. onFailure means no response
   * arrived, so a generic technical error dialog is shown instead of a server message.
   */
  private FutureCallback<BaseResponse> changePasswordCallback = new FutureCallback<BaseResponse>() {

    @Override
    public void onSuccess(final BaseResponse response) {
      showProgressBar(false);
      if (response.getError() != null) {
        DialogHelper dialogHelper = new DialogHelper();
        dialogHelper.showErrorDialog(LeaChangePasswordActivity.this, response.getError());
      } else {
        Toast.makeText(LeaChangePasswordActivity.this, response.getMessage(), Toast.LENGTH_SHORT).show();
        onBackPressed();
      }
    }

    @Override
    public void onFailure(final Throwable t) {
      showProgressBar(false);
      DialogHelper dialogHelper = new DialogHelper();
      dialogHelper.showTechnicalErrorDialog(LeaChangePasswordActivity.this);
    }
  };

  /**
   * Switches both password fields between two input type values depending on the checkbox state.
   * Both fields are looked up again on each change.
   */
  private CompoundButton.OnCheckedChangeListener showPasswordListener = new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(final CompoundButton compoundButton,
        final boolean isChecked) {
      EditText oldPasswordEditText = (EditText) findViewById(R.id.oldPasswordEditText);
      EditText newPasswordEditText = (EditText) findViewById(R.id.newPasswordEditText);
      if (isChecked) {
        oldPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        newPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
      } else {
        oldPasswordEditText
            .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        newPasswordEditText
            .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
      }
      // Changing the input type resets the typeface, so the custom font is applied again.
      FontUtils.changeFont(oldPasswordEditText);
      FontUtils.changeFont(newPasswordEditText);
    }
  };

  private View.OnClickListener changePasswordClickListener = new View.OnClickListener() {

    @Override
    public void onClick(final View view) {
      EditText oldPasswordEditText = (EditText) findViewById(R.id.oldPasswordEditText);
      EditText newPasswordEditText = (EditText) findViewById(R.id.newPasswordEditText);

      // No validation runs on these values, so empty strings are sent as they are.
      String oldPassword = oldPasswordEditText.getText().toString();
      String newPassword = newPasswordEditText.getText().toString();
      // TODO - execute some validation - check if number of chars > 2, etc

      showProgressBar(true);

      AccountManager accountManager = LeaApp.getInstance().getAccountManager();
      // The logged-in user's username is sent as the email. getInfoForLoggedUser is dereferenced
      // directly, so a user must be logged in when the button is tapped.
      String email = accountManager.getInfoForLoggedUser().getUsername();
      accountManager.performLeaChangePassword(email, oldPassword, newPassword, changePasswordCallback);
    }
  };
}
