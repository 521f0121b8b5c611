/*
 * Carries a checkout token and purchase URL; the checkout counts as valid only when a token is
 * present.
 */
package com.zensatro.model;

public class Checkout {
	String token;
	public String cancel_redirect_url;
	public String success_redirect_url;
	String paypal_purchase_url;
	
	public String getToken() {
		return token;
	}
	
	public String getPurchaseURL() {
		return paypal_purchase_url;
	}
	
	@Override
	public String toString() {
		return "token : "+token;
	}

	public boolean isValid() {
		return (getToken() != null);
	}
}
