/*
 * Process-wide single instance holding the current ApplicationDescription, the signed-in Account,
 * decoded bitmaps, an error message and tab labels. init must run before getInstance, which
 * otherwise ends the process. Most getters delegate to the description or its Business. Login
 * state lives in the shared preferences under "username", "password", "user_id", "authenticated"
 * and "vendor": logout and setAuthenticated write these keys, and the other getters read them with
 * defaults.
 */
package com.zensatro.model;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.zensatro.Application;
import com.zensatro.R;
import com.zensatro.controller.WsConfig;

import java.io.File;
import java.util.Map;

public class ZensaTroClient {

	public final static String TAG = "ZensaTro.ZensaTroClient";
	/**
	 * Resolved when the class loads, so Application.getInstance() and its resources must already
	 * be available the first time this class is touched.
	 */
	public static final String FLURRY_ID = Application.getInstance().getStaticResources().getString(R.string.FLURRY_ANDROID);

	private static ZensaTroClient instance = null;

	private File photoDir;
	private File videoDir;

	// The application description of this Mobile Application
	private ApplicationDescription applicationDescription = null;

	// The current user
	private Account account;

	private Bitmap businessImage;
	private Bitmap headerImage;

	private Bitmap specialImage;
	private Bitmap splashImage;
	private String errorMessage;
	private Map<String, String> tabsLabels;

