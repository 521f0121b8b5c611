/*
 * Holds one mobile app's configuration: its feature tiers, business, theme, web forms, image URLs,
 * timestamps and disabled state. Feature checks all go through hasFeatureTier, which does an exact
 * string lookup of a tier constant in enabled_feature_tiers; a null tier array counts as no tiers.
 * copy produces a partial editable duplicate. getUpdate compares that duplicate against an edited
 * one and yields form parameters only for the image URLs that changed. countTabs derives a tab
 * count from the same tier and web form arrays.
 */
package com.zensatro.model;

import android.util.Log;

import com.zensatro.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class ApplicationDescription {
	
	/**
	 * Tier values compared by exact, case-sensitive equality against the entries of
	 * enabled_feature_tiers in hasFeatureTier.
	 */
	public static final String APPOINTMENTS = "APPOINTMENTS";
	public static final String INVOICES = "INVOICES";
	public static final String BLOG = "BLOG";
	public static final String SPECIALS = "SPECIALS";
	public static final String MESSAGES = "MESSAGES";
	public static final String GALLERY = "GALLERY";
	/**
	 * Private, unlike the other tiers, and read only through hasInfoPages.
	 */
	private static final String FEATURE_INFO_PAGES = "INFO_PAGES" ;
	public static final String SHOPPING_CART = "SHOPPING_CART" ;
	
	

	public static final String SERVICES_NAME = "services";
	public static final String INVOICES_NAME = "invoices";
	public static final String MESSAGES_NAME = "messages";
	public static final String ABOUT_US_NAME = "about_us";
	public static final String DEALS_NAME = "deals";
	public static final String BLOGS_NAME = "blogs";
	public static final String CONTACT_NAME = "contact";
	public static final String PHOTOS_NAME = "photo_gallery";
	public static final String WEB_FORMS_NAME = "web_forms";
	public static final String INFO_PAGES_NAME = "info_pages";
	public static final String APPOINTMENTS_NAME = "appointments";

	public static final String ApplicationDescriptionDidUpdateNotification = "CMApplicationDescriptionDidUpdateNotification";
	
	public static final String ApplicationDescriptionUpdateFailedNotification = "CMApplicationDescriptionUpdateFailedNotification";
	
	public static final String ApplicationDescriptionUpdateFailedNotificationErrorKey = "CMApplicationDescriptionUpdateFailedNotificationErrorKey";

	
    /**
     * May be null; hasFeatureTier then returns false for every tier and countTabs adds nothing for
     * tiers.
     */
    String[] enabled_feature_tiers;
    Feature feature_tiers;
    String complete_login_screen_background_image_url_1x;
    String complete_login_screen_background_image_url_2x;
    String created_at;
    String updated_at;
    int id;
    Theme theme;
    int starting_screen_id;
    String language_code;
    boolean paypal_enabled;
    String starting_screen_feature;
    Service[] services;
    
    int business_id;
    Business business;
    /**
     * Starts as an empty string rather than null, so getWelcomeString returns "" until a message
     * is set.
     */
    String welcome_message = "";
    String complete_header_image_url_1x;
    String complete_header_image_url_2x;
    String complete_supporting_image_url_1x;
    String complete_supporting_image_url_2x;
	Webform[] webforms;

    
    boolean disabled;
    String disabled_message;
	boolean use_alternate_appointment_scheduling;
    
    
    public String getWelcomeString() {
    	return welcome_message;
    }
    
    public void setWelcomeMessage(String message){
    	welcome_message=message;
    }
    
    public String getAboutString() {
		// Requires a non-null business; isValid is the check for that.
		return business.description;
	}
    
    public String getContactString() {
    	return business.formattedContactInformation();
    }
    
    public int getBusinessId(){
    	return business_id;
    }
    
    public int getApplicationId() {
    	return id;
    }
    
    /**
     * Plain string equality, so a differently formatted but equal instant still counts as changed,
     * as in "2020-01-01T00:00Z" versus "2020-01-01T00:00:00Z". updated_at must be non-null.
     */
    public boolean needsUpdate(String timestamp) {
    	boolean needsUpdate = ! updated_at.equals(timestamp);
    	return needsUpdate;
    }

    public String getHeaderImage(){
    	// Display widths up to 360 get the 1x header and anything wider gets 2x; for example 360
    	// yields 1x and 361 yields 2x.
    	if(Application.getInstance().getDisplayWidth() <= 360) {
    		return complete_header_image_url_1x;
    	} else {
    		return complete_header_image_url_2x;
    	}
    }
    /**
     * Always returns the 2x URL whatever the display width, unlike getHeaderImage.
     */
    public String getSplashImage(){
    	return complete_login_screen_background_image_url_2x;
    }
    public String getBusinessImage(){
    	return complete_supporting_image_url_2x;
    }

    public boolean isDisabled() {
    	return disabled;
    }
    
    public String getDisabledMessage() {
    	return disabled_message;
    }
    
    public String toString() {
    	StringBuffer stringBuffer = new StringBuffer();
    	stringBuffer.append("id : ");
    	stringBuffer.append(id);
    	stringBuffer.append('\n');
    	
    	stringBuffer.append("created_at : ");
    	stringBuffer.append(created_at);
    	stringBuffer.append('\n');
    	
    	stringBuffer.append("updated_at : ");
    	stringBuffer.append(updated_at);
    	stringBuffer.append('\n');
    	
    	stringBuffer.append("business_id : ");
    	stringBuffer.append(business_id);
    	stringBuffer.append('\n');
    	
    	stringBuffer.append("business : ");
    	// Appended as an object, so a null business prints as "null" and a non-null one uses the
    	// business's own toString.
    	stringBuffer.append(business);
    	stringBuffer.append('\n');
    	
    	stringBuffer.append("header_image_url_1x : ");
    	stringBuffer.append(complete_header_image_url_1x);
    	stringBuffer.append('\n');
    	
    	stringBuffer.append("header_image_url_2x : ");
    	stringBuffer.append(complete_header_image_url_2x);
    	stringBuffer.append('\n');
    	
    	stringBuffer.append("supporting_image_url_1x : ");
    	stringBuffer.append(complete_supporting_image_url_1x);
    	stringBuffer.append('\n');
    	
    	stringBuffer.append("supporting_image_url_2x : ");
    	stringBuffer.append(complete_supporting_image_url_2x);
    	stringBuffer.append('\n');
    	
    	stringBuffer.append("welcome_message : ");
    	stringBuffer.append(welcome_message);
    	stringBuffer.append('\n');

    	return stringBuffer.toString();    			
    }

	public Business getBusiness() {
		return business;
	}

	public void setBusiness(Business update) {
		business = update;
	}

	/**
	 * Copies only identity, timestamps, the six image URLs and the welcome message; business is
	 * duplicated through its own copy(). Tiers, theme, web forms, services, disabled state and the
	 * remaining fields keep their defaults. business must be non-null.
	 */
	public ApplicationDescription copy() {
		ApplicationDescription copy = new ApplicationDescription();
		copy.id = id;
		copy.business_id = business_id;
		copy.business = business.copy();
		copy.created_at = created_at;
		copy.updated_at = updated_at;
		copy.complete_header_image_url_1x = complete_header_image_url_1x;
		copy.complete_header_image_url_2x = complete_header_image_url_2x;
		copy.complete_supporting_image_url_1x = complete_supporting_image_url_1x;
		copy.complete_supporting_image_url_2x = complete_supporting_image_url_2x;
		copy.complete_login_screen_background_image_url_1x = complete_login_screen_background_image_url_1x;
		copy.complete_login_screen_background_image_url_2x = complete_login_screen_background_image_url_2x;
		copy.welcome_message = welcome_message;
		return copy;
	}

	/**
	 * Returns one pair for each of the six image URLs where the update differs from this instance,
	 * keyed "application[...]" without the "complete_" prefix. An unchanged description gives an
	 * empty list; capacity 6 covers the case where every URL changed. The update's six URL fields
	 * must be non-null, because equals is called on them.
	 */
	public List<BasicNameValuePair> getUpdate(ApplicationDescription update) {
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>(6);
		BasicNameValuePair p;

		// Each check calls equals on the update's value, so a null on this side simply counts as
		// changed.
		if(!update.complete_header_image_url_1x.equals(complete_header_image_url_1x)) {
			p = new BasicNameValuePair("application[header_image_url_1x]", update.complete_header_image_url_1x);
			parameters.add(p);
		}
		if(!update.complete_header_image_url_2x.equals(complete_header_image_url_2x)) {
			p = new BasicNameValuePair("application[header_image_url_2x]", update.complete_header_image_url_2x);
			parameters.add(p);			
		}
		if(!update.complete_supporting_image_url_1x.equals(complete_supporting_image_url_1x)) {
			p = new BasicNameValuePair("application[supporting_image_url_1x]", update.complete_supporting_image_url_1x);
			parameters.add(p);			
		}
		if(!update.complete_supporting_image_url_2x.equals(complete_supporting_image_url_2x)) {
			p = new BasicNameValuePair("application[supporting_image_url_2x]", update.complete_supporting_image_url_2x);
			parameters.add(p);			
		}

		if(!update.complete_login_screen_background_image_url_1x.equals(complete_login_screen_background_image_url_1x)) {
			p = new BasicNameValuePair("application[login_screen_background_image_url_1x]", update.complete_login_screen_background_image_url_1x);
			parameters.add(p);			
		}
		if(!update.complete_login_screen_background_image_url_2x.equals(complete_login_screen_background_image_url_2x)) {
			p = new BasicNameValuePair("application[login_screen_background_image_url_2x]", update.complete_login_screen_background_image_url_2x);
			parameters.add(p);			
		}
		
		return parameters;
	}

	/**
	 * @param tier one of the static Strings in this class
	 * @return true if the enabled_feature_tiers includes the specified tier.
	 */
	public boolean hasFeatureTier(String tier) {
		boolean hasFeatureTier = false;
		
		// A missing tier array is logged as a warning and treated as "not enabled" instead of
		// failing.
		if(enabled_feature_tiers == null) {
			Log.w("ZensaTro.ApplicationDescription", "enabled_feature_tiers is null!");
		} else {
			// List.contains uses equals, so the match is exact; "blog" would not match BLOG.
			hasFeatureTier = Arrays.asList(enabled_feature_tiers).contains(tier);
		}
		return hasFeatureTier;
	}

	public boolean hasAppointments() {
		return hasFeatureTier(APPOINTMENTS);
	}
	
	public boolean hasInvoices() {
		return hasFeatureTier(INVOICES);
	}
	
	public boolean hasSpecials() {
		return hasFeatureTier(SPECIALS);
	}
	
	public boolean hasMessages() {
		return hasFeatureTier(MESSAGES);
	}

	public boolean hasGallery() {
		return hasFeatureTier(GALLERY);
	}
	
	public boolean hasBlog() {
		// Evaluates the tier lookup twice: once for the debug log and once for the result.
		Log.d("wer", "" + hasFeatureTier(BLOG));
		return hasFeatureTier(BLOG);
	}

	public boolean hasInfoPages() {
		return hasFeatureTier(FEATURE_INFO_PAGES);
	}

	public boolean hasShoppingCart() {
		return hasFeatureTier(SHOPPING_CART);
	}

	public boolean useAlternativeScheduling() {
		return use_alternate_appointment_scheduling;
	}

	public boolean isValid() {
		// Valid only when a business is present and the business reports itself valid.
		return business != null && business.isValid() ? true : false;
	}

	public String getLanguageCode() {
		return language_code;
	}

	public boolean isPaypalEnabled() {
		return paypal_enabled;
	}
	

	public String[] getEnabled_feature_tiers() {
		return enabled_feature_tiers;
	}

	public Webform[] getWebforms() {
		return webforms;
	}

	public void setWebforms(Webform[] webforms) {
		this.webforms = webforms;
	}	
		
	public Theme getTheme() {
		return theme;
	}

	public void setTheme(Theme theme) {
		this.theme = theme;
	}

	/**
	 * @return 2 plus one per enabled feature tier (the shopping cart not counted)
	 * plus one per web form.
	 */
	public int countTabs() {
		// Example: tiers {APPOINTMENTS, GALLERY, SHOPPING_CART} and 2 web forms give 2 + 3 - 1 + 2
		// = 6. The decrement only offsets a cart entry when one exists, because hasShoppingCart is
		// false for a null array.
		int count = 2;
		if(enabled_feature_tiers != null) {
			count += enabled_feature_tiers.length;
		}
		if(hasShoppingCart()) {
			count--;
		}
		if(webforms != null) {
			count += webforms.length;
		}
		return count;
	}

	public String getStartingStringFeature() {
		return starting_screen_feature;
	}
	
	public int getStartingStringId() {
		return starting_screen_id;

	}
}
