package com.zensatro.model;

import android.os.Bundle;

import java.io.Serializable;

/**
 * Contact details of a customer.
 *
 */
public class ContactInfo implements Serializable {
	private static final String[] KEYS = { "first_name", "last_name", "address", "city", "state", "zip", "phone" };

	String first_name;
	String last_name;
	String address;
	String city;
	String state;
	String zip;
	String phone;

	public ContactInfo() {
	}

	/**
	 * @return true when the fields a customer must give are set: first name, last name and phone.
	 */
	public boolean isComplete() {
		return !isBlank(first_name) && !isBlank(last_name) && !isBlank(phone);
	}

	/**
	 * @param email email of the account
	 * @return name, email, address and phone, one per line, empty parts left out.
	 */
	public String getFormattedString(String email) {
		StringBuffer sb = new StringBuffer();
		append(sb, (first_name == null ? "" : first_name) + " " + (last_name == null ? "" : last_name));
		append(sb, email);
		append(sb, address);
		append(sb, (city == null ? "" : city) + " " + (state == null ? "" : state) + " " + (zip == null ? "" : zip));
		append(sb, phone);
		return sb.toString();
	}

	private static void append(StringBuffer sb, String line) {
		if (!isBlank(line)) {
			if (sb.length() > 0) {
				sb.append('\n');
			}
			sb.append(line.trim());
		}
	}

	private static boolean isBlank(String value) {
		return value == null || value.trim().length() == 0;
	}

	public Bundle asBundle() {
		Bundle bundle = new Bundle();
		String[] values = { first_name, last_name, address, city, state, zip, phone };
		for (int i = 0; i < KEYS.length; i++) {
			bundle.putString(KEYS[i], values[i]);
		}
		return bundle;
	}

	public static ContactInfo fromBundle(Bundle bundle) {
		ContactInfo info = new ContactInfo();
		info.first_name = bundle.getString(KEYS[0]);
		info.last_name = bundle.getString(KEYS[1]);
		info.address = bundle.getString(KEYS[2]);
		info.city = bundle.getString(KEYS[3]);
		info.state = bundle.getString(KEYS[4]);
		info.zip = bundle.getString(KEYS[5]);
		info.phone = bundle.getString(KEYS[6]);
		return info;
	}

	@Override
	public String toString() {
		return first_name + " " + last_name;
	}

	public String getFirstName() {
		return first_name;
	}

	public void setFirstName(String firstName) {
		this.first_name = firstName;
	}

	public String getLastName() {
		return last_name;
	}

	public void setLastName(String lastName) {
		this.last_name = lastName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
