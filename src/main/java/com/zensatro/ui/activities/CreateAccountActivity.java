/*
 * Collects registration details from a form, checks them locally, and sends them to
 * AuthenticationService.requestAccount with this activity as the callback. The fields and
 * checkboxes are looked up in onCreate, so createAccount and the checkbox listener depend on
 * onCreate having run first. The service answers through setResponse. On success it stores the new
 * account in shared preferences and the client singleton, then finishes with RESULT_OK. On failure
 * it resets those preference keys and shows the error in a toast.
 */
package com.zensatro.ui.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.zensatro.Application;
import com.zensatro.R;
import com.zensatro.controller.WsCallBack;
import com.zensatro.controller.services.AuthenticationService;
import com.zensatro.model.Account;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.ResponseModel;
import com.zensatro.util.MessagesUtils;

public class CreateAccountActivity extends AbstractActivity implements WsCallBack {
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private EditText emailEdit;
    private EditText phoneEdit;
    private EditText pwdEdit;
    private EditText pwdConfirmEdit;


    /**
     * The push and email boxes are notification opt-ins. checkAgreement must be checked whenever
     * either opt-in is checked.
     */
    private CheckBox checkPush;
    private CheckBox checkEmail;
    private CheckBox checkAgreement;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_account);

        showHeaderImage();
        showBackButton();

        setTitle(getString(R.string.register_title));

        updateText(R.id.txt_email, R.string.register_email);
        updateText(R.id.txt_first_name, R.string.register_first_name);
        updateText(R.id.txt_last_name, R.string.register_last_name);
        updateText(R.id.txt_phone, R.string.register_phone);
        updateText(R.id.txt_pwd, R.string.register_password);
        updateText(R.id.txt_pwd_confirm, R.string.register_confirm_password);

        emailEdit = (EditText)findViewById(R.id.create_account_email_field);
        firstNameEdit = (EditText)findViewById(R.id.create_account_first_name_field);
        lastNameEdit = (EditText)findViewById(R.id.create_account_last_name_field);
        phoneEdit = (EditText)findViewById(R.id.create_account_phone_field);
        pwdEdit = (EditText)findViewById(R.id.create_account_pwd_field);
        pwdConfirmEdit = (EditText)findViewById(R.id.create_account_pwd_confirm_field);

        checkPush = (CheckBox)findViewById(R.id.check_push);
        checkPush.setOnCheckedChangeListener(notificationCheckChangeListener);

        checkEmail = (CheckBox)findViewById(R.id.check_email);
        checkEmail.setOnCheckedChangeListener(notificationCheckChangeListener);

        checkAgreement = (CheckBox)findViewById(R.id.check_agreement);
        checkAgreement.setOnCheckedChangeListener(notificationCheckChangeListener);
    }

    /**
     * All three checkboxes share this listener. Checking any of them enables the agreement box.
     * Unchecking one disables the agreement box only when push and email are now both unchecked;
     * for example, unchecking push while email stays checked leaves it enabled. Only the agreement
     * box's enabled state changes, never its checked state.
     */
    CompoundButton.OnCheckedChangeListener notificationCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                checkAgreement.setEnabled(true);
            } else {
                if (!checkPush.isChecked() && !checkEmail.isChecked()) {
                    checkAgreement.setEnabled(false);
                }
            }
        }
    };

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

    public void createAccount(View view) {
        boolean error = false;

        // The || chain stops at the first field for which emptyText is true, so the same alert
        // appears whichever field is blank.
        error = emptyText(emailEdit) || emptyText(firstNameEdit) || emptyText(lastNameEdit) ||
                emptyText(phoneEdit) || emptyText(pwdEdit) || emptyText(pwdConfirmEdit);

        if (error) {
            MessagesUtils.showAlertDialog(this, R.string.register_customer_details_alert_missing_information_message);
        } else {
            String value1 = pwdEdit.getText().toString();
            String value2 = pwdConfirmEdit.getText().toString();

            // Checks run in a fixed order: missing fields, then password mismatch, then the
            // agreement rule. Only one alert appears per call, and the request is sent only when
            // all three checks pass.
            if (!value1.equals(value2)) {
                MessagesUtils.showAlertDialog(this, R.string.login_alert_password_confirmation_error_message);
            } else if (!validateNotifications()) {
                MessagesUtils.showAlertDialog(this, R.string.register_check_customer_license_agreement_title);
            } else {
                // The spinner stays up until setResponse hides it.
                showSpinner(this);

                // The password and its confirmation are both sent, along with the two opt-in
                // flags. The final argument makes this activity the receiver of setResponse.
                AuthenticationService.requestAccount(
                        this,
                        emailEdit.getText().toString(),
                        firstNameEdit.getText().toString(),
                        lastNameEdit.getText().toString(),
                        phoneEdit.getText().toString(),
                        pwdEdit.getText().toString(),
                        pwdConfirmEdit.getText().toString(),
                        checkPush.isChecked(),
                        checkEmail.isChecked(),
                        this
                );
            }
        }
    }

    @Override
    public void setResponse(ResponseModel response) {
        // The spinner is hidden before branching, so every outcome dismisses it.
        hideSpinner(this);

        if (response.isValid()) {
            // A valid response can still carry an account that failed validation.
            Account account = (Account) response.getResult();
            // The cast above assumes that a valid response always carries an Account as its
            // result.
            if (account.isValid()) {
                doAfterAccountCreated(account);
            } else {
                doOnAccountError(response);
            }
        } else {
            doOnAccountError(response);
        }
    }

    private void doAfterAccountCreated(Account account) {
        // Save the account in the preferences.
        SharedPreferences prefs = Application.getInstance().getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();

        // Add the information to the client.
        ZensaTroClient.getInstance().setAccount(account);

        // Add the information to the preferences.
        editor.putString("username", emailEdit.getText().toString());
        editor.putString("password", pwdEdit.getText().toString());
        editor.putInt("user_id", account.getUser().getId());
        editor.putBoolean("authenticated", true);
        editor.putBoolean("vendor", account.isVendor());

        // commit writes the preferences synchronously, so they are stored before the activity
        // finishes.
        editor.commit();

        // Go back to the previous page.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Resets the same five keys that doAfterAccountCreated sets, with authenticated false and
     * user_id -1, so a failed registration leaves no stored login state. ZensaTroClient is left
     * untouched.
     */
    private void doOnAccountError(ResponseModel response) {
        // Clear the stored account in the preferences.
        SharedPreferences prefs = Application.getInstance().getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("authenticated", false);
        editor.putString("username", "");
        editor.putString("password", "");
        editor.putInt("user_id", -1);

        editor.putBoolean("vendor", false);

        editor.commit();

        String message = response.getError();

        // Both the invalid-response path and the invalid-account path end here, showing
        // response.getError() as the toast text.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private boolean validateNotifications() {
        boolean valid = true;

        // Validation fails only when at least one opt-in is checked and the agreement is not. With
        // both opt-ins off, the agreement is not required; for example, push off, email off and
        // agreement off returns true.
        if (!checkAgreement.isChecked() && (checkEmail.isChecked() || checkPush.isChecked())) {
            valid = false;
        }

        return valid;
    }
}
