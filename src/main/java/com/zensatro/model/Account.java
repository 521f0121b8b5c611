/*
 * Holds one account as a user, an account type string, contact info and notification settings, and
 * can be serialized or copied into an Android Bundle and rebuilt from it. The display name comes
 * from the contact info and falls back to the user's email. A public constructor builds a customer
 * from name and address parts. A private constructor builds the ALL_CUSTOMERS sentinel, whose user
 * id is EVERYONE.
 */
package com.zensatro.model;

import android.os.Bundle;

import java.io.Serializable;

public class Account implements Serializable {
	
	/**
	 * Integer.MIN_VALUE serves as the user id of the ALL_CUSTOMERS sentinel below.
	 */
	public static final int EVERYONE = Integer.MIN_VALUE;
	/**
	 * The subject text goes into the email slot and the name into first_name with an empty last
	 * name, so getName gives "All Customers " with a trailing space; account_type stays null.
	 */
	public static final Account ALL_CUSTOMERS = new Account(EVERYONE, "All Customers", "send broadcast message");

	User user;
	String account_type;
	ContactInfo contact_info;
	Notifications notifications;
	
	/**
	 * Contact info is not required here; only a user with an email counts.
	 */
	public boolean isValid() {
		return user != null && user.email != null;
	}
	
	public boolean isClient() {
		// The comparison ignores case, so the "Customer" value set by the field-based constructor
		// matches.
		return account_type.equalsIgnoreCase("customer");
	}

	public boolean isVendor() {
		return account_type.equalsIgnoreCase("vendor");
	}

	public User getUser() {
		return user;
	}
	
	public String toString() {
		if(user != null) {
			if(contact_info != null) {
				return account_type + " " + user + " " + contact_info;
			} else {
				return account_type + " " + user;
			}
		} else {
			return account_type + " but null user...?";
		}
	}
	
	public ContactInfo getContactInfo() {
		return contact_info;
	}

	/**
	 * With first "Jo" and last "Ng" this gives "Jo Ng". With no first name it gives the user's
	 * email, or "" when there is no user.
	 */
	public String getName() {
		if(contact_info == null || contact_info.first_name == null) {
			if(user != null) {
				return user.getEmail();
			}
			return "";
		}
		return contact_info.first_name + " " + contact_info.last_name;

	}
	
	public Notifications getNotifications() {
		return notifications;
	}

	public String getFormattedString() {
		return contact_info.getFormattedString(user.email);
	}
	
	/**
	 * The keys must match those read in fromBundle. Contact info is nested as its own bundle only
	 * when present. Notifications are not stored, so they are lost on a round trip.
	 */
	public Bundle asBundle() {
		Bundle bundle = new Bundle();
		
		bundle.putString("account_type", account_type);
		bundle.putInt("user_id", user.id);
		bundle.putString("user_email", user.email);
		if(contact_info != null) {
			bundle.putBundle("contact_info", contact_info.asBundle());
		}
		
		return bundle;
	}
	/**
	 * A null bundle yields an empty Account with a null user, which isValid reports as false. A
	 * missing "user_id" reads as 0, Bundle's default.
	 */
	public static Account fromBundle(Bundle bundle) {
				
		Account account = new Account();
		if(bundle != null) {
			account.account_type = bundle.getString("account_type");
			account.user = new User();
			account.user.id = bundle.getInt("user_id");
			account.user.email = bundle.getString("user_email");
			Bundle contact_info_bundle = bundle.getBundle("contact_info");
			if(contact_info_bundle != null) {
				account.contact_info =  ContactInfo.fromBundle(contact_info_bundle);
			}
		}
		
		return account;
	}
	
	/**
	 * The email is first and last joined by a dot before a fixed domain. The type "Customer" makes
	 * isClient true.
	 */
	public Account(String first, String last, String address, String city, String state, String zip, String phone) {
		account_type = "Customer";
		user = new User();
		user.email = first + "." + last + "@gmail.com";
		contact_info = new ContactInfo();
		contact_info.first_name = first;
		contact_info.last_name = last;
		contact_info.address = address;
		contact_info.city = city;
		contact_info.state = state;
		contact_info.zip = zip;
		contact_info.phone = phone;
	}

	private Account(int id, String name, String subject) {
		user = new User();
		user.id = id;
		user.email = subject;
		contact_info = new ContactInfo(); 
		contact_info.first_name = name;
		contact_info.last_name = "";
	}

	public Account() {
	}

	/**
	 * Only the contact info's own completeness check decides; no contact info means false.
	 */
	public boolean hasRequiredFieldsSet() {
		return contact_info != null ? contact_info.isComplete() : false;
	}

	
}
