/*
 * Holds per-feature switch values and reports whether each feature is enabled.
 */
package com.zensatro.model;

public class Feature {
	String APPOINTMENTS;
	String BLOG;
	String INVOICES;
	String GALLERY;
	String MESSAGES;
	String SPECIALS;
	
	/**
	 * Returns false only for exactly "off"; any other value, or a null field whose
	 * NullPointerException is swallowed, gives true. The other feature methods follow this rule.
	 */
	public boolean featureMessages(){
		try{
			if (MESSAGES.equals("off")){
				return false;
			}
		}catch(Exception e){
		}
		return true;
	}
	
	public boolean featureAppointments(){
		try{
			if (APPOINTMENTS.equals("off")){
				return false;
			}
		}catch(Exception e){
		}
		return true;
	}
	
	public boolean featureInvoices(){
		try{
			if (INVOICES.equals("off")){
				return false;
			}
		}catch(Exception e){
		}
		return true;
	}
	
	public boolean featureDeals(){
		try{
			if (SPECIALS.equals("off")){
				return false;
			}
		}catch(Exception e){
		}
		return true;
	}
	
	public boolean featureBlogs(){
		try{
			if (BLOG.equals("off")){
				return false;
			}
		}catch(Exception e){
		}
		return true;
	}
	
	public boolean featureGallery(){
		try{
			if (GALLERY.equals("off")){
				return false;
			}
		}catch(Exception e){
		}
		return true;
	}
}
