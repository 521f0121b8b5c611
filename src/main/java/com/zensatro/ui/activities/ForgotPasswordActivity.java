/*
 * Lets a user request a password reset by email. The submit handler checks the typed address,
 * locks the form and passes the address to the authentication service with this activity as the
 * callback. setResponse then unlocks the form and shows either a confirmation dialog that closes
 * the screen or an error alert.
 */
package com.zensatro.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.apache.http.HttpStatus;

import com.zensatro.R;
import com.zensatro.controller.WsCallBack;
import com.zensatro.controller.services.AuthenticationService;
import com.zensatro.model.ResponseModel;
import com.zensatro.util.MessagesUtils;
import com.zensatro.util.StringsUtils;

public class ForgotPasswordActivity extends AbstractActivity implements WsCallBack{
	private EditText emailField;
	private Button submitButton;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);
		showHeaderImage();
		setTitle(getString(R.string.login_forgot_pass));
		showBackButton();
		
		emailField = (EditText)findViewById(R.id.email_field);
		submitButton = (Button)findViewById(R.id.btnSubmit);
		setCustomRoundGradientBackground(submitButton);
	}
	
	/**
	 * The checks run in order, so an empty field stops with a prompt before format validation is
	 * tried. Only an address that passes both checks locks the form and starts the request.
	 */
	public void forgotPassword(View view) {
		if(StringsUtils.isEmpty(emailField.getText().toString())) {
			MessagesUtils.showAlertDialog(ForgotPasswordActivity.this, R.string.user_provide_email);
			return;
		} else if(!StringsUtils.validateEmail(emailField.getText().toString())) {
			MessagesUtils.showAlertDialog(ForgotPasswordActivity.this, R.string.generic_title_valid_email);
			return;
		}
		// Disabling both the field and the button blocks repeat submissions until setResponse
		// enables them again.
		disableFields();
		AuthenticationService.doForgotPassword(ForgotPasswordActivity.this, emailField.getText().toString(), this);
	}
	private void disableFields() {
		emailField.setEnabled(false);
		submitButton.setEnabled(false);
	}
	private void enableFields() {
		emailField.setEnabled(true);
		submitButton.setEnabled(true);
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
		// The form is unlocked for every outcome, so after a failure the user can correct the
		// address and retry.
		hideSpinner(ForgotPasswordActivity.this);
		enableFields();
		if(response.getStatusCode()==HttpStatus.SC_OK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.reset_password_email_sent)
			           .setPositiveButton(getResources().getString(R.string.common_ok),
			        		   new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
			               	dialog.cancel();
			                   dialog.dismiss();
			                   // The screen closes only after the user confirms with OK, so the
			                   // sent message is always seen first.
			                   finish();
			               }
			           });
			builder.show();
		} else {
			// A 404 gets a fixed not-found message, and any other non-200 status shows the error
			// text carried in the response.
			if(response.getStatusCode()==HttpStatus.SC_NOT_FOUND) {
				MessagesUtils.showAlertDialog(ForgotPasswordActivity.this, R.string.reset_password_email_not_found);
			} else {
				MessagesUtils.showAlertDialog(ForgotPasswordActivity.this, response.getErrorMessage());
			}
		}
	}

}
