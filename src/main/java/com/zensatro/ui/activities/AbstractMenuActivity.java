/*
 * Base screen with a slide-out side menu: builds the menu rows from the client's application
 * description and theme, routes menu taps and swipes to other screens, and handles login, logout,
 * refresh and app exit. initMenu must run once the content view holding the animation layout is
 * set, because every step finds its views by id and registers this class as the layout's listener.
 * The sidebar callbacks keep sideBarClose current, and most show and action methods act only while
 * it is false or when called from code with a null view. Navigation starts the target screen and
 * ends this one through super.finish, since the overridden finish asks to confirm leaving the app.
 */
package com.zensatro.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.StateSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensatro.Application;
import com.zensatro.R;
import com.zensatro.controller.UpdatableInterface;
import com.zensatro.controller.services.BusinessService;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.Webform;
import com.zensatro.ui.components.AnimationLayout;
import com.zensatro.ui.components.OnSwipeTouchListener;
import com.zensatro.util.StringsUtils;

import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public abstract class AbstractMenuActivity extends AbstractActivity implements ICloseableScreen, UpdatableInterface, AnimationLayout.Listener {
	/**
	 * Sidebar container found in initMenu; null until then and stays null when the layout has no
	 * animation_layout, which onBackPressed allows for.
	 */
	protected AnimationLayout mLayout;

	/**
	 * Starts true and is switched only by onSidebarOpened and onSidebarClosed, so menu row taps
	 * are ignored while the sidebar is shut.
	 */
	protected boolean sideBarClose = true;
	/**
	 * Screen to open after a successful login, one of the NEXT_STEP constants; -1 means nothing is
	 * pending.
	 */
	protected int nextStept = -1;

	public static final int REQUEST_CODE_LOGIN = 100;
	public static final int REQUEST_CODE_CREATE_ACCOUNT = 101;
	public static final int REQUEST_CODE_LOGIN_NOT_CREATE_ACTIVITY = 102;

	private static final int NEXT_STEP_SHOW_APPOINTMENTS = 1;
	private static final int NEXT_STEP_SHOW_MESSAGES = 2;
	private static final int NEXT_STEP_SHOW_INVOICES = 3;
	private static final int NEXT_STEP_SHOW_WEBFORM = 4;

	/**
	 * When true, a right swipe does not open the sidebar.
	 */
	protected boolean swipingItem = false;
	protected int swipeAmount = 0;
	private OnSwipeTouchListener onSwipeTouchListener;
	/**
	 * Counter behind the "menu_item" content descriptions; initMenu resets it so each rebuild
	 * numbers the rows from 0 again.
	 */
	protected int menuIdx=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered before the menu is built because setSelected compares this page's class to
		// decide which row is highlighted.
		Application.getInstance().setPageSelected(this);
		onSwipeTouchListener = new OnSwipeTouchListener(AbstractMenuActivity.this) {
			public void onSwipeRight() {
				//1- If the activity has menu button and the menu is hide
				if(findViewById(R.id.btnMenu) != null && findViewById(R.id.btnMenu).getVisibility() == View.VISIBLE && !swipingItem){
					mLayout.openSidebar();
				}
			}

			public void onSwipeLeft() {
				//1- If the activity has menu button and the menu is showed
				if(findViewById(R.id.btnMenu) != null && findViewById(R.id.btnMenu).getVisibility() == View.VISIBLE ){
					mLayout.closeSidebar();
				}
			}
		};
		Application.getInstance().setActualMenu(this);
	}

	/**
	 * Lets the normal dispatch run first, then also feeds every event to the swipe detector so
	 * swipes anywhere on the screen move the sidebar; the swipe detector's answer is what gets
	 * returned.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		super.dispatchTouchEvent(ev);
		return onSwipeTouchListener.onTouch(mLayout, ev);
	}

	/**
	 * Rebuilds the whole menu and is also rerun after a refresh and after login, so each step sets
	 * state outright instead of adding to it.
	 */
	protected void initMenu() {
		menuIdx=0;
		mLayout = (AnimationLayout) findViewById(R.id.animation_layout);
		if (mLayout != null) {
			mLayout.setOnTouchListener(onSwipeTouchListener);
			mLayout.findViewById(R.id.imgCheckMenu).setVisibility(View.GONE);
			mLayout.setListener(this);

			// Without an initialized client no rows are styled or filled, but the menu button is
			// still shown below.
			if (ZensaTroClient.hasBeenInitialized() ){
				if(ZensaTroClient.getInstance().getApplicationDescription().getTheme() != null && !StringsUtils.isEmpty(ZensaTroClient.getInstance().getApplicationDescription().getTheme().primary_color)){
					mLayout.findViewById(R.id.layoutMenuTitle).setBackgroundColor(ZensaTroClient.getInstance().getApplicationDescription().getTheme().getFormattedPrimaryColor());
					mLayout.findViewById(R.id.lineDivHeaderMenu).setBackgroundColor(ZensaTroClient.getInstance().getApplicationDescription().getTheme().getFormattedPrimaryColor());
				}

				if(ZensaTroClient.getInstance().getApplicationDescription().getTheme() != null && !StringsUtils.isEmpty(ZensaTroClient.getInstance().getApplicationDescription().getTheme().darker_primary_color)){
					mLayout.findViewById(R.id.layoutBottomOptions).setBackgroundColor(ZensaTroClient.getInstance().getApplicationDescription().getTheme().getFormattedDarkerColor());
				}

				// Each feature row is shown or hidden from the description's flags; hidden rows
				// get no menu_item number, so the numbering stays continuous over visible rows.
				int appointmentsVisibility = ZensaTroClient.getInstance().getApplicationDescription().hasAppointments() ? View.VISIBLE : View.GONE;
				initializaeMenuOption(R.id.rowAppointment, R.id.txtAppointments, R.id.lineAppointment, appointmentsVisibility, "appointments", AppointmentsActivity.class);

				int invoicesVisibility = ZensaTroClient.getInstance().getApplicationDescription().hasInvoices() ? View.VISIBLE : View.GONE;
				initializaeMenuOption(R.id.rowInvoices, R.id.txtInvoices, R.id.lineInvoices, invoicesVisibility, "invoices", InvoicesActivity.class);

				int dealsVisibility = ZensaTroClient.getInstance().getApplicationDescription().hasSpecials() ? View.VISIBLE : View.GONE;
				initializaeMenuOption(R.id.rowDeals, R.id.txtDeals, R.id.lineDeals, dealsVisibility, "deals", SpecialsActivity.class);

				int messagesVisibility = ZensaTroClient.getInstance().getApplicationDescription().hasMessages() ? View.VISIBLE : View.GONE;
				initializaeMenuOption(R.id.rowMessages, R.id.txtMessages, R.id.lineMessages, messagesVisibility, "messages", MessagesActivity.class);
				refreshMessagesBadge();

				int photoVisibility = ZensaTroClient.getInstance().getApplicationDescription().hasGallery() ? View.VISIBLE : View.GONE;
				initializaeMenuOption(R.id.rowPhotos, R.id.txtPhotos, R.id.linePhotos, photoVisibility, "photo_gallery", PhotoGalleryActivity.class);

				int blogsVisibility = ZensaTroClient.getInstance().getApplicationDescription().hasBlog() ? View.VISIBLE : View.GONE;
				initializaeMenuOption(R.id.rowBlogs, R.id.txtBlogs, R.id.lineBlogs, blogsVisibility, "blogs", RSSActivity.class);

				int infoPagesVisibility = ZensaTroClient.getInstance().getApplicationDescription().hasInfoPages() ? View.VISIBLE : View.GONE;
				initializaeMenuOption(R.id.rowInfoPages, R.id.txtInfoPage, R.id.lineInfoPages, infoPagesVisibility, "info_pages", InfoPagesActivity.class);

				// Contact, about us and services are always shown, so they skip showHideMenuOption
				// and get no menu_item description.
				setTabTitle((TextView) mLayout.findViewById(R.id.rowContact), "contact");
				setSelected(ContactActivity.class, R.id.rowContact);
				changeColor(R.id.rowContact);

				setTabTitle((TextView) mLayout.findViewById(R.id.rowAboutUs), "about_us");
				setSelected(AboutUsActivity.class, R.id.rowAboutUs);
				changeColor(R.id.rowAboutUs);

				setTabTitle((TextView) mLayout.findViewById(R.id.txtServices), "services");
				setSelected(ServicesActivity.class, R.id.rowServices);
				changeColor(R.id.rowServices);
				refreshShoppingCartBadge(mLayout.findViewById(R.id.rowServices));

				TextView menuTitle = (TextView)mLayout.findViewById(R.id.txtMenuTitle);
				menuTitle.setText(ZensaTroClient.getInstance().getBusinessName());

				ImageView imgOpenClose = (ImageView) mLayout.findViewById(R.id.imgOpenClose);
				// The sign image reflects the open or closed state, while its visibility is a
				// separate business setting; INVISIBLE keeps its space in the layout.
				if (ZensaTroClient.getInstance().getBusiness().isBusinessOpen()) {
					imgOpenClose.setImageResource(R.drawable.sign_open);
				} else {
					imgOpenClose.setImageResource(R.drawable.sign_closed);
				}
				if (ZensaTroClient.getInstance().getBusiness().isSignageToBeDisplayed()) {
					imgOpenClose.setVisibility(View.VISIBLE);
				} else {
					imgOpenClose.setVisibility(View.INVISIBLE);
				}

				LinearLayout webformsLayout = (LinearLayout) mLayout.findViewById(R.id.layoutMenuWebForms);
				// Cleared first so that calling initMenu again does not add each webform row a
				// second time.
				webformsLayout.removeAllViews();
				// Vendors get no webform rows; each row carries its Webform as a tag, which
				// showWebform reads back when the row is tapped.
				if(ZensaTroClient.getInstance().getApplicationDescription().getWebforms() != null && !ZensaTroClient.getInstance().isVendor()){
					for (int i=0; i<ZensaTroClient.getInstance().getApplicationDescription().getWebforms().length;i++){
						Webform webform = ZensaTroClient.getInstance().getApplicationDescription().getWebforms()[i];

						LinearLayout webformRow = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_webform_option_menu, null);
						TextView title = (TextView)webformRow.findViewById(R.id.txtWebForm);
						title.setText(webform.getName());

						RelativeLayout layout = (RelativeLayout)webformRow.findViewById(R.id.rowWebForms);
						layout.setTag(webform);
						LayerDrawable drawable = (LayerDrawable)getResources().getDrawable(R.drawable.menu_background_over_layer);
						changeColor(webformRow.findViewById(R.id.rowWebForms));
						webformsLayout.addView(webformRow);

						// Numbered by array position, so descriptions follow the order of the
						// description's webforms.
						layout.setContentDescription("menu_webform"+i);
					}
				}

				showHideLoginButtons();
				// Logo Image
				ImageView businessImageView = (ImageView)mLayout.findViewById(R.id.imgBusiness);
				if(businessImageView!=null){
					Bitmap bitmap = ZensaTroClient.getInstance().getBusinessImage();
					if (bitmap != null) {
						businessImageView.setImageBitmap(bitmap);
					}
				}
			}
		}

		showMenuButton();
	}

	/**
	 * Logged-in users see logout, and the account button only if they are a client; logged-out
	 * users see login and neither of the others.
	 */
	private void showHideLoginButtons() {
		if(ZensaTroClient.getInstance().isAuthenticated()){
			mLayout.findViewById(R.id.btnLogin).setVisibility(View.INVISIBLE);
			mLayout.findViewById(R.id.imgLoginIcon).setVisibility(View.INVISIBLE);
			mLayout.findViewById(R.id.btnLogout).setVisibility(View.VISIBLE);
			if(ZensaTroClient.getInstance().isClient()){
				mLayout.findViewById(R.id.btnAccount).setVisibility(View.VISIBLE);
			}else{
				mLayout.findViewById(R.id.btnAccount).setVisibility(View.GONE);
			}
		}else{
			mLayout.findViewById(R.id.btnLogin).setVisibility(View.VISIBLE);
			mLayout.findViewById(R.id.imgLoginIcon).setVisibility(View.VISIBLE);
			mLayout.findViewById(R.id.btnLogout).setVisibility(View.GONE);
			mLayout.findViewById(R.id.btnAccount).setVisibility(View.GONE);
		}
	}

	/**
	 * Order matters: setSelected flags the current page's row before changeColor replaces its
	 * background, so the selected state then shows the themed layer.
	 */
	private void initializaeMenuOption(int rowKey, int textKey, int lineKey, int visibility, String featureName, Class<? extends AbstractMenuActivity> activity) {
		showHideMenuOption(rowKey, lineKey, visibility);
		setTabTitle((TextView) mLayout.findViewById(textKey), featureName);
		setSelected(activity, rowKey);
		changeColor(rowKey);
	}

	/**
	 * Example: with appointments hidden and invoices and deals visible, invoices becomes
	 * "menu_item0" and deals "menu_item1".
	 */
	private void showHideMenuOption(int rowKey, int lineKey, int visibility) {
		mLayout.findViewById(rowKey).setVisibility(visibility);
		mLayout.findViewById(lineKey).setVisibility(visibility);
		if(visibility == View.VISIBLE){
			mLayout.findViewById(rowKey).setContentDescription("menu_item"+menuIdx);
			menuIdx++;
		}
	}

	/**
	 * Looks the row up in the activity's own view tree rather than in mLayout.
	 */
	private void changeColor(int viewId) {
		changeColor(findViewById(viewId));
	}

	/**
	 * Does nothing without a non-empty theme primary color, leaving the layout's own background in
	 * place.
	 */
	private void changeColor(View view) {
		if(ZensaTroClient.getInstance().getApplicationDescription().getTheme() != null && !StringsUtils.isEmpty(ZensaTroClient.getInstance().getApplicationDescription().getTheme().primary_color)){
			LayerDrawable drawable = (LayerDrawable) getResources().getDrawable(R.drawable.menu_background_over_layer);
			GradientDrawable shape = (GradientDrawable) drawable.findDrawableByLayerId(R.id.menuColor);
			shape.setColor(ZensaTroClient.getInstance().getApplicationDescription().getTheme().getFormattedPrimaryColor());

			// A StateListDrawable picks the first state set that matches, so the wildcard fallback
			// must be added last or it would hide the pressed, focused and selected entries.
			StateListDrawable states = new StateListDrawable();
			states.addState(new int[] {android.R.attr.state_pressed, android.R.attr.state_enabled},drawable);
			states.addState(new int[] {android.R.attr.state_focused, android.R.attr.state_enabled},drawable);
			states.addState(new int[] {android.R.attr.state_selected, android.R.attr.state_enabled},drawable);
			states.addState(StateSet.WILD_CARD, getResources().getDrawable(R.drawable.menu_background));

			view.setBackgroundDrawable(states);
			// Padding is set after the background because a new background can change the view's
			// padding.
			view.setPadding(20, 0, 15, 0);
		}

	}

	private void setSelected(Class<? extends AbstractMenuActivity> activity, int viewId) {

		View view = mLayout.findViewById(viewId);
		// Exact class match, so a subclass of the target screen does not highlight the row.
		if (Application.getInstance().getPageSelected().getClass() == activity) {
			view.setSelected(true);
			if(ZensaTroClient.getInstance().getApplicationDescription().getTheme() != null && !StringsUtils.isEmpty(ZensaTroClient.getInstance().getApplicationDescription().getTheme().primary_color)){
				view.setBackgroundColor(ZensaTroClient.getInstance().getApplicationDescription().getTheme().getFormattedPrimaryColor());
			}
		} else {
			view.setSelected(false);
		}

	}

	/**
	 * Back navigation from a menu screen asks to exit the whole app; moving between screens uses
	 * hideActivity so it skips this dialog.
	 */
	@Override
	public void finish() {
			AlertDialog.Builder builder = new AlertDialog.Builder(AbstractMenuActivity.this);
			builder.setMessage(R.string.generic_title_exit_confirmation).setCancelable(false).setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					closeApp();
				}
			}).setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.show();
	}

	/**
	 * Closes if the sidebar is already opening, else toggles it.
	 */
	public void showMenu(View view) {
		if(mLayout.isOpening()){
			mLayout.closeSidebar();
		}else{
			mLayout.toggleSidebar();
		}
	}

	@Override
	public void showTitle(int id) {
		TextView titleText = (TextView) findViewById(R.id.txtTitle);
		titleText.setText(id);
	}

	/**
	 * A null view means the call comes from code, which bypasses the open-sidebar check in
	 * showActivity.
	 */
	public void showContact(View view) {
		boolean fromMenu = view != null;
		showActivity(ContactActivity.class, fromMenu) ;
	}


	public void showAboutUs(View view) {
		boolean fromMenu = view != null;
		showActivity(AboutUsActivity.class, fromMenu) ;
	}

	public void showServices(View view) {
		boolean fromMenu = view != null;
		showActivity(ServicesActivity.class, fromMenu) ;
	}


	public void showAppointments(View view) {
		// Logged-out taps from the open menu go through login first and remember this screen in
		// nextStept; doAfterLogin then calls back here with a null view, which opens the screen
		// directly.
		if(!ZensaTroClient.getInstance().isAuthenticated() && !sideBarClose){
			nextStept = NEXT_STEP_SHOW_APPOINTMENTS;
			login(null);
		}else{
			Class<? extends AbstractMenuActivity> activity;
			// The client's scheduling setting picks which appointments screen opens.
			if (ZensaTroClient.getInstance().useAlternativeScheduling()){
				activity = AppointmentRequestWithConfirmationActivity.class;
			}else{
				activity = AppointmentsActivity.class;
			}
			showActivity(activity, view != null);
		}
	}

	public void showDeals(View view) {
		boolean fromMenu = view != null;
		showActivity(SpecialsActivity.class, fromMenu);
	}

	public void showInvoices(View view) {
		if(!ZensaTroClient.getInstance().isAuthenticated()&& !sideBarClose){
			nextStept = NEXT_STEP_SHOW_INVOICES;
			login(null);
		}else{
			boolean fromMenu = view != null;
			showActivity(InvoicesActivity.class, fromMenu) ;
		}
	}

	public void showMessages(View view) {
		if(!ZensaTroClient.getInstance().isAuthenticated()&& !sideBarClose){
			nextStept = NEXT_STEP_SHOW_MESSAGES;
			login(null);
		}else{
			boolean fromMenu = view != null;
			showActivity(MessagesActivity.class, fromMenu) ;
		}
	}

	public void showPhotos(View view) {
		boolean fromMenu = view != null;
		showActivity(PhotoGalleryActivity.class, fromMenu);
	}

	public void showBlogs(View view) {
		boolean fromMenu = view != null;
		showActivity(RSSActivity.class, fromMenu);
	}

	public void showInfoPages(View view) {
		boolean fromMenu = view != null;
		showActivity(InfoPagesActivity.class, fromMenu);
	}

	/**
	 * Only works from a tapped webform row while the sidebar is open, since the webform comes from
	 * the view's tag.
	 */
	public void showWebform(View view) {
		if(!sideBarClose){
			mLayout.closeSidebar();

			Intent intent = new Intent(this, WebFormActivity.class);
			Webform webform = (Webform)view.getTag();
			intent.putExtra("webform", webform);
			// Stored on the application as well as in the intent; showActivity sets it back to
			// null.
			Application.getInstance().setWebformSelected(webform);
			startActivity(intent);

			hideActivity();
		}
	}

	/**
	 * Acts when the sidebar is open or the call is not from a menu tap. Example: a tap with the
	 * sidebar shut has fromMenu true and sideBarClose true, so nothing happens.
	 */
	protected void showActivity(Class<? extends AbstractMenuActivity> activity, boolean fromMenu) {
		if(!sideBarClose || !fromMenu){
			mLayout.closeSidebar();
			Intent intent =  new Intent(this, activity);
			Application.getInstance().setWebformSelected(null);
			startActivity(intent);
			hideActivity();
		}
	}

	public void showAccount(View view){
		if (view == null || !sideBarClose){
			Intent intent =  new Intent(this, EditContactActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
		}
	}

	/**
	 * Confirming logs the user out and then quits the app; cancelling only closes the dialog.
	 */
	public void logout(View view){
		if (view == null || !sideBarClose){
			AlertDialog.Builder builder = new AlertDialog.Builder(AbstractMenuActivity.this);
			builder.setMessage(R.string.generic_title_logout_and_exit_confirmation).setCancelable(false).setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					ZensaTroClient.getInstance().logout();
					closeApp();
				}
			}).setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.show();
		}
	}

	public void login(View view){
		// Opens login when called from code, from the open menu, or from the action-bar login
		// button, and only if not already logged in.
		if((view == null || !sideBarClose || view.getId() == R.id.btnLoginActionBar) && !ZensaTroClient.getInstance().isAuthenticated()){
			Intent intent =  new Intent(this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivityForResult(intent, REQUEST_CODE_LOGIN);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Plain login result refreshes the login buttons and runs the pending step; the
		// no-recreate code only runs doAfterLogin; other codes go to the parent class.
		if (requestCode == REQUEST_CODE_LOGIN && resultCode == Activity.RESULT_OK) {
				showHideLoginButtons();
				doAfterLogin();

		}else if(requestCode==REQUEST_CODE_LOGIN_NOT_CREATE_ACTIVITY &&  resultCode == Activity.RESULT_OK){
			doAfterLogin();

		}	else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Ends this screen without the exit dialog that the overridden finish shows.
	 */
	private void hideActivity() {
		super.finish();
	}

	@Override
	public void onBackPressed() {
		// Back first closes an opening sidebar; only a second press reaches the exit dialog.
		if(mLayout!=null && mLayout.isOpening()){
			mLayout.closeSidebar();
		}else{
			finish();
		}
	}

	@Override
	public void onSidebarOpened() {
		sideBarClose = false;
	}

	@Override
	public void onSidebarClosed() {
		sideBarClose = true;
	}

	@Override
	public boolean onContentTouchedWhenOpening() {
		mLayout.closeSidebar();
		return true;
	}

	/**
	 * Ends the activity and then the whole process.
	 */
	@Override
	public void closeApp() {
		super.finish();
		System.exit(0);
	}

	/**
	 * Asks for a fresh copy of the application data for the current page class; the result comes
	 * back through onRefreshCompleted or onRefreshFailed, which both hide the spinner.
	 */
	public void refresh(View view) {
		if (view==null || !sideBarClose){
			showSpinnerMenu();
			BusinessService.requestUpdateApplication(this, Application.getInstance().getPageSelected().getClass(), getRefreshParams(), this);
		}
	}

	public void showSpinnerMenu() {
		View view = mLayout.findViewById(R.id.spinnerMenu);
		if(view!=null){
			view.setVisibility(View.VISIBLE);
		}
	}

	public void hideSpinnerMenu(Activity activity) {

		View view = mLayout.findViewById(R.id.spinnerMenu);
		if(view!=null){
			view.setVisibility(View.GONE);
		}

	}

	/**
	 * Rebuilds the menu from the new data, lets the subclass react, then shows the check mark for
	 * about four seconds.
	 */
	@Override
	public void onRefreshCompleted(Object object) {
		initMenu();
		doAfterRefresh(object);
		hideSpinnerMenu(this);
		mLayout.findViewById(R.id.imgCheckMenu).setVisibility(View.VISIBLE);
		final Timer timer = new Timer();
		TimerTask task = new TimerTask(){
			@Override
			public void run() {
				// TimerTask runs on a background thread, so the view change is posted to the UI
				// thread; the timer is cancelled after its single run.
				runOnUiThread(new Runnable() {
					public void run() {
						try{
							mLayout.findViewById(R.id.imgCheckMenu).setVisibility(View.GONE);
						}catch(Exception e){

						}
					}
				});
				timer.cancel();
			}

		};
		timer.schedule(task, 4000);
	}



	/**
	 * Returns the cart item count, or 0 when the cart is not enabled, in which case the badge is
	 * left as it is. Example: 3 items shows "3"; 0 hides the badge.
	 */
	private int refreshShoppingCartBadge(View shoppingCartServices) {
		int items = 0;
		if (hasEnabledShoppingCart()) {
			items = Application.getInstance().getDbHelper().countShoppingCartItems();
			TextView shoppingCartBadgeMenuItem = (TextView) shoppingCartServices.findViewById(R.id.badgeMenuShoppingCart);
			if (items > 0) {
				shoppingCartBadgeMenuItem.setText("" + items);
				shoppingCartBadgeMenuItem.setVisibility(View.VISIBLE);
			} else {
				shoppingCartBadgeMenuItem.setVisibility(View.GONE);
			}
		}
		return items;
	}

	public void refreshMessagesBadge() {
		// messages
		TextView badgeMenuItem = (TextView) mLayout.findViewById(R.id.badgeMenuMessages);

		// Tolerates layouts without a messages badge.
		if (Application.getInstance().getUnReadMessages() > 0 && badgeMenuItem != null) {
			badgeMenuItem.setText("" + Application.getInstance().getUnReadMessages());
			badgeMenuItem.setVisibility(View.VISIBLE);
		} else if (badgeMenuItem != null) {

			badgeMenuItem.setVisibility(View.GONE);
		}
	}

	/**
	 * The cart counts only for logged-in users who are not vendors and whose application offers a
	 * shopping cart.
	 */
	protected boolean hasEnabledShoppingCart() {
		return ZensaTroClient.getInstance().isAuthenticated() && !ZensaTroClient.getInstance().isVendor() && ZensaTroClient.getInstance().getApplicationDescription().hasShoppingCart();
	}

	/**
	 * Rebuilds the menu so login-dependent rows and buttons update, then opens the screen that
	 * required login, if any.
	 */
	public void doAfterLogin() {
		initMenu();
		if (nextStept == NEXT_STEP_SHOW_APPOINTMENTS) {
			showAppointments(null);
		} else if (nextStept == NEXT_STEP_SHOW_INVOICES) {
			showInvoices(null);
		} else if (nextStept == NEXT_STEP_SHOW_MESSAGES) {
			showMessages(null);
		}
	}

	@Override
	public void onRefreshFailed() {
		hideSpinnerMenu(this);
	}
}
