package com.zensatro.model;

import java.io.Serializable;

/**
 * Login identity of an account.
 *
 */
public class User implements Serializable {
	int id;
	String email;

	public int getId() {
		return id;
	}

	public String getEmail() {
		return email;
	}

	@Override
	public String toString() {
		return id + " " + email;
	}
}