	/**
	 * Directory names come from the business name and fall back to "ZensaTro" when there is no
	 * business or its name is null. Both directories sit under the shared public Pictures and
	 * Movies folders and are created if they do not exist.
	 */
	private ZensaTroClient(ApplicationDescription applicationDescription) {
		this.applicationDescription = applicationDescription;

		// Set up the file directories
		String businessName = "ZensaTro";
		Business biz = applicationDescription.getBusiness();
		if(biz != null) {
			businessName = biz.getName(); 
			if(businessName == null) {
				businessName = "ZensaTro";
			}
		}
		this.photoDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + businessName);
		if (!this.photoDir.exists()) {
			this.photoDir.mkdirs();
		}
		this.videoDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/"
				+ businessName);
		if (!this.videoDir.exists()) {
			this.videoDir.mkdirs();
		}
	}

	/**
	 * If init has not been called, System.exit(0) terminates the process instead of returning
	 * null.
	 */
	public static ZensaTroClient getInstance() {
		if(instance == null) {
			System.exit(0);
		}
		return instance;
	}

	/**
	 * Replaces any previous instance, so the account, bitmaps, error message and tab labels all
	 * start as null again.
	 */
	public static void init(ApplicationDescription applicationDescription) {
		instance = new ZensaTroClient(applicationDescription);
	}

	public static boolean hasBeenInitialized() {
		return instance != null ? true : false;
	}

	public String getAboutString() {
		return applicationDescription.getAboutString();
	}

	/**
	 * @return the applicationDescription - a deep copy.
	 */
	public ApplicationDescription getApplicationForEditing() {
		// Delegates to ApplicationDescription.copy, so only the fields that method copies are
		// carried over.
		return applicationDescription.copy();
	}

	public Account getAuthentication() {
		return account;
	}

	public Business getBusiness() {
		return applicationDescription.getBusiness();
	}

	public Bitmap getBusinessImage() {
		return businessImage;
	}

	public String getBusinessName() {
		// This and the other Business-backed getters below require the description to have a
		// non-null business.
		return getBusiness().getName();
	}

	public String getContactString() {
		return applicationDescription.getContactString();
	}

	/**
	 * @return a String message explaining why this account is disabled.
	 */
	public String getDisabledMessage() {
		return applicationDescription.getDisabledMessage();
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public Uri getForgotPasswordUri() {
		return Uri.parse(WsConfig.FORGOT_PASSWORD_WEB_URL);
	}

	
	public String[] getGalleryImages() {
		return getBusiness().getGalleryImages();
	}

	public BusinessLocation[] getLocations() {
		return getBusiness().getLocations();
	}

	public Service[] getServices() {
		return getBusiness().getServices();
	}	

	
	public Bitmap getSplashImage() {
		return splashImage;
	}

	public Bitmap getHeaderImage() {
		return headerImage;
	}

	public String getUserEmail() {
		SharedPreferences preferences = Application.getInstance().getSharedPreferences();
		// Reads the same key as getEmail; returns an empty string when no user is stored or after
		// logout.
		return preferences.getString("username","");
	}

	public String getUserName() {
		return account != null ? account.getName() : "(Unkown User)";
	}

	public String getVideoId() {
		return getBusiness().getVideoId();
	}

	public String getVideoThumbnailURL() {
		return getBusiness().getVideoThumbnailURL();
	}

	public String getVideoURL() {
		return getBusiness().getVideoURL();
	}

	@Deprecated
	public String getWelcomeString() {
		return applicationDescription.getWelcomeString();
	}

	/**
	 * @return true if the app supports appointments
	 */
	public boolean hasAppointments() {
		return applicationDescription.hasAppointments();
	}

	public boolean hasErrorMessage() {
		// An empty string counts as no error, the same as null.
		return errorMessage != null && errorMessage.length() > 0;
	}

	public boolean hasGallery() {
		return getBusiness().hasGallery();
	}

	public boolean hasVideo() {
		return getBusiness().hasVideo();
	}

	public boolean isAuthenticated() {
		SharedPreferences preferences = Application.getInstance().getSharedPreferences();
		return preferences.getBoolean("authenticated", false);
	}

	public boolean isClient() {
		SharedPreferences preferences = Application.getInstance().getSharedPreferences();
		// The vendor flag defaults to false, so with no stored flag the user is treated as a
		// client.
		return !preferences.getBoolean("vendor", false);
	}

	/**
	 * @return true if this application has been disabled.
	 */
	public boolean isDisabled() {
		return applicationDescription.isDisabled();
	}

	public boolean isVendor() {
		SharedPreferences preferences = Application.getInstance().getSharedPreferences();
		return preferences.getBoolean("vendor", false);
	}

	/**
	 * Resets every stored credential key, using -1 as the user_id sentinel, which matches
	 * getUser_id's default. commit writes synchronously before the token is removed.
	 */
	public void logout() {
		SharedPreferences preferences = Application.getInstance().getSharedPreferences();
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("username", "");
		edit.putString("password", "");
		edit.putInt("user_id", -1);
		edit.putBoolean("authenticated", false);
		edit.putBoolean("vendor",false);
		edit.commit();
		Application.getInstance().removeToken();
	}
	
	/**
	 * Vendors never need details. A missing account or missing contact info always does. Otherwise
	 * details are needed only when both address and phone are empty, so an empty address with a
	 * phone number of "555" returns false.
	 */
	public boolean needsRegistrationDetails() {
		Account account = getAuthentication();
		if(account == null) {
			return true;
		}
		if(account.isVendor()) {
			return false;
		}
		
		ContactInfo contactInfo = account.getContactInfo();
		if(contactInfo == null) {
			return true; //no contact info...
		}
    	
    	String address = contactInfo.getAddress();
    	// Null values are normalised to empty strings so the length checks below cannot fail.
    	if(address == null) address = "";
    	String phone = contactInfo.getPhone();
    	if(phone == null) phone = "";
    	
    	// Details are only needed when neither an address nor a phone is known
    	if(address.length() < 1 && phone.length() < 1) {
    		return true;
    	}
    	return false;
	}

	public boolean showAddress() {
		return getBusiness().showAddress();
	}

	public boolean useAlternativeScheduling() {
		return applicationDescription.useAlternativeScheduling();
	}

	/**
	 * Only swaps the reference; photoDir and videoDir keep the business name chosen at
	 * construction.
	 */
	public void setApplicationDescription(ApplicationDescription update) {
		applicationDescription = update;
	}
	
	public String getEmail(){
		SharedPreferences preferences = Application.getInstance().getSharedPreferences();
		return preferences.getString("username", "");
	}
	
	public String getPassword(){
		SharedPreferences preferences = Application.getInstance().getSharedPreferences();
		return preferences.getString("password", "");
	}

	public int getUser_id() {
		SharedPreferences preferences = Application.getInstance().getSharedPreferences();
		// -1 means no user id is stored, matching what logout writes.
		return preferences.getInt("user_id", -1);
	}
	
	
	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	
	/**
	 * @return the specialImage
	 */
	public Bitmap getSpecialImage() {
		return specialImage;
	}

	/**
	 * @param specialImage the specialImage to set
	 */
	public void setSpecialImage(Bitmap specialImage) {
		this.specialImage = specialImage;
	}

	/**
	 * @return the photoDir
	 */
	public File getPhotoDir() {
		return photoDir;
	}

	/**
	 * @param photoDir the photoDir to set
	 */
	public void setPhotoDir(File photoDir) {
		this.photoDir = photoDir;
	}

	/**
	 * @return the videoDir
	 */
	public File getVideoDir() {
		return videoDir;
	}

	/**
	 * @param videoDir the videoDir to set
	 */
	public void setVideoDir(File videoDir) {
		this.videoDir = videoDir;
	}

	public ApplicationDescription getApplicationDescription() {
		return applicationDescription;
	}
	
	/**
	 * Changes only the authenticated flag and leaves the stored credentials and vendor flag as
	 * they are.
	 */
	public void setAuthenticated(boolean authenticated) {
		SharedPreferences preferences = Application.getInstance().getSharedPreferences();
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean("authenticated", authenticated);
		edit.commit();

	}

	public void setSplashImage(Bitmap splashImage) {
		this.splashImage = splashImage;
	}

	public void setHeaderImage(Bitmap headerImage) {
		this.headerImage = headerImage;
	}

	public void setBusinessImage(Bitmap bitmap) {
		this.businessImage = bitmap;
	}

	public void setErrorMessage(String errMsg) {
		errorMessage = errMsg;

	}

	public Map<String, String> getTabsLabels() {
		return tabsLabels;
	}

	public void setTabsLabels(Map<String, String> tablsLabels) {
		this.tabsLabels = tablsLabels;
	}

	/**
	 * Clears the static instance, so hasBeenInitialized returns false and getInstance exits until
	 * init is called again.
	 */
	public void destroy() {
		instance = null;
	}

}
