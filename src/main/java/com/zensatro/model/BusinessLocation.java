/*
 * Holds a business location's name, phone, fax and address, with presence checks and display
 * formatting.
 */
package com.zensatro.model;

public class BusinessLocation {
	int id;
	int business_id;
	String name;
	String street;
	String city;
	String state;
	String zip;
	String created_at;
	String updated_at;
	String phone = "";
	String fax = "";
	String mobile_number = "";

	/**
	 * True only when name is non-null and non-empty; the has-methods for phone and fax follow the
	 * same rule.
	 */
	public boolean hasName() {
		return (name==null || name.length() <= 0) ? false : true;
	}

	public String getName() {
		return name;
	}
	
	public boolean hasPhone() {
		return (phone==null || phone.length() <= 0) ? false : true;
	}

	public String getPhone() {
		return phone;
	}
	public boolean hasFax() {
		return (fax==null || fax.length() <= 0) ? false : true;
	}

	public String getFax() {
		return fax;
	}

	/**
	 * Puts the street on the first line and "city, state zip" on the second, e.g. "1 Main
	 * St\nSpringfield, IL 62701".
	 */
	public String getFormattedAddress() {
		StringBuffer aBuf = new StringBuffer();
		aBuf.append(street);
		aBuf.append('\n');
		aBuf.append(city);
		aBuf.append(", ");
		aBuf.append(state);
		aBuf.append(' ');
		aBuf.append(zip);
		return aBuf.toString();
	}


	
	@Override
	public String toString() {
		return name;
	}

}
