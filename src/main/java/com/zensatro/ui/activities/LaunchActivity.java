/*
 * Routes the app at startup from a splash screen to its first screen. onStart either requests app
 * initialization, passing this activity as the LaunchConsumer, or, once the client is initialized,
 * goes straight on or hands off to launchComplete. launchComplete shows a disabled notice,
 * re-authenticates the stored credentials and continues in doAfterLogin, or opens the starting
 * screen, sending the user to LoginActivity first when that screen needs a login.
 * createLaunchIntent maps the configured starting feature to an activity, and
 * setNotificationsParams can then retarget that intent to the item named by the push notification
 * that launched the app.
 */
package com.zensatro.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensatro.Application;
import com.zensatro.R;
import com.zensatro.controller.GCMIntentService;
import com.zensatro.controller.LaunchConsumer;
import com.zensatro.controller.WsCallBack;
import com.zensatro.controller.services.AuthenticationService;
import com.zensatro.controller.services.BusinessService;
import com.zensatro.model.Account;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.ResponseModel;
import com.zensatro.model.Webform;
import com.zensatro.util.StringsUtils;

/**
 * Displays the ZensaTro splash screen image.
 */
public class LaunchActivity extends Activity implements LaunchConsumer {
	/**
	 * Set only by the authentication callback in launchComplete; it stays null when doAfterLogin
	 * is reached from onActivityResult, so the contact-edit check there falls through to the
	 * starting screen.
	 */
	private Account account;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fast_splash);
	}

	/**
	 * Does nothing until the client is initialized. From onStart it is reached only when the
	 * client is disabled or not authenticated, so the authenticated branch, which re-validates the
	 * stored email and password before continuing, runs only for other callers.
	 */
	@Override
	public void launchComplete() {

		if (ZensaTroClient.hasBeenInitialized()) {
			if (ZensaTroClient.getInstance().isDisabled()) {
				String disabled_message = ZensaTroClient.getInstance().getDisabledMessage();

				// A null or empty message keeps whatever text the layout already holds; the
				// disabled layout is shown either way and no next screen is started.
				if (disabled_message != null && disabled_message.length() > 0) {
					TextView textView = (TextView) findViewById(R.id.disabled_text);
					textView.setText(disabled_message);
				}

				findViewById(R.id.disabled_layout).setVisibility(View.VISIBLE);
			}
			else if (ZensaTroClient.getInstance().isAuthenticated()) {
				AuthenticationService.requestAuthenticate(new WsCallBack() {

					public void setResponse(ResponseModel response) {
						account = AuthenticationService.doAfterAuthenticate(response,
								ZensaTroClient.getInstance().getUserEmail(),
								ZensaTroClient.getInstance().getPassword(), getLocalClassName());

						doAfterLogin();

					}
				}, ZensaTroClient.getInstance().getUserEmail(), ZensaTroClient.getInstance().getPassword(), this);

			}
			else {
				// Passing true makes createLaunchIntent start LoginActivity and return null for
				// the starting features that need a login (appointments, invoices, messages,
				// web_forms); the activity then stays open until onActivityResult.
				Intent intent = createLaunchIntent(true);
				if (intent != null) {
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_NO_ANIMATION);
					setNotificationsParams(intent);

					startActivity(intent);
					finish();
				}
			}
		}
	}
	/**
	 * Reads the push-message type from the intent that launched this activity and, when the
	 * matching ID extra is present, copies that ID into the given intent and replaces its target
	 * class, keeping any flags already set. A notification therefore overrides the starting
	 * feature, while a type without its ID extra leaves the intent unchanged. The "type" extra is
	 * removed from the launching intent once it has been read.
	 */
	private void setNotificationsParams(Intent intent) {
		Intent notificationIntent = getIntent();

		final byte messageType = GCMIntentService.identifyMessageType(notificationIntent);
		getIntent().removeExtra("type");

		if(messageType == GCMIntentService.APPOINTMENT){
			if(notificationIntent.hasExtra("AppointmentID")){
				String id = notificationIntent.getStringExtra("AppointmentID");
				intent.putExtra("AppointmentID", id);
				intent.setClass(this, AppointmentsActivity.class);
			}
		}
		else if(messageType == GCMIntentService.MESSAGE){
			if(notificationIntent.hasExtra("MessageID")){
				String id = notificationIntent.getStringExtra("MessageID");
				intent.putExtra("MessageID", id);
				intent.setClass(this, MessagesActivity.class);	
			}

		}
		else if(messageType == GCMIntentService.INVOICE){
			if(notificationIntent.hasExtra("InvoiceID")){
				String id = notificationIntent.getStringExtra("InvoiceID");
				intent.putExtra("InvoiceID", id);
				intent.setClass(this, PayInvoiceActivity.class);
			}
		}

		
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();

		// When initialized, an authenticated user goes straight to the starting screen without
		// re-authenticating; otherwise initialization is requested with this activity passed as
		// its LaunchConsumer.
		if (ZensaTroClient.hasBeenInitialized()) {
			Bitmap bmp = ZensaTroClient.getInstance().getSplashImage();
			if (bmp != null) {
				RelativeLayout layoutSplash = (RelativeLayout) findViewById(R.id.layoutSplash);
				layoutSplash.setBackgroundDrawable(new BitmapDrawable(getResources(), bmp));

			}
			if (ZensaTroClient.getInstance().isDisabled() || !ZensaTroClient.getInstance().isAuthenticated()) {
				launchComplete();
				return;
			}
			// login is false here, so createLaunchIntent never returns null on this path.
			Intent intent = createLaunchIntent(false);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			setNotificationsParams(intent);
			startActivity(intent);
			finish();
		} else {
			BusinessService.requestInitializeApplication(this,this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Starts the unread-messages service when the app has messages, then opens EditContactActivity
	 * for a valid client account still missing required fields, or else the starting screen.
	 * setNotificationsParams can still retarget either intent.
	 */
	public void doAfterLogin() {

		if (ZensaTroClient.getInstance().getApplicationDescription().hasMessages()) {
			Application.getInstance().getGetUnreadService().start(Application.getInstance());
		}

		Intent intent;
		if (account != null && account.isValid() && account.isClient() && !account.hasRequiredFieldsSet()) {
			intent = new Intent(this, EditContactActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		} else {
			intent = createLaunchIntent(false);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_NO_ANIMATION);
		}
		setNotificationsParams(intent);
		startActivity(intent);
		finish();
	}

	/**
	 * Matches the starting feature case-insensitively; an empty or unrecognized feature falls back
	 * to ContactActivity. For example "Invoices" with login false yields an InvoicesActivity
	 * intent, while with login true it starts the login flow and returns null.
	 */
	private Intent createLaunchIntent(boolean login) {
		Intent intent = null;
		final String startingStringFeature = ZensaTroClient.getInstance()
				.getApplicationDescription().getStartingStringFeature();
		intent = new Intent(LaunchActivity.this, ContactActivity.class);

		if (!StringsUtils.isEmpty(startingStringFeature)) {
			if (startingStringFeature.equalsIgnoreCase("about_us")) {
				intent = new Intent(LaunchActivity.this, AboutUsActivity.class);
			} else if (startingStringFeature.equalsIgnoreCase("contact")) {
				intent = new Intent(LaunchActivity.this, ContactActivity.class);
			} else if (startingStringFeature.equalsIgnoreCase("services")) {
				intent = new Intent(LaunchActivity.this, ServicesActivity.class);
			} else if (startingStringFeature.equalsIgnoreCase("appointments")) {
				if (login) {
					login();
					return null;
				}
				if(ZensaTroClient.getInstance().useAlternativeScheduling()){
					intent = new Intent(LaunchActivity.this,
							AppointmentRequestWithConfirmationActivity.class);
				}else{
					intent = new Intent(LaunchActivity.this, AppointmentsActivity.class);
				}
				
			} else if (startingStringFeature.equalsIgnoreCase("invoices")) {
				if (login) {
					login();
					return null;
				}
				intent = new Intent(LaunchActivity.this, InvoicesActivity.class);
			} else if (startingStringFeature.equalsIgnoreCase("messages")) {
				if (login) {
					login();
					return null;
				}
				intent = new Intent(LaunchActivity.this,
						MessagesActivity.class);
			} else if (startingStringFeature.equalsIgnoreCase("deals")) {
				intent = new Intent(LaunchActivity.this,
						SpecialsActivity.class);
			} else if (startingStringFeature.equalsIgnoreCase("photos")) {
				intent = new Intent(LaunchActivity.this,
						PhotoGalleryActivity.class);
			} else if (startingStringFeature.equalsIgnoreCase("blogs")) {
				intent = new Intent(LaunchActivity.this, RSSActivity.class);
			} else if (startingStringFeature.equalsIgnoreCase("info_pages")) {
				intent = new Intent(LaunchActivity.this,
						InfoPagesActivity.class);
				// The same starting id is read as an info page id here and as a web form id below.
				int infoPageId = ZensaTroClient.getInstance()
						.getApplicationDescription().getStartingStringId();
				intent.putExtra("info_page_id", infoPageId);
			} else if (startingStringFeature.equalsIgnoreCase("web_forms")) {
				if (login) {
					login();
					return null;
				}

				int webFormId = ZensaTroClient.getInstance()
						.getApplicationDescription().getStartingStringId();
				// Web forms are searched only for non-vendor clients that have a webform list;
				// when no id matches, the ContactActivity default is returned.
				if (ZensaTroClient.getInstance().getApplicationDescription()
						.getWebforms() != null
						&& !ZensaTroClient.getInstance().isVendor()) {
					for (int i = 0; i < ZensaTroClient.getInstance()
							.getApplicationDescription().getWebforms().length; i++) {
						Webform webform = ZensaTroClient.getInstance()
								.getApplicationDescription().getWebforms()[i];
						if (webform.getId() == webFormId) {
							intent = new Intent(LaunchActivity.this,
									WebFormActivity.class);
							intent.putExtra("webform", webform);
							break;
						}

					}
				}
			}
		}

		return intent;

	}

	/**
	 * Starts LoginActivity only when not authenticated; its result comes back through
	 * onActivityResult under REQUEST_CODE_LOGIN.
	 */
	private void login() {
		if (!ZensaTroClient.getInstance().isAuthenticated()) {

			Intent intent = new Intent(this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivityForResult(intent, AbstractMenuActivity.REQUEST_CODE_LOGIN);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		if (requestCode == AbstractMenuActivity.REQUEST_CODE_LOGIN) {
			// A successful login continues as after authentication; any other result closes the
			// activity and ends the whole process with System.exit.
			if (resultCode == RESULT_OK) {
				doAfterLogin();
			} else {
				finish();
				System.exit(0);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

}
