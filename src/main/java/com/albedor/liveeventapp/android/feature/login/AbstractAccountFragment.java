/*
 * Base fragment holding the login and registration behavior shared by account screens: click
 * listeners for username and password login, registration, TIC login and forgot password, a
 * show-password toggle, and one login callback. Subclasses attach these through the getters to
 * views with the expected ids, since each listener looks up its fields in getView() at click time.
 * Login and registration start the progress bar and report to loginCallback, which stops it, shows
 * an error dialog or a success toast, and calls the afterLogin hook on success.
 */
package com.albedor.liveeventapp.android.feature.login;

import android.app.Activity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.common.util.concurrent.FutureCallback;
import com.albedor.android.girders.core.ui.UiUtils;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.font.FontHandlingFragment;
import com.albedor.liveeventapp.android.base.font.FontUtils;
import com.albedor.liveeventapp.android.base.helper.DialogHelper;
import com.albedor.liveeventapp.android.base.navigation.FragmentHandlingActivity;
import com.albedor.liveeventapp.android.feature.account.AccountManager;
import com.albedor.liveeventapp.android.feature.account.AccountUtils;
import com.albedor.liveeventapp.android.feature.login.lea.LeaForgotPasswordFragment;
import com.albedor.liveeventapp.android.feature.login.lea.LoginResponse;
import com.albedor.liveeventapp.android.feature.login.lea.LoginStatus;
import com.albedor.liveeventapp.android.feature.login.tic.TicLoginFragment;

public abstract class AbstractAccountFragment extends FontHandlingFragment {
	private DialogHelper dialogHelper = new DialogHelper();

	/**
	 * Subclasses that start their own logins get the same progress, dialog and afterLogin handling
	 * by passing this shared callback.
	 */
	public FutureCallback<LoginResponse> getLoginCallback() {
		return loginCallback;
	}

	public View.OnClickListener getLeaLoginClickListener() {
		return leaLoginClickListener;
	}

	/**
	 * Success means a status equal to the lowercased LoginStatus.SUCCESS name, for example
	 * "success". Any other status, null included, shows the server's error if there is one, or
	 * else the generic account_loginFailed text.
	 */
	private FutureCallback<LoginResponse> loginCallback = new FutureCallback<LoginResponse>() {
		@Override
		public void onSuccess(LoginResponse loginResponse) {
			showProgressBar(false);

			Activity activity = getActivity();
			if(!LoginStatus.SUCCESS.name().toLowerCase().equals(loginResponse.getStatus())) {
				String loginFailedMsg;
				if(loginResponse.getError() != null) {
					loginFailedMsg = loginResponse.getError();
				} else {
					loginFailedMsg = activity.getString(R.string.account_loginFailed);
				}

				dialogHelper.showErrorDialog(activity, loginFailedMsg);
			} else {
				Toast.makeText(activity, R.string.account_loginSuccessful, Toast.LENGTH_SHORT).show();

				// The progress bar serves only as the view to hide the keyboard from. It is
				// checked first because the view may be gone or may lack it.
				if(getView() != null && getView().findViewById(R.id.progressBar) != null) {
					UiUtils.hideKeyboard(getView().findViewById(R.id.progressBar));
				}
				afterLogin();
			}
		}

		@Override
		public void onFailure(Throwable t) {
			showProgressBar(false);

			Activity activity = getActivity();

			String loginFailedMsg = activity.getString(R.string.account_loginFailed);
			dialogHelper.showErrorDialog(activity, loginFailedMsg);
		}
	};

	private View.OnClickListener leaLoginClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Values are read at click time, so an empty field is sent as an empty string.
			EditText username = (EditText) getView().findViewById(R.id.usernameEditText);
			EditText password = (EditText) getView().findViewById(R.id.passwordEditText);

			String enteredUsername = username.getText().toString();
			String enteredPassword = password.getText().toString();

			AccountManager accountManager = LeaApp.getInstance().getAccountManager();

			showProgressBar(true);
			accountManager.performLeaLogin(enteredUsername,	enteredPassword, loginCallback);
		}
	};

	/**
	 * Does nothing here; subclasses override it to act after a successful login or TIC login.
	 */
	protected void afterLogin() {

	}

	private View.OnClickListener ticLoginClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The TIC page logs in through the ticSsoLogin command; this screen then ends as after the other logins.
			LeaApp.getInstance().getAccountManager().registerLogInListener(new AccountManager.OnLoggedInListener() {
				@Override
				public void onUserLoggedIn() {
					// Removed before afterLogin so that it does not fire again for a later login.
					LeaApp.getInstance().getAccountManager().unregisterLogInListener();
					// null once the user has left this screen without a TIC login
					if (getActivity() != null) {
						afterLogin();
					}
				}
			});
			FragmentHandlingActivity activity = (FragmentHandlingActivity) getActivity();
			TicLoginFragment ticLoginFragment = new TicLoginFragment();
			activity.setFragmentAndAddToBackStack(ticLoginFragment);
		}
	};

	private CompoundButton.OnCheckedChangeListener showPasswordListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			EditText password = (EditText) getView().findViewById(R.id.passwordEditText);
			if(isChecked) {
				// without the text class the field is not treated as a password field, so the characters are shown
				password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
			} else {
				// The text class together with the password variation makes the field hide its
				// characters.
				password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
			// Applied again after each change because setInputType can reset the field's typeface.
			FontUtils.changeFont(password);
		}
	};

	private View.OnClickListener createAccountClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			EditText emailEditText = (EditText) getView().findViewById(R.id.emailEditText);
			EditText passwordEditText = (EditText) getView().findViewById(R.id.passwordEditText);

			String email = emailEditText.getText().toString();
			String password = passwordEditText.getText().toString();


			// Names may be left empty. The gender is the spinner position mapped by AccountUtils.
			EditText firstNameEditText = (EditText) getView().findViewById(R.id.firstNameEditText);
			String firstName = firstNameEditText.getText().toString();
			if(TextUtils.isEmpty(firstName)) {
				firstName = "";
			}

			EditText lastNameEditText = (EditText) getView().findViewById(R.id.lastNameEditText);
			String lastName = lastNameEditText.getText().toString();
			if(TextUtils.isEmpty(lastName)) {
				lastName = "";
			}

			Spinner genderSpinner = (Spinner) getView().findViewById(R.id.genderSpinner);
			String gender = AccountUtils.getSelectedGenderResponseValue(genderSpinner.getSelectedItemPosition());

			AccountManager accountManager = LeaApp.getInstance().getAccountManager();

			showProgressBar(true);
			// Registration also logs in and reports to the same callback as a plain login.
			accountManager.performLeaRegistrationAndLogin(
					email, password, firstName,
					lastName, gender,
					getLoginCallback());
		}
	};

	private View.OnClickListener forgotPasswordClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the forgot-password screen on the back stack, above this one.
			FragmentHandlingActivity activity = (FragmentHandlingActivity) getActivity();
			LeaForgotPasswordFragment leaForgotPasswordFragment = new LeaForgotPasswordFragment();
			activity.setFragmentAndAddToBackStack(leaForgotPasswordFragment);
		}
	};

	public CompoundButton.OnCheckedChangeListener getShowPasswordListener() {
		return showPasswordListener;
	}

	public View.OnClickListener getCreateAccountClickListener() {
		return createAccountClickListener;
	}

	public View.OnClickListener getForgotPasswordClickListener() {
		return forgotPasswordClickListener;
	}

	public View.OnClickListener getTicLoginClickListener() {
		return ticLoginClickListener;
	}

}
