/*
 * Signs a user in by email and password and reports success to the caller with RESULT_OK. login
 * checks that both fields are filled, disables the inputs, shows a spinner and asks
 * AuthenticationService to authenticate with this activity as the callback. setResponse re-enables
 * the inputs, then either finishes, starting the unread-message service when the application has
 * messages, or shows an error toast. An account created through the create-account screen also
 * ends this screen with RESULT_OK.
 */
package com.zensatro.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zensatro.Application;
import com.zensatro.R;
import com.zensatro.controller.WsCallBack;
import com.zensatro.controller.services.AuthenticationService;
import com.zensatro.model.Account;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.ResponseModel;

public class LoginActivity extends AbstractActivity implements WsCallBack {
	/**
	 * Saved when login runs, so that setResponse can pass the same credentials to
	 * doAfterAuthenticate.
	 */
	private String username;
	private String password;
	private EditText usernameField;
	private EditText passwordField;
	private Button submitButton;
	private Button createAccountButton;
	private Button forgotPasswordButton;

	/**
	 * Matched in onActivityResult to recognise the create-account screen's result.
	 */
	public static final int REQUEST_CODE_CREATE_ACCOUNT = 10010;
	public static final int REQUEST_CODE_LOGIN = 10020;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		showHeaderImage();
		setTitle(getString(R.string.login_login));

		usernameField = (EditText) findViewById(R.id.login_email_field);
		passwordField = (EditText) findViewById(R.id.login_pword_field);
		showBackButton();
		((ImageButton) findViewById(R.id.btnBack))
				.setImageResource(R.drawable.back);

		submitButton = (Button) findViewById(R.id.btnSubmit);
		createAccountButton = (Button) findViewById(R.id.btnCreateAccount);
		forgotPasswordButton = (Button) findViewById(R.id.btnForgotPassword);

		setCustomRoundGradientBackground(submitButton);
		setCustomGradientBackground(createAccountButton, 0);

	}

	public void createAccount(View view) {
		Intent intent = new Intent(this, CreateAccountActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(intent, REQUEST_CODE_CREATE_ACCOUNT);
	}

	public void login(View view) {

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard first, so the toasts and spinner below are not covered.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

		username = usernameField.getText().toString();
		password = passwordField.getText().toString();

		// The both-empty check must come first, or the username-only branch would catch that case.
		// Length alone is tested, so a value of only spaces passes.
		if (username.length() < 1 && password.length() < 1) {
			Toast.makeText(LoginActivity.this,
					R.string.login_email_and_password_required,
					Toast.LENGTH_SHORT).show();
		} else if (username.length() < 1) {
			Toast.makeText(LoginActivity.this,
					R.string.user_provide_email, Toast.LENGTH_SHORT)
					.show();
		} else if (password.length() < 1) {
			Toast.makeText(LoginActivity.this,
					R.string.user_enter_password, Toast.LENGTH_SHORT)
					.show();

		} else {
			// Disabling every input and button stops a second request, or navigation away, while
			// one is in flight.
			disableFields();
			showSpinner(this);
			AuthenticationService.requestAuthenticate(this, username, password,this);
		}
	}

	private void enableFields() {
		usernameField.setEnabled(true);
		passwordField.setEnabled(true);
		submitButton.setEnabled(true);
		createAccountButton.setEnabled(true);
		forgotPasswordButton.setEnabled(true);
	}

	private void disableFields() {
		usernameField.setEnabled(false);
		passwordField.setEnabled(false);
		submitButton.setEnabled(false);
		createAccountButton.setEnabled(false);
		forgotPasswordButton.setEnabled(false);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void setResponse(ResponseModel response) {

		hideSpinner(this);
		// The fields are re-enabled before the result is checked, so after a failure the user can
		// edit and retry.
		enableFields();
		// doAfterAuthenticate turns the response into an Account, receiving the credentials and
		// the screen's class name.
		Account account = AuthenticationService.doAfterAuthenticate(response, username, password, getLocalClassName());
		if (account.isValid()) {

			if(ZensaTroClient.getInstance().getApplicationDescription().hasMessages()){
				Application.getInstance().getGetUnreadService().start(Application.getInstance());
			}

			setResult(RESULT_OK);
			finish();
		} else if (!ZensaTroClient.getInstance().hasErrorMessage()) {
			Toast.makeText(LoginActivity.this, R.string.user_error_occurred,
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(LoginActivity.this,
					ZensaTroClient.getInstance().getErrorMessage(),
					Toast.LENGTH_LONG).show();
		}
	}

	public void cancel(View view) {

		finish();
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {

		// Only a successful account creation closes the login screen. A cancelled one returns the
		// user here to sign in.
		if (requestCode == REQUEST_CODE_CREATE_ACCOUNT) {
			if (resultCode == RESULT_OK) {

				setResult(RESULT_OK);
				finish();
			}

		}
	}
	
	public void forgotPassword(View v) {
		Intent intent = new Intent(this, ForgotPasswordActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		
	}

}
