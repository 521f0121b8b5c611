/*
 * Lets a signed-in user edit contact details and notification choices. onCreate binds the fields,
 * attaches one shared listener to both notification boxes and pre-fills the form from the account
 * held by ZensaTroClient. saveContact first applies the agreement rule, then checks the phone and
 * name fields. It builds new ContactInfo and Notifications objects from the widgets and sends them
 * through AuthenticationService, with this activity as the callback. setResponse hides the spinner
 * and either shows the server error or stores the returned Account and moves on. The shared
 * listener enables the agreement box when a notification box is checked and disables it once both
 * are unchecked.
 */
package com.zensatro.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.zensatro.R;
import com.zensatro.controller.WsCallBack;
import com.zensatro.controller.services.AuthenticationService;
import com.zensatro.model.Account;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.ContactInfo;
import com.zensatro.model.Notifications;
import com.zensatro.model.ResponseModel;
import com.zensatro.util.MessagesUtils;

/**
 * Edit contact information
 */
public class EditContactActivity extends AbstractMenuActivity implements
        WsCallBack {

    /**
     * Bound once in onCreate; saveContact and the checkbox listener read them, so onCreate must
     * have run before either is used.
     */
    private EditText firstNameEdit, lastNameEdit, phoneEdit, addressEdit, cityEdit, stateEdit, zipEdit;
    private CheckBox checkAgreement, checkPush, checkEmail;

    /***** Activity lifecycle ******************************************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_contact);
        initMenu();
        showHeaderImage();
        setTitle(R.string.account_title);

        firstNameEdit = (EditText) findViewById(R.id.edit_contact_first_name_field);
        lastNameEdit = (EditText) findViewById(R.id.edit_contact_last_name_field);
        phoneEdit = (EditText) findViewById(R.id.edit_contact_phone_field);
        addressEdit = (EditText) findViewById(R.id.edit_contact_address_field);
        cityEdit = (EditText) findViewById(R.id.edit_contact_city_field);
        stateEdit = (EditText) findViewById(R.id.edit_contact_state_field);
        zipEdit = (EditText) findViewById(R.id.edit_contact_zip_code_field);
        checkAgreement = (CheckBox) findViewById(R.id.check_agreement);
        checkPush = (CheckBox) findViewById(R.id.check_push);
        // The listener field is already assigned here because field initializers run before
        // onCreate. Attaching it before the fill-up below means that restoring an option that is
        // on also enables the agreement box, since setChecked fires the listener when the state
        // changes.
        checkPush.setOnCheckedChangeListener(notificationCheckChangeListener);
        checkEmail = (CheckBox) findViewById(R.id.check_email);
        checkEmail.setOnCheckedChangeListener(notificationCheckChangeListener);

        // Set the localized labels of the mandatory fields.
        updateText(R.id.txt_first_name, R.string.register_first_name);
        updateText(R.id.txt_last_name, R.string.register_last_name);
        updateText(R.id.txt_phone, R.string.register_phone);

        // Assumes an authenticated account is present; only its contact info and notifications are
        // null-checked, and each part is filled in only when it exists.
        Account account = ZensaTroClient.getInstance().getAuthentication();
        ContactInfo contact = account.getContactInfo();
        Notifications notifications = account.getNotifications();

        if (notifications != null)
            fillupNotificationsOptions(notifications);

        if (contact != null)
            fillupContactInfo(contact);
    }

    private void fillupContactInfo(ContactInfo contact) {
        firstNameEdit.setText(contact.getFirstName());
        lastNameEdit.setText(contact.getLastName());
        addressEdit.setText(contact.getAddress());
        cityEdit.setText(contact.getCity());
        stateEdit.setText(contact.getState());
        zipEdit.setText(contact.getZip());
        phoneEdit.setText(contact.getPhone());
    }

    private void fillupNotificationsOptions(Notifications notifications) {
        checkPush.setChecked(notifications.notification_push);
        checkEmail.setChecked(notifications.notification_mail);
    }

    /**
     * Save modified account information
     */
    public void saveContact(View view) {
        // The agreement rule is checked before the mandatory fields, so a missing agreement is
        // reported even when those fields are also empty; nothing is sent in either case.
        if (!validateNotificationsChanges()) {
            MessagesUtils.showAlertDialog(this, R.string.register_check_customer_license_agreement_title);
            return;
        }

        String firstName = firstNameEdit.getText().toString();
        String lastName = lastNameEdit.getText().toString();
        String address = addressEdit.getText().toString();
        String city = cityEdit.getText().toString();
        String state = stateEdit.getText().toString();
        String zip = zipEdit.getText().toString();
        String phone = phoneEdit.getText().toString();

        // Check mandatory fields
        if (emptyText(phoneEdit) || emptyText(firstNameEdit) || emptyText(lastNameEdit)) {
            Toast.makeText(EditContactActivity.this,
                    R.string.register_customer_details_alert_missing_information_message,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Shown only after validation passes, and hidden again at the start of setResponse.
        showSpinner(this);
        // Update account
        ContactInfo contactInfo = new ContactInfo();
        contactInfo.setFirstName(firstName);
        contactInfo.setLastName(lastName);
        contactInfo.setAddress(address);
        contactInfo.setCity(city);
        contactInfo.setState(state);
        contactInfo.setZip(zip);
        contactInfo.setPhone(phone);

        Notifications notifications = new Notifications();
        notifications.notification_push = checkPush.isChecked();
        notifications.notification_mail = checkEmail.isChecked();

        AuthenticationService.requestEditAccount(this, contactInfo, notifications, this);
    }

    @Override
    public void setResponse(ResponseModel response) {
        // Hidden first so the spinner goes away on both the error path and the success path.
        hideSpinner(this);
        if (!response.isValid()) {
            // Display message to the user
            String errorString = response.getError();
            // An empty server error falls back to the generic localized message.
            if (errorString.length() < 1)
                errorString = getString(R.string.user_error_occurred);
            Toast.makeText(EditContactActivity.this, errorString, Toast.LENGTH_SHORT).show();
        } else {
            // If the result is not an Account, the cast throws, the trace is printed and the
            // stored account keeps its old value; showContact still runs afterwards.
            try {
                // Update new data and return to account overview
                Account account = (Account) response.getResult();
                ZensaTroClient.getInstance().setAccount(account);
                Toast.makeText(EditContactActivity.this, getString(R.string.common_success), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            showContact(null);
        }
    }

    CompoundButton.OnCheckedChangeListener notificationCheckChangeListener =
            new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking either box enables the agreement. Unchecking one disables it only
                    // when the other is also off, so push on with mail turned off leaves it
                    // enabled.
                    if (isChecked)
                        checkAgreement.setEnabled(true);
                    else if (!checkPush.isChecked() && !checkEmail.isChecked())
                        checkAgreement.setEnabled(false);
                }
            };

    /**
     * Making sure that in case that the user turned on a notification option, he must check
     * the agreement checkbox.
     * @return true if it is OK to save the changes, false if it is not.
     */
    private boolean validateNotificationsChanges() {
        // Missing saved notifications count as both options off, so any checked box is then
        // treated as newly switched on.
        boolean isOK = true;
        Account account = ZensaTroClient.getInstance().getAuthentication();
        Notifications notificationsSaved = account.getNotifications();
        if (notificationsSaved == null)
            notificationsSaved = new Notifications();

        // Without the agreement, saving is blocked only when an option is newly switched on;
        // turning options off, or leaving them as saved, needs no agreement.
        if (!checkAgreement.isChecked())
            if (isModifiedValue(checkEmail, notificationsSaved.notification_mail) ||
                    isModifiedValue(checkPush, notificationsSaved.notification_push))
                isOK = false;

        return isOK;
    }

    private boolean isModifiedValue(CheckBox check, boolean notificationsSaved) {
        // True only for a box that is checked now but was off in the saved state. Saved mail false
        // with the box checked gives true && true, so true. Saved true and still checked gives
        // false. An unchecked box always gives false.
        return check.isChecked() && check.isChecked() != notificationsSaved;
    }

    @Override
    public void doAfterRefresh(Object object) { }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public Object[] getRefreshParams() {
        return null;
    }

}
