/*
 * Serializable invoice holding amount, tax, payment status, customer, service date and services.
 * Money getters put a resource-supplied currency symbol in front of a formatted number. Date
 * getters parse the stored service date and reformat it. Customer getters fall back to the stored
 * email when no Account is attached.
 */
package com.zensatro.model;

import com.zensatro.Application;
import com.zensatro.R;
import com.zensatro.util.DateUtils;
import com.zensatro.util.NumbersUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

public class Invoice implements Serializable {
	
	int id;
	String updated_at;
	
	ServiceExtended[] services;
	
	String created_at;
	
	int business_id;
	
	int customer_id;
	
	Account customer;
	
	String customer_email;
	
	/**
	 * Treated as the tax-inclusive total: getTotal returns it and getSubTotal subtracts tax_amount
	 * from it.
	 */
	float amount;
	
	boolean paid = false;
	float tax_amount;
	
	float total;
	
	
	String description;
	
	String date_of_service;

	ContactInfo contactInfo;
	
	public String getSummary() {
		return Application.getInstance().getStaticResources().getString(R.string.invoices_custom_message, getAmountString());
	}
	
	public float getAmount() {
		return amount;
	}
	/**
	 * For amount 110 and tax_amount 10 this gives 100.
	 */
	public float getSubTotal() {
		return amount - tax_amount;
	}
	
	public float getTotal() {
		return amount;
	}
	
	public String getSubTotalString() {
		return Application.getInstance().getStaticResources().getString(R.string.common_money_symbol) + NumbersUtils.formatCurrency(getSubTotal());
	}
	
	public String getTaxAmountString() {
		return Application.getInstance().getStaticResources().getString(R.string.common_money_symbol) + NumbersUtils.formatCurrency(getTax_Amount());
	}
	
	public String getTotalString() {
		return Application.getInstance().getStaticResources().getString(R.string.common_money_symbol) + NumbersUtils.formatCurrency(getTotal());
	}
	
	public void setTax_Amount(float amount){
		tax_amount = amount;
	}
	
	public float getTax_Amount() {
		return tax_amount;
	}
	
	public String getAmountString() {
		return Application.getInstance().getStaticResources().getString(R.string.common_money_symbol) + NumbersUtils.formatCurrency(amount);
	}
	
	/**
	 * When the string contains the currency symbol, the first symbol-length characters are dropped
	 * before parsing, so with a one-character symbol "S12.50" becomes "12.50" and then 12.5; a
	 * parse failure propagates as ParseException and leaves amount unchanged.
	 */
	public void setAmount(String str) throws ParseException {
		Number aNumber =
				// it might be that the currency symbol comes out prepended
				NumbersUtils.parse( str.contains(Application.getInstance().getStaticResources().getString(R.string.common_money_symbol)) ?
									str.substring(Application.getInstance().getStaticResources().getString(R.string.common_money_symbol).length()) :
									str);
        amount = aNumber.floatValue();
	}
	
	public String getDescription() {
		return description;
	}
	
	/**
	 * A null date gives a fixed placeholder; otherwise the stored timestamp is parsed as a
	 * time-zone format and shown as a short date, exactly as getShortDate does.
	 */
	public String getDateOfService() {
		return (date_of_service == null) ? "(unknown date)" : DateUtils.formatShortDate(DateUtils.parseTimeZoneFormat(date_of_service));
	}

	public String getShortDate() {
		return (date_of_service == null) ? "(unknown date)" : DateUtils.formatShortDate(DateUtils.parseTimeZoneFormat(date_of_service));
	}

	public String getTime() {
		return (date_of_service == null) ? "(unknown time)" : DateUtils.formatTime(DateUtils.parseTimeZoneFormat(date_of_service));
	}
	
	public String getDateOfServiceWithTime() {
		return date_of_service;
	}
	public boolean isPaid() {
		return paid;
	}
	
	public Account getCustomer(){
		return customer;
	}
	public String getCustomerEmail(){
		return customer_email;
	}
	/**
	 * Uses the attached Account's formatted string, or the raw email when no Account is set.
	 */
	public String getCustomerString(){
		return (customer==null)? customer_email:customer.getFormattedString();
	}
	/**
	 * Returns the numeric id as text, e.g. 42 becomes "42".
	 */
	public String getId(){
		return ""+id;
	}
	
	public void setAmount(float amt) {
		amount = amt;
	}
	
	public void setDescription(String str) {
		description = str;
	}
	
	public void setDateOfService(String str) {
		date_of_service = str;
	}
	
	public void setCustomerId(int aId) {
		customer_id = aId;
	}
	
	public void setCustomer(Account aCustomer) {
		customer = aCustomer;
	}
	
	public void setCustomerEmail(String email) {
		customer_email = email;
	}

	public String getCustomerName() {
		return (customer == null) ? customer_email : customer.getName();
	}

	public ServiceExtended[] getServices(){
		return services;
	}
	
	public void setService(ServiceExtended[] aService) {
		services = aService;
	}
	
	/**
	 * Joins service names with " - " and then drops the trailing three-character separator, so
	 * names A and B give "A - B"; a null or empty array gives "".
	 */
	public String getServicesDetail() {
		String detail ="";
		
		if(services !=null){
			
			StringBuffer sBuf = new StringBuffer();
			
			for(ServiceExtended s: services)
			{
				sBuf.append(s.getName());
				sBuf.append(" - ");
			}
			
			if (sBuf.length() > 3)
				sBuf.delete(sBuf.length()-3, sBuf.length()); // need to remove the last - 
			
			detail =  sBuf.toString();
		}
		return detail;
	}

}
