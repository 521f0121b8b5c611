/*
 * Serializable customer contact record whose public fields default to null, with helpers that
 * format the address and name for display.
 */
package com.zensatro.model;

import java.io.Serializable;

public class Customer implements Serializable {
	public String address = null;
	public String city = null;
	public String email = null;
	public String first_name = null;
	public String last_name = null;
	public String phone = null;
	public String state = null;
	public String zip = null;
	
	public String getFormattedAddress() {
		// Only a null address yields an empty string; a null city, state or zip is appended as the
		// text "null".
		if (this.address == null) {
			return "";
		} else {
			StringBuffer sb = new StringBuffer();
			sb.append(address).append(", ")
				.append(city).append(", ")
				.append(state).append(", ")
				.append(zip);
			return sb.toString();
		}
	}

	public String getFormattedName() {
		return first_name + " " + last_name;
	}
	
	public String getFormattedPhone() {
		return phone;
	}

}
