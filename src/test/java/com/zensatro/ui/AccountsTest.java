/*
 * Drives the account screens through Robolectric against the data held by `server`: each test
 * opens or follows activities, types into fields, clicks, waits with `await` for replies, then
 * checks toasts, alert dialogs, view visibility, the `ZensaTroClient` singleton's login and the
 * accounts stored on `server`. A result passed between two activities is handed back by the test
 * itself. The test peeks at the intent started for a result, follows to the started screen, and
 * later gives its result code to the caller with `receiveResult`. Tests start either from
 * `initClient` or from `logIn` with a known account. The private helpers at the end wrap view
 * lookups, typing, ticking and reading texts and dialogs.
 */
package com.zensatro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensatro.AppTestCase;
import com.zensatro.Application;
import com.zensatro.R;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.ui.activities.ContactActivity;
import com.zensatro.ui.activities.CreateAccountActivity;
import com.zensatro.ui.activities.EditContactActivity;
import com.zensatro.ui.activities.ForgotPasswordActivity;
import com.zensatro.ui.activities.LaunchActivity;
import com.zensatro.ui.activities.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Log in, create an account, reset a forgotten password, edit the contact details, complete the
 * profile at start.
 */
public class AccountsTest extends AppTestCase {

	@Test
	public void logIn() {
		initClient();
		ContactActivity contact = show(ContactActivity.class);
		click(contact.findViewById(R.id.btnMenu));
		click(contact.findViewById(R.id.btnLogin));
		// The intent is only peeked, so `follow` can still open that activity; the same intent is
		// given back to `receiveResult` below so the contact screen can match it to its request.
		Intent request = shadowOf(contact).peekNextStartedActivityForResult().intent;
		LoginActivity login = follow(contact, LoginActivity.class);
		type(login, R.id.login_email_field, JANE);
		type(login, R.id.login_pword_field, JANE_PASSWORD);
		click(login.findViewById(R.id.btnSubmit));
		// Login finishes its activity only after a successful reply, so this waits out the
		// background request.
		await(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

		// Hands the login's OK result to the contact screen. After that, the menu shows the logout
		// and account buttons and hides the login button.
		shadowOf(contact).receiveResult(request, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, contact.findViewById(R.id.btnLogout).getVisibility());
		assertEquals(View.VISIBLE, contact.findViewById(R.id.btnAccount).getVisibility());
		assertEquals(View.INVISIBLE, contact.findViewById(R.id.btnLogin).getVisibility());
		// Id 1 is the account the `JANE` login belongs to on `server`; the contact-editing tests
		// read and change `server.account(1)` after logging in as `JANE`.
		assertEquals(1, ZensaTroClient.getInstance().getUser_id());
	}

	@Test
	public void loginNeedsEmailPasswordAndTheRightPassword() {
		initClient();
		LoginActivity login = show(LoginActivity.class);
		View submit = login.findViewById(R.id.btnSubmit);
		click(submit);
		assertEquals(text(R.string.login_email_and_password_required), ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_pword_field, JANE_PASSWORD);
		click(submit);
		assertEquals(text(R.string.user_provide_email), ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_email_field, JANE);
		type(login, R.id.login_pword_field, "");
		click(submit);
		assertEquals(text(R.string.user_enter_password), ShadowToast.getTextOfLatestToast());

		type(login, R.id.login_pword_field, "wrong-one");
		click(submit);
		// The re-enabled submit button is taken as the sign that the wrong-password reply has been
		// handled; the screen stays open and the client stays logged out.
		await(submit::isEnabled);
		assertEquals(text(R.string.user_error_occurred), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertFalse(ZensaTroClient.getInstance().isAuthenticated());
	}

	@Test
	public void createAnAccount() {
		initClient();
		LoginActivity login = show(LoginActivity.class);
		click(login.findViewById(R.id.btnCreateAccount));
		Intent request = shadowOf(login).peekNextStartedActivityForResult().intent;
		CreateAccountActivity create = follow(login, CreateAccountActivity.class);
		fillSignUp(create, "alex.kim@example.com", "alex5678");
		// Ticking push makes `server` store `notification_push` as true, checked below; the
		// agreement box must also be ticked, or sign-up stops at the agreement alert.
		tick(create, R.id.check_push);
		tick(create, R.id.check_agreement);
		click(view(create, "create_account_submit_button"));
		await(create::isFinishing);

		// Reads the new account back from `server` by email. Its type is "customer", and its last
		// name is the one `fillSignUp` typed.
		JsonObject account = server.account("alex.kim@example.com");
		assertNotNull(account);
		assertEquals("customer", account.get("account_type").getAsString());
		assertEquals("Kim", account.getAsJsonObject("contact_info").get("last_name").getAsString());
		assertTrue(account.getAsJsonObject("notifications").get("notification_push").getAsBoolean());
		assertTrue(ZensaTroClient.getInstance().isAuthenticated());
		// The client's user id equals the new account's id, so creating an account also logs the
		// user in.
		assertEquals(account.getAsJsonObject("user").get("id").getAsInt(), ZensaTroClient.getInstance().getUser_id());

		// Hands the sign-up result code to the login screen, which then finishes with OK itself.
		// Its own caller therefore sees a created account as a completed login.
		shadowOf(login).receiveResult(request, shadowOf(create).getResultCode(), null);
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
	}

	@Test
	public void signUpChecksFieldsConfirmationAgreementAndTakenEmail() {
		initClient();
		CreateAccountActivity create = show(CreateAccountActivity.class);
		View submit = view(create, "create_account_submit_button");
		fillSignUp(create, "alex.kim@example.com", "alex5678");
		type(create, R.id.create_account_phone_field, "");
		click(submit);
		// A blank phone fails the first check, so this alert appears before the password
		// confirmation is compared.
		assertEquals(text(R.string.register_customer_details_alert_missing_information_message), alert());
		type(create, R.id.create_account_phone_field, "(409) 555-0199");
		// The confirmation differs from the password by one character, which is enough for the
		// confirmation alert.
		type(create, R.id.create_account_pwd_confirm_field, "alex5679");
		click(submit);
		assertEquals(text(R.string.login_alert_password_confirmation_error_message), alert());
		type(create, R.id.create_account_pwd_confirm_field, "alex5678");
		CheckBox agreement = create.findViewById(R.id.check_agreement);
		// Ticking an email notification without the agreement leads to the agreement alert below.
		// The agreement box stays enabled so it can still be ticked.
		tick(create, R.id.check_email);
		assertTrue(agreement.isEnabled());
		click(submit);
		assertEquals(text(R.string.register_check_customer_license_agreement_title), alert());
		// None of the three refusals reached `server`, so no account exists for the typed email.
		assertNull(server.account("alex.kim@example.com"));

		tick(create, R.id.check_agreement);
		// Switches to `JANE`'s email, which `server` already holds, so only the server can refuse
		// it.
		type(create, R.id.create_account_email_field, JANE);
		click(submit);
		// The spinner hides once the reply arrives, success or not; only then is the toast read.
		await(() -> create.findViewById(R.id.spinner).getVisibility() == View.GONE);
		// Only part of the toast is checked: the server's message about the taken email.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Email has already been taken"));
		assertFalse(create.isFinishing());
		assertFalse(ZensaTroClient.getInstance().isAuthenticated());
	}

	@Test
	public void resetAForgottenPassword() {
		initClient();
		LoginActivity login = show(LoginActivity.class);
		click(login.findViewById(R.id.btnForgotPassword));
		ForgotPasswordActivity forgot = follow(login, ForgotPasswordActivity.class);
		type(forgot, R.id.email_field, JANE);
		click(forgot.findViewById(R.id.btnSubmit));
		// The re-enabled submit button marks the reply; the confirmation arrives as an alert, not
		// a toast.
		await(forgot.findViewById(R.id.btnSubmit)::isEnabled);
		assertEquals(text(R.string.reset_password_email_sent), alert());
		// The reset is recorded on `server` under `password_resets`, with the email that was
		// typed.
		assertEquals(JANE, server.list("password_resets").get(0).getAsJsonObject().get("email").getAsString());
		// Confirming the alert closes the forgot-password screen.
		answerDialog(true);
		assertTrue(forgot.isFinishing());
	}

	@Test
	public void resetChecksEmptyMalformedAndUnknownEmail() {
		initClient();
		ForgotPasswordActivity forgot = show(ForgotPasswordActivity.class);
		View submit = forgot.findViewById(R.id.btnSubmit);
		click(submit);
		// An empty field and an address with nothing after "@" are refused right away with an
		// alert. No wait and no request are involved.
		assertEquals(text(R.string.user_provide_email), alert());
		type(forgot, R.id.email_field, "jane.doe@");
		click(submit);
		assertEquals(text(R.string.generic_title_valid_email), alert());
		type(forgot, R.id.email_field, "nobody@example.com");
		click(submit);
		// An email that `server` does not know gets a "not found" alert, and nothing is added to
		// `password_resets`.
		await(submit::isEnabled);
		assertEquals(text(R.string.reset_password_email_not_found), alert());
		assertEquals(0, server.list("password_resets").size());
	}

	@Test
	public void editMyContactDetails() {
		logIn(JANE, JANE_PASSWORD);
		ContactActivity contact = show(ContactActivity.class);
		click(contact.findViewById(R.id.btnMenu));
		click(contact.findViewById(R.id.btnAccount));
		EditContactActivity edit = follow(contact, EditContactActivity.class);
		// The edit screen opens filled from account 1 on `server`, including the ticked push
		// notification.
		assertEquals("Jane", field(edit, R.id.edit_contact_first_name_field));
		assertEquals("(409) 555-0111", field(edit, R.id.edit_contact_phone_field));
		assertEquals("77551", field(edit, R.id.edit_contact_zip_code_field));
		assertTrue(((CheckBox) edit.findViewById(R.id.check_push)).isChecked());

		type(edit, R.id.edit_contact_phone_field, "(409) 555-0177");
		type(edit, R.id.edit_contact_city_field, "Houston");
		// The save button is looked up by its layout name through `view`.
		click(view(edit, "save"));
		await(edit::isFinishing);
		assertEquals(text(R.string.common_success), ShadowToast.getTextOfLatestToast());
		// The edited phone and city are now stored in the account's `contact_info` on `server`.
		JsonObject info = server.account(1).getAsJsonObject("contact_info");
		assertEquals("(409) 555-0177", info.get("phone").getAsString());
		assertEquals("Houston", info.get("city").getAsString());
		// After saving, the edit screen starts the contact screen rather than only closing.
		assertEquals(ContactActivity.class.getName(), started(edit));
	}

	@Test
	public void accountNeedsNamePhoneAndAgreementForANewNotification() {
		logIn(JANE, JANE_PASSWORD);
		EditContactActivity edit = show(EditContactActivity.class);
		View save = view(edit, "save");
		type(edit, R.id.edit_contact_last_name_field, "");
		click(save);
		// Unlike sign-up, a missing last name or phone is reported here as a toast.
		assertEquals(text(R.string.register_customer_details_alert_missing_information_message),
				ShadowToast.getTextOfLatestToast());
		type(edit, R.id.edit_contact_last_name_field, "Doe");
		type(edit, R.id.edit_contact_phone_field, "");
		click(save);
		assertEquals(text(R.string.register_customer_details_alert_missing_information_message),
				ShadowToast.getTextOfLatestToast());
		type(edit, R.id.edit_contact_phone_field, "(409) 555-0111");
		// Account 1 has `notification_mail` false, so ticking email is a new notification choice.
		// The save then asks for the agreement and leaves `server` unchanged.
		tick(edit, R.id.check_email);
		click(save);
		assertEquals(text(R.string.register_check_customer_license_agreement_title), alert());
		assertFalse(edit.isFinishing());
		assertFalse(server.account(1).getAsJsonObject("notifications").get("notification_mail").getAsBoolean());
	}

	@Test
	public void accountWithoutNotificationChoicesNeedsAgreementForANewOne() {
		// With the `notifications` object removed, every choice is new, so ticking email still
		// needs the agreement.
		server.edit(state -> server.account(1).remove("notifications"));
		logIn(JANE, JANE_PASSWORD);
		EditContactActivity bare = show(EditContactActivity.class);
		tick(bare, R.id.check_email);
		click(view(bare, "save"));
		assertEquals(text(R.string.register_check_customer_license_agreement_title), alert());
		assertFalse(bare.isFinishing());
	}

	@Test
	public void completeTheProfileAtStart() {
		// Blanks account 1's phone on `server` before login, so the launch below finds the profile
		// incomplete.
		server.edit(state -> server.account(1).getAsJsonObject("contact_info").addProperty("phone", ""));
		logIn(JANE, JANE_PASSWORD);
		// Drops the client singleton so that `LaunchActivity` has to rebuild the client from the
		// saved login.
		ZensaTroClient.getInstance().destroy();
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		await(launch::isFinishing);
		// The launch screen finishes and opens the contact editor, filled from `server` with the
		// phone left empty.
		EditContactActivity edit = follow(launch, EditContactActivity.class);
		assertEquals("Jane", field(edit, R.id.edit_contact_first_name_field));
		assertEquals("", field(edit, R.id.edit_contact_phone_field));
	}

	@Test
	public void startSendsOnlyIncompleteCustomersToTheAccount() {
		logIn(JANE, JANE_PASSWORD);
		// A customer with a complete profile is sent to the contact screen.
		assertEquals(ContactActivity.class.getName(), launchTarget());
		// Account 10 is the one the `OWNER` login uses. Even with its phone blanked, the launch
		// still opens the contact screen, so the editor is only for customers.
		server.edit(state -> server.account(10).getAsJsonObject("contact_info").addProperty("phone", ""));
		logIn(OWNER, OWNER_PASSWORD);
		assertEquals(ContactActivity.class.getName(), launchTarget());
	}

	/** Start the app afresh with the saved login; @return the class of the screen it opens. */
	private static String launchTarget() {
		// Without the destroyed singleton, `LaunchActivity` would not start from the saved login
		// alone.
		ZensaTroClient.getInstance().destroy();
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		await(launch::isFinishing);
		return started(launch);
	}

	/** @return the class of the activity that the given one started last. */
	private static String started(Activity from) {
		// `getNextStartedActivity` removes the intent it returns, so two calls on the same
		// activity give successive starts.
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	private static void fillSignUp(Activity create, String email, String password) {
		type(create, R.id.create_account_email_field, email);
		type(create, R.id.create_account_first_name_field, "Alex");
		type(create, R.id.create_account_last_name_field, "Kim");
		type(create, R.id.create_account_phone_field, "(409) 555-0199");
		type(create, R.id.create_account_pwd_field, password);
		type(create, R.id.create_account_pwd_confirm_field, password);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** A view whose id only the layout names (not pinned in R.java). */
	private static View view(Activity activity, String id) {
		// Resolves the id by name at run time in the activity's package.
		return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
	}

	/** Tick or untick a check box (it has no click listener of its own). */
	private static void tick(Activity activity, int id) {
		// `performClick` toggles the check box and runs any listener attached to it.
		activity.findViewById(id).performClick();
	}

	private static String field(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(int id) {
		// Resolves the string through the app's own resources, so expected texts match what the
		// screens show.
		return Application.getInstance().getString(id);
	}

	private static String alert() {
		// Reads the message of the alert dialog created most recently, whether or not it is still
		// showing.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
