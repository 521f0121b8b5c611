/*
 * Serializable result of applying a coupon: a success flag, the matched special's id and an error
 * message, each with a getter and setter.
 */
package com.zensatro.model;

import java.io.Serializable;

public class Coupon implements Serializable {
	private boolean success;
	private int special_id;
	private String error;
	
	public String getError() {
		return error;
	}
	public void setError(String error) {
		this.error = error;
	}
	public int getSpecial_id() {
		return special_id;
	}
	public void setSpecial_id(int special_id) {
		this.special_id = special_id;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}
	public boolean isSuccess() {
		return success;
	}
	
	
	
}
